/*
 * Common contract for page, action and result rows: the label and icon for the table, plus the
 * document each row's element belongs to.
 */
package vallador.oxfstudio.eclipse.wac.views;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public interface WACItem {
    public String getLabel();
    public Image getImage();
    public IDocument getDocument();
}

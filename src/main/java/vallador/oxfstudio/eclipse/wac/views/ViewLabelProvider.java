/*
 * Gives each table row its text and icon by casting the element to WACItem. The column index is
 * ignored, so every column shows the same label and image, and a row that is not a WACItem fails
 * the cast.
 */
package vallador.oxfstudio.eclipse.wac.views;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

    public String getColumnText(Object obj, int index) {
        String ret = ((WACItem)obj).getLabel();
        return ret;
    }
    
    public Image getColumnImage(Object obj, int index) {
        Image ret = ((WACItem)obj).getImage();
        return ret;
    }
}

/*
 * Fills each table cell of a DebugStatement row with the text of the DebugColumn at that cell's
 * index, so columns are defined in DebugColumn alone.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels a DebugStatement row with the text of each DebugColumn.
 */
class DebugStatementLabelProvider extends LabelProvider implements ITableLabelProvider {

    /**
     * Every cell is text only, without an icon.
     */
    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        // columnIndex must be below DebugColumn.getColumnCount(), or the lookup throws.
        return DebugColumn.getColumn(columnIndex).getText((DebugStatement) element);
    }
}

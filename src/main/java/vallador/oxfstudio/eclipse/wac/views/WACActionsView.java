/*
 * Table of the actions belonging to the page currently selected in the shared selection model.
 * Each model callback queues a refresh, which rereads the selected page's actions and reselects
 * the model's action. updateSelection writes the table's single selected action back to the model.
 */
package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewSite;

public class WACActionsView extends AbstractWACView {
    private final IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
        public void inputChanged(Viewer v, Object o, Object n) { }
        public void dispose() { }
        public Object[] getElements(Object o) {
            PageItem p = wacSelectionModel.getSelectedPage();
            // With no selected page the table is empty.
            Object[] ret = p==null ? new Object[0] : p.getActionArray();
            return ret;
        }
    };

    IStructuredContentProvider getContentProvider() {
        return contentProvider;
    }

    Object getSelectedItem() {
        ActionItem ret = wacSelectionModel.getSelectedAction();
        return ret;
    }
    
    public void fileSelected(IFile f) {
        refreshView();
    }

    public void pageSelected(PageItem p) {
        refreshView();
    }

    public void actionSelected(ActionItem a) {
        refreshView();
    }

    public void resultSelected(ResultItem r) {
        refreshView();
    }
    
    public void updateSelection(WACSelectionModel m) {
        IViewSite s = getViewSite();
        ISelectionProvider isp = s.getSelectionProvider();
        IStructuredSelection sel = (IStructuredSelection)isp.getSelection();
        // Zero or several selected rows clear the model's action. The cast holds because this
        // view's rows are ActionItems.
        ActionItem ai = sel.size() == 1 ? (ActionItem)sel.getFirstElement() : null;
        m.setSelectedAction(ai);
    }
}

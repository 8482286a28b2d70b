/*
 * Table of the page elements in the configuration of the file selected in the shared selection
 * model. The content provider rebuilds PageItem wrappers from that configuration each time the
 * viewer asks for elements. Every model callback queues a refresh, and updateSelection writes the
 * table's single selected page back to the model.
 */
package vallador.oxfstudio.eclipse.wac.views;

import java.util.ArrayList;
import java.util.Iterator;

import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewSite;

public class WACPagesView extends AbstractWACView {
    
    /**
     * Reused buffer for the rows; it is cleared on each fetch, so it holds only the latest rows.
     */
    private final ArrayList pageItems = new ArrayList();

    private final IStructuredContentProvider contentProvider = new IStructuredContentProvider() {
        public void inputChanged(Viewer v, Object o, Object n) { }
        public void dispose() { }

        public Object[] getElements(Object p) {
            pageItems.clear();
            // When no configuration is available for the selected file, the table is empty.
            XMLPartitioner.XmlDocObject cfg = wacSelectionModel.getConfigForSelectedFile();
            if (cfg!=null) {
                Iterator iter = cfg.elementIterator();
                while (iter.hasNext()) {
                    XMLPartitioner.XmlDocObject obj = (XMLPartitioner.XmlDocObject)iter.next();
                    if (obj.isStart() &&
                        obj.typeEquals(ConfigDocSchemaFactory.pageType)) {
                        // Only start elements of the page type among those elementIterator yields
                        // become rows.
                        pageItems.add(new PageItem(obj));
                    }
                }
            }
            // toArray returns a new array, so clearing the list on the next fetch leaves rows
            // already handed to the viewer intact.
            return pageItems.toArray();
        }
    };

    IStructuredContentProvider getContentProvider() {
        return contentProvider;
    }
    
    Object getSelectedItem() {
        PageItem ret = wacSelectionModel.getSelectedPage();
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
        // Zero or several selected rows clear the model's page. The cast holds because this view's
        // rows are PageItems.
        PageItem pi = sel.size() == 1 ? (PageItem)sel.getFirstElement() : null;
        m.setSelectedPage(pi);
    }
}

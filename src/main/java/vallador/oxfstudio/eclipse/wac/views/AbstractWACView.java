/*
 * Base for the table views that show parts of a configuration document and follow a shared
 * selection model. The constructor reads a per-class "unlinked" preference. setSite fetches a
 * selection model, passing the view and the linked flag, and records the display.
 * createPartControl builds the table viewer from the subclass's content provider, then the menus.
 * Subclass model callbacks call refreshView, which queues a ViewRefresh on the UI thread that
 * reloads the rows and reselects the subclass's current item. Toggling the link action swaps the
 * model, stores the preference and refreshes.
 */
package vallador.oxfstudio.eclipse.wac.views;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModel;
import vallador.oxfstudio.eclipse.wac.model.WACSelectionModelListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

abstract class AbstractWACView extends ViewPart
                               implements WACSelectionModelListener {

    /**
     * Preference key is built from the runtime class, so each subclass keeps its own link state.
     * For example, the actions view uses "class
     * vallador.oxfstudio.eclipse.wac.views.WACActionsView.isUnlinked", since Class.toString puts
     * "class " in front.
     */
    private final String isUnlinkedKey;
    /**
     * True when the view does not follow the editor; the model is always requested with the
     * negation of this flag.
     */
    private boolean isUnlinked;

    protected TableViewer viewer;
    protected Action action1;
    protected Action action2;
    protected Action doubleClickAction;

    protected WACSelectionModel wacSelectionModel;
    /**
     * Captured in setSite and used by refreshView, so refreshes depend on setSite having run
     * first.
     */
    private Display display;

    AbstractWACView() {
        Class c = this.getClass();
        isUnlinkedKey = new StringBuffer(c.toString()).append(".isUnlinked").toString();
        isUnlinked = OXFAppPlugin.getBooleanPreference(isUnlinkedKey);
    }

    /**
     * On a repeated call the view is removed as listener from the old model before a new model is
     * fetched.
     */
    protected void setSite(IWorkbenchPartSite site) {
        if (wacSelectionModel!=null) {
            wacSelectionModel.removeListener(this);
        }
        super.setSite(site);
        wacSelectionModel = WACSelectionModel.getSelectionModel(this, !isUnlinked);
        Shell sh = site.getShell();
        display = sh.getDisplay();
    }

    /**
     * Relies on createPartControl having created the viewer.
     */
    public void setFocus() {
        Control c = viewer.getControl();
        c.setFocus();
    }

    /**
     * Empty hook that subclasses may override; createPartControl calls it before the menus are
     * built.
     */
    protected void makeActions() {
    }
    
    /**
     * Empty hook; createPartControl calls it after the context menu is set up.
     */
    protected void hookDoubleClickAction() {
    }

    protected void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // With remove-all-when-shown, the menu is emptied and refilled by fillContextMenu each
        // time it opens.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                AbstractWACView.this.fillContextMenu(manager);
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        // Registering with the site lets other plug-ins add items at the "additions" separator.
        getSite().registerContextMenu(menuMgr, viewer);
    }

    private void fillContextMenu(IMenuManager manager) {
        // Other plug-ins can contribute their actions here
        manager.add(new Separator("additions"));
    }
    
    // Pull-down action linking the view with the editor
    protected void fillLocalPullDown(IMenuManager mgr) {
        Action linkAction = new Action("Link with Editor") {
            {
                setDescription("Link with Editor");
	            setToolTipText("Link with Editor");
	            ImageDescriptor idesc =
                    OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/synced.gif");
	            setImageDescriptor(idesc);
	            // Checked means linked, so the initial state is the negation of the stored
	            // unlinked flag.
	            boolean b = !AbstractWACView.this.isUnlinked();
	            setChecked(b);
            }

        public void run() {
            // An unchecked action means unlinked, so the new flag is the negation of isChecked().
            boolean b = !isChecked();
            AbstractWACView.this.setIsUnlinked(b);
        } };
        mgr.add(linkAction);
    }

    /**
     * Does nothing when the flag is unchanged. Otherwise the old model drops this listener, a
     * model for the new link state is fetched, the preference is saved and a refresh is queued.
     */
    protected void setIsUnlinked(boolean b) {
        if (isUnlinked != b) {
            isUnlinked = b;
            wacSelectionModel.removeListener(this);
            wacSelectionModel = WACSelectionModel.getSelectionModel(this, !isUnlinked);

            OXFAppPlugin.setPreference(isUnlinkedKey, b);

            // Also need to refresh the view
            refreshView();
        }
    }

    public boolean isUnlinked() {
        return isUnlinked;
    }

    /**
     * Runs on the UI thread via asyncExec. It reloads the rows from the content provider and then
     * reselects the item the subclass reports.
     */
    class ViewRefresh implements Runnable {
        public void run() {
            Control c = viewer.getControl();
            // The control may have been disposed between queuing and running.
            if (!c.isDisposed()) {
                viewer.refresh();
                // refresh() loses the selection; restore it
                Object o = getSelectedItem();
                // A null selection clears the table when nothing is selected. The true argument
                // scrolls the selected row into view. Matching relies on the items' equals,
                // because the refreshed rows are new wrapper objects.
                StructuredSelection ss = o==null ? null : new StructuredSelection(o);
                viewer.setSelection(ss, true);
                
                // Redraw so the restored selection is displayed
                Control cntrl = viewer.getControl();
                cntrl.redraw();
            }
        }
    }
    
    /**
     * A single instance is reused for every queued refresh.
     */
    private ViewRefresh viewRefresh = new ViewRefresh();

    protected void refreshView() {

        // Skip the refresh when the viewer's control is already disposed
        if (viewer!=null) {
            Control c = viewer.getControl();
            if (!c.isDisposed()) {
                // asyncExec returns at once, so the refresh runs later on the display's thread.
                display.asyncExec(viewRefresh);
            }
        }
    }

    /**
     * Supplies the rows; the view site passed as input is not used by the providers shown.
     */
    abstract IStructuredContentProvider getContentProvider();
    
    /**
     * The item to reselect after a refresh; null means nothing is selected.
     */
    abstract Object getSelectedItem();
    
    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    public void createPartControl(Composite prnt) {
        // SWT.MULTI allows several rows to be selected. The subclasses' updateSelection treats
        // anything other than exactly one row as no selection.
        viewer = new TableViewer(prnt, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        IStructuredContentProvider cntntPrvdr = getContentProvider();
        viewer.setContentProvider(cntntPrvdr);
        ViewLabelProvider lblPrvdr = new ViewLabelProvider();
        viewer.setLabelProvider(lblPrvdr);
        NameSorter srtr = new NameSorter();
        // NameSorter adds nothing to ViewerSorter, so rows are ordered by the label text from
        // ViewLabelProvider.
        viewer.setSorter(srtr);
        IViewSite site = getViewSite();
        // Trigger inputChanged
        viewer.setInput(site);

        // Give table a 'name' attribute which is an 'id' for an element in XML
        Table table = viewer.getTable();
        String id = site.getId();
        // A site id "x" gives "x-table"; String.valueOf turns a null id into "null-table".
        table.setData("name", new StringBuffer(String.valueOf(id)).append("-table").toString());

        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();
        // The table becomes the site's selection provider, which the subclasses' updateSelection
        // reads back.
        site.setSelectionProvider(viewer);
    }

    private void contributeToActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        // The link action is added only to the view's pull-down menu.
        fillLocalPullDown(bars.getMenuManager());
    }
}

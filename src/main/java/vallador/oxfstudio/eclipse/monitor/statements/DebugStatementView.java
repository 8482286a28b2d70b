/*
 * Displays debug statements in a sortable table and keeps the sort order, the selection and the
 * scroll positions across sessions. createPartControl builds the columns from DebugColumn and
 * wires a content provider, a label provider and one sorter shared by every instance of the view.
 * It then restores the sort from dialog settings, and the selection and scroll bars from the
 * memento kept by init. Column header clicks and the view menu's sort actions all take the same
 * path: change the sorter, resync the checked menu items, refresh the viewer and write the sort
 * state back. saveState writes selection and scroll positions into the memento in the form
 * createPartControl reads.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.util.ArrayList;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows debug statements in a table.
 */
public class DebugStatementView extends ViewPart {

    /**
     * Name of the dialog settings section holding the sorter's priorities and directions; it is
     * read once in createPartControl and written after every sort change.
     */
    private static final String SETTINGS_SECTION = "DebugStatementSortState"; //$NON-NLS-1$

    /**
     * Memento keys: one selection node with a child per selected statement, holding its file path,
     * message and start and end line and column, plus the two scroll bar positions. saveState and
     * createPartControl must use the same keys, or a restore finds nothing.
     */
    private static final String TAG_SELECTION = "selection"; //$NON-NLS-1$
    private static final String TAG_STATEMENT = "stmnt"; //$NON-NLS-1$
    private static final String TAG_MESSAGE = "msg"; //$NON-NLS-1$
    private static final String TAG_RESOURCE = "resource"; //$NON-NLS-1$
    private static final String TAG_START_LINE = "startLine"; //$NON-NLS-1$
    private static final String TAG_START_COL = "col"; //$NON-NLS-1$
    private static final String TAG_END_LINE = "endLine"; //$NON-NLS-1$
    private static final String TAG_END_COL = "endCol"; //$NON-NLS-1$
    private static final String TAG_VERTICAL_POSITION = "verticalPosition"; //$NON-NLS-1$
    private static final String TAG_HORIZONTAL_POSITION = "horizontalPosition"; //$NON-NLS-1$
    /**
     * Static, so every open instance of this view sorts through this one object and sees the
     * others' sort changes; its state is what gets stored under SETTINGS_SECTION.
     */
    private static final DebugStatementSorter sorter = new DebugStatementSorter();

    private TableViewer viewer;

    /**
     * Checkable menu items kept in step with the sorter by updateSortState; all six must exist
     * before that method runs, or it fails on a null field.
     */
    private SortByAction sortByDescriptionAction;
    private SortByAction sortByResourceAction;
    private SortByAction sortByFolderAction;
    private SortByAction sortByLineAction;
    private ChangeSortDirectionAction sortAscendingAction;
    private ChangeSortDirectionAction sortDescendingAction;

    /**
     * Makes its column the primary sort key; the sorter moves that column to the front and resets
     * its direction to the default, ascending.
     */
    class SortByAction extends Action {
        private final DebugColumn column;

        public SortByAction(DebugColumn dc) {
            super();
            this.column = dc;
        }

        public void run() {
            sorter.setTopPriority(column);
            // Checks are resynced before the refresh and the state is saved after it, so the menu,
            // the row order and the stored settings all match the sorter.
            updateSortState();
            viewer.refresh();
            IDialogSettings settings = OXFAppPlugin.getDlgSettings(SETTINGS_SECTION);
            sorter.saveState(settings);
        }
    }

    class ChangeSortDirectionAction extends Action {
        /**
         * Holds one of the sorter's shared ASCENDING or DESCENDING objects, as passed in
         * createPartControl.
         */
        private final Integer direction;

        ChangeSortDirectionAction(Integer i) {
            this.direction = i;
        }

        public void run() {
            // An identity comparison is enough because this action was built with the sorter's own
            // ASCENDING object; any other value counts as descending.
            if (direction == DebugStatementSorter.ASCENDING) {
                sorter.setTopPriorityAscending();
            } else {
                sorter.setTopPriorityDescending();
            }
            updateSortState();
            viewer.refresh();
            IDialogSettings settings = OXFAppPlugin.getDlgSettings(SETTINGS_SECTION);
            sorter.saveState(settings);
        }
    }

    /**
     * Updates the checked state of the sort actions.
     */
    private void updateSortState() {
        // Only the top priority is shown; if the top column is none of these four, no column item
        // is checked.
        DebugColumn column = sorter.getTopPriority();
        sortByDescriptionAction.setChecked(column == DebugColumn.MESSAGE);
        sortByResourceAction.setChecked(column == DebugColumn.RESOURCE);
        sortByFolderAction.setChecked(column == DebugColumn.FOLDER);
        sortByLineAction.setChecked(column == DebugColumn.LINE);

        // Exactly one direction item ends up checked, since the sorter stores only +1 or -1 for
        // each column.
        int direction = sorter.getTopPriorityDirection();
        sortAscendingAction.setChecked(direction == DebugStatementSorter.ASCENDING.intValue());
        sortDescendingAction.setChecked(direction == DebugStatementSorter.DESCENDING.intValue());
    }

    /**
     * Returns the table viewer of this view.
     */
    TableViewer getViewer() {
        return viewer;
    }

    /**
     * Constructs the table viewer.
     *
     * @see org.eclipse.ui.IWorkbenchPart#createPartControl(Composite)
     */
    public void createPartControl(Composite parent) {
        // MULTI allows several statements to be selected at once, which the open action and the
        // saved selection both handle; FULL_SELECTION highlights the whole row.
        Table table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableLayout layout = new TableLayout();
        table.setLayout(layout);

        IViewSite site = getViewSite();
        String id = site.getId();
        table.setData("name", id + "-table"); //$NON-NLS-1$ //$NON-NLS-2$

        /* SelectionListener for column header to change the sort column or toggle sort direction */
        SelectionListener headerListener = new SelectionAdapter() {
            // A header's index maps straight to a DebugColumn because the loop below creates the
            // columns in getColumn order at the same indices. Clicking the current primary column
            // flips its direction; clicking any other makes it primary and ascending. E.g. sorted
            // by LINE ascending, a click on LINE gives LINE descending, then a click on MESSAGE
            // gives MESSAGE ascending.
            public void widgetSelected(SelectionEvent e) {
                int column = table.indexOf((TableColumn) e.widget);
                DebugColumn dc = DebugColumn.getColumn(column);
                if (dc == sorter.getTopPriority()) {
                    sorter.reverseTopPriorityDirection();
                } else {
                    sorter.setTopPriority(dc);
                }
                updateSortState();
                viewer.refresh();
                IDialogSettings settings = OXFAppPlugin.getDlgSettings(SETTINGS_SECTION);
                sorter.saveState(settings);
            }
        };

        int columns = DebugColumn.getColumnCount();
        for (int i = 0; i < columns; i++) {
            DebugColumn dc = DebugColumn.getColumn(i);
            // dc.layout supplies both the width data for the TableLayout and whether the user may
            // resize the column.
            layout.addColumnData(dc.layout);
            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(dc.layout.resizable);
            tc.setText(dc.header);
            tc.addSelectionListener(headerListener);
        }

        viewer = new TableViewer(table);
        DebugStatementContentProvider contentProvider = new DebugStatementContentProvider();
        viewer.setContentProvider(contentProvider);
        DebugStatementLabelProvider lp = new DebugStatementLabelProvider();
        viewer.setLabelProvider(lp);
        // The sorter is set before the input, so the first fill is already ordered; the restore
        // below changes the sorter afterwards, which is why the method ends with a refresh.
        viewer.setSorter(sorter);
        viewer.setInput(site);
        // Publishes the viewer's selection to the workbench, so contributed context menu items and
        // other parts see the selected statements.
        site.setSelectionProvider(viewer);

        IDialogSettings settings = OXFAppPlugin.getDlgSettings(SETTINGS_SECTION);
        // restoreState ignores a null section, in which case the default priorities and ascending
        // directions stay.
        sorter.restoreState(settings);

        final OpenDebugStatementAction openAction = new OpenDebugStatementAction(this);
        final SelectAllDebugStatementsAction selectAllAction = new SelectAllDebugStatementsAction(this);
        final ShowInNavigatorAction showInNavigatorAction = new ShowInNavigatorAction(getViewSite().getPage(), viewer);

        MenuManager mgr = new MenuManager();
        // The menu is emptied before each showing and the listener refills it, so the three
        // actions and the 'additions' slot are added fresh every time it opens.
        mgr.setRemoveAllWhenShown(true);
        mgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager m) {
                m.add(openAction);
                m.add(selectAllAction);
                m.add(showInNavigatorAction);
                m.add(new Separator("additions")); //$NON-NLS-1$
            }
        });

        Menu menu = mgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        // Registering with the site lets other plug-ins contribute items at the 'additions'
        // separator.
        getSite().registerContextMenu(mgr, viewer);

        IActionBars actionBars = getViewSite().getActionBars();
        // Routes the workbench Select All command to this view's own action while the view is
        // active.
        actionBars.setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), selectAllAction);

        viewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                // Opening a row runs the open action on whatever is currently selected.
                openAction.run();
            }
        });

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                // Each action is told about every new selection so its enabled state follows it;
                // the open action, for instance, is enabled only while something is selected.
                openAction.selectionChanged(selection);
                selectAllAction.selectionChanged(selection);
                showInNavigatorAction.selectionChanged(selection);
            }
        });

        // The sort actions are built here, after the viewer exists and before updateSortState at
        // the end of this method, which dereferences all six.
        String byDescLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortByMessage");
        sortByDescriptionAction = new SortByAction(DebugColumn.MESSAGE);
        sortByDescriptionAction.setText(byDescLabel);

        String byResLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortByResource");
        sortByResourceAction = new SortByAction(DebugColumn.RESOURCE);
        sortByResourceAction.setText(byResLabel);

        String byFolderLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortByFolder");
        sortByFolderAction = new SortByAction(DebugColumn.FOLDER);
        sortByFolderAction.setText(byFolderLabel);

        String byLineLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortByLocation");
        sortByLineAction = new SortByAction(DebugColumn.LINE);
        sortByLineAction.setText(byLineLabel);

        String ascendingLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortAscending");
        sortAscendingAction = new ChangeSortDirectionAction(DebugStatementSorter.ASCENDING);
        sortAscendingAction.setText(ascendingLabel);

        String descendingLabel = OXFAppPlugin.getResourceString("DebugStatements.action.label.sortDescending");
        sortDescendingAction = new ChangeSortDirectionAction(DebugStatementSorter.DESCENDING);
        sortDescendingAction.setText(descendingLabel);

        actionBars = getViewSite().getActionBars();
        IMenuManager viewMenu = actionBars.getMenuManager();

        String sortMenuLabel = OXFAppPlugin.getResourceString("DebugStatements.menu.label.sort");
        // The sort items go into a submenu of the view's pull-down menu: four column choices, a
        // separator, then the two directions.
        IMenuManager submenu = new MenuManager(sortMenuLabel);
        viewMenu.add(submenu);
        submenu.add(sortByDescriptionAction);
        submenu.add(sortByResourceAction);
        submenu.add(sortByFolderAction);
        submenu.add(sortByLineAction);
        submenu.add(new Separator());
        submenu.add(sortAscendingAction);
        submenu.add(sortDescendingAction);

        // memento is non-null only between init and the first createPartControl; it is consumed
        // here and cleared below.
        if (memento != null) {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IMemento selectionMem = memento.getChild(TAG_SELECTION);
            if (selectionMem != null) {
                List selectionList = new ArrayList();
                IMemento[] statementMems = selectionMem.getChildren(TAG_STATEMENT);
                for (int i = 0; i < statementMems.length; i++) {
                    IMemento m = statementMems[i];
                    // Statements are rebuilt from their saved workspace path; entries whose
                    // resource no longer exists or is not a file are dropped, so the restored
                    // selection can be smaller than the saved one.
                    IResource res = root.findMember(m.getString(TAG_RESOURCE));
                    if (res != null && res.getType() == IResource.FILE) {
                        IFile file = (IFile) res;
                        String msg = m.getString(TAG_MESSAGE);
                        int sline = m.getInteger(TAG_START_LINE).intValue();
                        int scol = m.getInteger(TAG_START_COL).intValue();
                        int eline = m.getInteger(TAG_END_LINE).intValue();
                        int ecol = m.getInteger(TAG_END_COL).intValue();
                        DebugStatement stmnt = new DebugStatement(file, msg, sline, scol, eline, ecol);
                        selectionList.add(stmnt);
                    }
                }
                // A list with nothing left in it still yields a valid, empty selection.
                viewer.setSelection(new StructuredSelection(selectionList));
            }

            Scrollable scrollable = (Scrollable) viewer.getControl();
            ScrollBar bar = scrollable.getVerticalBar();

            if (bar != null) {
                // A missing position key restores to 0, the top edge; the horizontal bar below
                // does the same for the left edge.
                Integer iobj = memento.getInteger(TAG_VERTICAL_POSITION);
                int position = iobj == null ? 0 : iobj.intValue();
                bar.setSelection(position);
            }

            bar = scrollable.getHorizontalBar();
            if (bar != null) {
                Integer iobj = memento.getInteger(TAG_HORIZONTAL_POSITION);
                int position = iobj == null ? 0 : iobj.intValue();
                bar.setSelection(position);
            }

            // Cleared so the saved state is applied only once; from now on saveState reads the
            // live viewer instead.
            memento = null;
        }
        // Syncs the checked menu items with the restored sorter and reorders the rows under it.
        updateSortState();
        viewer.refresh();
    }

    /**
     * Receives focus.
     */
    public void setFocus() {
        Control ctrl = viewer.getControl();
        ctrl.setFocus();
    }

    private IMemento memento;

    /**
     * Keeps the memento for createPartControl, which runs later and needs the viewer before a
     * selection or scroll position can be applied.
     */
    public void init(IViewSite s, IMemento m) throws PartInitException {
        super.init(s, memento);
        this.memento = m;
    }

    public void saveState(IMemento m) {
        // A null viewer means the control was never created; the memento received at init is
        // written back unchanged so the saved state survives another session.
        if (viewer == null) {
            if (this.memento != null) {
                m.putMemento(this.memento);
            }
            return;
        }

        Scrollable scrollable = (Scrollable) viewer.getControl();
        Object[] statements = ((IStructuredSelection) viewer.getSelection()).toArray();
        // The selection node is written only when something is selected, which matches the null
        // check on the restore side.
        if (statements.length > 0) {
            IMemento selectionMem = m.createChild(TAG_SELECTION);
            for (int i = 0; i < statements.length; i++) {
                IMemento elementMem = selectionMem.createChild(TAG_STATEMENT);
                DebugStatement stmnt = (DebugStatement) statements[i];

                // Stored as the full workspace path, the form root.findMember resolves on restore.
                elementMem.putString(TAG_RESOURCE, stmnt.file.getFullPath().toString());
                elementMem.putString(TAG_MESSAGE, stmnt.message);
                elementMem.putInteger(TAG_START_LINE, stmnt.startLine);
                elementMem.putInteger(TAG_START_COL, stmnt.startColumn);
                elementMem.putInteger(TAG_END_LINE, stmnt.endLine);
                elementMem.putInteger(TAG_END_COL, stmnt.endColumn);
            }
        }

        // Both scroll positions are always written, using 0 when the control has no such bar.
        ScrollBar bar = scrollable.getVerticalBar();
        int position = bar == null ? 0 : bar.getSelection();
        m.putInteger(TAG_VERTICAL_POSITION, position);

        bar = scrollable.getHorizontalBar();
        position = bar == null ? 0 : bar.getSelection();
        m.putInteger(TAG_HORIZONTAL_POSITION, position);
    }
}

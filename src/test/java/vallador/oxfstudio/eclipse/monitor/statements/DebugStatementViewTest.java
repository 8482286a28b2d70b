/*
 * Tests the Debug Statements view against pipeline files in a fresh project dbg, with one.xpl in
 * folder a and two.xpl in folder b. The view's table is read back as lines of
 * message|file|folder|line, optionally sorted, and assertRows pumps the UI loop until they match,
 * since the table may catch up only after UI events run. The tests cover updates on edit, delete
 * and a batched delta; sorting from the view menu and the column header, with the order kept in
 * dialog settings; the Open and Show in Navigator context actions; and selection restore. tearDown
 * hides the view, closes editors without saving and deletes the project with its contents.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Debug Statements view as the workbench shows it, over .xpl files written into a project.
 */
public class DebugStatementViewTest {

    private static final String VIEW_ID = "vallador.oxfstudio.eclipse.monitor.statements.DebugStatementView";
    private static final String NAVIGATOR_ID = "org.eclipse.ui.views.ResourceNavigator";

    private static final String ONE = "<p:config xmlns:p=\"http://www.vallador.com/oxf/pipeline\">\n"
            + "  <p:param name=\"data\" type=\"output\" debug=\"m1\"/>\n"
            + "  <p:processor name=\"oxf:identity\">\n"
            + "    <p:input name=\"data\" href=\"#x\" debug=\"m2\"/>\n"
            + "    <p:output name=\"data\" id=\"y\" debug=\"m3\"/>\n"
            + "  </p:processor>\n"
            + "</p:config>\n";
    private static final String TWO = "<p:config xmlns:p=\"http://www.vallador.com/oxf/pipeline\">\n"
            + "  <p:for-each href=\"#y\" select=\"/a\" input-debug=\"m4\">\n"
            + "    <p:processor name=\"oxf:identity\"/>\n"
            + "  </p:for-each>\n"
            + "</p:config>\n";
    /**
     * Holds a p:param without debug and a debug attribute on an element in another namespace; the
     * tests expect this file to add no row.
     */
    private static final String NONE = "<p:config xmlns:p=\"http://www.vallador.com/oxf/pipeline\">\n"
            + "  <p:param name=\"data\" type=\"input\"/>\n"
            + "  <q:param xmlns:q=\"urn:other\" debug=\"other\"/>\n"
            + "</p:config>\n";

    private IWorkbenchPage page;
    private IProject project;
    private IFile one;
    private IFile two;

    @Before
    public void setUp() throws CoreException {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbg");
        // create fails if dbg already exists, so a project left by an aborted run makes every
        // setUp fail.
        project.create(null);
        project.open(null);
        IFolder a = project.getFolder("a");
        a.create(true, true, null);
        IFolder b = project.getFolder("b");
        b.create(true, true, null);
        one = a.getFile("one.xpl");
        two = b.getFile("two.xpl");
    }

    @After
    public void tearDown() throws CoreException {
        IViewPart view = page.findView(VIEW_ID);
        if (view != null) {
            page.hideView(view);
        }
        page.closeAllEditors(false);
        // The first true deletes the contents on disk; the second forces the delete even if the
        // workspace is out of sync.
        project.delete(true, true, null);
    }

    private static void write(IFile file, String text) throws CoreException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes());
        if (file.exists()) {
            // Forced, and no local history is kept.
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
    }

    private void writeBoth() throws CoreException {
        write(one, ONE);
        write(two, TWO);
    }

    /**
     * The rows of the view's table, one line each, columns joined by '|'.
     */
    private static String rows(DebugStatementView view, boolean sorted) {
        // Builds one line per table item from the text of each DebugColumn, joined by '|', for
        // example "m1|one.xpl|/dbg/a|2".
        TableItem[] items = view.getViewer().getTable().getItems();
        String[] lines = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            StringBuffer b = new StringBuffer();
            for (int c = 0; c < DebugColumn.getColumnCount(); c++) {
                b.append(c > 0 ? "|" : "").append(items[i].getText(c));
            }
            lines[i] = b.toString();
        }
        if (sorted) {
            // Sorting is plain string order, so "changed|..." comes before "m1|...". Tests that
            // check the view's own order pass false.
            Arrays.sort(lines);
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]).append('\n');
        }
        return b.toString();
    }

    /**
     * Runs the UI loop until the table shows the expected rows (at most 10 s), then compares.
     */
    private static void assertRows(String expected, DebugStatementView view, boolean sorted) throws InterruptedException {
        Display d = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        // Re-reads the rows after every dispatched event. If 10 s pass without a match, the final
        // assertEquals reports the difference.
        while (!expected.equals(rows(view, sorted)) && System.currentTimeMillis() < end) {
            if (!d.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        assertEquals(expected, rows(view, sorted));
    }

    private DebugStatementView showView() throws CoreException {
        return (DebugStatementView) page.showView(VIEW_ID);
    }

    /**
     * Shows the view's context menu and runs its item for the action of the given type.
     */
    private static void runContextAction(DebugStatementView view, Class type) {
        Menu menu = view.getViewer().getTable().getMenu();
        // The Show event makes the menu's manager fill in its items, whose data are the
        // contribution items checked below.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            Object data = items[i].getData();
            if (data instanceof ActionContributionItem && type.isInstance(((ActionContributionItem) data).getAction())) {
                items[i].notifyListeners(SWT.Selection, new Event());
                // Sends Hide after running the action, as a closing menu would.
                menu.notifyListeners(SWT.Hide, new Event());
                return;
            }
        }
        fail("no context menu item for " + type.getName());
    }

    /**
     * The action of the view menu's Sort submenu with the given label.
     */
    private static IAction sortAction(DebugStatementView view, String labelKey) {
        // Assumes the Sort submenu is the first item of the view menu.
        IMenuManager sort = (IMenuManager) view.getViewSite().getActionBars().getMenuManager().getItems()[0];
        IContributionItem[] items = sort.getItems();
        // Labels are compared in their translated form, so the key must exist in the plug-in's
        // resources.
        String label = OXFAppPlugin.getResourceString(labelKey);
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof ActionContributionItem
                    && label.equals(((ActionContributionItem) items[i]).getAction().getText())) {
                return ((ActionContributionItem) items[i]).getAction();
            }
        }
        throw new AssertionError("no sort item " + label);
    }

    @Test
    public void listsDebugStatementsAndFollowsChanges() throws Exception {
        write(one, ONE);
        DebugStatementView view = showView();
        // Sorted, because this test checks content, not order.
        assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n", view, true);
        write(two, TWO);
        assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n"
                + "m4|two.xpl|/dbg/b|2\n", view, true);

        // a file without pipeline debug attributes adds nothing; the change after it shows it was seen
        write(project.getFolder("b").getFile("none.xpl"), NONE);
        write(one, ONE.replaceAll("m2", "changed"));
        assertRows("changed|one.xpl|/dbg/a|4\n" + "m1|one.xpl|/dbg/a|2\n" + "m3|one.xpl|/dbg/a|5\n"
                + "m4|two.xpl|/dbg/b|2\n", view, true);

        two.delete(true, null);
        assertRows("changed|one.xpl|/dbg/a|4\n" + "m1|one.xpl|/dbg/a|2\n" + "m3|one.xpl|/dbg/a|5\n", view, true);

        // a content change that comes in one delta with a marker change
        ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {
                write(one, ONE);
                // The bookmark puts a marker change into the same delta as the content change.
                // Rows going back to m2 show that the content change was not lost.
                one.createMarker(IMarker.BOOKMARK);
            }
        }, null);
        assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n", view, true);
    }

    @Test
    public void sortsAndKeepsTheOrderInDialogSettings() throws Exception {
        writeBoth();
        DebugStatementView view = showView();
        // Kept so the finally block can reset this sorter even after the first view has gone.
        DebugStatementSorter sorter = (DebugStatementSorter) view.getViewer().getSorter();
        IWorkbenchWindow window = null;
        try {
            // Sets message as the sort key, then descending; the expected lines are compared in
            // view order.
            sortAction(view, "DebugStatements.action.label.sortByMessage").run();
            sortAction(view, "DebugStatements.action.label.sortDescending").run();
            String descending = "m4|two.xpl|/dbg/b|2\n" + "m3|one.xpl|/dbg/a|5\n" + "m2|one.xpl|/dbg/a|4\n"
                    + "m1|one.xpl|/dbg/a|2\n";
            assertRows(descending, view, false);
            assertTrue(sortAction(view, "DebugStatements.action.label.sortByMessage").isChecked());
            assertTrue(sortAction(view, "DebugStatements.action.label.sortDescending").isChecked());

            // clicking the primary column's header reverses it, clicking it again reverses it back
            view.getViewer().getTable().getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n"
                    + "m4|two.xpl|/dbg/b|2\n", view, false);
            view.getViewer().getTable().getColumn(0).notifyListeners(SWT.Selection, new Event());
            assertRows(descending, view, false);

            // as after a restart: the sorter back at its defaults, a new view (in a new window) reads
            // the order back
            sorter.resetState();
            window = PlatformUI.getWorkbench().openWorkbenchWindow(null);
            view = (DebugStatementView) window.getActivePage().showView(VIEW_ID);
            assertRows(descending, view, false);
            assertTrue(sortAction(view, "DebugStatements.action.label.sortByMessage").isChecked());
            assertTrue(sortAction(view, "DebugStatements.action.label.sortDescending").isChecked());
        } finally {
            if (window != null) {
                window.close();
            }
            sorter.resetState();
            // Writing the defaults back under this key leaves later tests and runs with the
            // default order.
            sorter.saveState(OXFAppPlugin.getDlgSettings("DebugStatementSortState"));
        }
    }

    @Test
    public void opensAndShowsInNavigator() throws Exception {
        writeBoth();
        DebugStatementView view = showView();
        assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n"
                + "m4|two.xpl|/dbg/b|2\n", view, true);
        // The content provider's static element array; m2 and m4 are picked out by message.
        Object[] all = DebugStatementContentProvider.elements;
        DebugStatement m2 = null;
        DebugStatement m4 = null;
        for (int i = 0; i < all.length; i++) {
            DebugStatement s = (DebugStatement) all[i];
            if ("m2".equals(s.message)) {
                m2 = s;
            } else if ("m4".equals(s.message)) {
                m4 = s;
            }
        }

        view.getViewer().setSelection(new StructuredSelection(m4));
        // The open action must open two.xpl in an editor and select the m4 element.
        runContextAction(view, OpenDebugStatementAction.class);
        IEditorPart editor = page.getActiveEditor();
        assertEquals(new FileEditorInput(two), editor.getEditorInput());
        ITextSelection sel = (ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection();
        String text = sel.getText();
        // the selection runs from the m4 element's start tag over its content to its end tag
        assertTrue(text, text.indexOf("<p:processor name=\"oxf:identity\"/>\n  </p:for-each") >= 0);
        // Together these require the selection to include the nested processor and the closing
        // for-each tag, but not the attribute input-debug.
        assertEquals(text, -1, text.indexOf("input-debug"));

        // The editor took activation when it opened, so the view is activated again before its
        // context menu is used.
        page.activate(view);
        view.getViewer().setSelection(new StructuredSelection(new Object[] { m2, m4 }));
        runContextAction(view, ShowInNavigatorAction.class);
        IViewPart navigator = page.findView(NAVIGATOR_ID);
        IStructuredSelection navSel = (IStructuredSelection) navigator.getSite().getSelectionProvider().getSelection();
        // One resource per selected statement, in selection order: m2 lies in one.xpl and m4 in
        // two.xpl.
        assertEquals(Arrays.asList(new IResource[] { one, two }), navSel.toList());
        page.hideView(navigator);
    }

    @Test
    public void restoresTheSelectionFromTheMemento() throws Exception {
        writeBoth();
        DebugStatementView view = showView();
        assertRows("m1|one.xpl|/dbg/a|2\n" + "m2|one.xpl|/dbg/a|4\n" + "m3|one.xpl|/dbg/a|5\n"
                + "m4|two.xpl|/dbg/b|2\n", view, true);
        // Indices 1 and 3 are taken in the table's own order, whatever statements those are.
        view.getViewer().getTable().select(new int[] { 1, 3 });
        IStructuredSelection saved = (IStructuredSelection) view.getViewer().getSelection();
        assertEquals(2, saved.size());

        // closing the view saves its state, showing it again creates a new view with that state
        page.hideView(view);
        DebugStatementView restored = showView();
        assertTrue(restored != view);
        // The new view must have restored the same two statements as its selection.
        assertEquals(saved.toList(), ((IStructuredSelection) restored.getViewer().getSelection()).toList());
    }
}

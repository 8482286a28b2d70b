/*
 * Drives the Pages and Actions views through the workbench and checks the labels in their tables.
 * Selections are made in the Navigator or the Pages view, and an edit is made in a text editor.
 * Views update through events on the UI thread, so every check goes through waitLabels. waitLabels
 * pumps the display until the table shows the expected text or five seconds pass. Each test sets
 * up a fresh project with one page-flow.xml and opens the three views, and tearDown closes
 * editors, hides the two views and deletes the project.
 */
package vallador.oxfstudio.eclipse.wac.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Pages and Actions views follow the page-flow.xml selected in the Navigator, the page
 * selected in the Pages view, and edits of the file.
 */
public class WACViewsTest {

	/**
	 * Page /a has two actions, /b has none, and the three pages use different attribute sets. The
	 * expected "go,x" shows that an action is labelled by its id, or by its when value if it has
	 * no id, and that rows are not in document order.
	 */
	private static final String PFC = "<config xmlns=\"http://www.vallador.com/oxf/controller\">\n"
			+ "  <page path-info=\"/a\" view=\"a.xsl\" model=\"a.xpl\">\n"
			+ "    <action when=\"x\"/>\n"
			+ "    <action id=\"go\" when=\"y\"/>\n"
			+ "  </page>\n"
			+ "  <page path-info=\"/b\" view=\"b.xsl\"/>\n"
			+ "  <page path-info=\"/c\" xforms=\"c.xml\" model=\"c.xpl\" view=\"c.xsl\"/>\n"
			+ "</config>\n";

	/**
	 * Each test has its own project: the selection model keeps the documents it had connected.
	 */
	private static int count;

	private IWorkbenchPage page;
	private IProject project;
	private IFile pfc;
	private IResourceNavigator nav;
	private WACPagesView pages;
	private WACActionsView actions;

	@Before
	public void setUp() throws Exception {
		// The pre-increment gives wacviews1, wacviews2 and so on, so no two tests in one run share
		// a project name.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("wacviews" + ++count);
		project.create(null);
		project.open(null);
		pfc = project.getFile("page-flow.xml");
		pfc.create(new ByteArrayInputStream(PFC.getBytes("UTF-8")), true, null);
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Showing the views also creates them, so they are listening before the first selection is
		// made.
		nav = (IResourceNavigator) page.showView(IPageLayout.ID_RES_NAV);
		pages = (WACPagesView) page.showView("vallador.oxfstudio.eclipse.wac.views.WACPagesView");
		actions = (WACActionsView) page.showView("vallador.oxfstudio.eclipse.wac.views.WACActionsView");
	}

	@After
	public void tearDown() throws Exception {
		// false discards the unsaved edit from editInEditorAddsRow without a save prompt.
		page.closeAllEditors(false);
		page.hideView(pages);
		page.hideView(actions);
		project.delete(true, null);
	}

	private void select(IWorkbenchPart part, StructuredViewer v, StructuredSelection sel) {
		// The part is activated first so that the selection reaches listeners as coming from that
		// part.
		page.activate(part);
		v.setSelection(sel, true);
	}

	private static String labels(AbstractWACView v) {
		StringBuffer ret = new StringBuffer();
		TableItem[] items = v.viewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			// The labels are joined with commas, so an empty table gives "".
			ret.append(i == 0 ? "" : ",").append(items[i].getText());
		}
		return ret.toString();
	}

	/**
	 * Runs the event loop until the view's table shows the labels, or 5 s pass.
	 */
	private static String waitLabels(AbstractWACView v, String expected) throws Exception {
		Display d = Display.getCurrent();
		// The deadline is 5000 ms from now; after it, the actual labels are returned, so
		// assertEquals reports what the table really showed.
		long end = System.currentTimeMillis() + 5000;
		while (!expected.equals(labels(v)) && System.currentTimeMillis() < end) {
			// readAndDispatch returns false once the queue is empty, so this drains every pending
			// event, including updates the views post to the display.
			while (d.readAndDispatch()) { }
			Thread.sleep(20);
		}
		return labels(v);
	}

	private static Object row(AbstractWACView v, int i) {
		// The row's data is the model element behind it, which is what a selection must contain.
		return v.viewer.getTable().getItem(i).getData();
	}

	@Test
	public void tablesFollowNavigatorAndPages() throws Exception {
		select(nav, nav.getViewer(), new StructuredSelection(pfc));
		assertEquals("/a,/b,/c", waitLabels(pages, "/a,/b,/c"));
		assertEquals("go,x", waitLabels(actions, "go,x"));
		Table t = pages.viewer.getTable();
		// assertSame only passes if getImage hands back the same Image object for a path on every
		// call. Each page's attribute set gives a different icon.
		assertSame(OXFAppPlugin.getImage("vallador/oxfstudio/ui/model-view.gif"), t.getItem(0).getImage());
		assertSame(OXFAppPlugin.getImage("vallador/oxfstudio/ui/view-only.gif"), t.getItem(1).getImage());
		assertSame(OXFAppPlugin.getImage("vallador/oxfstudio/ui/xforms-model-view.gif"), t.getItem(2).getImage());

		// Selecting /b, which has no actions, empties the Actions view while the Pages view keeps
		// all three rows.
		select(pages, pages.viewer, new StructuredSelection(row(pages, 1)));
		assertEquals("", waitLabels(actions, ""));
		assertEquals("/a,/b,/c", labels(pages));
	}

	@Test
	public void otherFileOrTwoFilesEmptyBoth() throws Exception {
		IFile other = project.getFile("other.xml");
		other.create(new ByteArrayInputStream(PFC.getBytes("UTF-8")), true, null);
		select(nav, nav.getViewer(), new StructuredSelection(pfc));
		assertEquals("/a,/b,/c", waitLabels(pages, "/a,/b,/c"));

		// other.xml holds the same text as page-flow.xml, yet both views empty, so which file is
		// selected decides, not its content.
		select(nav, nav.getViewer(), new StructuredSelection(other));
		assertEquals("", waitLabels(pages, ""));
		assertEquals("", waitLabels(actions, ""));

		select(nav, nav.getViewer(), new StructuredSelection(pfc));
		assertEquals("/a,/b,/c", waitLabels(pages, "/a,/b,/c"));
		// Selecting two files, even when one is page-flow.xml, also empties both views.
		select(nav, nav.getViewer(), new StructuredSelection(new Object[] { pfc, other }));
		assertEquals("", waitLabels(pages, ""));
		assertEquals("", waitLabels(actions, ""));
	}

	/**
	 * The page selected stays selected across the edit.
	 */
	@Test
	public void editInEditorAddsRow() throws Exception {
		select(nav, nav.getViewer(), new StructuredSelection(pfc));
		assertEquals("/a,/b,/c", waitLabels(pages, "/a,/b,/c"));
		select(pages, pages.viewer, new StructuredSelection(row(pages, 1)));
		assertEquals("", waitLabels(actions, ""));

		// The file is opened in the plain text editor; the views have to pick up changes to its
		// document without a save.
		ITextEditor ed = (ITextEditor) IDE.openEditor(page, pfc, "org.eclipse.ui.DefaultTextEditor");
		IDocument doc = ed.getDocumentProvider().getDocument(ed.getEditorInput());
		// Length 0 makes this a pure insertion of a new page just before the closing tag.
		doc.replace(doc.get().indexOf("</config>"), 0, "  <page path-info=\"/d\" view=\"d.xsl\"/>\n");
		assertEquals("/a,/b,/c,/d", waitLabels(pages, "/a,/b,/c,/d"));
		// Row 1, page /b, was selected before the edit and must still be the selected page after
		// the table is rebuilt.
		assertEquals("/b", ((PageItem) pages.wacSelectionModel.getSelectedPage()).getPathInfo());
		assertEquals("", waitLabels(actions, ""));
	}
}

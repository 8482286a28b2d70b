/*
 * Tests the Browser view by opening a fresh one in setUp and taking the BrowserController it
 * appends to the static browserControllers list. setUp also attaches title and load-complete
 * listeners, and waitForPage polls the fields they set while it pumps the UI loop. The tests then
 * drive the controller's location field and tool items, its static refresh listeners, and two
 * private handlers reached by reflection. All of this runs on the UI thread, and tearDown hides
 * the view so that the next setUp gets a new controller.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Browser view as the workbench shows it, driven through its controller's widgets.
 */
public class BrowserViewTest {

	private static final String VIEW_ID = "vallador.oxfstudio.eclipse.monitor.browser.BrowserView";

	private IWorkbenchPage page;
	private IViewPart view;
	private BrowserController controller;
	private String title;
	/**
	 * Set by the progress listener and cleared by waitForPage, so each wait needs a new completed
	 * load.
	 */
	private boolean loaded;

	@Before
	public void setUp() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// another test may have left the view open: close it so that showView makes a new one
		if (page.findView(VIEW_ID) != null)
			page.hideView(page.findView(VIEW_ID));
		// The new controller must sit at index before; the assertion checks that opening the view
		// registered exactly one.
		int before = BrowserController.browserControllers.size();
		view = page.showView(VIEW_ID);
		assertEquals(before + 1, BrowserController.browserControllers.size());
		controller = (BrowserController) BrowserController.browserControllers.get(before);
		controller.browser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				title = event.title;
			}
		});
		// added after the controller's own listener, so it runs once the controller is done
		controller.browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				loaded = true;
			}
		});
	}

	@After
	public void tearDown() {
		page.hideView(view);
	}

	private static String page(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return "file://" + f.getAbsolutePath();
	}

	private static void click(Widget w) {
		// Listeners run synchronously inside notifyListeners, so the handler has finished when
		// click returns.
		w.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the UI loop until a load has completed with the given title (at most 20 s).
	 */
	private void waitForPage(String expected) throws InterruptedException {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		// Both conditions must hold, since a title change alone does not mean the load is over.
		// When no event is pending, readAndDispatch returns false and the loop sleeps 10 ms
		// instead of spinning.
		while (!(loaded && expected.equals(title)) && System.currentTimeMillis() < end) {
			if (!d.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertTrue(loaded);
		assertEquals(expected, title);
		// title is left unchanged, so a later wait for the same title passes on the next completed
		// load.
		loaded = false;
	}

	@Test
	public void loadsAndGoesBackAndForward() throws Exception {
		// The temporary file only reserves a unique name, which then becomes a directory.
		File dir = File.createTempFile("browser", "");
		dir.delete();
		dir.mkdir();
		String second = page(dir, "second.html", "<html><head><title>Second</title></head><body>2</body></html>");
		// first links to second by a relative href, so both files must be in the same directory.
		String first = page(dir, "first.html",
				"<html><head><title>First</title></head><body><a id=\"l\" href=\"second.html\">2</a></body></html>");

		controller.location.setText(first);
		// DefaultSelection is what a Text sends when Enter is pressed; the test expects the
		// controller to load the field's text on it.
		controller.location.notifyListeners(SWT.DefaultSelection, new Event());
		waitForPage("First");
		assertEquals(first, controller.location.getText());
		assertFalse(controller.itemBack.isEnabled());

		// The link is followed inside the page, not through the controller, so the location text
		// and the Back and Forward states must track the browser's own navigation.
		controller.browser.execute("document.getElementById('l').click();");
		waitForPage("Second");
		assertEquals(second, controller.location.getText());
		assertTrue(controller.itemBack.isEnabled());
		assertFalse(controller.itemForward.isEnabled());

		click(controller.itemBack);
		waitForPage("First");
		assertEquals(first, controller.location.getText());
		assertTrue(controller.itemForward.isEnabled());
		assertFalse(controller.itemBack.isEnabled());

		click(controller.itemForward);
		waitForPage("Second");
		assertEquals(second, controller.location.getText());
		assertTrue(controller.itemBack.isEnabled());
		assertFalse(controller.itemForward.isEnabled());
	}

	/**
	 * Refresh listeners are static, so both are removed in finally even if a click throws, and l1
	 * is removed there a second time. The expected list holds l1 and then l2 for the first
	 * refresh, then only l2, each with the controller.
	 */
	@Test
	public void refreshTellsEachRefreshListener() {
		final List heard = new ArrayList();
		BrowserRefreshListener l1 = new BrowserRefreshListener() {
			public void aboutToRefresh(BrowserController bc) {
				heard.add("1");
				heard.add(bc);
			}
		};
		BrowserRefreshListener l2 = new BrowserRefreshListener() {
			public void aboutToRefresh(BrowserController bc) {
				heard.add("2");
				heard.add(bc);
			}
		};
		BrowserController.addRefreshListener(l1);
		BrowserController.addRefreshListener(l2);
		try {
			click(controller.itemRefresh);
			BrowserController.removeRefreshListener(l1);
			click(controller.itemRefresh);
		} finally {
			BrowserController.removeRefreshListener(l1);
			BrowserController.removeRefreshListener(l2);
		}
		List expected = new ArrayList();
		expected.add("1");
		expected.add(controller);
		expected.add("2");
		expected.add(controller);
		expected.add("2");
		expected.add(controller);
		assertEquals(expected, heard);
	}

	private Object field(String name) throws Exception {
		Field f = BrowserController.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(controller);
	}

	@Test
	public void progressWithoutATotalAnimates() throws Exception {
		// A total of 0 means the load size is unknown; with current at 50, the handler is expected
		// to start the animation.
		ProgressEvent e = new ProgressEvent(controller.browser);
		e.widget = controller.browser;
		e.current = 50;
		e.total = 0;
		((ProgressListener) field("browserEventHandler")).changed(e);
		assertTrue(controller.animation.isAnimated());
	}

	/**
	 * A worker delivers a saved file's delta to the refresh-on-save listener while its refresh timer
	 * fires on the UI thread.
	 */
	@Test
	public void saveWhileTheRefreshTimerFiresDoesNotDeadlock() throws Exception {
		// The same object is the resource change listener and, cast to Runnable below, the body of
		// the refresh timer.
		final Object listener = field("resourceChangeListener");
		final CountDownLatch walking = new CountDownLatch(1);
		final CountDownLatch fired = new CountDownLatch(1);
		final Thread ui = Thread.currentThread();
		// The fake delta's accept counts down walking, then holds the worker until the UI thread
		// is BLOCKED on a monitor or the timer has fired, and only then visits itself. Every other
		// method returns an int: CHANGED for getKind and CONTENT for anything else, such as the
		// flags.
		final IResourceDelta delta = (IResourceDelta) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IResourceDelta.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("accept")) {
							walking.countDown();
							// the timer runs on the UI thread before the walk goes on
							while (fired.getCount() > 0 && ui.getState() != Thread.State.BLOCKED) {
								Thread.sleep(10);
							}
							((IResourceDeltaVisitor) args[0]).visit((IResourceDelta) proxy);
							return null;
						}
						return new Integer(m.getName().equals("getKind") ? IResourceDelta.CHANGED : IResourceDelta.CONTENT);
					}
				});
		// getDelta returns the fake delta; every other method, such as getType, returns
		// POST_CHANGE.
		final IResourceChangeEvent event = (IResourceChangeEvent) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IResourceChangeEvent.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getDelta") ? (Object) delta : new Integer(IResourceChangeEvent.POST_CHANGE);
					}
				});
		final Thread worker = new Thread() {
			public void run() {
				((IResourceChangeListener) listener).resourceChanged(event);
			}
		};
		worker.start();
		// The timer must not run until the worker is inside accept.
		walking.await();
		// a deadlock would stop the whole run: end it with a message
		Thread watchdog = new Thread() {
			public void run() {
				try {
					worker.join(20000);
				} catch (InterruptedException e) {
				}
				if (worker.isAlive()) {
					System.out.println("BrowserViewTest: a resource change and the refresh timer deadlocked");
					// halt ends the VM at once with status 1, so a hung run fails instead of
					// waiting forever.
					Runtime.getRuntime().halt(1);
				}
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		((Runnable) listener).run();
		fired.countDown();
		Display d = Display.getCurrent();
		// Keeps dispatching until the worker ends, so any work it hands to the UI thread can run.
		while (worker.isAlive()) {
			if (!d.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}

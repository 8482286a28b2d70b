/*
 * Tests launching Tomcat, whose location comes from the system property oxf.tomcat.home, through
 * the J2EE container launch type. setUp creates the OXF projects shop and blog once, rewrites the
 * container's config file with free ports, adds a stale context, and saves a launch configuration
 * filled with the tab group's defaults. The tests launch it, poll the HTTP server until each
 * project's page answers, stop or restart it through action delegates built from plugin.xml, and
 * check the Browser view's Go menu. tearDown disposes the delegate, ends any running container
 * process and deletes the configuration.
 */
package vallador.oxfstudio.eclipse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.OXFAppProject;
import vallador.oxfstudio.eclipse.ui.J2EEContainerTabGroup;

/**
 * Launches Tomcat (system property oxf.tomcat.home) through the J2EE container launch type with
 * two OXF projects, and stops or restarts it through the plug-in's workbench actions.
 */
public class ContainerLaunchTest {

	private final J2EEContainerManager manager = J2EEContainerManager.getInstance();
	private ILaunchConfiguration config;
	private IWorkbenchWindowActionDelegate delegate;
	private int port;

	private static void createProject(String name, String text) throws Exception {
		IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Projects are made only once and never deleted, so later tests reuse them.
		if (!prj.exists()) {
			prj.create(null);
			prj.open(null);
			IProjectDescription desc = prj.getDescription();
			// Adds the Java nature plus the plug-in's OXF application nature.
			desc.setNatureIds(new String[] {JavaCore.NATURE_ID, "vallador.oxfstudio.eclipse.oxfAppProjectNature"});
			prj.setDescription(desc, null);
			// The context name is the project name, which gives the paths /shop and /blog.
			OXFAppProject.create(prj).setContextName(name);
			prj.getFile("index.html").create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
		}
	}

	private static int freePort() throws IOException {
		// Port 0 asks the operating system for a free port; the socket is closed so that Tomcat
		// can bind it.
		ServerSocket s = new ServerSocket(0);
		int ret = s.getLocalPort();
		s.close();
		return ret;
	}

	/** Runs the event loop for about ms milliseconds. */
	private static void spin(long ms) throws InterruptedException {
		Display d = Display.getCurrent();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Sleeps 20 ms only when no event was waiting.
			if (!d.readAndDispatch())
				Thread.sleep(20);
		}
	}

	/** The body of GET http://HOST:PORT/path on the running container, or null. */
	private String get(String path) throws Exception {
		IJ2EEContainer c = manager.getRunningContainer();
		if (c == null)
			return null;
		// Host and port come from the running container, not from this.port.
		URL url = new URL("http://" + c.getHost() + ":" + c.getPort() + path);
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(2000);
			con.setReadTimeout(5000);
			// Any other status gives null, as does an IOException such as a refused connection
			// while the server starts, so assertServes tries again.
			if (con.getResponseCode() != 200)
				return null;
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n >= 0; n = in.read(buf))
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** Waits up to 60 s for the page to answer with text. */
	private void assertServes(String path, String text) throws Exception {
		String body = null;
		// 120 tries of 500 ms each give the 60 s.
		for (int i = 0; i < 120 && body == null; i++) {
			spin(500);
			body = get(path);
		}
		assertEquals(text, body);
	}

	private static void waitTerminated(ContainerProcess p) throws InterruptedException {
		// Allows 60 rounds of 500 ms, about 30 s, before the assertion.
		for (int i = 0; i < 60 && !p.isTerminated(); i++)
			spin(500);
		assertTrue(p.isTerminated());
	}

	/** The action of the container action set with that id, its delegate made from plugin.xml. */
	private IAction createAction(String id) throws Exception {
		IConfigurationElement[] sets = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.actionSets");
		for (int i = 0; i < sets.length; i++) {
			IConfigurationElement[] acts = sets[i].getChildren("action");
			for (int j = 0; j < acts.length; j++) {
				// Only actions of the container action set match. The delegate is kept in a field
				// for runWithEvent and for dispose in tearDown.
				if ("vallador.oxfstudio.eclipse.containerActionSet".equals(sets[i].getAttribute("id"))
						&& id.equals(acts[j].getAttribute("id"))) {
					// Action is abstract, hence the empty subclass.
					IAction ret = new Action(id) {};
					delegate = (IWorkbenchWindowActionDelegate) acts[j].createExecutableExtension("class");
					((IActionDelegate2) delegate).init(ret);
					delegate.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
					return ret;
				}
			}
		}
		throw new AssertionError("no action " + id);
	}

	/**
	 * Opens the Browser view, clicks its Go arrow and reads the menu it builds (its listener holds
	 * it): one URL for each OXF project, /blog and /shop among them, in order.
	 */
	private static void assertGoMenuLists(String root) throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("vallador.oxfstudio.eclipse.monitor.browser.BrowserView");
		ToolBar bar = findToolBar(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// Go is the last tool item.
		ToolItem go = bar.getItem(bar.getItemCount() - 1);
		// Go also loads the location field's text, which WebKit needs to be a URL.
		Control[] cs = bar.getParent().getChildren();
		for (int i = 0; i < cs.length; i++)
			if (cs[i] instanceof Text)
				((Text) cs[i]).setText("about:blank");
		Event e = new Event();
		// With detail set to ARROW, the selection counts as a click on the drop-down arrow.
		e.detail = SWT.ARROW;
		go.notifyListeners(SWT.Selection, e);
		Listener l = go.getListeners(SWT.Selection)[0];
		// The listener's private field menu holds the menu it built.
		Field f = l.getClass().getDeclaredField("menu");
		f.setAccessible(true);
		Menu menu = (Menu) f.get(l);
		menu.setVisible(false);
		// A TreeSet sorts the URLs and drops duplicates. The menu must list exactly these in that
		// order, for example root plus blog before root plus shop.
		TreeSet urls = new TreeSet();
		OXFAppProject[] prjs = OXFAppPlugin.getOXFAppProjects();
		for (int i = 0; i < prjs.length; i++)
			urls.add(root + prjs[i].getContextName());
		assertTrue(urls.contains(root + "blog") && urls.contains(root + "shop"));
		MenuItem[] items = menu.getItems();
		assertEquals(urls.size(), items.length);
		Iterator iter = urls.iterator();
		for (int i = 0; i < items.length; i++)
			assertEquals(iter.next(), items[i].getText());
	}

	/** The tool bar beside the Browser view's browser. */
	private static ToolBar findToolBar(Composite c) {
		Control[] cs = c.getChildren();
		for (int i = 0; i < cs.length; i++) {
			// Returns a tool bar only from a composite whose first child is a Browser; otherwise
			// the search goes depth-first into each child composite.
			if (cs[i] instanceof ToolBar && cs[0] instanceof Browser)
				return (ToolBar) cs[i];
			ToolBar ret = cs[i] instanceof Composite ? findToolBar((Composite) cs[i]) : null;
			if (ret != null)
				return ret;
		}
		return null;
	}

	/**
	 * Two projects; the container's own server.xml gets free ports and a stale context; a launch
	 * configuration with the tab group's defaults and the Tomcat location.
	 */
	@Before
	public void setUp() throws Exception {
		createProject("shop", "shop page");
		createProject("blog", "blog page");
		String home = System.getProperty("oxf.tomcat.home");
		assertNotNull(home);
		// Creates an adapter for the default container, initialised with the Tomcat location so
		// that its config file can be found.
		AbstractTomcatAdapter c = (AbstractTomcatAdapter) manager.createContainer(manager.getDefaultContainerID());
		c.init(new Path(home));
		File f = c.getConfigFile().getLocation().toFile();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		// The root element's port gets one free port. The first Connector gets another, which is
		// kept in port for the checks.
		doc.getDocumentElement().setAttribute("port", String.valueOf(freePort()));
		port = freePort();
		((Element) doc.getElementsByTagName("Connector").item(0)).setAttribute("port", String.valueOf(port));
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
		// Adds a context whose directory does not exist; launchServeStop checks that the launch
		// removed it.
		c.addContext("stale", "/nonexistent", "/tmp");

		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		// A null container stores the configuration in the workspace metadata rather than in a
		// file.
		ILaunchConfigurationWorkingCopy wc = lm.getLaunchConfigurationType("vallador.oxfstudio.eclipse.j2eeContainer").newInstance(null, "tomcat");
		J2EEContainerTabGroup grp = new J2EEContainerTabGroup();
		// Creates the tabs without a dialog, only so that setDefaults fills in the attributes the
		// launch page would.
		grp.createTabs(null, ILaunchManager.RUN_MODE);
		grp.setDefaults(wc);
		grp.dispose();
		wc.setAttribute("j2eeContainerLocID", home);
		config = wc.doSave();
	}

	@After
	public void tearDown() throws Exception {
		if (delegate != null)
			delegate.dispose();
		// Ends a container that a failed test left running, so the next launch does not find it.
		ContainerProcess p = manager.getRunningContainerProcess();
		if (p != null) {
			p.terminate(false);
			waitTerminated(p);
		}
		config.delete();
	}

	/**
	 * Run: one Context per project in server.xml, the stale one gone, each project's page served;
	 * a second Run starts nothing; Stop (enabled only while it runs) ends the process.
	 */
	@Test
	public void launchServeStop() throws Exception {
		IAction stop = createAction("vallador.oxfstudio.eclipse.ui.StopJ2EEContainerAction");
		assertFalse(stop.isEnabled());
		ILaunch lnch = config.launch(ILaunchManager.RUN_MODE, null);
		ContainerProcess p = (ContainerProcess) lnch.getProcesses()[0];
		assertServes("/shop/index.html", "shop page");
		assertServes("/blog/index.html", "blog page");
		// The container must run on the Connector port written in setUp.
		assertEquals(port, manager.getRunningContainer().getPort());

		ContainerContext[] ctxts = manager.getRunningContainer().getContexts();
		// Expects one context per OXF project in the workspace, which may hold more than shop and
		// blog.
		assertEquals(OXFAppPlugin.getOXFAppProjects().length, ctxts.length);
		int found = 0;
		for (int i = 0; i < ctxts.length; i++) {
			String nm = ctxts[i].name;
			assertFalse("/stale".equals(nm));
			if ("/shop".equals(nm) || "/blog".equals(nm)) {
				found++;
				IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(nm.substring(1));
				// Each context's docBase is its project's location on disk.
				assertEquals(prj.getLocation().toString(), ctxts[i].docBase);
			}
		}
		assertEquals(2, found);
		assertGoMenuLists("http://localhost:" + port + "/");

		ILaunch second = config.launch(ILaunchManager.RUN_MODE, null);
		// A launch while the container runs adds no process.
		assertEquals(0, second.getProcesses().length);
		assertTrue(stop.isEnabled());

		((IActionDelegate2) delegate).runWithEvent(stop, new Event());
		waitTerminated(p);
		// A Stop must end the process with exit value 0.
		assertEquals(0, p.getExitValue());
		// Lets the UI thread process the enablement change before it is checked.
		spin(500);
		assertFalse(stop.isEnabled());
	}

	/**
	 * Restart ends the running process and launches the configuration again, which serves again.
	 */
	@Test
	public void restart() throws Exception {
		IAction restart = createAction("vallador.oxfstudio.eclipse.ui.RestartJ2EEContainerAction");
		ILaunch lnch = config.launch(ILaunchManager.RUN_MODE, null);
		ContainerProcess p = (ContainerProcess) lnch.getProcesses()[0];
		assertServes("/shop/index.html", "shop page");

		((IActionDelegate2) delegate).runWithEvent(restart, new Event());
		waitTerminated(p);
		ContainerProcess p2 = null;
		// Polls for up to 30 s for the process the relaunch starts.
		for (int i = 0; i < 60 && p2 == null; i++) {
			spin(500);
			p2 = manager.getRunningContainerProcess();
		}
		assertNotNull(p2);
		// Must be a new process object, launched from the same configuration.
		assertNotSame(p, p2);
		assertEquals(config, p2.getLaunch().getLaunchConfiguration());
		assertServes("/blog/index.html", "blog page");
	}
}

/*
 * Runs the IDE workbench as an application with this object set as its test harness, so that once
 * the workbench is up it calls runTests. runTests collects test classes from the plug-in's bundle
 * and its fragments, runs them with JUnit through the testable object, prints each failure and a
 * summary, and keeps the Result in a field. start reads that field after the workbench returns to
 * choose the exit code, so the harness must be set before the workbench starts.
 */
package vallador.oxfstudio.eclipse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Starts the IDE workbench and, once it is up, runs every *Test class of the test fragment (or
 * those whose name contains the system property oxf.tests) on the UI thread, then closes it.
 */
public class TestApplication implements IApplication, ITestHarness {

	private TestableObject testable;
	private Result result;

	public Object start(IApplicationContext context) throws Exception {
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		// Takes the run elements of the IDE workbench application's first configuration element;
		// the class attribute of the first one is instantiated as the real application.
		IConfigurationElement[] elts = Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run");
		IApplication workbench = (IApplication) elts[0].createExecutableExtension("class");
		workbench.start(context);
		// Zero tests run counts as failure, as does a null result when runTests never ran, so a
		// filter that matches no class gives exit code 1.
		boolean ok = result != null && result.getRunCount() > 0 && result.wasSuccessful();
		return ok ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}

	public void runTests() {
		testable.testingStarting();
		testable.runTest(new Runnable() {
			public void run() {
				result = JUnitCore.runClasses(testClasses());
			}
		});
		Iterator iter = result.getFailures().iterator();
		while (iter.hasNext()) {
			Failure f = (Failure) iter.next();
			System.out.println("FAILED " + f.getTestHeader() + "\n" + f.getTrace());
		}
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		testable.testingFinished();
	}

	private static Class[] testClasses() {
		// With the default empty filter, indexOf returns 0 for every name, so every class found is
		// run.
		String filter = System.getProperty("oxf.tests", "");
		// findEntries searches the host and its attached fragments, this one among them.
		Bundle host = Platform.getBundle(OXFAppPlugin.ID);
		ArrayList ret = new ArrayList();
		Enumeration entries = host.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = ((URL) entries.nextElement()).getPath();
			// A path such as /a/b/CTest.class loses its leading slash and its suffix and becomes
			// a.b.CTest.
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			if (name.indexOf(filter) >= 0) {
				try {
					ret.add(host.loadClass(name));
				} catch (ClassNotFoundException e) {
					// Any matching class that cannot be loaded aborts the whole collection.
					throw new IllegalStateException(name, e);
				}
			}
		}
		return (Class[]) ret.toArray(new Class[ret.size()]);
	}
}

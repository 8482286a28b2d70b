/*
 * Checks the problem markers that a build of an OXF project places on its page-flow file. The test
 * gives a project the Java nature and the OXF nature, then writes a page-flow file with one
 * unknown element. It expects a full build to leave exactly one error marker on the line of that
 * element. After the file is restored to valid content, an incremental build must leave no problem
 * markers.
 */
package vallador.oxfstudio.eclipse.wac.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

/**
 * A build of an OXF project marks the page-flow.xml errors at their lines, and a later build
 * of the mended file removes them.
 */
public class XMLBuilderTest {

	private static final String GOOD = "<config xmlns=\"http://www.vallador.com/oxf/controller\">\n"
			+ "  <page path-info=\"/a\">\n"
			+ "    <action when=\"x\"/>\n"
			+ "  </page>\n"
			+ "</config>\n";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("xmlbuilder");

	@After
	public void tearDown() throws Exception {
		project.delete(true, null);
	}

	@Test
	public void errorMarkedAtItsLineAndRemovedWhenMended() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription desc = project.getDescription();
		// The builds below run the builders these two natures install on the project.
		desc.setNatureIds(new String[] { JavaCore.NATURE_ID, "vallador.oxfstudio.eclipse.oxfAppProjectNature" });
		project.setDescription(desc, null);
		IFile pfc = project.getFile(Constants.PFC_NAME);
		String bad = GOOD.replaceFirst("<action", "<bogus/>\n    <action");
		pfc.create(new ByteArrayInputStream(bad.getBytes("UTF-8")), true, null);

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IMarker[] markers = pfc.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		// The default of -1 makes a marker without a line attribute fail here rather than pass
		// silently.
		assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));

		// force is true and history is not kept; the incremental build then sees this change in
		// its delta.
		pfc.setContents(new ByteArrayInputStream(GOOD.getBytes("UTF-8")), true, false, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertEquals(0, pfc.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
	}
}

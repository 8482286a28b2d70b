package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * Base of the container adapters: the descriptor they are made from, the shutdown timeout and the
 * container's own folder in the workspace.
 */
public abstract class J2EEContainer implements IJ2EEContainer {

	/**
	 * Workspace project holding one home folder per container id.
	 */
	private static final String PROJECT_NAME = "J2EEContainers";

	/**
	 * Milliseconds the shutdown thread waits before it kills a container still running.
	 */
	protected long timeout = 5000;

	private final J2EEContainerDescriptor descriptor;

	public J2EEContainer(J2EEContainerDescriptor desc) {
		descriptor = desc;
	}

	/**
	 * The folder named after the container id in the project J2EEContainers, e.g.
	 * /J2EEContainers/tomcat, holding conf/ and logs/. It depends on the id alone, so a container
	 * made without init finds the same folder. Only the handle: init creates what is missing.
	 */
	protected IFolder getHomeFolder() {
		IProject prj = OXFAppPlugin.getWorkspace().getRoot().getProject(PROJECT_NAME);
		IFolder ret = prj.getFolder(descriptor.getID());
		return ret;
	}
}

package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

/**
 * Knows the containers the plug-in can launch, the default one, and the container process
 * currently running.
 */
public class J2EEContainerManager {

	private static J2EEContainerManager instance;

	/**
	 * The known containers: the Tomcat adapter.
	 */
	private final J2EEContainerDescriptor[] descriptors = new J2EEContainerDescriptor[] {
		new J2EEContainerDescriptor("tomcat", "Apache Tomcat")
	};

	private String defaultID;

	public static synchronized J2EEContainerManager getInstance() {
		if (instance == null) {
			instance = new J2EEContainerManager();
		}
		return instance;
	}

	public J2EEContainerDescriptor[] getContainerDescriptors() {
		return descriptors;
	}

	/**
	 * A new adapter for the descriptor with the given id, or null when none has it.
	 */
	public IJ2EEContainer createContainer(String id) {
		for (int i = 0; i < descriptors.length; i++) {
			if (descriptors[i].getID().equals(id)) {
				return new TomcatAdapter(descriptors[i]);
			}
		}
		return null;
	}

	/**
	 * The id last set, else the DEFAULT_CONTAINER_ID preference, else the first known container.
	 */
	public String getDefaultContainerID() {
		String ret = defaultID;
		if (ret == null) {
			ret = OXFAppPlugin.getPreference("DEFAULT_CONTAINER_ID");
		}
		if (ret == null || ret.length() == 0) {
			ret = descriptors[0].getID();
		}
		return ret;
	}

	public void setDefaultContainerID(String id) {
		defaultID = id;
	}

	/**
	 * The first container process not yet terminated among the launches, or null.
	 */
	public ContainerProcess getRunningContainerProcess() {
		ILaunch[] lnchs = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (int i = 0; i < lnchs.length; i++) {
			IProcess[] prcs = lnchs[i].getProcesses();
			for (int j = 0; j < prcs.length; j++) {
				if (prcs[j] instanceof ContainerProcess && !prcs[j].isTerminated()) {
					return (ContainerProcess) prcs[j];
				}
			}
		}
		return null;
	}

	/**
	 * A container for the id stored on the running process's launch, or null when none runs.
	 */
	public IJ2EEContainer getRunningContainer() {
		ContainerProcess p = getRunningContainerProcess();
		if (p == null) {
			return null;
		}
		String id = p.getLaunch().getAttribute("vallador.oxfstudio.eclipse.j2ee_container_id");
		IJ2EEContainer ret = createContainer(id);
		return ret;
	}
}

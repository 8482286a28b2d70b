package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.OXFStudioException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * A web container the plug-in launches: its configuration (contexts, host, port), how to start it
 * from an installation folder, and how to stop or restart its process.
 */
public interface IJ2EEContainer {

	/**
	 * Prepares the container's own configuration from the installation at loc.
	 */
	void init(IPath loc) throws OXFStudioException;

	/**
	 * The main class, classpath and arguments that start the installation at loc.
	 */
	VMRunnerConfiguration getStartConfig(IPath loc);

	ContainerContext[] getContexts() throws OXFStudioException;

	void addContext(String ctxtNm, String docBase, String workDir) throws OXFStudioException;

	void removeContext(String ctxtNm) throws OXFStudioException;

	void stop(ContainerProcess p) throws OXFStudioException;

	void restart(ContainerProcess p) throws OXFStudioException;

	String getHost() throws OXFStudioException;

	int getPort() throws OXFStudioException;
}

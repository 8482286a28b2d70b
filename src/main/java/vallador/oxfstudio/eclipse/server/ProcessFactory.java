package vallador.oxfstudio.eclipse.server;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

/**
 * Makes the processes of container launches ContainerProcesses, so that terminating one shuts the
 * container down.
 */
public class ProcessFactory implements IProcessFactory {

	public IProcess newProcess(ILaunch lnch, Process proc, String lbl, Map attrbs) {
		return new ContainerProcess(lnch, proc, lbl, attrbs);
	}
}

/*
 * Terminates the container process the manager reports as running, if there is one and it hasn't
 * terminated already; a DebugException from terminate is logged, not shown.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.ContainerProcess;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.IAction;

public class StopJ2EEContainerAction
        extends ContainerAction {
    public void run(IAction actn) {
        ContainerProcess p = manager.getRunningContainerProcess();
        try {
            if (p != null && !p.isTerminated())
                p.terminate();
        } catch (DebugException e) {
            OXFAppPlugin.log(e, null);
        }
    }
}

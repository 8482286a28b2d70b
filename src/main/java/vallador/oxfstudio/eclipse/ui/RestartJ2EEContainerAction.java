/*
 * Restarts the container process the manager reports as running, if there is one and it hasn't
 * terminated; an OXFStudioException from the restart is logged, not shown.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.ContainerProcess;

import org.eclipse.jface.action.IAction;

public class RestartJ2EEContainerAction
        extends ContainerAction {
    public void run(IAction actn) {
        ContainerProcess p = manager.getRunningContainerProcess();
        try {
            if (p != null && !p.isTerminated())
                p.restart();
        } catch (OXFStudioException e) {
            OXFAppPlugin.log(e, null);
        }
    }
}

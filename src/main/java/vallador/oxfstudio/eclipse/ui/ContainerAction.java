/*
 * Base for workbench actions whose enabled state follows whether the container manager reports a
 * running container process. The constructor registers a launch listener with the debug launch
 * manager. Each terminated or changed launch then re-runs updateAction, and dispose must be called
 * to unregister the listener. The workbench calls init(IAction) to hand over the proxy action,
 * which also sets its first enabled state. runWithEvent forwards to run(IAction), which each
 * concrete subclass supplies.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.server.J2EEContainerManager;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Stops or starts Web container workbench action.
 */
abstract class ContainerAction implements IWorkbenchWindowActionDelegate, IActionDelegate2 {

    /**
     * Added and removed launches are ignored; only termination and change events re-evaluate
     * whether a container process is running.
     */
    private class LaunchListener implements ILaunchesListener2 {

        public void launchesTerminated(ILaunch[] launches) {
            updateAction();
        }

        public void launchesRemoved(ILaunch[] launches) {
        }

        public void launchesAdded(ILaunch[] launches) {
        }

        public void launchesChanged(ILaunch[] launches) {
            updateAction();
        }
    }

    protected final J2EEContainerManager manager;
    private IAction action;
    private final LaunchListener launchListener = new LaunchListener();

    public ContainerAction() {
        manager = J2EEContainerManager.getInstance();
        DebugPlugin debugPlugin = DebugPlugin.getDefault();
        final ILaunchManager launchManager = debugPlugin.getLaunchManager();
        launchManager.addLaunchListener(launchListener);
    }

    /**
     * Enabled only while a container process is running. Called from the launch listener before
     * init(IAction) has stored the action, it does nothing.
     */
    protected void updateAction() {
        boolean enabled = manager.getRunningContainerProcess() != null;
        if (action != null)
            action.setEnabled(enabled);
    }

    public void dispose() {
        DebugPlugin debugPlugin = DebugPlugin.getDefault();
        final ILaunchManager launchManager = debugPlugin.getLaunchManager();
        launchManager.removeLaunchListener(launchListener);
    }

    public void init(IAction action) {
        this.action = action;
        updateAction();
    }

    public void init(IWorkbenchWindow window) {
    }

    public void runWithEvent(IAction action, Event event) {
        // run(IAction) is not implemented in this class, so the concrete subclass decides whether
        // to start or stop the container.
        run(action);
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }
}

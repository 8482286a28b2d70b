package vallador.oxfstudio.eclipse.ui;

import java.lang.reflect.InvocationTargetException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the plug-in's wizards: keeps the workbench selection and runs the finishing operation.
 */
public abstract class WizardBase extends Wizard {

    /**
     * The workbench selection the wizard was started with.
     */
    protected IStructuredSelection selection;

    /**
     * Keeps the selection and sets the window title and the banner image.
     */
    protected void init(IWorkbench workbench, IStructuredSelection sel, String titleKey, String bannerPath) {
        selection = sel;
        setWindowTitle(OXFAppPlugin.getResourceString(titleKey));
        setDefaultPageImageDescriptor(OXFAppPlugin.getImageDescriptor(bannerPath));
    }

    /**
     * Runs the operation in the wizard's container; a failure is shown and false returned.
     */
    protected boolean performFinish(IRunnableWithProgress runnable) {
        try {
            getContainer().run(false, true, runnable);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof CoreException) {
                OXFAppPlugin.errorDialog(getShell(), (CoreException) t);
            } else {
                String msg = (e.getMessage() != null ? e.getMessage() : String.valueOf(t.getMessage()));
                MessageDialog.openError(getShell(), getWindowTitle(), msg);
            }
            return false;
        } catch (InterruptedException e) {
            // Cancelled by the user.
            return false;
        }
        return true;
    }
}

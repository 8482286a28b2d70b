package vallador.oxfstudio.eclipse.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard to export the project selected in the workbench as a .war file.
 */
public class WarFileExportWizard extends WizardBase implements IExportWizard {

    private WarFileExportWizardPage exportPage;

    /**
     * The project of the first selected element: a resource or an element adapting to one.
     */
    private IProject getSelectedProject() {
        Object elt = (selection == null ? null : selection.getFirstElement());
        IResource res = null;
        if (elt instanceof IResource) {
            res = (IResource) elt;
        } else if (elt instanceof IAdaptable) {
            res = (IResource) ((IAdaptable) elt).getAdapter(IResource.class);
        }
        return (res == null ? null : res.getProject());
    }

    /**
     * Adds the page of this wizard.
     */
    public void addPages() {
        exportPage = new WarFileExportWizardPage("exportPage", getSelectedProject()); //$NON-NLS-1$
        addPage(exportPage);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        WarFileExportOperation operation = new WarFileExportOperation(exportPage.getProject(),
                exportPage.getDestination());
        operation.setExportJavaFiles(exportPage.getExportJavaFiles());
        operation.setUseCompression(exportPage.getUseCompression());
        return performFinish(operation);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IExportWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        init(workbench, selection, "WarFileExportWizard.window.title", "vallador/oxfstudio/ui/newprj_banner.gif");
        setNeedsProgressMonitor(true);
    }
}

/*
 * New-project wizard for an OXF application built from scratch rather than from a WAR. Its two
 * pages feed NewOXFAppProjectOperation. With no WAR page, the operation creates the project with
 * the Java and OXF natures, writes the context name, and adds the index file, runtime and initial
 * resources before setting the classpath.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * A wizard to create a new OXF application Eclipse project.
 */
public class NewOXFAppProjectWizard extends WizardBase implements INewWizard {
    private WizardNewProjectCreationPage mainPage;

    private NewOXFAppProjectWizardPage oxfAppPage;

    /**
     * Adds the pages of this wizard.
     */
    public void addPages() {
        // The operation takes the project name from this page's handle and uses its location only
        // when defaults are switched off.
        mainPage = new WizardNewProjectCreationPage("mainPage"); //$NON-NLS-1$
        mainPage.setTitle(OXFAppPlugin.getResourceString("NewOXFAppProjectWizard.mainPage.title")); //$NON-NLS-1$
        mainPage.setDescription(OXFAppPlugin.getResourceString("NewOXFAppProjectWizard.mainPage.description")); //$NON-NLS-1$
        addPage(mainPage);
        oxfAppPage = new NewOXFAppProjectWizardPage("oxfAppPage"); //$NON-NLS-1$
        oxfAppPage.setTitle(OXFAppPlugin.getResourceString("NewOXFAppProjectWizard.oxfAppPage.title")); //$NON-NLS-1$
        oxfAppPage.setDescription(OXFAppPlugin.getResourceString("NewOXFAppProjectWizard.oxfAppPage.description")); //$NON-NLS-1$
        addPage(oxfAppPage);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        // The two-argument constructor passes a null WAR page and reads the context name
        // immediately. It must therefore run after the pages' controls exist, as they do by the
        // time Finish is pressed.
        NewOXFAppProjectOperation operation = new NewOXFAppProjectOperation(mainPage, oxfAppPage);
        IRunnableWithProgress runnable = new WorkspaceModifyDelegatingOperation(operation);
        boolean result = performFinish(runnable);
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.INewWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        init(workbench, selection, "NewOXFAppProjectWizard.window.title", "vallador/oxfstudio/ui/newprj_banner.gif");
    }

}

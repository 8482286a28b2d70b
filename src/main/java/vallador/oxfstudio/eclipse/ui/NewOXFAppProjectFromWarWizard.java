/*
 * Import wizard that turns a WAR file into a new OXF application project. It collects three pages:
 * the standard project name and location page, the context name and manifest page, and a page for
 * picking the WAR. On Finish, all three pages go to NewOXFAppProjectOperation. Because that
 * operation receives a WAR page, it imports the archive contents into the new project instead of
 * creating the index file, runtime and initial resources. It then sets the classpath and, if
 * requested, the manifest.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * A wizard to create a new web application Eclipse project initialized by a war file.
 */
public class NewOXFAppProjectFromWarWizard extends WizardBase implements IImportWizard {
    private WizardNewProjectCreationPage mainPage;
    private NewOXFAppProjectWizardPage oxfAppPage;
    private NewOXFAppProjectFromWarWizardPage warPage;

    /**
     * Adds the pages of this wizard.
     */
    public void addPages() {
        mainPage = new WizardNewProjectCreationPage("mainPage"); //$NON-NLS-1$
        mainPage.setTitle(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.mainPage.title")); //$NON-NLS-1$
        mainPage.setDescription(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.mainPage.description")); //$NON-NLS-1$
        addPage(mainPage);
        oxfAppPage = new NewOXFAppProjectWizardPage("oxfAppPage"); //$NON-NLS-1$
        oxfAppPage.setTitle(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.oxfAppPage.title")); //$NON-NLS-1$
        oxfAppPage
                .setDescription(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.oxfAppPage.description")); //$NON-NLS-1$
        addPage(oxfAppPage);
        // selection is the one stored by init, which the workbench calls before addPages.
        warPage = new NewOXFAppProjectFromWarWizardPage("warPage", selection); //$NON-NLS-1$
        warPage.setTitle(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.warPage.title")); //$NON-NLS-1$
        warPage.setDescription(OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizard.warPage.description")); //$NON-NLS-1$
        addPage(warPage);
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.jface.wizard.IWizard#performFinish()
      */
    public boolean performFinish() {
        NewOXFAppProjectOperation operation = new NewOXFAppProjectOperation(mainPage, oxfAppPage, warPage);
        // Wrapping runs project creation and the import as one workspace modification, so resource
        // change notifications are batched until it ends.
        IRunnableWithProgress runnable = new WorkspaceModifyDelegatingOperation(operation);
        boolean result = performFinish(runnable);
        return result;
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.ui.IImportWizard#init(org.eclipse.ui.IWorkbench,
      *      org.eclipse.jface.viewers.IStructuredSelection)
      */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        init(workbench, selection, "NewOXFAppProjectFromWarWizard.window.title", "vallador/oxfstudio/ui/newprj_banner.gif");
        // Enables the dialog's progress bar, which the operation's progress monitor reports to
        // while the archive is imported.
        setNeedsProgressMonitor(true);
    }
}

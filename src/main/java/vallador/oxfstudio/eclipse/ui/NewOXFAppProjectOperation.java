package vallador.oxfstudio.eclipse.ui;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.OXFAppProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;
import org.eclipse.ui.wizards.datatransfer.ZipFileStructureProvider;

/**
 * Create a new OXF web application project in the current workspace.
 */
public class NewOXFAppProjectOperation implements IRunnableWithProgress {

    /**
     * Captured at construction time, so a context name edited after the operation is built is not
     * used.
     */
    private final String contextName;
    private final WizardNewProjectCreationPage mainPage;
    private final NewOXFAppProjectWizardPage oxfAppPage;
    private final NewOXFAppProjectFromWarWizardPage warPage;
    private OXFAppProject oxfAppProject;

    /**
     * Without a war page the operation creates a fresh project with runtime, index file and
     * initial resources.
     */
    public NewOXFAppProjectOperation(WizardNewProjectCreationPage mainPage, NewOXFAppProjectWizardPage webAppPage) {
        this(mainPage, webAppPage, null);
    }

    public NewOXFAppProjectOperation(WizardNewProjectCreationPage mainPageParam, NewOXFAppProjectWizardPage webAppPageParam,
                                     NewOXFAppProjectFromWarWizardPage warPageParam) {
        this.mainPage = mainPageParam;
        this.oxfAppPage = webAppPageParam;
        this.warPage = warPageParam;
        contextName = webAppPageParam.getContextName();
    }

    /**
     * Creates a new project resource with the selected name.
     * <p>
     * In normal usage, this method is invoked after the user has pressed Finish
     * on the wizard; the enablement of the Finish button implies that all
     * controls on the pages currently contain valid values.
     * </p>
     *
     * @param root the workspace root
     */
    private void createProject(IWorkspaceRoot root, WizardNewProjectCreationPage page, IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        final String taskName = OXFAppPlugin.getResourceString("NewOXFAppProjectOperation.createProjectTask.description"); //$NON-NLS-1$
        monitor.beginTask(taskName, 1);
        try {
            final IProject project = mainPage.getProjectHandle();
            final IWorkspace workspace = ResourcesPlugin.getWorkspace();
            final String projectName = project.getName();
            IProjectDescription projectDescription = workspace.newProjectDescription(projectName);
            final IPath newPath;
            // A null location makes the project use the workspace default location.
            if (mainPage.useDefaults()) {
                // project handle uses the default location
                newPath = null;
            } else {
                // get the user provided path
                newPath = mainPage.getLocationPath();
            }
            // set the location of the project
            projectDescription.setLocation(newPath);
            // actually create the project
            if (!project.exists()) {
                project.create(projectDescription, null);
            }
            // open the project if it isn't open yet
            if (!project.isOpen())
                project.open(null);

            // Java nature first, then the OXF application nature
            final String[] natureIds = {"org.eclipse.jdt.core.javanature", "vallador.oxfstudio.eclipse.oxfAppProjectNature"};
            projectDescription.setNatureIds(natureIds);
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);
            project.setDescription(projectDescription, subMonitor);

            // The war is imported before the OXF properties are saved, so imported files are
            // already in place.
            if (warPage != null) {
                final String warName = warPage.getFileName();
                final ZipFile zip = getZipFile(warName);
                final IPath path = project.getFullPath();
                // This adds a second unit of work beyond the single unit passed to beginTask, so
                // the progress total can be exceeded.
                subMonitor = new SubProgressMonitor(monitor, 1);
                try {
                    importFilesFromZip(zip, path, subMonitor);
                } finally {
                    OXFAppPlugin.silentClose(zip);
                }
            }
            // Create OXFAppProject
            oxfAppProject = OXFAppProject.create(project);
            oxfAppProject.setContextName(contextName);
            oxfAppProject.saveProperties();
            if (warPage == null) {
                // We create all those only in the case of a new project and
                // not when a project is reverse engineered from an existing
                // war file.
                oxfAppProject.createIndexFile();
                oxfAppProject.addRuntime();
                oxfAppProject.addInitialResources();
            }
            // The runtime or the war may have put jars in WEB-INF/lib after configure set the classpath.
            oxfAppProject.setClasspath();
            if (oxfAppPage.getCreateManifest()) {
                oxfAppProject.createManifest();
            }
        } catch (CoreException e) {
            // Core failures are logged and then rethrown wrapped, as the runnable contract
            // requires.
            OXFAppPlugin.log(e,
                    "createProject(IWorkspaceRoot root, WizardNewProjectCreationPage page, IProgressMonitor monitor) handling CoreException"); //$NON-NLS-1$
            throw new InvocationTargetException(e);
        }
    }

    private ZipFile getZipFile(String path) throws CoreException {
        try {
            return new ZipFile(path);
        } catch (IOException e) {
            OXFAppPlugin.log(e, "getZipFile(String path) handling java.io.IOException"); //$NON-NLS-1$
            final String msg = e.getMessage();
            final String exceptionMessage = new StringBuffer().append(path).append(": ").append(msg).toString(); //$NON-NLS-1$
            // Builds an error status with code 4, and a message of the form "path: reason".
            final Status status = new Status(Status.ERROR, "vallador.oxfstudio.eclipse",
                    4, exceptionMessage, e);
            throw new CoreException(status);
        }
    }

    private void importFilesFromZip(ZipFile srcZipFile, IPath destPath,
                                    IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {
        final ZipFileStructureProvider structureProvider = new ZipFileStructureProvider(srcZipFile);
        final ZipEntry rootEntry = (ZipEntry) structureProvider.getRoot();
        // The war page acts as the overwrite query, so it decides what happens when imported files
        // collide with existing ones.
        final ImportOperation importOperation = new ImportOperation(destPath, rootEntry, structureProvider, warPage);
        importOperation.run(monitor);
    }

    /**
     * Initializes and runs the wizard action.
     *
     * @param monitorParam the progress monitor to use to display progress and
     *                     check for cancelation
     */
    public void run(IProgressMonitor monitorParam) throws InvocationTargetException,
            InterruptedException {
        // A null monitor is replaced so the rest of the code can report progress without null
        // checks.
        final IProgressMonitor progressMonitor = (monitorParam == null ?
                new NullProgressMonitor() : monitorParam);
        try {
            final String taskName = OXFAppPlugin.getResourceString("NewOXFAppProjectOperation.createOXFAppTask.description"); //$NON-NLS-1$
            progressMonitor.beginTask(taskName, 1);
            final IWorkspace workspace = OXFAppPlugin.getWorkspace();
            final IWorkspaceRoot root = workspace.getRoot();

            // Create initial project
            SubProgressMonitor subMonitor = new SubProgressMonitor(progressMonitor, 1);
            createProject(root, mainPage, subMonitor);
        } finally {
            // done() is called even when project creation throws.
            progressMonitor.done();
        }

    }

}

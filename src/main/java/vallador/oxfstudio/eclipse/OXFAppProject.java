/*
 * Implements an Eclipse project nature for web-app projects built around a WEB-INF folder with lib
 * and classes subfolders. configure() creates that layout, sets the Java classpath from it, and
 * puts the builder named by Constants.BUILDER_ID first in the build spec. Other public methods
 * seed content: runtime files copied from a plugin fragment, template WEB-INF files, an index.html
 * and a one-line manifest. The context name is cached in a field and mirrored in a persistent
 * project property, and hasContext matches it, the working directory and the document base against
 * a ContainerContext. The project field must be set through setProject or setJavaProject before
 * almost any other method runs, because they dereference it.
 */
package vallador.oxfstudio.eclipse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import vallador.oxfstudio.eclipse.server.ContainerContext;
import vallador.oxfstudio.eclipse.wac.model.Constants;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class OXFAppProject implements IProjectNature {
	
	public static final String CONTEXT_NAME_PROPERTY = "CONTEXT_NAME";
	/**
	 * Cached context name; stays null until set, or until getContextName finds the persisted
	 * property.
	 */
	private String contextName;
	private IJavaProject javaProject;
	private IProject project;

	/**
	 * Recursive copy: a directory src becomes dst/src-name with each child copied beneath it, and
	 * a file is written to dst/src-name, overwriting any existing file. For example,
	 * src=/b/WEB-INF and dst=/p gives /p/WEB-INF/... as a merge into existing content.
	 */
	private static void copyFile(File dst, File src) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			String name = src.getName();
			if (src.isDirectory()) {
				File newDst = new File(dst, name);
				newDst.mkdirs();
				File[] children = src.listFiles();
				for (int i = 0; i < children.length; i++) {
					copyFile(newDst, children[i]);
				}
			} else {
				File target = new File(dst, name);
				outputStream = new FileOutputStream(target);
				FileChannel outChannel = outputStream.getChannel();
				inputStream = new FileInputStream(src);
				FileChannel inChannel = inputStream.getChannel();
				long size = inChannel.size();
				// One transferFrom call from position 0 for the source size fills the target.
				outChannel.transferFrom(inChannel, 0, size);
			}
		} finally {
			// Runs on both success and failure; in the directory branch both streams are still
			// null.
			OXFAppPlugin.silentClose(inputStream);
			OXFAppPlugin.silentClose(outputStream);
		}
	}

	/**
	 * Reuses the instance Eclipse created for the project's nature, found by nature ID, and
	 * attaches the Java project to it. Returns null if the project lacks the nature; on
	 * CoreException it shows an error dialog and returns null.
	 */
	public static OXFAppProject create(IJavaProject javaProject) {
		OXFAppProject result = null;
		try {
			IProject prj = javaProject.getProject();
			result = (OXFAppProject) prj.getNature("vallador.oxfstudio.eclipse.oxfAppProjectNature");
			if (result != null) {
				result.setJavaProject(javaProject);		
			}			
		} catch (CoreException e) {
			OXFAppPlugin.errorDialog(null, e);
		}
		return result;
	}
	
	/**
	* Creates an OXFAppProject instance from an existing IProject.
	* @param project the IProject instance
	* @return the OXFAppProject
	*/
	public static OXFAppProject create(IProject project) {
		IJavaProject javaProject = JavaCore.create(project);
		OXFAppProject ret = (javaProject == null ? null : OXFAppProject.create(javaProject));
		return ret;
	}
	
	/**
	 * Returns only a handle to WEB-INF/name; the folder may not exist yet.
	 */
	private IFolder getWebinfSubDir(String name) {
		IFolder webInf = getWebinfFolder();
		IFolder ret = webInf.getFolder(name);
		return ret;		
	}
	
	protected void createClassesFolder() throws CoreException {
		IFolder classes = getClassesFolder();
		if (!classes.exists()) {
			// Passing force=false and local=true creates the folder on disk without overwriting
			// out-of-sync content.
			classes.create(false, true, null);
		}
	}
	
	protected void createLibFolder() throws CoreException {
		IFolder lib = getLibFolder();
		if (!lib.exists()) {
			lib.create(false, true, null);
		}
	}

	protected void createWebinfFolder() throws CoreException {
		IFolder webinf = getWebinfFolder();
		if (!webinf.exists()) {
			webinf.create(false, true, null);
		}
	}

	/**
	 * Invoked when the nature is added. WEB-INF is created before lib and classes because the
	 * children need their parent. setClasspath runs last because it lists lib's members and uses
	 * classes as the output folder.
	 */
	public void configure() throws CoreException {
		
		if (project != null) {
			javaProject = JavaCore.create(project);
			createWebinfFolder();
			createLibFolder();
			createClassesFolder();
			setClasspath();
			
			// Register the XML builder if the project does not have it yet.
			IProjectDescription desc = project.getDescription();
			ICommand[] commands = desc.getBuildSpec();
			boolean found = false;
			for (int i = 0; i < commands.length; ++i) {
				String name = commands[i].getBuilderName();
				if (name.equals(Constants.BUILDER_ID)) {
					found = true;
					break;
				}
			}
			if (!found) { 
				ICommand command = desc.newCommand();
				command.setBuilderName(Constants.BUILDER_ID);
				// Existing builders move one slot right so the new command sits at index 0.
				ICommand[] newCommands = new ICommand[commands.length + 1];
				// Add it before other builders.
				System.arraycopy(commands, 0, newCommands, 1, commands.length);
				newCommands[0] = command;
				desc.setBuildSpec(newCommands);
				// The description is a copy, so the build spec change only takes effect once it is
				// written back here.
				project.setDescription(desc, null);
			}
		}
	}
	
	public void createIndexFile() throws CoreException {
		IFile indexFile = project.getFile("index.html");
		if (!indexFile.exists()) {
			StringBuffer contents = new StringBuffer();
			contents.append("<html>\n");
			contents.append("    <head>\n");
			contents.append("        <title>Hello World</title>\n");
			contents.append("    </head>\n");
			contents.append("    <body>\n");
			contents.append("        Hello World\n");
			contents.append("    </body>\n");
			contents.append("</html>\n");
			String text = contents.toString();
			// Encodes with the platform default charset.
			byte[] bytes = text.getBytes(); 
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);		
			indexFile.create(in, true, null);
		}
	}


	/**
	 * Copies the fragment's WEB-INF directory into the parent of the project's WEB-INF, so
	 * copyFile merges it into the existing WEB-INF and overwrites same-named files.
	 */
	public void addRuntime() throws CoreException {
		IFolder webinf = getWebinfFolder();
		IContainer dest = webinf.getParent();
		IPath destPath = dest.getLocation();
		File dst = destPath.toFile();
		// Copy runtime files from the runtime fragment into the web root.
		try {
			Bundle bundle = OXFAppPlugin.getFragment("vallador.oxfstudio.eclipse.oxfruntime");
			IPath path = new Path("WEB-INF");
			URL url = Platform.find(bundle, path);
			if (url == null) {
				Status status = 
					new Status(
						Status.ERROR, 
						"vallador.oxfstudio.eclipse", 
						Status.OK, 
						"Invalid installation.  Runtime jars not found in bundle vallador.oxfstudio.eclipse.oxfruntime", 
						null);
				throw new CoreException(status);
			}
			// Converts the bundle URL to a file URL so getFile yields a filesystem path that
			// copyFile can walk.
			url = Platform.asLocalURL(url);
			String urlPath = url.getFile();
			path = new Path(urlPath);
			File src = path.toFile();
			copyFile(dst, src);
		} catch (IOException e) {
			Status status = 
				new Status(
					Status.ERROR, 
					"vallador.oxfstudio.eclipse", 
					Status.OK, 
					null, 
					e);
			throw new CoreException(status);			
		} finally {
			// Refreshes even after a failure so the workspace sees whatever files were copied
			// outside its API.
			dest.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
	}
	
	/**
	 * Does nothing if WEB-INF/web.xml already exists; otherwise it copies this plugin's
	 * templates/basic/WEB-INF tree.
	 */
	public void addInitialResources() throws CoreException {
		IFolder webinf = getWebinfFolder();
		IFile webxml = webinf.getFile("web.xml");
		if (!webxml.exists()) {
			IPath webinfPath = webinf.getLocation();
			File webinfFile = webinfPath.toFile();
			// Uses the parent of WEB-INF because copyFile appends the source name, which places
			// the template contents back into WEB-INF.
			File dst = webinfFile.getParentFile();
			try {
				OXFAppPlugin plugin = OXFAppPlugin.getDefault();
				Bundle bundle = plugin.getBundle();
				IPath path = new Path("templates/basic/WEB-INF");
				URL url = Platform.find(bundle, path);
				if (url == null) {
					Status status = 
						new Status(
							Status.ERROR, 
							"vallador.oxfstudio.eclipse", 
							Status.OK, 
							"Invalid installation.  Template files not found in bundle vallador.oxfstudio.eclipse.oxfruntime", 
							null);
					throw new CoreException(status);
				}				
				url = Platform.asLocalURL(url);
				String urlPath = url.getFile();
				path = new Path(urlPath);
				File src = path.toFile();
				copyFile(dst, src);
			} catch (IOException e) {
				Status status = 
					new Status(
						Status.ERROR, 
						"vallador.oxfstudio.eclipse", 
						Status.OK, 
						null, 
						e);
				throw new CoreException(status);			
			} finally {
				webinf.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}		
	}

	/**
	 * Creates META-INF first when needed, then MANIFEST.MF holding a single newline; an existing
	 * manifest is left untouched.
	 */
	public void createManifest() throws CoreException {
		IFolder manifestFolder = project.getFolder("META-INF");
		IFile manifestFile = manifestFolder.getFile("MANIFEST.MF");
		if (!manifestFolder.exists()) {
			manifestFolder.create(false, true, null);
		}
		if (!manifestFile.exists()) {
			byte[] bytes = "\n".getBytes();
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			manifestFile.create(in, false, null);
		}
	}

	
	public void deconfigure() {
		// Nothing to undo.
	}

	public IFolder getClassesFolder() {
		return getWebinfSubDir("classes");
	}

	/**
	 * Returns the cached name, or else loads it from the persistent property and caches it.
	 * Returns "" when neither exists or when reading fails, and the failure is logged. A missing
	 * property is not cached, so each later call retries the lookup.
	 */
	public String getContextName() {
		String ret = "";
		if (contextName != null) {
			ret = contextName;
		} else {
			try {
				QualifiedName qn = new QualifiedName("vallador.oxfstudio.eclipse", CONTEXT_NAME_PROPERTY);
				IProject prj = getProject();
				String persistedContextName = prj.getPersistentProperty(qn);
				if (persistedContextName != null) {
					contextName = persistedContextName;
					ret = contextName;
				}
			} catch (CoreException e) {
				OXFAppPlugin.log(e, "getContextName() handling CoreException");
			}
		}
		return ret;
	}

	/**
	 * Returns the filesystem path of the folder holding WEB-INF, for example /ws/app/WEB-INF
	 * becomes /ws/app. Returns null when the workspace cannot resolve a location.
	 */
	public String getDocumentBase() {
		IFolder webinf = getWebinfFolder();
		IPath webinfPath = webinf.getLocation();
		IPath docBasePath = (webinfPath == null ? null : webinfPath.removeLastSegments(1));
		String ret = (docBasePath == null ? null : docBasePath.toString());
		return ret;
	}

	public IJavaProject getJavaProject() {
		return javaProject;
	}

	public IFolder getLibFolder() {
		return getWebinfSubDir("lib");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IProjectNature#getProject()
	 */
	public IProject getProject() {
		return project;
	}

	public IFolder getWebinfFolder() {
		IFolder ret = project.getFolder("WEB-INF");
		return ret;
	}

	public IFile getWebXmlFile() {
		IFolder webinf = getWebinfFolder();
		IFile ret = webinf.getFile("web.xml");
		return ret;
	}

	/**
	 * Appends "work" to this plugin's per-project working location in the workspace metadata.
	 */
	public String getWorkingDirectory() {
		IProject prj = getProject();
		IPath pluginWorkPath = prj.getWorkingLocation("vallador.oxfstudio.eclipse");
		IPath retPth = pluginWorkPath.append("work");
		String ret = retPth.toString();
		return ret;
	}

	/**
	 * The project name gets a leading slash if it lacks one, so "app" becomes "/app" and "/app"
	 * stays the same, while an unset name becomes "/". All three ctxt fields must be non-null or
	 * the equals calls fail.
	 */
	public boolean hasContext(ContainerContext ctxt) {
		String prjCtxt = getContextName();
		String wrkDir = getWorkingDirectory();
		String docBase = getDocumentBase();
		boolean ret = 
			ctxt.name.equals(prjCtxt.startsWith("/") ? prjCtxt : new StringBuffer("/").append(prjCtxt).toString())
			&& ctxt.workDir.equals(wrkDir)
			&& ctxt.docBase.equals(docBase);
		return ret;
	}
	
	/**
	 * Writes back whatever getContextName returns, so a name read from the property is stored
	 * again and an unset name is stored as "".
	 */
	public void saveProperties() throws CoreException {
		IProject prj = getProject();
		QualifiedName qn = new QualifiedName("vallador.oxfstudio.eclipse", CONTEXT_NAME_PROPERTY);
		String name = getContextName();
		prj.setPersistentProperty(qn, name);
	}

	/**
	 * Builds the classpath in order: WEB-INF/classes as a source entry, then the JRE variable
	 * entry, then each file directly in lib whose extension is "jar" in any case. Subfolders and
	 * other files are skipped, and classes also becomes the output location. Errors are logged and
	 * shown in a dialog instead of being thrown; if lib does not exist, members() throws
	 * CoreException.
	 */
	public void setClasspath() {
		try {
			ArrayList entries = new ArrayList();
			IFolder libFolder = getLibFolder();
			IResource[] libResources = libFolder.members();
			IFolder classes = getClassesFolder();
			IPath classesPath = classes.getFullPath();
			IClasspathEntry classesEntry = JavaCore.newSourceEntry(classesPath);
			entries.add(classesEntry);
			IClasspathEntry jreEntry = JavaRuntime.getJREVariableEntry();
			entries.add(jreEntry);

			for (int i = 0; i < libResources.length; i++) {
				IResource res = libResources[i];
				String ext = res.getFileExtension();
				if ("jar".equalsIgnoreCase(ext)) {
					IPath path = res.getFullPath();
					IClasspathEntry cpEntry = JavaCore.newLibraryEntry(path, null, null);
					entries.add(cpEntry);
				}
			}
			IPath srcFolder = classes.getFullPath();
			IClasspathEntry[] classpath = new IClasspathEntry[entries.size()];
			entries.toArray(classpath);
			javaProject.setRawClasspath(classpath, srcFolder, null);
		} catch (JavaModelException e) {
			// A temporary Shell acts as the dialog parent and is disposed once the modal dialog
			// closes.
			Shell sh = new Shell();
			String msg = OXFAppPlugin.getResourceString("OXFAppProject.informationDialog.title");
			OXFAppPlugin.log(e, "setClasspath() handling JavaModelException");
			String exMsg = e.getLocalizedMessage();
			MessageDialog.openInformation(sh, msg, exMsg);			
			sh.dispose();
		} catch (CoreException e) {
			Shell sh = new Shell();
			OXFAppPlugin.log(e, "setClasspath() handling CoreException");
			String msg = OXFAppPlugin.getResourceString("OXFAppProject.informationDialog.title");
			String exMsg = e.getLocalizedMessage();
			MessageDialog.openInformation(sh, msg, exMsg);			
			sh.dispose();
		} 
	}

	/**
	 * Updates the cache and persists it immediately; a null name removes the property.
	 */
	public void setContextName(String name) throws CoreException {
		contextName = name;
		QualifiedName qn = new QualifiedName("vallador.oxfstudio.eclipse", CONTEXT_NAME_PROPERTY);
		IProject prj = getProject();
		prj.setPersistentProperty(qn, contextName);
	}

	/**
	 * jProject must be non-null, and the project field is derived from it so later project-based
	 * methods work.
	 */
	public void setJavaProject(IJavaProject jProject) {
		javaProject = jProject;		
		project = javaProject.getProject();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IProjectNature#setProject(org.eclipse.core.resources.IProject)
	 */
	public void setProject(IProject prj) {
		// Eclipse calls this when it instantiates the nature.
		project = prj;
	}
}

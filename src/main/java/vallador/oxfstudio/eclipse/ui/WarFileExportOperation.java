package vallador.oxfstudio.eclipse.ui;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;

/**
 * When constructing, specify (1) the resources to export and (2) the name of the destination .war
 * file
 * 
 */
public class WarFileExportOperation implements IRunnableWithProgress {
    /**
     * Counts the files in the given resource, recursing into accessible containers.
     */
    private static int countChildrenOf(IResource res) throws CoreException {
        // A file counts as 1 and an inaccessible container as 0. For example, a folder with 2
        // files and a subfolder of 3 files gives 5. Files that exportResource later skips are
        // counted too.
        if (res.getType() == IResource.FILE)
            return 1;

        int count = 0;
        if (res.isAccessible()) {
            IResource[] children = ((IContainer) res).members();
            for (int i = 0; i < children.length; i++) {
                count += countChildrenOf(children[i]);
            }

            return count;
        }

        return count;
    }

    private String filename; // File name of destination war file

    private IResource resource; // The resource to save
    private Manifest manifest; // The Manifest if it was created
    private IProgressMonitor monitor;
    private boolean exportJavaFiles = false;
    private boolean useCompression = false;

    /**
     * Creates an operation for exporting the specified resource to the specified .WAR file
     * 
     */
    public WarFileExportOperation(IResource res, String fname) {
        resource = res;
        filename = fname;
    }

    /**
     * Exports the passed resource and recursively explores all of the passed resource's descendents
     * if it is a container.
     * 
     * @param res
     *            org.eclipse.core.resources.IResource
     */
    private void exportResource(IResource res, JarOutputStream outputStream)
            throws InterruptedException, IOException {
        // Inaccessible resources and everything beneath them are left out.
        if (!res.isAccessible())
            return;
        // Folders whose names start with "." (.settings) hold Eclipse metadata, not web content.
        if (res.getType() == IResource.FOLDER && res.getName().startsWith("."))
            return;

        if (res.getType() != IResource.FILE) {
            // A folder whose members can't be listed is logged and exported empty.
            IResource[] children = new IResource[0];
            try {
                children = ((IContainer) res).members();
            } catch (CoreException e) {
                OXFAppPlugin.log(e, "exportResource(IResource resource)"
                        + " handling CoreException");
            }

            for (int i = 0; i < children.length; i++) {
                exportResource(children[i], outputStream);
            }

            return;
        }

        // Skips names starting with ".", tomcat-users.xml, and .java files unless exportJavaFiles
        // is set. Both the name and the extension are compared without regard to case.
        if (res.getName().startsWith(".")
                || res.getName().equalsIgnoreCase("tomcat-users.xml")
                || (exportJavaFiles == false && "java".equalsIgnoreCase(res.getFileExtension())))
            return;

        // Get and build the destination file name
        String destinationName = res.getFullPath().removeFirstSegments(1).toString();

        monitor.subTask(destinationName);

        try {
            // A file that can't be read is logged and the export moves on to the next file; an
            // I/O failure ends the export.
            write((IFile) res, // file
                    destinationName, // destination name
                    outputStream);
        } catch (IOException e) {
            OXFAppPlugin.log(e, "exportResource(IResource resource)"
                    + " handling java.io.IOException");
            throw e;
        } catch (CoreException e) {
            OXFAppPlugin.log(e, "exportResource(IResource resource)"
                    + " handling CoreException");
        }

        monitor.worked(1);
        // Throws InterruptedException once the monitor is canceled, which ends the whole export.
        ModalContext.checkCanceled(monitor);
    }

    /**
     * Write the contents of the IFile to the war file
     * 
     * @param outRes
     *            The IFile to be written
     * @param destinationPath
     *            The destination path in the war file
     * @param outputStream
     *            The ZipOutputStream to write the file to
     * @exception IOException
     *                Error writing to the ZipOutputStream
     * @exception CoreException
     *                Error reading from the IFile's content stream
     */
    private void write(IFile outRes, String destinationPath,
            JarOutputStream outputStream) throws IOException, CoreException {
        // The whole file is buffered in memory so that its size and CRC are known before its entry
        // is opened.
        ByteArrayOutputStream output = null;
        InputStream contentStream = null;

        try {
            output = new ByteArrayOutputStream();
            contentStream = outRes.getContents(false);

            // Write the contents of the inputStream to the buffer,
            // one chunk at a time.
            // available() may be 0 while the stream still holds data, so a chunk is never empty.
            int chunkSize = Math.max(contentStream.available(), 4096);
            byte[] readBuffer = new byte[chunkSize];

            int n = contentStream.read(readBuffer);
            while (n > 0) {
                output.write(readBuffer, 0, n); // Write to the buffer
                n = contentStream.read(readBuffer);
            }
        } finally {
            OXFAppPlugin.silentClose(output);
            OXFAppPlugin.silentClose(contentStream);
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        write(destinationPath, output.toByteArray(), outputStream);
    }

    /**
     * Write the passed bytes to the ZipOutputStream
     * 
     * @param pathname
     *            The destination path in the war file
     * @param contents
     *            The contents of the entry
     * @param outputStream
     *            The JarOutputStream to write the file to
     * @exception IOException
     *                Error writing to the ZipOutputStream
     */
    private void write(String pathname, byte[] contents, JarOutputStream outputStream)
            throws IOException {
        JarEntry newEntry = new JarEntry(pathname);

        // If we're not using compression, prepare the ZipEntry
        if (!useCompression) {
            // "When writing a ZIP file, you also must set the size and CRC
            // fields of the ZIP entry (if not using compressed storage for
            // the entry)."
            newEntry.setMethod(ZipEntry.STORED);
            newEntry.setSize(contents.length);

            CRC32 checksumCalculator = new CRC32();
            checksumCalculator.update(contents);
            newEntry.setCrc(checksumCalculator.getValue());
        }

        // Compressed entries leave the size and CRC for the stream to compute.
        outputStream.putNextEntry(newEntry);
        outputStream.write(contents);
        outputStream.closeEntry();
    }

    /**
     * Indicate whether or not java files should be exported with the class files for the associated
     * .war file. The default value is to not export the java files.
     * 
     * @param exprtJFiles
     *            boolean
     */
    void setExportJavaFiles(boolean exprtJFiles) {
        exportJavaFiles = exprtJFiles;
    }

    /**
     * Indicates whether or not compression should be used on the files being placed into the .war
     * file. The default value is to not use compression.
     * 
     * @param useCmprssn
     *            boolean
     */
    void setUseCompression(boolean useCmprssn) {
        this.useCompression = useCmprssn;
    }

    /**
     * The WarFileExportOperation implementation of this IRunnableWithProgress method exports the
     * resources to the .WAR file based on the specification provided during initialization of this
     * operation.
     * 
     * @see IRunnableWithProgress#run(IProgressMonitor)
     * @exception InvocationTargetException
     *                Creating the .WAR file failed.
     * @exception InterruptedException
     *                The file creation is interrupted if the progress monitor is canceled.
     */
    public void run(IProgressMonitor m) throws InvocationTargetException, InterruptedException {
        // Kept in a field for exportResource, which reports progress per file.
        monitor = m;
        FileOutputStream fos = null;
        JarOutputStream outputStream = null;

        try {
            IProject prj = resource.getProject();
            IFolder mtaFldr = prj.getFolder("META-INF");
            IFile mnfst = mtaFldr.getFile("MANIFEST.MF");
            IPath pth = mnfst.getProjectRelativePath();

            fos = new FileOutputStream(filename);

            // A default manifest is generated only when the project has no META-INF/MANIFEST.MF.
            // Otherwise that file is copied like any other resource if it lies inside the exported
            // tree.
            if (prj.findMember(pth) == null) {
                manifest = new Manifest();
                outputStream = new JarOutputStream(fos, manifest);
            } else {
                outputStream = new JarOutputStream(fos);
            }

            // If counting fails, the total stays unknown.
            int totalWork = IProgressMonitor.UNKNOWN;
            try {
                totalWork = countChildrenOf(resource);
            } catch (CoreException e) {
                OXFAppPlugin.log(e, "run(IProgressMonitor monitor) handling CoreException");
            }

            String tskName = OXFAppPlugin
                    .getResourceString("WarFileExportOperation.exportWarFileTask.description");
            monitor.beginTask(tskName, totalWork);

            exportResource(resource, outputStream);
        } catch (IOException e) {
            // Failures creating or writing the archive reach the caller as an
            // InvocationTargetException whose message ends with the I/O detail.
            OXFAppPlugin.log(e, "run(IProgressMonitor monitor)"
                    + " handling java.io.IOException");
            String msg = OXFAppPlugin
                    .getResourceString("WarFileExportOperation.createWarFileError.message")
                    + " " + e.getMessage();
            throw new InvocationTargetException(e, msg);
        } finally {
            // Closing the jar stream also closes fos. If the jar stream was never created, fos is
            // closed directly.
            if (outputStream == null)
                OXFAppPlugin.silentClose(fos);
            else
                OXFAppPlugin.silentClose(outputStream);

            monitor.done();
        }
    }
}

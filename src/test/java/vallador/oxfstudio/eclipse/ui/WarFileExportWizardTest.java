/*
 * Exports a small project to a .war through the registered export wizard and inspects the
 * resulting jar. The test fills the project with web files, a hidden file, a Tomcat user file,
 * Java source and a class file. It runs the wizard twice. The first run is compressed and skips
 * sources, so the war holds a generated manifest. The second run is stored and includes sources;
 * it also adds the project's own manifest and a linked file. Each run checks the set of entry
 * names, the compression method of the entries copied from the project, and selected contents.
 */
package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * File > Export > OXF Application as a .war, on the project selected in the workbench.
 */
public class WarFileExportWizardTest {

    /**
     * Only a handle at first; the test method creates and opens the project, and cleanUp deletes
     * it after every run.
     */
    private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exportPrj");

    private File war;

    @After
    public void cleanUp() throws Exception {
        DialogDriver.delete(project);
        // war stays null if a test fails before createTempFile, so only a file that was actually
        // made gets deleted.
        if (war != null)
            war.delete();
    }

    private IFile create(String path, String text) throws Exception {
        IFile file = project.getFile(path);
        // Creates every parent folder before the file. For "WEB-INF/src/app/Hello.java" there are
        // 4 segments, so i runs from 1 to 3 and creates WEB-INF, WEB-INF/src and WEB-INF/src/app
        // in that order. Eclipse refuses to create a resource whose parent is missing.
        for (int i = 1; i < file.getProjectRelativePath().segmentCount(); i++) {
            IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(i));
            if (!folder.exists())
                folder.create(true, true, null);
        }
        file.create(new ByteArrayInputStream(text.getBytes("UTF-8")), true, null);
        return file;
    }

    /**
     * Exports the project through the wizard, ticking the asked options, and opens the war.
     */
    private JarFile export(boolean javaFiles, boolean compress) throws Exception {
        WizardDialog dialog = DialogDriver.openWizard(PlatformUI.getWorkbench().getExportWizardRegistry()
                .findWizard("vallador.oxfstudio.eclipse.ui.WarFileExportWizard"), new StructuredSelection(project));
        IWizardPage page = dialog.getCurrentPage();
        // war must already hold the temp file; its path goes into the page's first text field as
        // the destination, and the wizard overwrites the empty file.
        DialogDriver.type(DialogDriver.text(page.getControl(), 0), war.getPath());
        if (javaFiles)
            DialogDriver.tick(DialogDriver.checkBox(page.getControl(),
                    OXFAppPlugin.getResourceString("WarFileExportWizardPage.exportJavaFilesCheckbox.text")));
        if (compress)
            DialogDriver.tick(DialogDriver.checkBox(page.getControl(),
                    OXFAppPlugin.getResourceString("WarFileExportWizardPage.compressCheckbox.text")));
        DialogDriver.press(dialog, IDialogConstants.FINISH_ID);
        // The return code is OK only if finishing the wizard succeeded and the dialog closed.
        assertEquals(Window.OK, dialog.getReturnCode());
        return new JarFile(war);
    }

    /**
     * Checks the war's names, and the method of each entry that comes from the project.
     */
    private static void assertEntries(JarFile jar, String[] names, String[] fromProject, int method) {
        // Set equality ignores the order of entries in the war but fails on any extra or missing
        // name; the TreeSet also prints both sides sorted when it fails.
        TreeSet found = new TreeSet();
        Enumeration entries = jar.entries();
        while (entries.hasMoreElements()) {
            found.add(((JarEntry) entries.nextElement()).getName());
        }
        assertEquals(new TreeSet(Arrays.asList(names)), found);
        for (int i = 0; i < fromProject.length; i++) {
            // In both calls fromProject is a subset of names, so the set check has already proved
            // getEntry finds each one; the name is the message, so a failure says which entry
            // broke.
            assertEquals(fromProject[i], method, jar.getEntry(fromProject[i]).getMethod());
        }
    }

    @Test
    public void exportWritesTheWar() throws Exception {
        project.create(null);
        project.open(null);
        StringBuffer page = new StringBuffer("<html><body>");
        // Fifty identical 12-character paragraphs plus the 26 characters of wrapping make a
        // 626-byte, highly repetitive index.html.
        for (int i = 0; i < 50; i++)
            page.append("<p>Hello</p>");
        create("index.html", page.append("</body></html>").toString());
        create(".hidden", "hidden");
        create("WEB-INF/web.xml", "<web-app/>");
        create("WEB-INF/tomcat-users.xml", "<tomcat-users/>");
        create("WEB-INF/src/app/Hello.java", "package app; class Hello {}");
        create("WEB-INF/classes/app/Hello.class", "classes");
        war = File.createTempFile("exportPrj", ".war");
        // Of the six files created, only these three are expected in the first war: .hidden and
        // WEB-INF/tomcat-users.xml never appear in either war, and the .java source only appears
        // when asked for.
        String[] files = { "index.html", "WEB-INF/web.xml", "WEB-INF/classes/app/Hello.class" };

        // Compressed, without .java files, with a manifest of its own.
        JarFile jar = export(false, true);
        // The manifest is left out of the method check because the export generates it rather than
        // copying it from the project.
        assertEntries(jar, new String[] { "META-INF/MANIFEST.MF", files[0], files[1], files[2] }, files,
                ZipEntry.DEFLATED);
        assertNotNull(jar.getManifest());
        assertArrayEquals(DialogDriver.read(project.getFile("index.html")),
                DialogDriver.read(jar.getInputStream(jar.getEntry("index.html"))));
        jar.close();

        // Stored, with .java files and the project's own manifest.
        create("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Title: exportPrj\n\n");
        // a linked file whose stream tells of no bytes available before it is read
        IFile version = project.getFile("version.txt");
        // The link points outside the workspace; its content is compared below with what the
        // workspace itself reads through the same link.
        version.createLink(new Path("/proc/version"), IResource.NONE, null);
        jar = export(true, false);
        String[] all = { "META-INF/MANIFEST.MF", files[0], files[1], files[2], "WEB-INF/src/app/Hello.java", "version.txt" };
        // Every entry here comes from the project, including the manifest, so every one of them
        // must be STORED.
        assertEntries(jar, all, all, ZipEntry.STORED);
        // The title is only in the project's manifest, so finding it shows that manifest was used
        // instead of a generated one.
        assertEquals("exportPrj", jar.getManifest().getMainAttributes().getValue("Implementation-Title"));
        // The bytes must match in full, so an export that sized the entry from the stream's
        // available() count, which is none here, would fail.
        assertArrayEquals(DialogDriver.read(version), DialogDriver.read(jar.getInputStream(jar.getEntry("version.txt"))));
        jar.close();
    }
}

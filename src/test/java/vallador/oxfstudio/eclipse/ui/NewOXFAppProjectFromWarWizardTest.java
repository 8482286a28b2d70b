package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * File > Import > OXF Application Project from a .war: the war page's checks, and Finish.
 */
public class NewOXFAppProjectFromWarWizardTest {

    /**
     * The C calls that take the read override from root's thread (see unreadable()).
     */
    public interface CLib extends Library {
        int prctl(int option, long arg2, long arg3, long arg4, long arg5);

        int capget(Memory header, Memory data);

        int capset(Memory header, Memory data);
    }

    private static final String[] NAMES = { "index.html", "WEB-INF/web.xml", "WEB-INF/classes/app/Hello.class",
            "WEB-INF/lib/dep.jar" };

    private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("warPrj");

    private File tmp;

    private WizardDialog dialog;

    @After
    public void cleanUp() throws Exception {
        if (dialog != null && dialog.getShell() != null)
            dialog.close();
        DialogDriver.delete(project);
        File[] files = (tmp == null ? new File[0] : tmp.listFiles());
        for (int i = 0; i < files.length; i++) {
            files[i].setReadable(true);
            files[i].delete();
        }
    }

    /**
     * A zip at name in the temporary folder holding the given entries, each with its name as text.
     */
    private File zip(String name, String[] entries) throws IOException {
        if (tmp == null) {
            tmp = File.createTempFile("oxf-war", "");
            tmp.delete();
            tmp.mkdir();
        }
        File ret = new File(tmp, name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ret));
        for (int i = 0; i < entries.length; i++) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(("content of " + entries[i]).getBytes("UTF-8"));
        }
        out.close();
        return ret;
    }

    /**
     * Opens the import wizard and goes to its war page as a user does.
     */
    private IWizardPage openWarPage() throws Exception {
        dialog = DialogDriver.openWizard(PlatformUI.getWorkbench().getImportWizardRegistry()
                .findWizard("vallador.oxfstudio.eclipse.ui.NewOXFAppProjectFromWarWizard"), StructuredSelection.EMPTY);
        IWizardPage[] pages = dialog.getCurrentPage().getWizard().getPages();
        DialogDriver.type(DialogDriver.text(pages[0].getControl(), 0), "warPrj");
        DialogDriver.press(dialog, IDialogConstants.NEXT_ID);
        DialogDriver.type(DialogDriver.text(pages[1].getControl(), 0), "shop");
        DialogDriver.press(dialog, IDialogConstants.NEXT_ID);
        return pages[2];
    }

    private static void assertRefused(IWizardPage page, Text field, File file, String msg) {
        DialogDriver.type(field, file.getPath());
        assertFalse(file.getPath(), page.isPageComplete());
        assertEquals(file.getPath(), msg, page.getErrorMessage());
    }

    @Test
    public void finishImportsTheWar() throws Exception {
        File war = zip("shop.war", NAMES);
        IWizardPage page = openWarPage();
        DialogDriver.type(DialogDriver.text(page.getControl(), 0), war.getPath());
        DialogDriver.press(dialog, IDialogConstants.FINISH_ID);
        assertEquals(Window.OK, dialog.getReturnCode());

        assertTrue(project.hasNature(JavaCore.NATURE_ID));
        assertTrue(project.hasNature(DialogDriver.NATURE));
        assertEquals("shop", project.getPersistentProperty(
                new QualifiedName("vallador.oxfstudio.eclipse", "CONTEXT_NAME")));
        for (int i = 0; i < NAMES.length; i++) {
            assertArrayEquals(NAMES[i], ("content of " + NAMES[i]).getBytes("UTF-8"),
                    DialogDriver.read(project.getFile(NAMES[i])));
        }
        // Nothing of a new project's own: no runtime, no manifest unless asked.
        assertFalse(project.getFile("WEB-INF/oxf-runtime.properties").exists());
        assertFalse(project.getFolder("META-INF").exists());
        // The war's jar is on the classpath.
        IClasspathEntry[] cp = JavaCore.create(project).getRawClasspath();
        assertEquals(3, cp.length);
        assertEquals(project.getFile("WEB-INF/lib/dep.jar").getFullPath(), cp[2].getPath());
    }

    @Test
    public void warPageRefusesWhatIsNoWar() throws Exception {
        IWizardPage page = openWarPage();
        Text field = DialogDriver.text(page.getControl(), 0);
        File war = zip("shop.war", NAMES);

        assertRefused(page, field, new File(war.getParentFile(), "none.war"),
                OXFAppPlugin.getResourceString("FileNotFound"));
        assertRefused(page, field, war.getParentFile(), OXFAppPlugin.getResourceString("ExpectedFileFoundDir"));
        assertRefused(page, field, zip("nowebxml.war", new String[] { "index.html", "WEB-INF/classes/A.class" }),
                OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizardPage.invalidWarFileError.message"));
        File text = new File(war.getParentFile(), "text.war");
        FileOutputStream out = new FileOutputStream(text);
        out.write("no zip".getBytes("UTF-8"));
        out.close();
        String zipMsg = null;
        try {
            new ZipFile(text).close();
        } catch (IOException e) {
            zipMsg = e.getLocalizedMessage();
        }
        assertRefused(page, field, text, zipMsg);
        assertTrue(zipMsg.length() > 0);

        File unreadable = zip("unreadable.war", NAMES);
        assertTrue(unreadable.setReadable(false, false));
        unreadable(page, field, unreadable);

        DialogDriver.type(field, war.getPath());
        assertTrue(page.isPageComplete());
        assertNull(page.getErrorMessage());
    }

    /**
     * Root reads any file whatever its mode; so, as root, the check runs with this (UI) thread's
     * read and search override taken from it, and given back after.
     */
    private static void unreadable(IWizardPage page, Text field, File file) {
        if (!file.canRead()) {
            assertRefused(page, field, file, OXFAppPlugin.getResourceString("FileNotReadable"));
            return;
        }
        CLib c = (CLib) Native.load("c", CLib.class);
        Memory header = new Memory(8);
        header.setInt(0, 0x20080522); // _LINUX_CAPABILITY_VERSION_3
        header.setInt(4, 0); // this thread
        Memory data = new Memory(24);
        assertEquals(0, c.capget(header, data));
        int effective = data.getInt(0);
        // SECBIT_NO_SETUID_FIXUP, so access(2) keeps the reduced effective set.
        assertEquals(0, c.prctl(28, 1 << 2, 0, 0, 0));
        // Without CAP_DAC_OVERRIDE (1) and CAP_DAC_READ_SEARCH (2).
        data.setInt(0, effective & ~6);
        assertEquals(0, c.capset(header, data));
        try {
            assertFalse(file.canRead());
            assertRefused(page, field, file, OXFAppPlugin.getResourceString("FileNotReadable"));
        } finally {
            data.setInt(0, effective);
            c.capset(header, data);
            c.prctl(28, 0, 0, 0, 0);
        }
    }
}

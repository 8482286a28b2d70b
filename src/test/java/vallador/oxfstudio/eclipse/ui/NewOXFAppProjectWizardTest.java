package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * File > New > OXF Application Project, filled in and finished as a user does.
 */
public class NewOXFAppProjectWizardTest {

    static final String WIZARD = "vallador.oxfstudio.eclipse.ui.NewOXFAppProjectWizard";

    private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shopPrj");

    @After
    public void deleteProject() throws Exception {
        DialogDriver.delete(project);
    }

    @Test
    public void finishMakesTheProject() throws Exception {
        WizardDialog dialog = DialogDriver.openWizard(
                PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD), StructuredSelection.EMPTY);
        IWizardPage[] pages = dialog.getCurrentPage().getWizard().getPages();
        DialogDriver.type(DialogDriver.text(pages[0].getControl(), 0), "shopPrj");
        DialogDriver.press(dialog, IDialogConstants.NEXT_ID);
        DialogDriver.type(DialogDriver.text(pages[1].getControl(), 0), "shop");
        DialogDriver.tick(DialogDriver.checkBox(pages[1].getControl(),
                OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.createManifestCheckbox.text")));
        DialogDriver.press(dialog, IDialogConstants.FINISH_ID);
        assertEquals(Window.OK, dialog.getReturnCode());

        assertTrue(project.hasNature(JavaCore.NATURE_ID));
        assertTrue(project.hasNature(DialogDriver.NATURE));
        IFolder lib = project.getFolder("WEB-INF/lib");
        IFolder classes = project.getFolder("WEB-INF/classes");
        assertTrue(lib.exists());
        assertTrue(classes.exists());
        assertTrue(project.getFile("index.html").exists());
        assertTrue(project.getFile("META-INF/MANIFEST.MF").exists());
        assertEquals("shop", project.getPersistentProperty(
                new QualifiedName("vallador.oxfstudio.eclipse", "CONTEXT_NAME")));

        // The runtime fragment's WEB-INF files, and the template's web.xml.
        Bundle runtime = OXFAppPlugin.getFragment("vallador.oxfstudio.eclipse.oxfruntime");
        assertNotNull(runtime);
        Enumeration entries = runtime.findEntries("WEB-INF", "*", true);
        int files = 0;
        while (entries.hasMoreElements()) {
            URL url = (URL) entries.nextElement();
            if (!url.getPath().endsWith("/")) {
                assertArrayEquals(url.getPath(), DialogDriver.read(url.openStream()),
                        DialogDriver.read(project.getFile(url.getPath())));
                files++;
            }
        }
        assertTrue(files > 0);
        URL template = OXFAppPlugin.getDefault().getBundle().getEntry("templates/basic/WEB-INF/web.xml");
        assertArrayEquals(DialogDriver.read(template.openStream()),
                DialogDriver.read(project.getFile("WEB-INF/web.xml")));

        // The classes folder (also the output), the JRE, then each jar of WEB-INF/lib.
        IJavaProject javaProject = JavaCore.create(project);
        IClasspathEntry[] cp = javaProject.getRawClasspath();
        IResource[] members = lib.members();
        ArrayList jars = new ArrayList();
        for (int i = 0; i < members.length; i++) {
            if ("jar".equals(members[i].getFileExtension()))
                jars.add(members[i].getFullPath());
        }
        assertFalse("the runtime has a jar in WEB-INF/lib", jars.isEmpty());
        assertEquals(2 + jars.size(), cp.length);
        assertEquals(IClasspathEntry.CPE_SOURCE, cp[0].getEntryKind());
        assertEquals(classes.getFullPath(), cp[0].getPath());
        assertEquals(JavaRuntime.getJREVariableEntry(), cp[1]);
        for (int i = 0; i < jars.size(); i++) {
            assertEquals(IClasspathEntry.CPE_LIBRARY, cp[2 + i].getEntryKind());
            assertEquals(jars.get(i), cp[2 + i].getPath());
        }
        assertEquals(classes.getFullPath(), javaProject.getOutputLocation());

        ICommand[] spec = project.getDescription().getBuildSpec();
        assertEquals("vallador.oxfstudio.eclipse.xmlbuilder", spec[0].getBuilderName());
        for (int i = 1; i < spec.length; i++) {
            assertFalse("vallador.oxfstudio.eclipse.xmlbuilder".equals(spec[i].getBuilderName()));
        }
    }
}

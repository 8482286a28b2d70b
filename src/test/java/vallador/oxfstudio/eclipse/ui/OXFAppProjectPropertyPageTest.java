/*
 * Drives a project's OXF Application property page through a real preference dialog. It creates a
 * project whose context name is "shop", opens the dialog without blocking, types "store" into the
 * page's first text field and presses OK. It then checks the new name twice: once as the project's
 * persistent property, and once through an OXFAppProject created after the project is reopened.
 */
package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import vallador.oxfstudio.eclipse.OXFAppProject;

/**
 * Project > Properties > OXF Application shows the context name and stores a new one on OK.
 */
public class OXFAppProjectPropertyPageTest {

    private IProject project;

    @After
    public void deleteProject() throws Exception {
        DialogDriver.delete(project);
    }

    @Test
    public void okStoresTheContextName() throws Exception {
        project = DialogDriver.createOXFProject("propsPrj", "shop");
        PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, project, ContextNameTest.PAGE,
                new String[] { ContextNameTest.PAGE }, null);
        // With blocking on, open() would run the dialog's own event loop, and the test would wait
        // there until someone closed the dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        OXFAppProjectPropertyPage page = (OXFAppProjectPropertyPage) dialog.getSelectedPage();
        // Index 0 picks the first Text under the page control; the assertion below relies on that
        // being the field that shows the context name.
        Text field = DialogDriver.text(page.getControl(), 0);
        assertEquals("shop", field.getText());
        DialogDriver.type(field, "store");
        DialogDriver.press(dialog, IDialogConstants.OK_ID);
        assertEquals(Window.OK, dialog.getReturnCode());

        // The value is read directly from the resource, under the plugin qualifier and the
        // property key.
        assertEquals("store", project.getPersistentProperty(
                new QualifiedName("vallador.oxfstudio.eclipse", OXFAppProject.CONTEXT_NAME_PROPERTY)));
        // Closing the project drops its nature instance, so the next one reads the stored name.
        project.close(null);
        project.open(null);
        assertEquals("store", OXFAppProject.create(project).getContextName());
    }
}

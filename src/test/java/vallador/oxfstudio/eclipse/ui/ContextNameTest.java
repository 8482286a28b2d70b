package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

/**
 * The context name may not end with a space or '$', on the new project wizard's page and on the
 * project's property page alike.
 */
public class ContextNameTest {

    static final String PAGE = "vallador.oxfstudio.eclipse.ui.OXFAppProjectPropertyPage";

    private IProject project;

    private WizardDialog wizardDialog;

    private PreferenceDialog propertyDialog;

    @After
    public void close() throws Exception {
        if (wizardDialog != null && wizardDialog.getShell() != null)
            wizardDialog.close();
        if (propertyDialog != null && propertyDialog.getShell() != null)
            propertyDialog.close();
        if (project != null)
            DialogDriver.delete(project);
    }

    @Test
    public void wizardPageRefusesTrailingSpaceAndDollar() throws Exception {
        wizardDialog = DialogDriver.openWizard(PlatformUI.getWorkbench().getNewWizardRegistry()
                .findWizard(NewOXFAppProjectWizardTest.WIZARD), StructuredSelection.EMPTY);
        IWizardPage[] pages = wizardDialog.getCurrentPage().getWizard().getPages();
        DialogDriver.type(DialogDriver.text(pages[0].getControl(), 0), "rulesPrj");
        DialogDriver.press(wizardDialog, IDialogConstants.NEXT_ID);
        IWizardPage page = pages[1];
        Text field = DialogDriver.text(page.getControl(), 0);

        DialogDriver.type(field, "shop ");
        assertFalse(page.isPageComplete());
        assertEquals(OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.illegalSpaceCharacterError.message"),
                ((NewOXFAppProjectWizardPage) page).getErrorMessage());
        DialogDriver.type(field, "shop$");
        assertFalse(page.isPageComplete());
        assertEquals(OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.illegalCharacterError.message"),
                ((NewOXFAppProjectWizardPage) page).getErrorMessage());
        DialogDriver.type(field, "shop");
        assertTrue(page.isPageComplete());
        assertNull(((NewOXFAppProjectWizardPage) page).getErrorMessage());
    }

    @Test
    public void propertyPageRefusesTrailingSpaceAndDollar() throws Exception {
        project = DialogDriver.createOXFProject("rulesPrj", "shop");
        propertyDialog = PreferencesUtil.createPropertyDialogOn(null, project, PAGE, new String[] { PAGE }, null);
        propertyDialog.setBlockOnOpen(false);
        propertyDialog.open();
        OXFAppProjectPropertyPage page = (OXFAppProjectPropertyPage) propertyDialog.getSelectedPage();
        Text field = DialogDriver.text(page.getControl(), 0);

        DialogDriver.type(field, "shop ");
        assertFalse(page.isValid());
        assertEquals(OXFAppPlugin.getResourceString(
                "OXFAppProjectPropertyPage.errorDialog.illegalSpaceCharacterMessage"), page.getErrorMessage());
        DialogDriver.type(field, "shop$");
        assertFalse(page.isValid());
        assertEquals(OXFAppPlugin.getResourceString(
                "OXFAppProjectPropertyPage.errorDialog.illegalCharacterMessage"), page.getErrorMessage());
        DialogDriver.type(field, "shop");
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }
}

/*
 * Runs in a live workbench and checks that the plug-in bundle is active and that each contribution
 * it declares can be found by id. It covers the new, import and export wizards, the preference
 * page, the property page, the action set and the launch configuration type. Each listed view is
 * also opened in the active page.
 */
package vallador.oxfstudio.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.dialogs.PropertyPageContributorManager;
import org.eclipse.ui.internal.dialogs.RegistryPageContributor;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-in starts in the workbench and every part its plugin.xml contributes is registered.
 */
public class PluginTest {

	/**
	 * Each entry is both a view id and the expected class name of the view it opens.
	 */
	private static final String[] VIEWS = {
		"vallador.oxfstudio.eclipse.monitor.statements.DebugStatementView",
		"vallador.oxfstudio.eclipse.monitor.browser.BrowserView",
		"vallador.oxfstudio.eclipse.wac.views.WACPagesView",
		"vallador.oxfstudio.eclipse.wac.views.WACActionsView",
	};

	@Test
	public void contributionsAreRegistered() throws Exception {
		assertEquals(Bundle.ACTIVE, OXFAppPlugin.getDefault().getBundle().getState());
		IWorkbench wb = PlatformUI.getWorkbench();
		assertNotNull(wb.getNewWizardRegistry().findWizard("vallador.oxfstudio.eclipse.ui.NewOXFAppProjectWizard"));
		assertNotNull(wb.getImportWizardRegistry().findWizard("vallador.oxfstudio.eclipse.ui.NewOXFAppProjectFromWarWizard"));
		assertNotNull(wb.getExportWizardRegistry().findWizard("vallador.oxfstudio.eclipse.ui.WarFileExportWizard"));
		assertNotNull(wb.getPreferenceManager().find("vallador.oxfstudio.eclipse.ui.OXFAppPreferencePage"));
		// Property page contributors cannot be looked up by page id, so every contributor list is
		// scanned and any match sets the flag.
		boolean propertyPage = false;
		// The contributors come as one list for each object class.
		Iterator lists = PropertyPageContributorManager.getManager().getContributors().iterator();
		while (lists.hasNext()) {
			Iterator iter = ((List) lists.next()).iterator();
			while (iter.hasNext()) {
				propertyPage |= "vallador.oxfstudio.eclipse.ui.OXFAppProjectPropertyPage"
						.equals(((RegistryPageContributor) iter.next()).getPageId());
			}
		}
		assertTrue(propertyPage);
		assertNotNull(WorkbenchPlugin.getDefault().getActionSetRegistry()
				.findActionSet("vallador.oxfstudio.eclipse.containerActionSet"));
		assertNotNull(DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("vallador.oxfstudio.eclipse.j2eeContainer"));
		IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();
		for (int i = 0; i < VIEWS.length; i++) {
			assertNotNull(VIEWS[i], wb.getViewRegistry().find(VIEWS[i]));
			// Opens the view in the active page, so it needs a workbench window; it fails if the
			// view's class name differs from its id.
			assertEquals(VIEWS[i], page.showView(VIEWS[i]).getClass().getName());
		}
	}
}

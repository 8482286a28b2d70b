package vallador.oxfstudio.eclipse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import vallador.oxfstudio.eclipse.ui.J2EEContainerTabGroup;

/**
 * The Container Location tab of the J2EE container tab group accepts only an existing folder.
 */
public class ContainerTabTest {

	@Test
	public void refusesBlankAndMissingFolders() throws Exception {
		IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject("loc");
		if (!prj.exists())
			prj.create(null);
		prj.open(null);
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("vallador.oxfstudio.eclipse.j2eeContainer").newInstance(null, "loc");
		J2EEContainerTabGroup grp = new J2EEContainerTabGroup();
		grp.createTabs(null, ILaunchManager.RUN_MODE);
		ILaunchConfigurationTab[] tabs = grp.getTabs();
		ILaunchConfigurationTab tab = null;
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] instanceof ContainerTab)
				tab = tabs[i];
		}
		assertEquals("Container Location", tab.getName());
		Shell sh = new Shell();
		try {
			tab.createControl(sh);
			String[] bad = new String[] {null, "  ", "/no/such/folder", "${workspace_loc:loc/missing}"};
			for (int i = 0; i < bad.length; i++) {
				wc.setAttribute("j2eeContainerLocID", bad[i]);
				tab.initializeFrom(wc);
				assertFalse(bad[i], tab.isValid(wc));
				assertEquals("Container location does not exist", tab.getErrorMessage());
			}
			String[] good = new String[] {System.getProperty("java.io.tmpdir"), "${workspace_loc:loc}"};
			for (int i = 0; i < good.length; i++) {
				wc.setAttribute("j2eeContainerLocID", good[i]);
				tab.initializeFrom(wc);
				assertTrue(good[i], tab.isValid(wc));
				assertNull(tab.getErrorMessage());
				tab.performApply(wc);
				assertEquals(good[i], wc.getAttribute("j2eeContainerLocID", (String) null));
			}
		} finally {
			grp.dispose();
			sh.dispose();
		}
	}
}

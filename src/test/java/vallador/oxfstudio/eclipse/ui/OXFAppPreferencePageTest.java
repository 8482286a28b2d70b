package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;

/**
 * The OXF preference page lists the known containers; OK stores the checked one as default.
 */
public class OXFAppPreferencePageTest {

	private static Control find(Control c, Class type, Object data) {
		if (type.isInstance(c) && (data == null || data.equals(c.getData())))
			return c;
		if (c instanceof Composite) {
			Control[] kids = ((Composite) c).getChildren();
			for (int i = 0; i < kids.length; i++) {
				Control ret = find(kids[i], type, data);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}

	@Test
	public void okStoresCheckedContainer() {
		J2EEContainerManager mgr = J2EEContainerManager.getInstance();
		mgr.setDefaultContainerID("none");
		OXFAppPlugin.setPreference("DEFAULT_CONTAINER_ID", "none");
		PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), "vallador.oxfstudio.eclipse.ui.OXFAppPreferencePage", null, null);
		dlg.setBlockOnOpen(false);
		dlg.open();
		try {
			Table tbl = (Table) find(dlg.getShell(), Table.class, null);
			TableItem[] items = tbl.getItems();
			assertEquals(mgr.getContainerDescriptors().length, items.length);
			assertEquals(mgr.getContainerDescriptors()[0].getLabel(), items[0].getText());
			assertFalse(items[0].getChecked());
			items[0].setChecked(true);
			Event e = new Event();
			e.item = items[0];
			e.detail = SWT.CHECK;
			tbl.notifyListeners(SWT.Selection, e);
			Button ok = (Button) find(dlg.getShell(), Button.class, Integer.valueOf(IDialogConstants.OK_ID));
			ok.notifyListeners(SWT.Selection, new Event());
			assertTrue(dlg.getShell() == null || dlg.getShell().isDisposed());
		} finally {
			dlg.close();
		}
		String id = mgr.getContainerDescriptors()[0].getID();
		assertEquals(id, mgr.getDefaultContainerID());
		assertEquals(id, OXFAppPlugin.getPreference("DEFAULT_CONTAINER_ID"));
	}
}

/*
 * Lets the user pick the default J2EE container from those the manager knows. Each descriptor gets
 * one check-box row, and the selection listener lets only one row be checked. performOk turns the
 * index of the checked row back into the descriptor at the same index. It sets that id as the
 * manager's default and saves it as the DEFAULT_CONTAINER_ID preference. Rows and descriptors only
 * line up if getContainerDescriptors returns the same order both times.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.server.J2EEContainerDescriptor;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class OXFAppPreferencePage
  extends PreferencePage
  implements IWorkbenchPreferencePage {
  private Table containersTable;
  /**
   * One manager instance serves both building the table and saving the choice.
   */
  private final J2EEContainerManager manager = J2EEContainerManager.getInstance();

  /**
   * An empty label that takes one grid row, used as vertical space.
   */
  private void createSpacer(Composite prnt) {
    Label spacer = new Label(prnt, SWT.NONE);
    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = SWT.BEGINNING;
    spacer.setLayoutData(data);
  }

  protected Control createContents(Composite parent) {
    // Without Restore Defaults and Apply, the choice is saved only through OK.
    noDefaultAndApplyButton();

    Composite composite = new Composite(parent, SWT.NONE);
    GridData data = new GridData();
    data.verticalAlignment = SWT.FILL;
    data.horizontalAlignment = SWT.FILL;
    composite.setLayoutData(data);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    composite.setLayout(layout);

    Label dsc = new Label(composite, SWT.NONE);
    String lblTxt = OXFAppPlugin
        .getResourceString("OXFAppPreferencePage.descriptionLabel.text");
    dsc.setText(lblTxt);

    createSpacer(composite);

    Label tblDsc = new Label(composite, SWT.NONE);
    String tblTxt = OXFAppPlugin
        .getResourceString("OXFAppPreferencePage.tableLabel.text");
    tblDsc.setText(tblTxt);

    containersTable = new Table(composite, SWT.BORDER
        | SWT.CHECK);

    GridData gd = new GridData(GridData.GRAB_HORIZONTAL
        | GridData.GRAB_VERTICAL
        | GridData.FILL_HORIZONTAL
        | GridData.FILL_VERTICAL);
    // The table asks for about six lines of text height.
    gd.heightHint = convertHeightInCharsToPixels(6);
    containersTable.setLayoutData(gd);

    // Only one container can be checked at a time.
    containersTable.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent selEvent) {
      }

      public void widgetSelected(SelectionEvent selEvent) {
        // Only check-box clicks are handled; selecting a row without toggling its box changes
        // nothing.
        if (selEvent.detail == SWT.CHECK) {
          TableItem item = (TableItem) selEvent.item;
          if (item.getChecked()) {
            TableItem[] items = containersTable.getItems();
            for (int i = 0; i < items.length; i++) {
              // Checking one row unchecks every other row.
              if (items[i] != item)
                items[i].setChecked(false);
            }
          } else {
            // Unchecking the checked row checks it again, so the user can't clear the choice.
            item.setChecked(true);
          }
        }
      }
    });

    J2EEContainerDescriptor[] srvrDescs = manager.getContainerDescriptors();
    for (int i = 0; i < srvrDescs.length; i++) {
      TableItem item = new TableItem(containersTable, SWT.NONE);
      J2EEContainerDescriptor srvDsc = srvrDescs[i];
      String srvLbl = srvDsc.getLabel();
      String srvId = srvDsc.getID();
      item.setText(srvLbl);
      String dfltId = manager.getDefaultContainerID();
      // The manager's default id must not be null here, or equals throws.
      if (dfltId.equals(srvId)) {
        item.setChecked(true);
      } else {
        item.setChecked(false);
      }
      // With only one container to choose, its row is shown grayed.
      item.setGrayed(srvrDescs.length == 1);
    }
    return composite;
  }

  public void init(IWorkbench workbench) {
  }

  public boolean performOk() {
    TableItem[] items = containersTable.getItems();
    J2EEContainerDescriptor[] descs = manager.getContainerDescriptors();
    // The first checked row wins; if none is checked, the default stays as it was and OK still
    // succeeds.
    for (int i = 0; i < items.length; i++) {
      if (items[i].getChecked()) {
        String serverID = descs[i].getID();
        manager.setDefaultContainerID(serverID);
        OXFAppPlugin.setPreference("DEFAULT_CONTAINER_ID", serverID);
        break;
      }
    }
    return true;
  }
}

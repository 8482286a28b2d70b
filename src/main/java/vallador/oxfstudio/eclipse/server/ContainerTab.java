/*
 * Launch configuration tab in which the user gives the container's directory, either as a plain
 * file-system path or as a ${workspace_loc:...} reference to a workspace folder. One text field
 * holds the value, and two browse buttons fill it through a native directory dialog or a workspace
 * container dialog; every edit refreshes the launch dialog through the shared listener. The value
 * is stored under the j2eeContainerLocID attribute and read back in initializeFrom. isValid checks
 * it through canSave, which accepts a resolvable workspace reference or an existing directory.
 */
package vallador.oxfstudio.eclipse.server;

import java.io.File;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class ContainerTab extends AbstractLaunchConfigurationTab {

	/**
	 * One instance serves the text field's modify events and both buttons' selection events,
	 * telling the buttons apart by event source.
	 */
	private class WidgetListener extends SelectionAdapter implements ModifyListener {
		WidgetListener() {}

		public void modifyText(ModifyEvent e) {
			updateLaunchConfigurationDialog();
		}

		public void widgetSelected(SelectionEvent e) {
			Object src = e.getSource();
			if (src == workSpaceButton)
				handleWorkspaceDirBrowseButtonSelected();
			else if (src == fileSysButton)
				handleFileSysButtonSelected();
		}
	}

	private WidgetListener listener = new WidgetListener();
	private Button fileSysButton;
	private Button workSpaceButton;
	private Text serverLocationText;

	/**
	 * Blank or whitespace-only text counts as unset and yields null, which canSave and
	 * performApply rely on.
	 */
	private String getDirValue() {
		String trm = serverLocationText.getText().trim();
		return trm.length() > 0 ? trm : null;
	}

	/**
	 * Only workspace-relative text is resolved through LaunchUtil; a plain file-system path gives
	 * null.
	 */
	private IContainer getContainer() {
		String txt = getDirValue();
		IContainer ret = LaunchUtil.isWorkSpaceRelative(txt) ? LaunchUtil.extractWorkSpacePath(txt) : null;
		return ret;		
	}

	/**
	 * The dialog starts in the current directory only if that path exists on disk. Cancelling
	 * returns null and leaves the field unchanged.
	 */
	private void handleFileSysButtonSelected() {
		Shell sh = getShell();
		DirectoryDialog dlg = new DirectoryDialog(sh);
		dlg.setMessage("Specify the location of the container:");
		String sloc = getDirValue();
		if (sloc != null) {
			File path =  new File(sloc);		
			if (path.exists()) {
				dlg.setFilterPath(sloc);
			}		
		}
		String selDir = dlg.open();
		if (selDir != null) {
			serverLocationText.setText(selDir);
		}		
	}

	/**
	 * Pre-selects the container currently referenced, if it resolves. The chosen folder is stored
	 * as a variable reference; for example, selecting /proj/tomcat yields
	 * ${workspace_loc:proj/tomcat}, because makeRelative drops the leading slash.
	 */
	private void handleWorkspaceDirBrowseButtonSelected() {
		Shell sh = getShell();
		IWorkspace w = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot r = w.getRoot();
		ContainerSelectionDialog dlg = new ContainerSelectionDialog(sh, r, false, "Select a &workspace relative container location:");
		IContainer crntCntnr =  getContainer();
		if (crntCntnr != null){
			IPath path = crntCntnr.getFullPath();
			dlg.setInitialSelections(new Object[] { path });
		}
		dlg.showClosedProjects(false);
		dlg.open();
		Object[] rslts = dlg.getResult();
		// The result is null when the dialog is cancelled, so the field is only set after a real
		// selection.
		if (rslts != null && rslts.length > 0 && rslts[0] instanceof IPath) {
			IPath pth = (IPath) rslts[0];
			IPath rpth = pth.makeRelative();
			String nam = rpth.toString();
			serverLocationText.setText("${workspace_loc:" + nam +"}");
		}
	}

	/**
	 * Accepts the text if it resolves to a workspace container. Otherwise it must name a directory
	 * that exists on the file system, and blank text is rejected.
	 */
	public boolean canSave() {
		boolean ret = getContainer() != null;
		if (!ret) {
			String txt = getDirValue();
			if (txt == null) {
				ret = false;
			}else {
				File dir = new File(txt);
				ret = dir.isDirectory();
			}
		}
		return ret;
	}

	/**
	 * A two-column group whose text field spans both columns, with the two buttons in a
	 * right-aligned row beneath it. setControl registers the group as this tab's top-level
	 * control.
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Group grp = new Group(parent, SWT.NONE);
		GridLayout slocLayout = new GridLayout();
		slocLayout.numColumns = 2;
		slocLayout.makeColumnsEqualWidth = false;
		grp.setLayout(slocLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		grp.setLayoutData(gd);
		grp.setFont(font);
		setControl(grp);
		grp.setText("Container location:");
		serverLocationText = new Text(grp, SWT.SINGLE | SWT.BORDER);
		GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
		gd1.horizontalSpan = 2;
		serverLocationText.setLayoutData(gd1);
		serverLocationText.setFont(font);
		serverLocationText.addModifyListener(listener);
		Composite btnCmp = new Composite(grp, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		btnCmp.setLayout(layout);
		GridData gd2 = new GridData(GridData.HORIZONTAL_ALIGN_END);
		btnCmp.setLayoutData(gd2);
		btnCmp.setFont(font);
		workSpaceButton = createPushButton(btnCmp, "W&orkspace...", null);
		workSpaceButton.addSelectionListener(listener);
		fileSysButton = createPushButton(btnCmp, "File S&ystem...", null);
		fileSysButton.addSelectionListener(listener);
	}

	public void dispose() {
	}

	public String getName() {
		return "Container Location";
	}

	/**
	 * The field is cleared first so that a configuration without the attribute doesn't keep the
	 * text of the one shown before. A read failure is shown as an error and logged.
	 */
	public void initializeFrom(ILaunchConfiguration cfg) {
		try {
			String sloc = cfg.getAttribute("j2eeContainerLocID", (String) null);
			serverLocationText.setText("");
			if (sloc != null)
				serverLocationText.setText(sloc);
		} catch (CoreException e) {
			IStatus sts = e.getStatus();
			String msg = sts.getMessage();
			setErrorMessage("Exception occurred reading configuration: "+ msg);
			OXFAppPlugin.log(e, null);
		}
	}

	/**
	 * Clears earlier messages on every check, so the error appears only while the location is
	 * invalid.
	 */
	public boolean isValid(ILaunchConfiguration cfg) {
		setErrorMessage(null);
		setMessage(null);
		boolean ret = canSave(); 
		if (!ret)
			setErrorMessage("Container location does not exist");
		return ret;
	}

	/**
	 * Blank input is stored as null, which setDefaults also uses to mean no location.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy cfg) {
		String sloc = getDirValue();
		cfg.setAttribute("j2eeContainerLocID", sloc);
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy cfg) {
		cfg.setAttribute("j2eeContainerLocID", (String) null);				
	}


}

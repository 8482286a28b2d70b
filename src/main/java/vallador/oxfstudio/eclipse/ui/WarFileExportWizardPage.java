/*
 * Builds the export page's controls in a three-column grid: the project name, a destination text
 * field with a browse button, and two option checkboxes. The page listens for Modify events on the
 * field and Selection events on the button, and each event re-checks whether the page is complete,
 * which drives the wizard's Finish button. The project is fixed at construction and may be null,
 * in which case the page never completes. The package-private getters read the widgets directly,
 * so they are only valid after createControl has run.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Export page: the project to export, the destination .war file and the export options.
 */
class WarFileExportWizardPage extends WizardPage implements Listener {

    /**
     * Null when nothing in the selection resolves to a project; the page then shows the no-project
     * error and stays incomplete.
     */
    private final IProject project;

    private Text destinationField;

    private Button browseButton;

    private Button exportJavaFilesCheckbox;

    private Button compressCheckbox;

    WarFileExportWizardPage(String pageName, IProject prj) {
        super(pageName);
        project = prj;
        setTitle(OXFAppPlugin.getResourceString("WarFileExportWizardPage.title")); //$NON-NLS-1$
        setDescription(OXFAppPlugin.getResourceString("WarFileExportWizardPage.description")); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Each row is label, control, button; rows with fewer widgets widen a control with
        // horizontalSpan so the grid stays aligned.
        layout.numColumns = 3;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label projectLabel = new Label(composite, SWT.NONE);
        projectLabel.setText(OXFAppPlugin.getResourceString("WarFileExportWizardPage.projectLabel.text")); //$NON-NLS-1$
        Label projectName = new Label(composite, SWT.NONE);
        projectName.setText(project == null ? "" : project.getName()); //$NON-NLS-1$
        // Spans two columns because this row has no browse button, so the name fills the rest of
        // the row.
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        projectName.setLayoutData(data);

        Label destinationLabel = new Label(composite, SWT.NONE);
        destinationLabel.setText(OXFAppPlugin.getResourceString("WarFileExportWizardPage.destinationLabel.text")); //$NON-NLS-1$
        destinationField = new Text(composite, SWT.BORDER | SWT.SINGLE);
        destinationField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Every edit of the text fires Modify into handleEvent, so completion follows each
        // keystroke.
        destinationField.addListener(SWT.Modify, this);
        browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText(OXFAppPlugin.getResourceString("WarFileExportWizardPage.browseButton.text")); //$NON-NLS-1$
        browseButton.addListener(SWT.Selection, this);

        exportJavaFilesCheckbox = new Button(composite, SWT.CHECK | SWT.LEFT);
        exportJavaFilesCheckbox.setText(OXFAppPlugin.getResourceString("WarFileExportWizardPage.exportJavaFilesCheckbox.text")); //$NON-NLS-1$
        // A fresh GridData for each control, as SWT layout data must not be shared between
        // controls.
        data = new GridData();
        data.horizontalSpan = 3;
        exportJavaFilesCheckbox.setLayoutData(data);
        compressCheckbox = new Button(composite, SWT.CHECK | SWT.LEFT);
        compressCheckbox.setText(OXFAppPlugin.getResourceString("WarFileExportWizardPage.compressCheckbox.text")); //$NON-NLS-1$
        data = new GridData();
        data.horizontalSpan = 3;
        compressCheckbox.setLayoutData(data);

        setControl(composite);
        // Must come after destinationField exists, since the check reads its text; on first
        // display an empty field already shows the no-destination error.
        updatePageCompletion();
    }

    /**
     * Complete when there is a project and a destination; the error message says what is missing.
     */
    private void updatePageCompletion() {
        String msg = null;
        // The project is checked first, so without a project the destination message is never
        // shown.
        if (project == null) {
            msg = OXFAppPlugin.getResourceString("WarFileExportWizardPage.noProjectError.message"); //$NON-NLS-1$
        } else if (getDestination().length() == 0) {
            msg = OXFAppPlugin.getResourceString("WarFileExportWizardPage.noDestinationError.message"); //$NON-NLS-1$
        }
        // A null message clears any earlier error; the page is complete exactly when no message
        // was set.
        setErrorMessage(msg);
        setPageComplete(msg == null);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(Event event) {
        if (event.widget == browseButton) {
            // A SAVE dialog lets the user name a file that does not exist yet; the filter only
            // limits which files are listed.
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            dialog.setFilterExtensions(new String[] { "*.war" }); //$NON-NLS-1$
            String fileName = dialog.open();
            // Null means the dialog was cancelled, and the field keeps its text; setText fires
            // Modify, so completion is also re-checked through that path.
            if (fileName != null)
                destinationField.setText(fileName);
        }
        // Runs for events from both widgets, the text field's edits as well as the button.
        updatePageCompletion();
    }

    IProject getProject() {
        return project;
    }

    /**
     * Returned untrimmed, so a field holding only spaces counts as a destination.
     */
    String getDestination() {
        return destinationField.getText();
    }

    boolean getExportJavaFiles() {
        return exportJavaFilesCheckbox.getSelection();
    }

    boolean getUseCompression() {
        return compressCheckbox.getSelection();
    }
}

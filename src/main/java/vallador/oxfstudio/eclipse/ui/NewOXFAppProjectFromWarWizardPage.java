/*
 * Wizard page where the user chooses a WAR file, either by typing a path or through a file dialog.
 * Every edit of the path field and every browse click reach handleEvent, which re-runs
 * updatePageCompletion. That calls determinePageCompletion, which validates the file and sets or
 * clears the page's error message. The page starts incomplete, so Finish stays disabled until a
 * readable archive containing WEB-INF/web.xml is named. NewOXFAppProjectOperation later reads
 * getFileName and also passes this page to the import as its overwrite query.
 */
package vallador.oxfstudio.eclipse.ui;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.WizardResourceImportPage;

class NewOXFAppProjectFromWarWizardPage extends WizardResourceImportPage {
    
    private static final String FILE_IMPORT_MASK = "*.war"; //$NON-NLS-1$

    private Text fileNameField;

    private Button browseButton;

    public NewOXFAppProjectFromWarWizardPage(String pageName, IStructuredSelection selection) {
        super(pageName, selection);
        // Marked incomplete up front because the path field starts empty and no validation has run
        // yet.
        setPageComplete(false);        
    }

    /**
     * Open an appropriate file dialog so that the user can specify a source
     * to import the project sources from
     */
    private void handleBrowseButtonPressed() {
        final Shell shell = fileNameField.getShell();
        final FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterExtensions(new String[] { FILE_IMPORT_MASK });
        // open returns null when the dialog is cancelled, leaving the field as it was.
        final String fileName = dialog.open();
        if (fileName != null)
            fileNameField.setText(fileName);
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.ui.dialogs.WizardResourceImportPage#getFileProvider()
      */
    protected ITreeContentProvider getFileProvider() {
        // No resource tree providers are supplied; the source is the single archive path in the
        // text field, not a folder or file selection.
        return null;
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.ui.dialogs.WizardResourceImportPage#getFolderProvider()
      */
    protected ITreeContentProvider getFolderProvider() {
        return null;
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.ui.dialogs.WizardResourceImportPage#validateSourceGroup()
      */
    protected boolean validateSourceGroup() {
        String msg = null;
        final String fileName = getFileName();
        final File file = new File(fileName);
        // Checks run in order and the first failure wins. For example, a path naming an existing
        // directory, such as a folder called app.war, gives ExpectedFileFoundDir without any
        // attempt to open it as a zip.
        if (!file.exists()) {
            msg = OXFAppPlugin.getResourceString("FileNotFound"); //$NON-NLS-1$
        }
        else if (!file.isFile()) {
            msg = OXFAppPlugin.getResourceString("ExpectedFileFoundDir"); //$NON-NLS-1$
        } else if (!file.canRead()) {
            msg = OXFAppPlugin.getResourceString("FileNotReadable"); //$NON-NLS-1$
        } else {
            ZipFile zip = null;
            try {
                zip = new ZipFile(file, ZipFile.OPEN_READ);
                // Look for web.xml that would indicate that this is a valid
                // war file
                if (zip.getEntry("WEB-INF/web.xml") == null) { //$NON-NLS-1$
                    msg = OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizardPage.invalidWarFileError.message"); //$NON-NLS-1$
                } else {
                    msg = null;
                }
            } catch (IOException e) {
                // An unreadable or corrupt archive makes the ZipFile constructor throw, and its
                // message becomes the page error.
                msg = e.getLocalizedMessage();
            } finally {
                // Runs on every outcome, including when the constructor threw and zip is still
                // null.
                OXFAppPlugin.silentClose(zip);
            }
        }
        // A null msg clears any earlier error, so the return value matches whether an error is now
        // shown.
        setErrorMessage(msg);
        if (msg == null) {
            return true;
        }
        return false;
    }

    /**
     * Determine if the page is complete and update the page appropriately.
     *
     * @return true if the page is complete, false otherwise.
     */
    protected boolean determinePageCompletion() {
        // The && stops after a failed source check, so the superclass's validateOptionsGroup runs
        // only for a valid WAR.
        final boolean complete = validateSourceGroup() && validateOptionsGroup();

        if (complete) {
            this.setErrorMessage(null);
        }
        return complete;
    }

    /**
     * Create the group for selecting the war file
     */
    protected void createSourceGroup(Composite parent) {
        final Composite destinationGroup = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        // Three columns hold the label, the path field and the browse button in one row.
        layout.numColumns = 3;
        destinationGroup.setLayout(layout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        destinationGroup.setLayoutData(gridData);

        final Label label = new Label(destinationGroup, SWT.NONE);
        final String labelText = OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizardPage.filenameLabel.text"); //$NON-NLS-1$
        label.setText(labelText);

        // war file name entry field
        fileNameField = new Text(destinationGroup, SWT.BORDER | SWT.SINGLE);
        GridData fieldData = new GridData(GridData.FILL_HORIZONTAL);
        fileNameField.setLayoutData(fieldData);
        // Both this field and the browse button report to this page's handleEvent.
        fileNameField.addListener(SWT.Modify, this);
        fileNameField.setData("name", "new-oxf-prj-from-war-text"); //$NON-NLS-1$ //$NON-NLS-2$

        // browse button
        browseButton = new Button(destinationGroup, SWT.PUSH);
        final String buttonLabel = OXFAppPlugin.getResourceString("NewOXFAppProjectFromWarWizardPage.browseButton.text"); //$NON-NLS-1$
        browseButton.setText(buttonLabel);

        browseButton.addListener(SWT.Selection, this);
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
      */
    public void createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);

        createSourceGroup(composite);

        setControl(composite);
    }

    /*
      * (non-Javadoc)
      *
      * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
      */
    public void handleEvent(Event event) {
        final Widget source = event.widget;

        // Only the browse button needs extra work; a Modify event from the text field goes
        // straight to revalidation.
        if (source == browseButton)
            handleBrowseButtonPressed();

        updatePageCompletion();
    }

    /**
     * Return the name of the file to import.
     *
     * @return java.lang.String
     */
    public String getFileName() {
        // Returns the raw field text, untrimmed; validation and the import both use it as a file
        // path.
        final String result = fileNameField.getText();
        return result;
    }

}

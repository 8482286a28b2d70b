package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for the context name and options of a new OXF application project.
 */
public class NewOXFAppProjectWizardPage extends WizardPage implements Listener {

    private Text contextNameField;

    private Button createManifestCheckbox;

    public NewOXFAppProjectWizardPage(String pageName) {
        super(pageName);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);

        // Context name group
        createContextGroup(composite);

        // other options group
        String text = OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.optionsLabel.text");
        final Label optionsLabel = new Label(composite, SWT.NONE);
        optionsLabel.setText(text);
        createOptionsGroup(composite);

        // The page starts complete because an empty context name passes validation.
        setPageComplete(true);

        setControl(composite);
    }

    /**
     * Creates the context group in which the user can specify the context
     * name of the web application within OXF.
     * <p>
     * The initial context name is empty.
     * </p>
     */
    protected void createContextGroup(Composite parent) {
        final Composite contextGroup = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        contextGroup.setLayout(layout);
        contextGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // context name specification
        final Label contextNameLabel = new Label(contextGroup, SWT.NONE);
        String text = OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.contextNameLabel.text");
        contextNameLabel.setText(text);

        contextNameField = new Text(contextGroup, SWT.BORDER | SWT.SINGLE);
        contextNameField.setText(""); //$NON-NLS-1$
        final GridData data = new GridData(GridData.FILL_HORIZONTAL);
        contextNameField.setLayoutData(data);
        contextNameField.addListener(SWT.Modify, this);
    }

    /**
     * Create the optional options group with check box options
     */
    protected void createOptionsGroup(Composite parent) {
        final Composite optionsGroup = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        optionsGroup.setLayout(layout);

        createManifestCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
        String text = OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.createManifestCheckbox.text");
        createManifestCheckbox.setText(text);
        createManifestCheckbox.addListener(SWT.Selection, this);
    }

    /**
     * Returns whether the context name is valid or not.
     *
     * @return <code>false</code> if the context name is not valid, <code>true</code>
     *         otherwise.
     */
    protected boolean validateContextGroup() {
        // Only a trailing space or a trailing "$" is rejected; an empty name or the same
        // characters elsewhere are accepted.
        if (getContextName().endsWith(" ")) {
            String text = OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.illegalSpaceCharacterError.message");
            setErrorMessage(text);
            return false;
        } else if (getContextName().endsWith("$")) {
            String text = OXFAppPlugin.getResourceString("NewOXFAppProjectWizardPage.illegalCharacterError.message");
            setErrorMessage(text);
            return false;
        }
        return true;
    }

    /**
     * Returns whether the options group is valid or not.
     *
     * @return <code>false</code> if the group is not valid, <code>true</code>
     *         otherwise.
     */
    protected boolean validateOptionsGroup() {
        return true;
    }

    /**
     * Determine if the page is complete and update the page appropriately.
     *
     * @return <code>true</code> if this page is complete, <code>false</code>
     *         otherwise.
     */
    protected boolean determinePageCompletion() {
        // validateOptionsGroup always returns true, so completion depends only on the context
        // name.
        final boolean complete = validateContextGroup() && validateOptionsGroup();

        if (complete) {
            setErrorMessage(null);
        }
        return complete;
    }

    /**
     * Update the page appropriately.
     */
    protected void updatePageCompletion() {
        final boolean pageComplete = determinePageCompletion();
        setPageComplete(pageComplete);
        // Clears any info message only on success; the error message is cleared in
        // determinePageCompletion.
        if (pageComplete) {
            setMessage(null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(Event event) {
        updatePageCompletion();
    }

    /**
     * Returns the web application context name.
     *
     * @return the context name
     */
    public String getContextName() {
        return contextNameField.getText();
    }

    /**
     * Returns true if creation of a manifest file has been requested by the
     * user.
     *
     * @return <code>true</code> if a manifest needs to be generated for the
     *         project, <code>false</code> otherwise.
     */
    public boolean getCreateManifest() {
        // Reads the widget directly, so it can only be called after createControl has built the
        // page.
        return createManifestCheckbox.getSelection();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Focus is given to the context name field each time the page is shown, not only the first
        // time.
        if (visible)
            contextNameField.setFocus();
    }
}

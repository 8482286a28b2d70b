/*
 * Shows a project property page for editing an OXF project's context name. createContents builds a
 * labeled text field filled from the project's current name. Every edit revalidates the field, and
 * performOk writes the text back to the project. The project must be resolved from the page
 * element before the field is filled.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.OXFAppProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project properties page.
 */
public class OXFAppProjectPropertyPage
  extends PropertyPage {
  /**
   * Both text Modify events and viewer selection changes lead to the same revalidation.
   */
  private class EventHandler
      implements Listener, ISelectionChangedListener {
    EventHandler() {
    }

    public void handleEvent(Event e) {
      updateValidation();
    }

    public void selectionChanged(SelectionChangedEvent evt) {
      updateValidation();
    }
  }

  private final EventHandler eventHandler = new EventHandler();

  private Text contextNameField;

  private void createContextGroup(Composite prnt) {
    Composite cntxtGrp = new Composite(prnt, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    cntxtGrp.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    cntxtGrp.setLayoutData(gd);
    Label label = new Label(cntxtGrp, SWT.NONE);
    String lblTxt = OXFAppPlugin
        .getResourceString("OXFAppProjectPropertyPage.contextLabel.text");
    label.setText(lblTxt);
    // The element must be an IProject or IJavaProject; otherwise oxfAppProject stays null and
    // reading the context name throws.
    setProjectFromElement();
    contextNameField = new Text(cntxtGrp, SWT.SINGLE | SWT.BORDER);
    String ctxtNm = oxfAppProject.getContextName();
    contextNameField.setText(ctxtNm);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    contextNameField.setLayoutData(data);
    // Modify fires on each edit, so validation and the OK button track every keystroke.
    contextNameField.addListener(SWT.Modify, eventHandler);
  }

  private OXFAppProject oxfAppProject;

  /**
   * Only the last character is checked: "app " and "app$" are rejected, while "my$app" and an
   * empty name pass.
   */
  private boolean validateContextGroup() {
    String ctxt = getContextName();
    if (ctxt.endsWith(" ")) {
      String msg = OXFAppPlugin.getResourceString(
          "OXFAppProjectPropertyPage.errorDialog.illegalSpaceCharacterMessage");
      setErrorMessage(msg);
      return false;
    } else if (ctxt.endsWith("$")) {
      String msg = OXFAppPlugin
          .getResourceString("OXFAppProjectPropertyPage.errorDialog.illegalCharacterMessage");
      setErrorMessage(msg);
      return false;
    }
    return true;
  }

  void setProjectFromElement() {
    Object elt = getElement();
    if (elt instanceof IProject)
      oxfAppProject = OXFAppProject.create((IProject) elt);
    // An element that is both kinds ends up with the IJavaProject form, since that check runs
    // second.
    if (elt instanceof IJavaProject)
      oxfAppProject = OXFAppProject.create((IJavaProject) elt);
  }

  protected Control createContents(Composite prnt) {
    noDefaultAndApplyButton();
    Composite ret = new Composite(prnt, SWT.NONE);
    GridLayout gl = new GridLayout();
    ret.setLayout(gl);
    GridData gd = new GridData(GridData.FILL_BOTH);
    ret.setLayoutData(gd);
    createContextGroup(ret);
    return ret;
  }

  protected void updateValidation() {
    boolean valid = validateContextGroup();
    // The error text is cleared only when valid; when invalid, the message set during validation
    // stays, and setValid(false) blocks OK.
    if (valid) setErrorMessage(null);
    setValid(valid);
  }

  public String getContextName() {
    return contextNameField.getText();
  }

  public boolean performOk() {
    try {
      String ctxt = contextNameField.getText();
      oxfAppProject.setContextName(ctxt);
    } catch (CoreException e) {
      OXFAppPlugin.log(e, "performOk() handling CoreException");
      return false;
    }
    return true;
  }
}

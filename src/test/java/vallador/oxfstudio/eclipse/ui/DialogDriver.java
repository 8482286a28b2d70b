package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

import vallador.oxfstudio.eclipse.OXFAppProject;

/**
 * Drives the plug-in's dialogs as a user does: opens them without blocking, types into their
 * fields, ticks boxes and presses buttons.
 */
class DialogDriver {

    static final String NATURE = "vallador.oxfstudio.eclipse.oxfAppProjectNature";

    /**
     * Creates the wizard of the registry descriptor, inits it on the selection as the workbench
     * does and opens it in a WizardDialog.
     */
    static WizardDialog openWizard(IWizardDescriptor desc, IStructuredSelection sel) throws CoreException {
        assertNotNull(desc);
        IWorkbench wb = PlatformUI.getWorkbench();
        IWorkbenchWizard wizard = desc.createWizard();
        wizard.init(wb, sel);
        WizardDialog dialog = new WizardDialog(wb.getActiveWorkbenchWindow().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * The index-th control of the given type (and style bits) under root, depth first.
     */
    static Control find(Control root, Class type, int style, int[] index) {
        if (type.isInstance(root) && (root.getStyle() & style) == style && index[0]-- == 0)
            return root;
        if (root instanceof Composite) {
            Control[] children = ((Composite) root).getChildren();
            for (int i = 0; i < children.length; i++) {
                Control ret = find(children[i], type, style, index);
                if (ret != null)
                    return ret;
            }
        }
        return null;
    }

    static Text text(Control root, int index) {
        Text ret = (Text) find(root, Text.class, SWT.NONE, new int[] { index });
        assertNotNull(ret);
        return ret;
    }

    /**
     * The check box under root with the given label.
     */
    static Button checkBox(Control root, String label) {
        for (int i = 0;; i++) {
            Button b = (Button) find(root, Button.class, SWT.CHECK, new int[] { i });
            assertNotNull(label, b);
            if (label.equals(b.getText()))
                return b;
        }
    }

    static void type(Text field, String txt) {
        field.setText(txt);
        flush();
    }

    static void tick(Button box) {
        box.setSelection(true);
        box.notifyListeners(SWT.Selection, new Event());
        flush();
    }

    /**
     * Presses the dialog's button with the given id (IDialogConstants), which must be enabled.
     */
    static void press(Dialog dialog, int id) {
        int i = 0;
        Button b;
        do {
            b = (Button) find(dialog.getShell(), Button.class, SWT.PUSH, new int[] { i++ });
            assertNotNull("button " + id, b);
        } while (!Integer.valueOf(id).equals(b.getData()));
        assertTrue("button " + id + " enabled", b.isEnabled());
        b.notifyListeners(SWT.Selection, new Event());
        flush();
    }

    static void flush() {
        Display display = Display.getCurrent();
        while (display.readAndDispatch()) {
            // run what is queued
        }
    }

    /**
     * A project with the Java and OXF natures and the given context name, made through the API.
     */
    static IProject createOXFProject(String name, String contextName) throws CoreException {
        IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        prj.create(null);
        prj.open(null);
        IProjectDescription desc = prj.getDescription();
        desc.setNatureIds(new String[] { JavaCore.NATURE_ID, NATURE });
        prj.setDescription(desc, null);
        OXFAppProject.create(prj).setContextName(contextName);
        return prj;
    }

    static void delete(IProject prj) throws CoreException {
        if (prj.exists())
            prj.delete(true, true, null);
    }

    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf))
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static byte[] read(IFile file) throws IOException, CoreException {
        assertTrue(file + " exists", file.exists());
        return read(file.getContents());
    }
}

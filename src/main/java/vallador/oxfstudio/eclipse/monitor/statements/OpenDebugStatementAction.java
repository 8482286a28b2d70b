/*
 * Opens each selected debug statement in a text editor and selects its source range there. It
 * starts disabled, and selectionChanged enables it whenever the view reports a non-empty
 * selection.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.util.Iterator;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens an editor on the selected statement when run.
 */
class OpenDebugStatementAction extends DebugStatementAction {

    public OpenDebugStatementAction(DebugStatementView view) {
        super(view, OXFAppPlugin.getResourceString("DebugStatements.action.label.open"));
        setEnabled(false);
        ImageDescriptor idesc = OXFAppPlugin.getImageDescriptor("vallador/oxfstudio/ui/search_goto.gif");
        setImageDescriptor(idesc);
    }

    /**
     * @see org.eclipse.jface.action.IAction#run()
     */
    public void run() {
        IWorkbenchPage page = getView().getSite().getPage();
        Iterator i = getStructuredSelection().iterator();
        while (i.hasNext()) {
            DebugStatement stmnt = (DebugStatement) i.next();
            try {
                ITextEditor editor = (ITextEditor) IDE.openEditor(page, stmnt.file, OpenStrategy.activateOnOpen());
                IDocumentProvider provider = editor.getDocumentProvider();
                IDocument document = provider.getDocument(editor.getEditorInput());
                // IDocument line offsets are zero-based, so startLine serves as a zero-based line
                // index; a negative column means the start of the line. E.g. line offset 120 and
                // startColumn 4 give 124; an end line at offset 140 with endColumn -1 gives 140,
                // so 16 characters are selected.
                int start = document.getLineOffset(stmnt.startLine) + (stmnt.startColumn >= 0 ? stmnt.startColumn : 0);
                int end = document.getLineOffset(stmnt.endLine) + (stmnt.endColumn >= 0 ? stmnt.endColumn : 0);
                // An end of 0 selects nothing and only places the caret at start.
                editor.selectAndReveal(start, end > 0 ? end - start : 0);
            } catch (BadLocationException e) {
                // Failures are logged and the loop moves on to the next selected statement.
                OXFAppPlugin.log(e, null);
            } catch (PartInitException e) {
                OXFAppPlugin.log(e, null);
            }
        }
    }

    /**
     * @see org.eclipse.ui.actions.SelectionProviderAction#selectionChanged(org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void selectionChanged(IStructuredSelection sel) {
        setEnabled(!sel.isEmpty());
    }
}

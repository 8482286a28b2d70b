/*
 * Selects every row of the view's table, whether run from the context menu or from the global
 * Select All command.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * Selects all DebugStatements in the viewer.
 */
class SelectAllDebugStatementsAction extends DebugStatementAction {

    public SelectAllDebugStatementsAction(DebugStatementView view) {
        super(view, OXFAppPlugin.getResourceString("DebugStatements.action.label.selectAll"));
        setEnabled(true);
    }

    /**
     * @see org.eclipse.jface.action.IAction#run()
     */
    public void run() {
        DebugStatementView view = getView();
        Viewer viewer = view.getViewer();
        Control control = viewer.getControl();
        ((Table) control).selectAll();
        // The selection made at the widget level is read back and handed to the viewer without
        // revealing, so the viewer notifies its listeners and the other actions update their
        // enabled state.
        ISelection selection = viewer.getSelection();
        viewer.setSelection(selection, false);
    }
}

package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Base of the actions on the selection of a DebugStatementView's table.
 */
abstract class DebugStatementAction extends SelectionProviderAction {

    private final DebugStatementView view;

    protected DebugStatementAction(DebugStatementView view, String label) {
        super(view.getViewer(), label);
        this.view = view;
    }

    DebugStatementView getView() {
        return view;
    }
}

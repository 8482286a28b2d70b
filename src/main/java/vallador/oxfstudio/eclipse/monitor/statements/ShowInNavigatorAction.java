/*
 * Enables itself only when the selection maps to at least one workspace resource, and when run it
 * reveals those resources in the resource navigator view. The viewer given to the constructor
 * reports selection changes to selectionChanged, which sets the enabled state. run reads the
 * current selection again through the same getResources mapping and passes the resulting list to
 * the navigator as a new selection.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Opens the selected resources in the resource view
 */
public class ShowInNavigatorAction extends SelectionProviderAction {

    /**
     * Page used to open the navigator view; the constructor asserts that it is not null.
     */
    private final IWorkbenchPage page;

    public ShowInNavigatorAction(IWorkbenchPage workbenchPage,
            ISelectionProvider viewer) {
        super(viewer, OXFAppPlugin.getResourceString("DebugStatements.action.label.showInNavigator")); //$NON-NLS-1$
        assert workbenchPage != null;
        this.page = workbenchPage;
    }

    /*
     * Return a List of all IResources represented by this
     * StructuredSelection.  Some IResources may be repeated.
     */
    List getResources(IStructuredSelection selection) {
        // Each element is checked in order: a resource is taken as is, a DebugStatement
        // contributes its file, and any other adaptable contributes its IResource adapter when it
        // has one. Everything else is skipped, so the list can be shorter than the selection.
        List resources = new ArrayList();
        Iterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof IResource)
                resources.add(element);
            else if(element instanceof DebugStatement){
                IResource resource = ((DebugStatement)element).file;
                resources.add(resource);
            }
            else if (element instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) element;
                IResource resource = (IResource) adaptable
                        .getAdapter(IResource.class);
                if (resource != null) {
                    resources.add(resource);
                }
            }
        }
        return resources;
    }

    public void run() {
        List resources = getResources(getStructuredSelection());
        if (resources.isEmpty())
            return;

        // Show the resource view
        try {
            IViewPart view = page.showView("org.eclipse.ui.views.ResourceNavigator"); //$NON-NLS-1$
            // The view is asked to select and reveal only when it supports ISetSelectionTarget;
            // otherwise it is just shown.
            if (view instanceof ISetSelectionTarget){
                ISelection dSel = new StructuredSelection(resources);
                ((ISetSelectionTarget) view).selectReveal(dSel);
            }
        } catch (PartInitException e) {
            // If the view fails to open, the failure is logged and the action ends without
            // selecting anything.
            OXFAppPlugin.log(e, null);
        }
    }

    public void selectionChanged(IStructuredSelection selection) {
        setEnabled(!getResources(selection).isEmpty());
    }

}

package vallador.oxfstudio.eclipse.monitor.statements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives every debug statement of the workspace. The statements are shared by all views: XPLVisitor
 * fills them with one walk of the workspace when this class loads, then follows the changes.
 */
class DebugStatementContentProvider implements IStructuredContentProvider {

    /**
     * One list of DebugStatements per file, ordered and identified by the file's full path.
     */
    private static final SortedSet debugStatements = new TreeSet(new Comparator() {
        public int compare(Object lhs, Object rhs) {
            String l = ((DebugStatement) ((List) lhs).get(0)).file.getFullPath().toString();
            String r = ((DebugStatement) ((List) rhs).get(0)).file.getFullPath().toString();
            return l.compareTo(r);
        }
    });

    /**
     * The viewers to refresh after a change.
     */
    static final List viewers = new ArrayList();

    /**
     * All statements, rebuilt from debugStatements after each change.
     */
    static DebugStatement[] elements;

    static {
        XPLVisitor visitor = new XPLVisitor();
        IWorkspace ws = OXFAppPlugin.getWorkspace();
        ws.addResourceChangeListener(visitor, IResourceChangeEvent.POST_CHANGE);
        try {
            ws.getRoot().accept(visitor, IResource.NONE);
        } catch (CoreException e) {
            OXFAppPlugin.log(e, null);
        }
        elements = toArray(debugStatements);
    }

    private Viewer viewer;

    static SortedSet getDebugStatements() {
        return debugStatements;
    }

    /**
     * The statements of every list of the set, in the set's order.
     */
    static DebugStatement[] toArray(SortedSet set) {
        List all = new ArrayList();
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            all.addAll((List) iter.next());
        }
        return (DebugStatement[]) all.toArray(new DebugStatement[all.size()]);
    }

    public Object[] getElements(Object inputElement) {
        return elements;
    }

    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        if (viewer == null) {
            viewer = v;
            viewers.add(v);
        }
    }

    public void dispose() {
        viewers.remove(viewer);
    }
}

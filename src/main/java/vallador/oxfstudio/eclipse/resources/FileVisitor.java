/*
 * Turns Eclipse workspace notifications into per-file callbacks that subclasses implement. A proxy
 * walk goes through visit(IResourceProxy) and calls visitFile. resourceChanged accepts the event's
 * delta, so visit(IResourceDelta) calls fileAdded, fileRemoved or fileChanged for each affected
 * resource. resToFile filters every resource first, and only a non-null result reaches a callback.
 * Callbacks record their work in haveChanges, which triggers one processChanges call after the
 * whole delta has been walked and is then reset; the static dump methods print an event or a delta
 * tree to standard output.
 */
package vallador.oxfstudio.eclipse.resources;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;

public abstract class FileVisitor implements IResourceProxyVisitor, IResourceDeltaVisitor, IResourceChangeListener {

    /**
     * Set by subclass callbacks during one delta walk. resourceChanged reads it once at the end
     * and clears it in a finally block, so a failed walk does not carry over into the next event.
     */
    protected boolean haveChanges;

    public static void dumpDelta(IResourceDelta dlta) {
        System.out.println("dlta res: " + dlta.getResource()); //$NON-NLS-1$
        System.out.println("dlta to: " + dlta.getMovedToPath()); //$NON-NLS-1$
        System.out.println("dlta from: " + dlta.getMovedFromPath()); //$NON-NLS-1$
        switch (dlta.getKind()) {
        case IResourceDelta.ADDED:
            System.out.println("ADDED"); //$NON-NLS-1$
            break;
        case IResourceDelta.ADDED_PHANTOM:
            System.out.println("ADDED_PHANTOM"); //$NON-NLS-1$
            break;
        case IResourceDelta.CHANGED:
            System.out.println("CHANGED"); //$NON-NLS-1$
            break;
        case IResourceDelta.REMOVED:
            System.out.println("REMOVED"); //$NON-NLS-1$
            break;
        case IResourceDelta.REMOVED_PHANTOM:
            System.out.println("REMOVED_PHANTOM"); //$NON-NLS-1$
            break;
        default:
            System.out.println("UKNOWN_KIND"); //$NON-NLS-1$
            break;
        }
        StringBuffer flgsStr = new StringBuffer("flags: "); //$NON-NLS-1$
        // Length of the bare prefix, used to tell whether a flag name has already been appended
        // and a separator is needed. For example, CONTENT and MARKERS print as flags: CONTENT |
        // MARKERS, and with none of the listed flags only the prefix is printed.
        int strtLen = flgsStr.length();
        int flgs = dlta.getFlags();
        if ((flgs & IResourceDelta.CONTENT) != 0) {
            flgsStr.append("CONTENT"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.DESCRIPTION) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("DESCRIPTION"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.ENCODING) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("ENCODING"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.OPEN) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("OPEN"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.TYPE) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("TYPE"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.SYNC) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("SYNC"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.MARKERS) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("MARKERS"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.REPLACED) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("REPLACED"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.MOVED_TO) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("MOVED_TO"); //$NON-NLS-1$
        }
        if ((flgs & IResourceDelta.MOVED_FROM) != 0) {
            if (flgsStr.length() > strtLen)
                flgsStr.append(" | "); //$NON-NLS-1$
            flgsStr.append("MOVED_FROM"); //$NON-NLS-1$
        }
        System.out.println(flgsStr);
        // Recurses into the affected children, so the whole subtree is printed depth-first, each
        // parent before its children.
        IResourceDelta[] chldrn = dlta.getAffectedChildren();
        for (int i = 0; i != chldrn.length; ++i)
            dumpDelta(chldrn[i]);
    }
    public static void dumpChange(IResourceChangeEvent evnt) {
        System.out.println("src: " + evnt.getSource()); //$NON-NLS-1$
        switch (evnt.getType()) {
        case IResourceChangeEvent.POST_BUILD:
            System.out.println("POST_BUILD"); //$NON-NLS-1$
            break;
        case IResourceChangeEvent.POST_CHANGE:
            System.out.println("POST_CHANGE"); //$NON-NLS-1$
            break;
        case IResourceChangeEvent.PRE_BUILD:
            System.out.println("PRE_BUILD"); //$NON-NLS-1$
            break;
        case IResourceChangeEvent.PRE_CLOSE:
            System.out.println("PRE_CLOSE"); //$NON-NLS-1$
            break;
        case IResourceChangeEvent.PRE_DELETE:
            System.out.println("PRE_DELETE"); //$NON-NLS-1$
            break;
        default:
            System.out.println("UKNOWN_TYPE"); //$NON-NLS-1$
            break;
        }
        System.out.println("res: " + evnt.getResource()); //$NON-NLS-1$
        System.out.println("start delta"); //$NON-NLS-1$
        // Pre-close and pre-delete events carry no delta.
        if (evnt.getDelta() != null)
            dumpDelta(evnt.getDelta());
        System.out.println("enddelta"); //$NON-NLS-1$
    }

    /**
     * Return the file to handle, or null to ignore the resource; each subclass decides which files
     * it cares about.
     */
    protected abstract IFile resToFile(IResource res);
    protected abstract IFile resToFile(IResourceProxy res);
    
    /**
     * Called with each accepted file, from visit(IResourceDelta) or, for visitFile, from
     * visit(IResourceProxy). processChanges runs once after a delta walk if haveChanges was set.
     */
    protected abstract void fileAdded(IFile file);
    protected abstract void fileChanged(IFile file);
    protected abstract void fileRemoved(IFile file);
    protected abstract void visitFile(IFile file);
    protected abstract void processChanges(); 
    
    public final boolean visit(IResourceProxy pres) {
        IFile file = resToFile(pres);
        if (file != null)
            visitFile(file);
        // Returning true lets the walk continue into the children of containers, so every file in
        // the walked tree is offered to resToFile.
        return true;
    }
    
    public final boolean visit(IResourceDelta delta) {
        // Only ADDED, REMOVED and CHANGED are handled; other kinds, such as the phantom ones,
        // match no case and are ignored.
        switch (delta.getKind()) {
        case IResourceDelta.ADDED:
            {
                IResource res = delta.getResource();
                IFile fil = resToFile(res);
                if (fil != null)
                    fileAdded(fil);
            }
            break;
            
        case IResourceDelta.REMOVED:
            {
                IResource res = delta.getResource();
                IFile fil = resToFile(res);
                if (fil != null)
                    fileRemoved(fil);
            }
            break;
            
        case IResourceDelta.CHANGED:
            // A change carrying any of SYNC, MARKERS or ENCODING is skipped unless CONTENT is also
            // set, e.g. CONTENT | MARKERS is handled and MARKERS alone is ignored.
            if ((delta.getFlags() & IResourceDelta.CONTENT) != 0 || (delta.getFlags() & (IResourceDelta.SYNC
                    | IResourceDelta.MARKERS
                    | IResourceDelta.ENCODING)) == 0) {
                // A CHANGED delta with none of the flags from that group, for example DESCRIPTION
                // alone, is handled as well.
                IResource res = delta.getResource();
                IFile fil = resToFile(res);
                if (fil != null)
                    fileChanged(fil);
            }
            break;
        }
        // Returning true keeps the walk going into child deltas, which is how files below changed
        // folders are reached.
        return true;
    }

    public final void resourceChanged(IResourceChangeEvent event) {
        int evntTyp = event.getType();
        IResourceDelta delta = event.getDelta();
        // Only POST_CHANGE and PRE_DELETE events are processed. Because && binds tighter than ||,
        // the null check on delta applies only to PRE_DELETE, and a POST_CHANGE event goes ahead
        // whatever its delta is.
        if (evntTyp == IResourceChangeEvent.POST_CHANGE
                || evntTyp == IResourceChangeEvent.PRE_DELETE
                && delta != null) {
            try {
                delta.accept(this);
                // processChanges runs once per event, after all callbacks, rather than once per
                // file.
                if (haveChanges)
                    processChanges();
            } catch (CoreException e) {
                // A failure during the walk is logged and processChanges is not reached for that
                // event, but haveChanges is still cleared.
                OXFAppPlugin.log(e,null);
            } finally {
                haveChanges = false;
            }
        }
    }
    
}

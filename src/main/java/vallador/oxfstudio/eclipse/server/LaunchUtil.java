package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the container location of a launch configuration, stored either as a file-system path or
 * as "${workspace_loc:proj/folder}".
 */
public final class LaunchUtil {

	private static final String WS_PREFIX = "${workspace_loc:";

	private LaunchUtil() {
	}

	/**
	 * True for text of the form "${workspace_loc:...}"; null is not.
	 */
	public static boolean isWorkSpaceRelative(String txt) {
		return txt != null && txt.startsWith(WS_PREFIX) && txt.endsWith("}");
	}

	/**
	 * The workspace folder or project named inside "${workspace_loc:...}", or null when there is
	 * none.
	 */
	public static IContainer extractWorkSpacePath(String txt) {
		String pth = txt.substring(WS_PREFIX.length(), txt.length() - 1);
		IResource res = OXFAppPlugin.getWorkspace().getRoot().findMember(pth);
		IContainer ret = res instanceof IContainer ? (IContainer) res : null;
		return ret;
	}

	/**
	 * The j2eeContainerLocID attribute with its variables resolved, as a file-system path.
	 */
	public static IPath getContainerLocation(ILaunchConfiguration cfg) throws CoreException {
		String sloc = cfg.getAttribute("j2eeContainerLocID", (String) null);
		IStringVariableManager mgr = VariablesPlugin.getDefault().getStringVariableManager();
		String loc = mgr.performStringSubstitution(sloc);
		IPath ret = new Path(loc);
		return ret;
	}
}

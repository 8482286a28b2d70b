package vallador.oxfstudio.eclipse;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: logging, resource strings, images, dialog settings and preferences
 * for the rest of the plug-in.
 */
public class OXFAppPlugin extends AbstractUIPlugin {

	public static final String ID = "vallador.oxfstudio.eclipse";

	private static OXFAppPlugin plugin;
	private static ResourceBundle resourceBundle;

	public OXFAppPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		resourceBundle = ResourceBundle.getBundle("vallador.oxfstudio.eclipse.OXFAppPluginResources");
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	public static OXFAppPlugin getDefault() {
		return plugin;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Every open project of the workspace that has the OXF application nature.
	 */
	public static OXFAppProject[] getOXFAppProjects() throws CoreException {
		IProject[] prjs = getWorkspace().getRoot().getProjects();
		ArrayList ret = new ArrayList();
		for (int i = 0; i < prjs.length; i++) {
			if (prjs[i].isOpen() && prjs[i].hasNature("vallador.oxfstudio.eclipse.oxfAppProjectNature")) {
				ret.add(OXFAppProject.create(prjs[i]));
			}
		}
		OXFAppProject[] arr = new OXFAppProject[ret.size()];
		ret.toArray(arr);
		return arr;
	}

	/**
	 * The fragment of this plug-in with the given id, or null when it is not installed.
	 */
	public static Bundle getFragment(String id) {
		Bundle[] frgmnts = Platform.getFragments(getDefault().getBundle());
		for (int i = 0; frgmnts != null && i < frgmnts.length; i++) {
			if (id.equals(frgmnts[i].getSymbolicName())) {
				return frgmnts[i];
			}
		}
		return null;
	}

	public static void log(Throwable t, String msg) {
		String txt = msg != null ? msg : String.valueOf(t.getMessage());
		getDefault().getLog().log(new Status(IStatus.ERROR, ID, IStatus.OK, txt, t));
	}

	public static void errorDialog(Shell sh, CoreException e) {
		ErrorDialog.openError(sh, getResourceString("OXFAppPlugin.errorDialog.title"), null, e.getStatus());
	}

	/**
	 * Closes streams, zip files and sockets alike; null and failures to close are ignored.
	 */
	public static void silentClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * The string for key from OXFAppPluginResources.properties, or the key itself when missing.
	 */
	public static String getResourceString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(ID, path);
	}

	/**
	 * The image at path in the bundle, created once and kept in the plug-in's image registry.
	 */
	public static Image getImage(String path) {
		ImageRegistry reg = getDefault().getImageRegistry();
		Image ret = reg.get(path);
		if (ret == null) {
			reg.put(path, getImageDescriptor(path));
			ret = reg.get(path);
		}
		return ret;
	}

	/**
	 * The named section of the plug-in's dialog settings, created when missing.
	 */
	public static IDialogSettings getDlgSettings(String section) {
		IDialogSettings settings = getDefault().getDialogSettings();
		IDialogSettings ret = settings.getSection(section);
		if (ret == null) {
			ret = settings.addNewSection(section);
		}
		return ret;
	}

	public static boolean getBooleanPreference(String key) {
		return getDefault().getPreferenceStore().getBoolean(key);
	}

	public static String getPreference(String key) {
		return getDefault().getPreferenceStore().getString(key);
	}

	public static void setPreference(String key, String value) {
		IPreferenceStore store = getDefault().getPreferenceStore();
		store.setValue(key, value);
	}

	public static void setPreference(String key, boolean value) {
		IPreferenceStore store = getDefault().getPreferenceStore();
		store.setValue(key, value);
	}
}

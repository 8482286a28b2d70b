package vallador.oxfstudio.eclipse.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Apache Tomcat run from an installation folder (catalina.home) with the home folder as
 * catalina.base: its conf/ holds copies of the installation's conf files, made once.
 */
public class TomcatAdapter extends AbstractTomcatAdapter {

	private static final String[] BASE_DIRS = new String[] {"conf", "logs", "temp", "work", "webapps"};

	public TomcatAdapter(J2EEContainerDescriptor desc) {
		super(desc);
	}

	/**
	 * Creates the folder with its parents, and the project when missing or closed.
	 */
	private static void createFolder(IContainer c) throws CoreException {
		if (c instanceof IProject) {
			IProject prj = (IProject) c;
			if (!prj.exists())
				prj.create(null);
			if (!prj.isOpen())
				prj.open(null);
		} else if (!c.exists()) {
			createFolder(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	/**
	 * Makes the folders Tomcat needs under the home folder, copies each file of the installation's
	 * conf folder that is missing there, server.xml last. A folder without conf/ fails on
	 * server.xml.
	 */
	public void init(IPath loc) throws OXFStudioException {
		try {
			IFolder home = getHomeFolder();
			for (int i = 0; i < BASE_DIRS.length; i++) {
				createFolder(home.getFolder(BASE_DIRS[i]));
			}
			File[] cfgs = loc.append("conf").toFile().listFiles();
			for (int i = 0; cfgs != null && i < cfgs.length; i++) {
				String nm = cfgs[i].getName();
				if (cfgs[i].isFile() && !"server.xml".equals(nm))
					createCfgIfNeedBe(loc, nm);
			}
			createServerXmlFile(loc);
		} catch (CoreException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		} catch (TransformerException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Copies conf/ccfgNm of the installation at loc into the config folder when it is not there.
	 */
	protected boolean createCfgIfNeedBe(IPath loc, String ccfgNm) throws CoreException, IOException {
		IFile f = getConfigFolder().getFile(ccfgNm);
		boolean ret = !f.exists();
		if (ret) {
			File src = loc.append("conf").append(ccfgNm).toFile();
			FileInputStream in = new FileInputStream(src);
			try {
				f.create(in, true, null);
			} finally {
				OXFAppPlugin.silentClose(in);
			}
		}
		return ret;
	}

	protected IFile getConfigFile() {
		IFile ret = getConfigFolder().getFile("server.xml");
		return ret;
	}

	/**
	 * Runs Bootstrap from the installation's bin jars with catalina.home = loc and catalina.base =
	 * the home folder.
	 */
	public VMRunnerConfiguration getStartConfig(IPath loc) {
		IPath bin = loc.append("bin");
		String[] cp = new String[] {bin.append("bootstrap.jar").toOSString(), bin.append("tomcat-juli.jar").toOSString()};
		VMRunnerConfiguration ret = new VMRunnerConfiguration(getMainClass(), cp);
		IPath base = getHomeFolder().getLocation();
		ret.setVMArguments(new String[] {"-Dcatalina.home=" + loc.toOSString(), "-Dcatalina.base=" + base.toOSString()});
		ret.setProgramArguments(new String[] {"start"});
		return ret;
	}

	/**
	 * The Engine's defaultHost in server.xml, the Host that serves the contexts.
	 */
	public String getHost() throws OXFStudioException {
		try {
			File f = getConfigFile().getLocation().toFile();
			Element engn = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
					.getElementsByTagName("Engine").item(0);
			return engn.getAttribute("defaultHost");
		} catch (ParserConfigurationException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		} catch (SAXException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new OXFStudioException(e.getLocalizedMessage(), e);
		}
	}
}

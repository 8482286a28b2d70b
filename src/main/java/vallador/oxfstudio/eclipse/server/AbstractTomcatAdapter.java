/*
 * Manages a servlet container through its server.xml: it reads the connector port and the web
 * contexts, adds or removes Context elements, and stops or restarts a running server process.
 * Every operation reparses the file from getConfigFile into a fresh DOM, edits it in memory and
 * writes it back through serializeDocument, so nothing is cached between calls. Subclasses supply
 * the config file and its creation through the two abstract methods. Stop and restart share
 * doStopRestart, which sends the shutdown command over a local socket on a background thread, then
 * forces termination and can relaunch the same launch configuration.
 */
package vallador.oxfstudio.eclipse.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AbstractTomcatAdapter extends J2EEContainer {

	/**
	 * Entry class handed out by getMainClass.
	 */
	private static final String MAIN_CLASS = "org.apache.catalina.startup.Bootstrap";

	/**
	 * Attribute names written on each new Context element by addContext; getContexts and
	 * removeContext read path, docBase and workDir back.
	 */
	private static final String CTXT_PATH_ATTR = "path";
	private static final String CTXT_DOCBASE_ATTR = "docBase";
	private static final String CTXT_WRKDIR_ATTR = "workDir";
	private static final String CTXT_DBG_ATTR = "debug";
	private static final String CTXT_RLOAD_ATTR = "reloadable";
	private static final String CTXT_XCNTXT_ATTR = "crossContext";

	private static final String CTXT_ELMNT = "Context";

	public AbstractTomcatAdapter(J2EEContainerDescriptor desc) {
		super(desc);
	}

	/**
	 * Parses the current config file into a new DOM on every call and wraps each of the four
	 * checked failure types in OXFStudioException, keeping its message and cause.
	 */
	private Document getConfigDoc() throws OXFStudioException {
		try {
			IFile cfg = getConfigFile();
			IPath loc = cfg.getLocation();
			File f = loc.toFile();
			Document ret = getDocument(f);
			return ret;
		}catch (CoreException e) {
			String msg = e.getLocalizedMessage();
			throw new OXFStudioException(msg, e);
		}catch(IOException e) {
			String msg = e.getLocalizedMessage();
			throw new OXFStudioException(msg, e);
		}catch (SAXException e) {
			String msg = e.getLocalizedMessage();
			throw new OXFStudioException(msg, e);
		}catch (ParserConfigurationException e) {
			String msg = e.getLocalizedMessage();
			throw new OXFStudioException(msg, e);
		}
	}

	private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs when reading the configuration
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder ret = f.newDocumentBuilder();
		return ret;
	}

	/**
	 * Runs on its own thread so the caller is not blocked by the socket write or the wait.
	 * Exceptions are logged, never thrown, and the finally block forces termination and, when
	 * restrt is true, relaunches, whether or not the shutdown command got through.
	 */
	private void doStopRestart(final ContainerProcess proc, final boolean restrt) {
		Thread thrd = new Thread("Catalina Shutdown") {

			public void run() {
				OutputStream os = null;
				Socket s = null;
				try {
					// The command and port come from the root element's port and shutdown
					// attributes, read fresh from server.xml.
					Document doc = getConfigDoc();
					Element elt = doc.getDocumentElement();
					String pAttr = elt.getAttribute("port");
					// An empty or absent port attribute yields the default, e.g. port="" gives
					// 8005; DOM getAttribute returns "" rather than null for a missing attribute.
					int port = (pAttr == null || pAttr.length() == 0) ? 8005 : Integer.parseInt(pAttr);
					String cAttr = elt.getAttribute("shutdown");
					String cmd = (cAttr == null || cAttr.length() == 0) ? "SHUTDOWN" : cAttr;
					byte[] bytes = cmd.getBytes("US-ASCII");

					s = new Socket("127.0.0.1", port);
					os = s.getOutputStream();
					os.write(bytes);
					os.flush();		
					os.close();
					s.close();
					// Gives the server up to timeout milliseconds to shut itself down before the
					// finally block checks it.
					Thread.sleep(timeout);
				}catch (IOException e) {
					OXFAppPlugin.log(e, null);
				}catch (OXFStudioException e) {
					OXFAppPlugin.log(e, null);
				}catch (InterruptedException e) {
					OXFAppPlugin.log(e, null);
				}finally {
					// Only has work to do when an exception skipped the explicit closes above.
					OXFAppPlugin.silentClose(os);
					OXFAppPlugin.silentClose(s);
					try {
						// terminate(false) kills the process directly; the default terminate() on
						// a ContainerProcess would route back into stop and start another shutdown
						// thread.
						if (!proc.isTerminated())
							proc.terminate(false);	
						if (restrt) {
							ILaunch lnch = proc.getLaunch();
							ILaunchConfiguration cfg = lnch.getLaunchConfiguration();
							String md = lnch.getLaunchMode();
							// Relaunches with the same configuration and in the same mode (run or
							// debug) as the process that was stopped.
							cfg.launch(md, null);
						}						
					} catch (DebugException e) {
						OXFAppPlugin.log(e, null);
					} catch (CoreException e) {
						OXFAppPlugin.log(e, null);
					}
				}
			}
		};

		thrd.start();
		// Hints the scheduler to let the shutdown thread start; the caller does not wait for it to
		// finish.
		Thread.yield();
	}

	private Document getDocument(File f) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilder db = getDocumentBuilder();
		Document ret = db.parse(f);
		return ret;
	}

	/**
	 * Renders the DOM as indented UTF-8 XML 1.0 into memory first, so the workspace file is only
	 * touched once the transform has succeeded. An existing file is overwritten with force on and
	 * no local history kept; a missing one is created.
	 */
	private void serializeDocument(Document doc, IFile file)  throws CoreException, TransformerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamResult rslt = new StreamResult(out);
		DOMSource src = new DOMSource(doc);
		TransformerFactory tfact = TransformerFactory.newInstance();
		Transformer tf = tfact.newTransformer();
		tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty(OutputKeys.METHOD, "xml");			
		tf.setOutputProperty(OutputKeys.VERSION, "1.0");		
		tf.transform(src, rslt);
		byte[] barr = out.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(barr);
		if (file.exists()) {
			file.setContents(in, true, false, null);
		}else {
			file.create(in, true,null);
		}
	}

	/**
	 * Both folders resolve under the container's home folder, as home/logs and home/conf.
	 */
	protected IFolder getLogFolder() {
		IFolder home = getHomeFolder();
		IFolder ret = home.getFolder("logs");
		return ret;
	}

	protected IFolder getConfigFolder() {
		IFolder home = getHomeFolder();
		IFolder ret = home.getFolder("conf");
		return ret;
	}

	/**
	 * A true result makes createServerXmlFile rewrite the Logger directories of the named file.
	 */
	protected abstract boolean createCfgIfNeedBe(IPath loc, String ccfgNm) throws CoreException, IOException;

	/**
	 * The single file that every read and write in this class goes through.
	 */
	protected abstract IFile getConfigFile() throws CoreException, IOException;

	/**
	 * Does nothing unless createCfgIfNeedBe reports true. It then points the directory attribute
	 * of every Logger element at the absolute location of the log folder and saves the file.
	 */
	protected void createServerXmlFile(IPath loc) throws IOException, CoreException, TransformerException, OXFStudioException{
		if (createCfgIfNeedBe(loc, "server.xml")) {
			Document doc = getConfigDoc();
			NodeList elmnts = doc.getElementsByTagName("Logger");
			IFolder logFolder = getLogFolder();
			IFile configFile = getConfigFile();
			for (int i = 0; i < elmnts.getLength(); i++) {
				Element elmnt = (Element) elmnts.item(i);
				IPath logPth = logFolder.getLocation();
				String sLogPath = logPth.toString();
				elmnt.setAttribute("directory", sLogPath);
			}			
			serializeDocument(doc, configFile);
		}
	}	

	/**
	 * Uses only the first Connector in document order. A missing Connector, an empty port or a
	 * non-numeric port each raise OXFStudioException with its own message.
	 */
	public int getPort() throws OXFStudioException{
		Document doc = getConfigDoc();
		NodeList cnctrs = doc.getElementsByTagName("Connector");
		if (cnctrs.getLength() < 1) {
			throw new OXFStudioException("Server.xml missing Connector element.");		}
		Element cnctr = (Element) cnctrs.item(0);
		String sprt = cnctr.getAttribute("port");
		if (sprt == null || sprt.length() == 0) {
			throw new OXFStudioException("Connector element in server.xml missing port attribute.");
		}
		try {
			int ret = Integer.parseInt(sprt);
			return ret;
		}catch (NumberFormatException e) {
			throw new OXFStudioException("Connector port attribute invalid in server.xml.", e);
		}
	}

	/**
	 * Builds one ContainerContext per Context element, in document order, naming each by its path
	 * attribute. Absent attributes come back as empty strings, and a file with no Context elements
	 * gives an empty array.
	 */
	public ContainerContext[] getContexts() throws OXFStudioException{
		Document doc = getConfigDoc();
		NodeList ctxtElmnts = doc.getElementsByTagName(CTXT_ELMNT);
		ArrayList contexts = new ArrayList();
		for (int i = 0; i < ctxtElmnts.getLength(); i++) {
			Element element = (Element) ctxtElmnts.item(i);
			String docBase = element.getAttribute(CTXT_DOCBASE_ATTR);
			String wrkDir = element.getAttribute(CTXT_WRKDIR_ATTR);
			String path = element.getAttribute(CTXT_PATH_ATTR);
			ContainerContext ctxt = new ContainerContext(path, docBase, wrkDir);
			contexts.add(ctxt);
		}
		ContainerContext[] ret = new ContainerContext[contexts.size()];
		contexts.toArray(ret);
		return ret;
	}

	/**
	 * A null name does nothing. Otherwise the name is given a leading slash if it lacks one, e.g.
	 * "app" and "/app" both match path="/app". Every matching element is removed, and the file is
	 * rewritten after each removal.
	 */
	public void removeContext(String ctxtNm) throws OXFStudioException{
		if (ctxtNm != null) {
			try {
				Document doc = getConfigDoc();
				NodeList ctxtElmnts = doc.getElementsByTagName(CTXT_ELMNT);
				String ctxt = ctxtNm.startsWith("/") ? ctxtNm : "/"+ctxtNm;
				// The list is live: walking it backwards, a removal doesn't skip the next entry.
				for (int i = ctxtElmnts.getLength() - 1; i >= 0; i--) {
					Element ctxtElmnt = (Element) ctxtElmnts.item(i);
					String elmntPth = ctxtElmnt.getAttribute(CTXT_PATH_ATTR);
					if (ctxt.equals(elmntPth)) {
						Node prnt = ctxtElmnt.getParentNode();
						prnt.removeChild(ctxtElmnt);
						IFile f = getConfigFile();				
						serializeDocument(doc, f);
					}
				}
			}catch(IOException e) {
				String msg = e.getLocalizedMessage();
				throw new OXFStudioException(msg, e);
			}catch (TransformerException e) {
				String msg = e.getLocalizedMessage();
				throw new OXFStudioException(msg, e);
			}catch (CoreException e) {
				// Rethrows the CoreException's cause so that an OXFStudioException inside it
				// reaches the caller unchanged. Any other cause, or the CoreException itself when
				// it has no cause, is wrapped with its message.
				try {
					Throwable t = e.getCause();
					throw t != null ? t : e;
				}catch (OXFStudioException ex) {
					throw ex;
				}catch (Throwable e2) {
					String msg = e2.getLocalizedMessage();
					throw new OXFStudioException(msg, e2);
				}
			}
		}
	}

	/**
	 * Nothing happens when ctxtNm or workDir is null. A non-empty name gains a leading slash, e.g.
	 * "app" becomes "/app", and an empty name stays "" for the root context. A match with the same
	 * docBase leaves the file untouched. A match with a different docBase is removed and replaced.
	 * With no match at all, a new element is added.
	 */
	public void addContext(String ctxtNm, String docBase, String workDir)throws OXFStudioException{
		if (ctxtNm != null && workDir != null) {
			try {
				Document doc = getConfigDoc();
				NodeList contextElements = doc.getElementsByTagName(CTXT_ELMNT);
				String ctxt = ctxtNm.length() > 0 ? "/"+ctxtNm : "";
				boolean found = false;
				boolean changed = false;
				Element ctxtElmnt = null;
				// The list is live: walking it backwards, a removal doesn't skip the next entry.
				for (int i = contextElements.getLength() - 1; i >= 0; i--) {
					ctxtElmnt = (Element) contextElements.item(i);
					if (ctxtElmnt == null) {
						break;
					}
					String elmntPth = ctxtElmnt.getAttribute(CTXT_PATH_ATTR);
					if ( ctxt.equals(elmntPth) ) {
						found = true;
						String elmntDb = ctxtElmnt.getAttribute(CTXT_DOCBASE_ATTR);				
						if (!docBase.equals(elmntDb)){
							changed = true;
							Node prnt = ctxtElmnt.getParentNode();
							prnt.removeChild(ctxtElmnt);
						}
					}
				}
				// Writes only when a new element is needed: either no Context had this path, or
				// one had it with a different docBase and was removed above.
				if (!found || (found && changed)) {
					ctxtElmnt = doc.createElement(CTXT_ELMNT);					
					ctxtElmnt.setAttribute(CTXT_PATH_ATTR, ctxt);
					ctxtElmnt.setAttribute(CTXT_DOCBASE_ATTR, docBase);
					ctxtElmnt.setAttribute(CTXT_DBG_ATTR,"0");
					ctxtElmnt.setAttribute(CTXT_RLOAD_ATTR,"true");
					ctxtElmnt.setAttribute(CTXT_XCNTXT_ATTR, "true");
					ctxtElmnt.setAttribute(CTXT_WRKDIR_ATTR, workDir);
					// The new Context goes under the first Host named "localhost". If no Host has
					// that name, the element stays detached and the file is still rewritten
					// without it.
					NodeList hstElmnts = doc.getElementsByTagName("Host");
					Element hstElmnt = null;
					for (int i = 0; i < hstElmnts.getLength(); i++) {
						Element element = (Element) hstElmnts.item(i);
						String elmntHst = element.getAttribute("name");
						if ("localhost".equals(elmntHst)) {
							hstElmnt = element;
							break;
						}
					}
					if (hstElmnt != null)
						hstElmnt.appendChild(ctxtElmnt);
					IFile cfg = getConfigFile();				
					serializeDocument(doc, cfg);
				}
			}catch (TransformerException e) {
				String msg = e.getLocalizedMessage();
				throw new OXFStudioException(msg, e);
			}catch (IOException e) {
				String msg = e.getLocalizedMessage();
				throw new OXFStudioException(msg, e);
			}catch (CoreException e) {
				try {
					Throwable t = e.getCause();
					throw t != null ? t : e;
				}catch (OXFStudioException ex) {
					throw ex;
				}catch (Throwable e2) {
					String msg = e2.getLocalizedMessage();
					throw new OXFStudioException(msg, e2);
				}
			}
		}
}

	/**
	 * Calls the process's own terminate(); for a ContainerProcess that goes through the graceful
	 * stop path. A failure is logged rather than thrown.
	 */
	public void terminate(IProcess p) {
		try {
			p.terminate();
		} catch (DebugException e) {
			OXFAppPlugin.log(e, null);
		}
	}

	public void restart(ContainerProcess p) {
		doStopRestart(p, true);
	}

	public void stop(ContainerProcess p) {
		doStopRestart(p, false);
	}

	public String getMainClass() {
		return MAIN_CLASS;
	}


}

/*
 * Starts a J2EE container for the workspace's OXF application projects through Eclipse's Java
 * launch support. getLaunch and launch both resolve the container id the same way, and getLaunch
 * records it on the launch. launch creates and initializes that container and makes its contexts
 * match the workspace projects. It then takes the container's start configuration and adds the
 * launch configuration's working directory, environment, VM attributes, arguments and boot path
 * before running the VM. preLaunchCheck blocks a new launch while a container process is running.
 */
package vallador.oxfstudio.eclipse.ui;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.OXFAppProject;
import vallador.oxfstudio.eclipse.server.ContainerContext;
import vallador.oxfstudio.eclipse.server.IJ2EEContainer;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;
import vallador.oxfstudio.eclipse.server.LaunchUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public class OXFAppLaunchConfigurationDelegate2
    extends AbstractJavaLaunchConfigurationDelegate {

  /**
   * The id stored in the configuration wins; only when that attribute is absent is the manager's
   * default id used.
   */
  private static String getContainerID(ILaunchConfiguration cfg) throws CoreException {
    J2EEContainerManager mgr = J2EEContainerManager.getInstance();
    String ret = cfg.getAttribute("vallador.oxfstudio.eclipse.j2ee_container_id", (String) null);
    if (ret == null) {
      ret = mgr.getDefaultContainerID();
    }
    return ret;
  }

  /**
   * Neither array may be null; the result is a new array with frst's items first, e.g.
   * {"-Xmx512m"} and {"-Dx=1"} give {"-Xmx512m", "-Dx=1"}.
   */
  private static String[] mergeArrays(String[] frst, String[] lst) {
    String[] ret = new String[frst.length + lst.length];
    System.arraycopy(frst, 0, ret, 0, frst.length);
    System.arraycopy(lst, 0, ret, frst.length, lst.length);
    return ret;
  }

  /**
   * Makes the container's contexts match the projects in three passes: map each project by
   * slash-prefixed context path, keep container contexts whose project still hasContext and drop
   * them from the map, remove every other container context, then add one context per project left
   * in the map.
   */
  private void updateContexts(IJ2EEContainer cntnr) throws OXFStudioException {
    try {
      OXFAppProject[] oxfAppPrjs = OXFAppPlugin.getOXFAppProjects();
      TreeMap ctxtToPrj = new TreeMap();
      for (int i = 0; i < oxfAppPrjs.length; i++) {
        OXFAppProject prj = oxfAppPrjs[i];
        String ctxt = prj.getContextName();
        // Keys always start with "/": "app" and "/app" both become "/app", and a later project
        // with the same path replaces the earlier one in the map.
        ctxtToPrj.put(ctxt.startsWith("/") ? ctxt : new StringBuffer("/").append(ctxt)
            .toString(), prj);
      }
      ContainerContext[] ctxts = cntnr.getContexts();
      for (int i = 0; i < ctxts.length; i++) {
        ContainerContext ctxt = ctxts[i];
        // Container context names are looked up against the slash-prefixed keys, so a context
        // named "app" without a slash never matches and is removed.
        OXFAppProject prj = (OXFAppProject) ctxtToPrj.get(ctxt.name);
        if (prj != null && prj.hasContext(ctxt)) {
          ctxtToPrj.remove(ctxt.name);
        } else {
          cntnr.removeContext(ctxt.name);
        }
      }

      // Only projects with no matching container context remain here; each is added with its own
      // context name, document base and working directory.
      Collection unAddedPrjs = ctxtToPrj.values();
      Iterator iter = unAddedPrjs.iterator();
      while (iter.hasNext()) {
        OXFAppProject prj = (OXFAppProject) iter.next();
        String ctxt = prj.getContextName();
        String docBase = prj.getDocumentBase();
        String wrkDir = prj.getWorkingDirectory();
        cntnr.addContext(ctxt, docBase, wrkDir);
      }
    } catch (CoreException e1) {
      // The cause, or the exception itself when there is none, is wrapped so launch can unwrap it
      // again and rethrow a CoreException.
      Throwable e2 = e1.getCause();
      e2 = e2 != null ? e2 : e1;
      String msg = e2.getLocalizedMessage();
      throw new OXFStudioException(msg, e2);
    }
  }

  public ILaunch getLaunch(ILaunchConfiguration cfg, String md) throws CoreException {
    // The launch is created without a source locator; launch sets the default one later.
    Launch ret = new Launch(cfg, md, null);
    String cntnrId = getContainerID(cfg);
    ret.setAttribute("vallador.oxfstudio.eclipse.j2ee_container_id", cntnrId);
    return ret;
  }

  public void launch(
      ILaunchConfiguration cfg, String md, ILaunch lnch, IProgressMonitor mntrPrm)
      throws CoreException {
    // A null monitor is replaced so the rest of the method can call it without null checks.
    IProgressMonitor progressMonitor = mntrPrm == null ? new NullProgressMonitor()
        : mntrPrm;
    try {
      String cfgNm = cfg.getName();
      progressMonitor.beginTask(cfgNm, 3);

      // Cancelling before any container work ends the launch with nothing created.
      if (progressMonitor.isCanceled()) {
        return;
      }

      progressMonitor.subTask("Verifying Launch Attributes");
      J2EEContainerManager cntnrMgr = J2EEContainerManager.getInstance();
      String cntrId = getContainerID(cfg);
      IJ2EEContainer cntnr = cntnrMgr.createContainer(cntrId);
      IPath loc = LaunchUtil.getContainerLocation(cfg);
      // The location from the configuration is given to init first and again to getStartConfig
      // below.
      cntnr.init(loc);
      updateContexts(cntnr);

      // The container's start configuration supplies the main class and the base VM and program
      // arguments that are extended below.
      VMRunnerConfiguration vmRnCfg = cntnr.getStartConfig(loc);

      String nm = vmRnCfg.getClassToLaunch();
      if (nm == null) {
        // abort throws a CoreException, so no launch goes on without a main class.
        abort("Main class not specified.", null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE);
      }

      IVMInstall vm = verifyVMInstall(cfg);
      IVMRunner vmRnr = vm.getVMRunner(md);
      if (vmRnr == null) {
        abort("Missing vm runner.", null, IJavaLaunchConfigurationConstants.ERR_VM_RUNNER_DOES_NOT_EXIST);
      }

      // The configuration's working directory replaces whatever the container set; with none
      // configured, null is passed.
      File wrkDir = verifyWorkingDirectory(cfg);
      String wrkDirNm = wrkDir == null ? null : wrkDir.getAbsolutePath();
      vmRnCfg.setWorkingDirectory(wrkDirNm);
      DebugPlugin dbgPlgn = DebugPlugin.getDefault();
      ILaunchManager lnchMgr = dbgPlgn.getLaunchManager();
      String[] envp = lnchMgr.getEnvironment(cfg);
      vmRnCfg.setEnvironment(envp);

      Map vmAttrMap = getVMSpecificAttributesMap(cfg);
      vmRnCfg.setVMSpecificAttributesMap(vmAttrMap);

      String[] cntnrVMArgs = vmRnCfg.getVMArguments();
      String[] cntnrPrgArgs = vmRnCfg.getProgramArguments();

      // The user's argument strings are split into arrays by ExecutionArguments before being
      // appended after the container's own.
      String vmArgStr = getVMArguments(cfg);
      String prgArgStr = getProgramArguments(cfg);
      ExecutionArguments excArgs = new ExecutionArguments(vmArgStr, prgArgStr);
      String[] specVMArgs = excArgs.getVMArgumentsArray();
      String[] specPrgArgs = excArgs.getProgramArgumentsArray();

      // Container arguments come first, followed by the user-specified ones.
      String[] vmArgs = mergeArrays(cntnrVMArgs, specVMArgs);
      String[] prgArgs = mergeArrays(cntnrPrgArgs, specPrgArgs);
      vmRnCfg.setVMArguments(vmArgs);
      vmRnCfg.setProgramArguments(prgArgs);

      String[] bCP = getBootpath(cfg);
      vmRnCfg.setBootClassPath(bCP);

      // Second cancel point, after the VM configuration is built and before debug and source
      // setup.
      if (progressMonitor.isCanceled()) {
        return;
      }
      prepareStopInMain(cfg);
      progressMonitor.worked(1);

      progressMonitor.subTask(" Creating source locator");
      setDefaultSourceLocator(lnch, cfg);
      progressMonitor.worked(1);

      vmRnr.run(vmRnCfg, lnch, progressMonitor);
      if (!progressMonitor.isCanceled()) {
        return;
      }

    } catch (OXFStudioException e) {
      // A wrapped CoreException is rethrown as is; any other cause is turned into a CoreException
      // by abort with an empty message and code 0.
      Throwable cause = e.getCause();
      if (cause instanceof CoreException) {
        throw (CoreException) cause;
      } else {
        abort("", cause, 0);
      }
    } finally {
      // done runs on every path, including early returns and exceptions.
      progressMonitor.done();
    }
  }

  public boolean preLaunchCheck(
      ILaunchConfiguration cfg, String md, IProgressMonitor pm) {
    J2EEContainerManager mgr = J2EEContainerManager.getInstance();
    // Returning false stops this launch while the manager still reports a running container
    // process.
    boolean ret = mgr.getRunningContainerProcess() == null;
    return ret;
  }
}

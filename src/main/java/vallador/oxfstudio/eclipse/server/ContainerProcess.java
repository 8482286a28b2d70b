/*
 * Eclipse runtime process for a launched container, whose default termination asks the container
 * to shut itself down instead of killing it. The container is rebuilt on each call from the id
 * stored as a launch attribute, and stop and restart are delegated to it. terminate(false) kills
 * the OS process directly, which the container's own stop path needs so it doesn't loop back into
 * stop.
 */
package vallador.oxfstudio.eclipse.server;

import java.util.Map;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

public class ContainerProcess extends RuntimeProcess {
		

	public ContainerProcess(ILaunch lnch, Process proc, String nm,  Map attrbs) {
		super(lnch, proc, nm, attrbs);
	}

	private IJ2EEContainer getContainer() {
		ILaunch lnch = getLaunch();
		String cntnrId = lnch.getAttribute("vallador.oxfstudio.eclipse.j2ee_container_id");
	    J2EEContainerManager mgr = J2EEContainerManager.getInstance();
	    IJ2EEContainer cntnr = mgr.createContainer(cntnrId);
	    return cntnr;
	}
	
	public  void terminate() throws DebugException  {
		terminate(true);
	}
	
	public void terminate(boolean nice) throws DebugException{	    
	     if (nice) {		
			IJ2EEContainer cntnr = getContainer();
		    if (cntnr != null) {
		    	try {
		    		cntnr.stop(this);
		    	}catch (OXFStudioException e){
		    		OXFAppPlugin.log(e, null);
		    		if (!isTerminated())
		    			super.terminate();
		    	}
		    }else {
		    	super.terminate();	
		    }
		 }else {
			 super.terminate();
		 }
	}
	
	public void restart() throws OXFStudioException {
		IJ2EEContainer cntnr = getContainer();
	    if (cntnr != null) { 
	    	cntnr.restart(this);
	    }
	}
	
}

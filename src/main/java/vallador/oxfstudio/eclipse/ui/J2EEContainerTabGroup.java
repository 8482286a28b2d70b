/*
 * Supplies the launch configuration dialog for the container launch type: a fixed set of six tabs,
 * and a default that makes launches create their processes through a custom process factory.
 */
package vallador.oxfstudio.eclipse.ui;

import vallador.oxfstudio.eclipse.server.ContainerTab;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

//==============================================================================================
//                                      J2EEContainerTabGroup
//==============================================================================================

/**
 * Calls the necessary GUI components to implement a web application container
 * launch Dialog
 */
public class J2EEContainerTabGroup extends AbstractLaunchConfigurationTabGroup {
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// The process factory is referenced by its class name as a string attribute.
		final String processFactoryId = "vallador.oxfstudio.eclipse.server.ProcessFactory";
		// process_factory_id is the debug framework attribute that names the process factory. It
		// is set before super.setDefaults, which passes the configuration on to each tab's own
		// defaults.
		configuration.setAttribute("process_factory_id", processFactoryId);
		super.setDefaults(configuration);
	}


	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Array order is the tab order in the dialog; the same tabs are created for every launch
		// mode, since mode is not consulted.
		final ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new JavaArgumentsTab(),
				new JavaJRETab(),
				new ContainerTab(),
				new EnvironmentTab(),
				new SourceLookupTab(),
				new CommonTab()
		};
		setTabs(tabs);
	}
}

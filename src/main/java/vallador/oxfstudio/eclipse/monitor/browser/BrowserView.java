package vallador.oxfstudio.eclipse.monitor.browser;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The Browser view: a BrowserController on the view's area.
 */
public class BrowserView extends ViewPart {

	private BrowserController controller;

	public void createPartControl(Composite parent) {
		controller = new BrowserController(parent);
	}

	public void setFocus() {
		controller.setFocus();
	}
}

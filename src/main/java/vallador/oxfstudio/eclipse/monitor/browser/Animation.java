package vallador.oxfstudio.eclipse.monitor.browser;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the frames (a List of Image) one after another while animated, else the first frame.
 */
class Animation extends Canvas {

	private static final int DELAY = 100;

	private final List frames;
	private int index;
	private boolean animated;

	/**
	 * Moves to the next frame and comes back after DELAY while animated.
	 */
	private final Runnable timer = new Runnable() {
		public void run() {
			if (animated && !isDisposed()) {
				index = (index + 1) % frames.size();
				redraw();
				getDisplay().timerExec(DELAY, this);
			}
		}
	};

	Animation(Composite parent, List frames) {
		super(parent, SWT.NONE);
		this.frames = frames;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.drawImage((Image) Animation.this.frames.get(index), 0, 0);
			}
		});
	}

	void setAnimated(boolean b) {
		animated = b;
		// A negative delay cancels the pending frame, so at most one timer runs.
		getDisplay().timerExec(b ? DELAY : -1, timer);
		if (!b) {
			index = 0;
			redraw();
		}
	}

	boolean isAnimated() {
		return animated;
	}
}

/*
 * Builds an embedded SWT web browser with a toolbar (back, forward, stop, refresh and a Go
 * drop-down), a location field, an activity animation, a status line and a progress bar, all laid
 * out on one parent composite. The constructor creates the widgets, stores the ones the event
 * handlers need as data on the browser widget, and wires a toolbar handler and a browser event
 * handler. Browser location and progress events, and refreshes started from the toolbar or
 * refreshAllBrowsers, are passed on to listeners kept in static lists, so a listener sees events
 * from every controller. Each live controller sits in a static list until its browser is disposed.
 * When a system property is set, the controller also watches workspace changes and reloads its
 * page after saves or builds.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

import vallador.oxfstudio.OXFStudioException;
import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.OXFAppProject;
import vallador.oxfstudio.eclipse.server.IJ2EEContainer;
import vallador.oxfstudio.eclipse.server.J2EEContainerManager;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class BrowserController {

	/**
	 * Keys under which the constructor stores controls on the browser widget with setData, so the
	 * event handlers can read them back from the event's widget. SHELL_KEY is set only when the
	 * controller is built on a Shell, so the shell-related handlers do nothing for an embedded
	 * browser.
	 */
	static final String SHELL_KEY = "vallador.browser.shell";
	static final String STATUS_KEY = "vallador.browser.status";
	static final String BACK_ITEM_KEY = "vallador.browser.back.item";
	static final String FWD_ITEM_KEY = "vallador.browser.fwd.item";
	static final String PROGRESS_BAR_KEY = "vallador.browser.progress.bar";
	static final String INDEX_KEY = "vallador.browser.index";
	static final String ANIMATION_KEY = "vallador.browser.animation";
	static final String LOCATION_KEY = "vallador.browser.location";
	
	/**
	 * Handles the toolbar buttons, the Enter key in the location field, and the items of the Go
	 * drop-down menu. There is one popup menu per controller. It is built on the shell that holds
	 * the browser, and disposed with the browser.
	 */
	private static class ToolItemListener extends SelectionAdapter implements Listener {
		final BrowserController browserController;
		final Menu menu;
	
		/**
		 * Registers this one object for selection on all five tool items, for default selection
		 * (Enter) in the location field and for the browser's dispose event; handleEvent tells
		 * them apart by event.widget. It must run after the controller has created all these
		 * widgets. The popup menu goes on the browser's parent if that is a Shell, otherwise on
		 * the parent's shell.
		 */
		ToolItemListener(BrowserController bc) {
			super();
			this.browserController = bc;
			Composite parent = bc.browser.getParent();
			Shell shell = (parent instanceof Shell) ? (Shell) parent : parent.getShell();
			this.menu = new Menu(shell, SWT.POP_UP);
			browserController.itemBack.addListener(SWT.Selection, this);
			browserController.itemForward.addListener(SWT.Selection, this);
			browserController.itemStop.addListener(SWT.Selection, this);
			browserController.itemRefresh.addListener(SWT.Selection, this);
			browserController.itemGo.addListener(SWT.Selection, this);
			browserController.location.addListener(SWT.DefaultSelection, this);
			browserController.browser.addListener(SWT.Dispose, this);
		}

		public void handleEvent(Event event) {
			// Disposing the browser also disposes the Go menu, since the menu belongs to the shell
			// and would otherwise stay after the controller is gone.
			if (event.widget == browserController.browser) {
				menu.dispose();
			} else if (event.widget == browserController.location) {
				String url = browserController.location.getText();
				browserController.setURL(url);
			} else if (event.widget == browserController.itemBack) {
				browserController.browser.back();
			} else if (event.widget == browserController.itemForward) {
				browserController.browser.forward();
			} else if (event.widget == browserController.itemStop) {
				// Stop also halts the animation and empties the progress bar right away, without
				// waiting for a progress event.
				browserController.browser.stop();
				browserController.animation.setAnimated(false);
				browserController.progressBar.setSelection(0);
			} else if (event.widget == browserController.itemRefresh) {
				// Refresh listeners are called before browser.refresh(), so their aboutToRefresh
				// runs ahead of the reload.
				fireRefresh(browserController);
				browserController.browser.refresh();
			} else if (event.widget == browserController.itemGo) {
				// A click on the drop-down arrow rebuilds and shows the Go menu; a click on the
				// button body skips this block. In both cases the code after the block then loads
				// whatever is in the location field.
				if (event.detail == SWT.ARROW) {
					// The menu opens at the Go item's lower-left corner, converted from toolbar to
					// display coordinates. For example, bounds (60, 2, 24, 22) give the toolbar
					// point (60, 24).
					Rectangle rect = browserController.itemGo.getBounds();
		        	Point pt = new Point(rect.x, rect.y + rect.height);
		        	pt = browserController.toolbar.toDisplay(pt);
		        	// Old items are disposed first so each opening lists the projects as they are
		        	// now.
		        	final MenuItem[] itms = menu.getItems();
		        	for (int i = 0; i < itms.length; ++i) {
		        		itms[i].dispose();
		        	}
		        	
					try {
						OXFAppProject[] prjs = OXFAppPlugin.getOXFAppProjects();
						J2EEContainerManager jmgr = J2EEContainerManager.getInstance();
						IJ2EEContainer jc = jmgr.getRunningContainer();
							if (jc != null) {
							TreeSet urlSet = new TreeSet();
							for (int i = 0; i < prjs.length; ++i) {
								String url = new StringBuffer("http://")
										.append(jc.getHost()).append(":")
										.append(jc.getPort()).append("/")
										.append(prjs[i].getContextName())
										.toString();
								if (urlSet.add(url)) {
									MenuItem mitm = new MenuItem(menu, SWT.PUSH);
									mitm.setText(url);
									mitm.addSelectionListener(this);
								}
							}
						}
					} catch (CoreException e) {
						OXFAppPlugin.log(e, null);
					} catch (OXFStudioException e) {
						OXFAppPlugin.log(e, null);
					}
					
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}

				fireRefresh(browserController);
				final String url = browserController.location.getText();
				browserController.setURL(url);			
			}
		 }

		 /**
		  * Called for the Go menu items, each registered in handleEvent; the item's text is the
		  * URL it loads.
		  */
		 public void widgetSelected(SelectionEvent evnt) {
			MenuItem itm = (MenuItem) evnt.widget;
			final String url = itm.getText();
			browserController.setURL(url);
		 }
	}
	
	/**
	 * Shared by all controllers: a listener added here receives the events of every browser. Every
	 * access locks the list itself, and the fire loops hold that lock while calling listeners. A
	 * listener must therefore not add or remove listeners of the same kind from inside its
	 * callback, because that changes the list under the running iterator, which then throws
	 * ConcurrentModificationException.
	 */
	private static final ArrayList locationListeners = new ArrayList(1);
	private static final ArrayList progressListeners = new ArrayList(1);
	static final ArrayList refreshListeners = new ArrayList(1);
	
	
	/**
	 * Calls aboutToRefresh on each registered refresh listener with the controller about to
	 * reload; callers invoke it just before browser.refresh().
	 */
	static void fireRefresh(BrowserController bc) {
		synchronized (refreshListeners) {
			Iterator iter = refreshListeners.iterator();
			while (iter.hasNext()) {
				BrowserRefreshListener l = (BrowserRefreshListener) iter.next();
				l.aboutToRefresh(bc);
			}
		}
	}
	
	/**
	 * These add and remove methods are static, so a listener stays registered for all controllers
	 * until it is removed; removing one that was never added has no effect.
	 */
	public static void addLocationListener(LocationListener l) {
		synchronized (locationListeners) {
			locationListeners.add(l);
		}
	}

	public static void removeLocationListener(LocationListener l) {
		synchronized (locationListeners) {
			locationListeners.remove(l);
		}
	}

	public static void addProgressListener(ProgressListener l) {
		synchronized (progressListeners) {
			progressListeners.add(l);
		}
	}

	public static void removeProgressListener(ProgressListener l) {
		synchronized (progressListeners) {
			progressListeners.remove(l);
		}
	}

	public static void addRefreshListener(BrowserRefreshListener l) {
		synchronized (refreshListeners) {
			refreshListeners.add(l);
		}
	}

	public static void removeRefreshListener(BrowserRefreshListener l) {
		synchronized (refreshListeners) {
			refreshListeners.remove(l);
		}
	}
	
	/**
	 * Watches workspace changes and refreshes the browser after saves or builds. Refreshes are
	 * moved onto the SWT thread and run only after a delay of refreshDelay milliseconds. This lets a
	 * burst of changes settle before the page reloads.
	 */
	private class ResourceChangeListener implements IResourceChangeListener, Runnable, IResourceDeltaVisitor  {
		
		/**
		 * Delay in milliseconds, used both for the timer before a refresh and for the window after
		 * a build in which POST_CHANGE deltas are ignored.
		 */
		private final long refreshDelay = 500;
		/**
		 * Time of the last POST_BUILD in System.currentTimeMillis units; -1 before any build, so
		 * the first POST_CHANGE always passes the delay check.
		 */
		private long lastBuild = -1L;
		private boolean shuttling;
		
		/**
		 * The shuttling flag is true only while syncExec runs this object on the SWT thread. run()
		 * then sees true and only arms a timer. When the timer fires, the flag is already false
		 * again, so the actual refresh happens refreshDelay milliseconds later.
		 */
		private void shuttleAndSetTimer() {
			// syncExec blocks this thread until run() has armed the timer on the SWT thread; the
			// finally clears the flag even if that call throws.
			final Display dsp = browser.getDisplay();
			try {
				shuttling = true;
				dsp.syncExec(this);
			} finally {
				shuttling = false;
			}
		}
		
		/**
		 * Within refreshDelay milliseconds after a POST_BUILD, POST_CHANGE deltas are skipped. For
		 * example, a change at 1300 after a build at 1000 is skipped because 300 is not more than
		 * 500. The build event has already scheduled its own refresh.
		 */
		public synchronized void resourceChanged(IResourceChangeEvent evnt) {
			final long now = System.currentTimeMillis();			
			final int type = evnt.getType();
			final IResourceDelta dlta = evnt.getDelta();
			
			try {
				// Both POST_CHANGE and POST_BUILD visit the delta, and visit arms a refresh timer
				// for each changed resource it reports; a POST_BUILD also records its time so
				// later POST_CHANGE events within the delay are skipped.
				if ((type == IResourceChangeEvent.POST_CHANGE) && ((now - lastBuild) > refreshDelay)) {
					int flags = IResourceDelta.CONTENT | IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO | IResourceDelta.REPLACED;
					dlta.accept(this, flags);
				} else if (type == IResourceChangeEvent.PRE_BUILD) {
					shuttleAndSetTimer();
				} else if (type == IResourceChangeEvent.POST_BUILD) {
					lastBuild = now;
					int flags = IResourceDelta.CONTENT | IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO | IResourceDelta.REPLACED;
					dlta.accept(this, flags);
				}
			} catch (CoreException e) {
				OXFAppPlugin.log(e, null);
			}
		}

		
		/**
		 * Runs twice per refresh: first inside syncExec with shuttling true, where it only
		 * schedules itself again with timerExec, then from that timer with shuttling false, where
		 * it does the work. A disposed browser unregisters this listener instead of refreshing,
		 * and a hidden browser is left alone.
		 */
		public void run() {
			if (shuttling) {
				// Wait before proceeding on the SWT thread
				final Display dsp = browser.getDisplay();
				dsp.timerExec((int) refreshDelay, this);
			} else {
				// No lock here: resourceChanged holds this one while it waits in syncExec for the
				// SWT thread.
				if (browser.isDisposed()) {
					workSpace.removeResourceChangeListener(this);
				} else if (browser.isVisible()) {
					browser.refresh();
				}
			}
		}
		
		/**
		 * Returning false stops the walk below this delta, returning true continues into its
		 * children. A CHANGED delta whose flags include content, move, type or replace stops the
		 * walk and arms a refresh. Any other delta, including a CHANGED one without those flags,
		 * which falls through to default, lets the walk continue. For example, a saved file yields
		 * CHANGED with CONTENT and arms a refresh, while its parent folders, CHANGED without those
		 * flags, are passed through.
		 */
		public boolean visit(IResourceDelta delta) {
			boolean rslt = false;
			switch(delta.getKind()) {
			case IResourceDelta.CHANGED: {
				final int flags = delta.getFlags();
				if ((flags & (IResourceDelta.CONTENT | IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO
						| IResourceDelta.TYPE | IResourceDelta.REPLACED)) != 0) {
					rslt = false;
					break;
				}
			}
			default:{
				rslt = true;
			}
			}
			
			if (!rslt) {
				// Each matching delta arms its own timer, so a change that touches three files
				// schedules three refreshes, each refreshDelay later.
				shuttleAndSetTimer();
			}
			
			return rslt;
		}
	}
	
	/**
	 * Fires the refresh listeners and reloads each live controller's browser in turn. It touches
	 * SWT widgets, so it must run on the SWT thread.
	 */
	public static void refreshAllBrowsers() {
		final Iterator itr = browserControllers.iterator();
		while (itr.hasNext()) {
			final BrowserController bc = (BrowserController) itr.next();
			fireRefresh(bc);
			bc.browser.refresh();
		}
	}

	/**
	 * Set by the static block at the end of the class, which runs after the image block; the
	 * constructor reads tooltip texts from it and the title handler reads window.title.
	 */
	private static final ResourceBundle resourceBundle;

	private class BrowserEventListener implements CloseWindowListener, OpenWindowListener, ProgressListener, StatusTextListener,
			TitleListener, VisibilityWindowListener, LocationListener, DisposeListener {

		/**
		 * Closes the shell only for controllers built on a Shell; an embedded browser has no
		 * SHELL_KEY and ignores the request.
		 */
		public void close(WindowEvent e) {
			Shell shell = (Shell) e.widget.getData(SHELL_KEY);
			if (shell != null) {
				shell.close();
			}
		}

		/**
		 * A page asking for a new window gets a fresh shell with its own controller, and setting
		 * e.browser tells SWT to load the page there. The shell is not opened here; the new
		 * browser's show event opens it, since that controller was built on the shell and so has
		 * SHELL_KEY.
		 */
		public void open(WindowEvent e) {
			Display d = e.widget.getDisplay();
			Shell shell = new Shell(d);
			shell.setLayout(new FillLayout());
			BrowserController bc = new BrowserController(shell);
			e.browser = bc.browser;
		}

		public void changed(ProgressEvent e) {
			// Example: current 30 of total 120 gives 30 * 100 / 120 = 25 percent. When current
			// equals total, the load is treated as finished and completed() runs, which informs
			// the progress listeners of completion before they get this changed event.
			if (e.total != e.current) {
				// A total of 0 means the size is unknown: the bar stays at 0.
				final int ratio = e.total == 0 ? 0 : e.current * 100 / e.total;
				ProgressBar bar = (ProgressBar) e.widget.getData(PROGRESS_BAR_KEY);
				bar.setSelection(ratio);
				Animation a = (Animation) e.widget.getData(ANIMATION_KEY);
				// The animation is started only when it is stopped, so setAnimated is not called
				// again on every progress step.
				if (!a.isAnimated()) {
					a.setAnimated(true);
				}
			} else {
				completed(e);
			}
			
			synchronized (progressListeners) {
				Iterator iter = progressListeners.iterator();
				while (iter.hasNext()) {
					final ProgressListener l = (ProgressListener) iter.next();
					l.changed(e);
				}
			}
		}

		/**
		 * Resets the controls after a load: back and forward follow the browser's history, the bar
		 * returns to 0, INDEX_KEY is reset to 0 and the animation stops. It reads the controls
		 * from the browser's data, so e.widget must be a browser built by this class.
		 */
		public void completed(ProgressEvent e) {
			final Browser b = (Browser) e.widget;
			final boolean backEnabled = b.isBackEnabled();
			final ToolItem backItem = (ToolItem) b.getData(BACK_ITEM_KEY);
			backItem.setEnabled(backEnabled);
			final boolean fwdEnabled = b.isForwardEnabled();
			final ToolItem fwdItem = (ToolItem) b.getData(FWD_ITEM_KEY);
			fwdItem.setEnabled(fwdEnabled);
			final ProgressBar bar = (ProgressBar) b.getData(PROGRESS_BAR_KEY);
			bar.setSelection(0);
			final Integer index = new Integer(0);
			b.setData(INDEX_KEY, index);
			final Animation a = (Animation) b.getData(ANIMATION_KEY);
			a.setAnimated(false);

			synchronized (progressListeners) {
				Iterator iter = progressListeners.iterator();
				while (iter.hasNext()) {
					final ProgressListener l = (ProgressListener) iter.next();
					l.completed(e);
				}
			}
		}

		public void changed(StatusTextEvent e) {
			Label status = (Label) e.widget.getData(STATUS_KEY);
			if (status != null) {
				status.setText(e.text);
			}
		}

		/**
		 * The window title is the page title, then " - ", then the bundle's window.title text;
		 * String.valueOf turns a null title into the text null. Only browsers built on a Shell
		 * have a window to rename.
		 */
		public void changed(TitleEvent e) {
			Shell shell = (Shell) e.widget.getData(SHELL_KEY);
			if (shell != null) {
					String title = new StringBuffer(String.valueOf(e.title)).append(" - ").append(resourceBundle.getString("window.title")).toString();
					shell.setText(title);
			}
		}

		public void hide(WindowEvent e) {
			Shell shell = (Shell) e.widget.getData(SHELL_KEY);
			if (shell != null) {
				shell.setVisible(false);
			}
		}

		/**
		 * Applies the position and size the page asked for before opening the shell; the shell
		 * size comes from computeSize with the requested width and height as hints.
		 */
		public void show(WindowEvent e) {
			Shell shell = (Shell) e.widget.getData(SHELL_KEY);
			if (shell != null) {
				if (e.location != null) {
					shell.setLocation(e.location);
				}
				
				if (e.size != null) {
					final Point size = shell.computeSize(e.size.x, e.size.y);
					shell.setSize(size);
				}
				shell.open();
			}
		}

		/**
		 * Unregisters the controller from the workspace and the static controller list, then
		 * detaches this handler from every browser event it was added for.
		 */
		public void widgetDisposed(DisposeEvent e) {
			BrowserController.this.dispose();
			Browser b = (Browser) e.widget;
			b.removeLocationListener(this);
			b.removeCloseWindowListener(this);
			b.removeOpenWindowListener(this);
			b.removeProgressListener(this);
			b.removeStatusTextListener(this);
			b.removeTitleListener(this);
			b.removeVisibilityWindowListener(this);
			b.removeDisposeListener(this);
		}

		/**
		 * Listeners are told before the location field is updated; the field shows the new URL
		 * whether the location is changing or has changed.
		 */
		public void changed(LocationEvent e) {
			synchronized (locationListeners) {
				Iterator iter = locationListeners.iterator();
				while (iter.hasNext()) {
					final LocationListener l = (LocationListener) iter.next();
					l.changed(e);
				}
			}
			
			Text l = (Text) e.widget.getData(BrowserController.LOCATION_KEY);
			l.setText(e.location);
		}

		public void changing(LocationEvent e) {
			synchronized (locationListeners) {
				Iterator iter = locationListeners.iterator();
				while (iter.hasNext()) {
					final LocationListener l = (LocationListener) iter.next();
					l.changing(e);
				}
			}
			
			Text l = (Text) e.widget.getData(BrowserController.LOCATION_KEY);
			l.setText(e.location);
		}
		
	}

	private BrowserEventListener browserEventHandler = new BrowserEventListener();
	
	private final IWorkspace workSpace = ResourcesPlugin.getWorkspace();
	/**
	 * Created for each controller but added to the workspace only when the system property is set;
	 * dispose() removes it either way.
	 */
	private final ResourceChangeListener resourceChangeListener = new ResourceChangeListener();
	
	final Text location;
	final Browser browser;
	final ToolItem itemBack;
	final ToolItem itemForward;
	final ToolItem itemStop;
	final ToolItem itemRefresh;
	final ToolItem itemGo;
	final Animation animation;
	final ProgressBar progressBar;
	final ToolBar toolbar;

	/**
	 * Frames for the Animation control, loaded once for the class and shared by every controller
	 * through an unmodifiable list.
	 */
	private static final List images;
	
	static {
		final String[] imageLocations = {
			"eclipse01.bmp",
			"eclipse02.bmp",
			"eclipse03.bmp",
			"eclipse04.bmp",
			"eclipse05.bmp",
			"eclipse06.bmp",
			"eclipse07.bmp",
			"eclipse08.bmp",
			"eclipse09.bmp",
			"eclipse10.bmp",
			"eclipse11.bmp",
			"eclipse12.bmp",
		};
		
		final ArrayList tempImages = new ArrayList(imageLocations.length);
		for (int i = 0; i < imageLocations.length; ++i) {
			// getResourceAsStream resolves each name relative to this class's package. A missing
			// resource gives a null stream, which ImageData rejects, and so the class fails to
			// load.
			final InputStream is = BrowserController.class.getResourceAsStream(imageLocations[i]);
			final ImageData source = new ImageData(is);
			OXFAppPlugin.silentClose(is);
			// The stream is closed right after decoding, and the transparency mask lets the frames
			// draw with a see-through background. A null device makes SWT use the current or
			// default display.
			final ImageData mask = source.getTransparencyMask();
			final Image img = new Image(null, source, mask);
			tempImages.add(img);
		}
		
		images = Collections.unmodifiableList(tempImages);
	}
		
	/**
	 * A controller in its own window: besides the layout, it records the shell under SHELL_KEY,
	 * which lets the close, title and show handlers act on that window.
	 */
	BrowserController(Shell parent) {
		this((Composite) parent);
		browser.setData(SHELL_KEY, parent);
	}

	/**
	 * Replaces the parent's layout with a FormLayout and fills it with the controls. Order matters
	 * at the end: all widget fields must be set before ToolItemListener reads them, and the
	 * controller joins browserControllers only once fully built.
	 */
	BrowserController(Composite parent) {
		final FormLayout layout = new FormLayout();
		parent.setLayout(layout);

		browser = new Browser(parent, SWT.NONE);
		toolbar = new ToolBar(parent, SWT.FLAT);
		itemBack = new ToolItem(toolbar, SWT.PUSH);
		final Image bckImg = OXFAppPlugin.getImage("vallador/oxfstudio/ui/back.gif");
		itemBack.setImage(bckImg);
		itemBack.setToolTipText(resourceBundle.getString("Back"));
		itemForward = new ToolItem(toolbar, SWT.PUSH);
		final Image fwdImg = OXFAppPlugin.getImage("vallador/oxfstudio/ui/forward.gif");
		itemForward.setImage(fwdImg);
		itemForward.setToolTipText(resourceBundle.getString("Forward"));
		itemStop = new ToolItem(toolbar, SWT.PUSH);
		final Image stpImg = OXFAppPlugin.getImage("vallador/oxfstudio/ui/stop.gif");
		itemStop.setImage(stpImg);
		itemStop.setToolTipText(resourceBundle.getString("Stop"));
		itemRefresh = new ToolItem(toolbar, SWT.PUSH);
		final Image rfrshImg = OXFAppPlugin.getImage("vallador/oxfstudio/ui/refresh.gif");
		itemRefresh.setImage(rfrshImg);
		itemRefresh.setToolTipText(resourceBundle.getString("Refresh"));
		itemGo = new ToolItem(toolbar, SWT.DROP_DOWN);
		final Image goImg = OXFAppPlugin.getImage("vallador/oxfstudio/ui/go.gif");
		itemGo.setImage(goImg);
		itemGo.setToolTipText(resourceBundle.getString("Go"));
		location = new Text(parent, SWT.BORDER);
		
		animation = new Animation(parent, images);
		Label status = new Label(parent, SWT.NONE);
		progressBar = new ProgressBar(parent, SWT.NONE);

		// The toolbar sits 5 pixels below the top. The location field runs from 5 pixels right of
		// the toolbar to 5 pixels left of the 24 by 24 animation in the top-right corner. The
		// status label and the progress bar share the bottom line.
		FormData data = new FormData();
		data.top = new FormAttachment(0, 5);
		toolbar.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// The browser spans the full width and hangs below the animation rather than the toolbar,
		// ending 5 pixels above the status label.
		data.top = new FormAttachment(animation, 5);
		data.bottom = new FormAttachment(status, -5);
		browser.setLayoutData(data);

		// Stored on the browser so the event handler finds each control from e.widget alone.
		browser.setData(BrowserController.STATUS_KEY, status);
		browser.setData(BrowserController.PROGRESS_BAR_KEY, progressBar);
		browser.setData(BrowserController.ANIMATION_KEY, animation);
		browser.setData(BrowserController.BACK_ITEM_KEY, itemBack);
		browser.setData(BrowserController.FWD_ITEM_KEY, itemForward);
		browser.setData(LOCATION_KEY, location);

		data = new FormData();
		data.width = 24;
		data.height = 24;
		data.top = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		animation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(toolbar, 0, SWT.TOP);
		data.left = new FormAttachment(toolbar, 5, SWT.RIGHT);
		data.right = new FormAttachment(animation, -5);
		location.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(progressBar);
		data.bottom = new FormAttachment(100, -5);
		status.setLayoutData(data);

		data = new FormData();
		data.right = new FormAttachment(100, -5);
		data.bottom = new FormAttachment(100, -5); 
		progressBar.setLayoutData(data);

		// Initial state of back and forward; later loads update them in completed().
		itemBack.setEnabled(browser.isBackEnabled());
		itemForward.setEnabled(browser.isForwardEnabled());
		
		new ToolItemListener(this);
		
		browser.addCloseWindowListener(browserEventHandler);
		browser.addOpenWindowListener(browserEventHandler);
		browser.addProgressListener(browserEventHandler);
		browser.addStatusTextListener(browserEventHandler);
		browser.addTitleListener(browserEventHandler);
		browser.addVisibilityWindowListener(browserEventHandler);
		browser.addDisposeListener(browserEventHandler);
		browser.addLocationListener(browserEventHandler);
		
		// Boolean.getBoolean reads a JVM system property and is true only when it equals true,
		// ignoring case; without it no save or build reloads this page.
		if (Boolean.getBoolean("refresh-browser-on-save")) {
			workSpace.addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.POST_BUILD);
		}
		browserControllers.add(this);
	}

	/**
	 * Holds every constructed controller until its browser is disposed; refreshAllBrowsers walks
	 * this list.
	 */
	final static List browserControllers = new ArrayList(1);
	
	/**
	 * Reached from the browser's dispose handler.
	 */
	void dispose() {
		workSpace.removeResourceChangeListener(resourceChangeListener);
		browserControllers.remove(this);
	}

	/**
	 * Returns the browser's own success result for starting the load.
	 */
	public boolean setURL(String url) {
		final boolean ret = browser.setUrl(url);
		return ret;
	}
	
	/**
	 * Focus goes to the location field, not the page.
	 */
	public void setFocus() {
		location.setFocus();
	}

	public Browser getBrowser() {
		return browser;
	}
	
	static {
		// The bundle name is the class name plus Resources, that is
		// vallador.oxfstudio.eclipse.monitor.browser.BrowserControllerResources; getBundle throws
		// MissingResourceException if it cannot be found, which fails loading of the class.
		final String bundleName = new StringBuffer(BrowserController.class.getName()).append("Resources").toString();
		resourceBundle = ResourceBundle.getBundle(bundleName);
	}

}

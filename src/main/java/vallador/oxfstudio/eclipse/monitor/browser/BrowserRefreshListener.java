package vallador.oxfstudio.eclipse.monitor.browser;

/**
 * Told before a browser controller reloads its page.
 */
public interface BrowserRefreshListener {

	void aboutToRefresh(BrowserController bc);
}

package com.dormelio.browser;

/**
 * Hears the navigation events of a browser pane.
 *
 */
public interface BrowserPaneListener
{
	/**
	 * The main frame navigated.
	 *
	 * @param url the url navigated to
	 */
	public void onNavigate(String url);

	/**
	 * A named frame navigated.
	 *
	 * @param frame the frame name
	 * @param url the url navigated to
	 */
	public void onNavigate(String frame, String url);

	/**
	 * The url to show as the current one changed.
	 *
	 * @param url the current url
	 */
	public void setCurrentURL(String url);

	/**
	 * The page title changed.
	 *
	 * @param title the page title
	 */
	public void setPageTitle(String title);

	/**
	 * Going back became possible or impossible.
	 *
	 * @param enabled <code>true</code> if there is a page to go back to
	 */
	public void setBackEnabled(boolean enabled);

	/**
	 * Going forward became possible or impossible.
	 *
	 * @param enabled <code>true</code> if there is a page to go forward to
	 */
	public void setFwdEnabled(boolean enabled);
}

package com.dormelio.browser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners and properties of a browser pane implementation.
 *
 */
public abstract class BrowserPaneImplAdapter implements BrowserPaneImpl
{
	/** Guards the properties */
	protected final Object propsLock = new Object();

	/**
	 * HashMap is not thread-safe, so every access goes through propsLock. A null value is stored
	 * like any other, and getProperty then answers null exactly as for a name never set.
	 */
	private final Map<String, Object> props = new HashMap<String, Object>();
	/**
	 * Copy-on-write lets the fire methods iterate while another thread adds a listener. A listener
	 * added during a fire is missed by that fire. Adding one listener twice makes it hear each
	 * event twice.
	 */
	private final List<BrowserPaneListener> listeners =
		new CopyOnWriteArrayList<BrowserPaneListener>();

	/**
	 * Registers a listener for the navigation events of this pane.
	 *
	 * @param l the listener to add
	 */
	public void addBrowserPaneListener(BrowserPaneListener l)
	{
		listeners.add(l);
	}

	/**
	 * Indicates whether the named property is supported.
	 *
	 * @param property the property name
	 * @return <code>false</code>, no property is known here
	 */
	public boolean isPropertySupported(String property)
	{
		// Stays false even for names already given to setProperty, since the two methods share no
		// list.
		return false;
	}

	/**
	 * Sets the named property.
	 *
	 * @param property the property name
	 * @param value the property value
	 */
	public void setProperty(String property, Object value)
	{
		// Every name is stored, whether or not isPropertySupported accepts it.
		synchronized (propsLock)
		{
			props.put(property, value);
		}
	}

	/**
	 * Gets the named property.
	 *
	 * @param property the property name
	 * @return the property value (or null if never set)
	 */
	public Object getProperty(String property)
	{
		synchronized (propsLock)
		{
			return props.get(property);
		}
	}

	/**
	 * Tells the listeners that the main frame navigated.
	 *
	 * @param url the url navigated to
	 */
	protected void fireOnNavigate(String url)
	{
		// Listeners run on the calling thread in the order added. An exception from one skips
		// those after it.
		for (BrowserPaneListener l : listeners)
			l.onNavigate(url);
	}

	/**
	 * Tells the listeners that a named frame navigated.
	 *
	 * @param frame the frame name
	 * @param url the url navigated to
	 */
	protected void fireOnNavigate(String frame, String url)
	{
		for (BrowserPaneListener l : listeners)
			l.onNavigate(frame, url);
	}

	/**
	 * Tells the listeners the url to show as the current one.
	 *
	 * @param url the current url
	 */
	protected void fireSetCurrentURL(String url)
	{
		for (BrowserPaneListener l : listeners)
			l.setCurrentURL(url);
	}

	/**
	 * Tells the listeners the page title.
	 *
	 * @param title the page title
	 */
	protected void fireSetPageTitle(String title)
	{
		for (BrowserPaneListener l : listeners)
			l.setPageTitle(title);
	}

	/**
	 * Tells the listeners whether going back is possible.
	 *
	 * @param enabled <code>true</code> if there is a page to go back to
	 */
	protected void fireSetBackEnabled(boolean enabled)
	{
		for (BrowserPaneListener l : listeners)
			l.setBackEnabled(enabled);
	}

	/**
	 * Tells the listeners whether going forward is possible.
	 *
	 * @param enabled <code>true</code> if there is a page to go forward to
	 */
	protected void fireSetFwdEnabled(boolean enabled)
	{
		for (BrowserPaneListener l : listeners)
			l.setFwdEnabled(enabled);
	}
}

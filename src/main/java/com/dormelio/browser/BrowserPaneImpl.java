package com.dormelio.browser;

import java.awt.Component;

/**
 * A browser pane implementation.
 *
 */
public interface BrowserPaneImpl
{
	/**
	 * Returns the component to be embedded into the browser pane.
	 *
	 * @return the associated component (or null if none)
	 */
	public Component getComponent();

	/**
	 * Indicates that this browser pane implementation supports
	 * programmatic frame control.
	 *
	 * @return <code>true</code> if frame control is supported
	 */
	public boolean hasFrameSupport();

	/**
	 * Opens the specified url.
	 *
	 * @param url the url to open
	 */
	public void openURL(String url);

	/**
	 * Opens the specified url in the specified frame.
	 *
	 * @param frame the destination frame
	 * @param url the url to open
	 */
	public void openURL(String frame, String url);

	/**
	 * Goes forward in the browser history.
	 */
	public void goForward();

	/**
	 * Goes back in the browser history.
	 */
	public void goBack();

	/**
	 * Stops any URL retrieval that might be happening.
	 */
	public void stop();

	/**
	 * Release any resources used by the implementation.
	 */
	public void dispose();

	/**
	 * Repaints the browser content.
	 */
	public void repaintContent();

	/**
	 * Indicates whether the named property is supported.
	 *
	 * @param property the property name
	 * @return <code>true</code> if the property is supported
	 */
	public boolean isPropertySupported(String property);

	/**
	 * Sets the named property.
	 *
	 * @param property the property name
	 * @param value the property value
	 */
	public void setProperty(String property, Object value);

	/**
	 * Gets the initialization state of the implementation.
	 *
	 * @return 1 if initialized, -1 if not available
	 */
	public byte getInitState();

	/**
	 * Registers a listener for the navigation events of this pane.
	 *
	 * @param l the listener to add
	 */
	public void addBrowserPaneListener(BrowserPaneListener l);
}

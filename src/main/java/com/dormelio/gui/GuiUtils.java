package com.dormelio.gui;

import com.sun.jna.Native;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

/**
 * GUI helpers.
 *
 */
public class GuiUtils
{
	private GuiUtils()
	{
	}

	/**
	 * Indicates whether components have native windows, that is whether
	 * AWT has a display.
	 *
	 * @return <code>true</code> if AWT is not headless
	 */
	public static boolean hasWindowHandles()
	{
		// A headless AWT creates no native peers, so there is no handle to get.
		return !GraphicsEnvironment.isHeadless();
	}

	/**
	 * Gets the native window id of a displayable heavyweight component.
	 *
	 * @param c the component
	 * @return the native window id
	 */
	public static Long getWindowHandle(Component c)
	{
		// Only for a displayable heavyweight component on a non-headless display, as the javadoc
		// requires.
		return Long.valueOf(Native.getComponentID(c));
	}
}

package com.dormelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debug helpers.
 *
 */
public class Debug
{
	private Debug()
	{
	}

	/**
	 * Gets the stack trace of a throwable.
	 *
	 * @param t the throwable
	 * @return the stack trace as text
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter buf = new StringWriter();
		// Writes causes and suppressed exceptions too, as printStackTrace does. A null t throws
		// NullPointerException.
		t.printStackTrace(new PrintWriter(buf));
		return buf.toString();
	}
}

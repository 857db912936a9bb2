package com.dormelio.util.log;

/**
 * Logging.
 *
 */
public class LogSupport
{
	private LogSupport()
	{
	}

	/**
	 * Logs one line to standard error.
	 *
	 * @param source the object logging
	 * @param method the method logging
	 * @param text the text to log
	 */
	public static void message(Object source, String method, String text)
	{
		// Uses the runtime class, so a subclass logs its own name. Built into one println, so
		// lines do not mix mid-line.
		System.err.println(source.getClass().getName() + "." + method + ": "
			+ text);
	}
}

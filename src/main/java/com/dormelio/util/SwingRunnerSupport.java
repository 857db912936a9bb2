package com.dormelio.util;

import javax.swing.SwingUtilities;

/**
 * Runs code on the event thread.
 *
 */
public class SwingRunnerSupport
{
	private SwingRunnerSupport()
	{
	}

	/**
	 * Runs the action now if this is the event thread, else queues it there.
	 *
	 * @param r the action to run
	 */
	public static void invokeOnEventThread(Runnable r)
	{
		// On the event thread the action finishes before this returns. Elsewhere it runs later, so
		// callers must not rely on either order.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}

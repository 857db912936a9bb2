package com.dormelio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Process helpers.
 *
 */
public class ProcessUtils
{
	private ProcessUtils()
	{
	}

	/**
	 * Drains and discards the standard output and error of a process on
	 * daemon threads, so the process never blocks on them.
	 *
	 * @param proc the process
	 */
	public static void ignoreProcessOutput(Process proc)
	{
		// Both streams are drained, because a full pipe blocks the process writing to it.
		discard(proc.getInputStream());
		discard(proc.getErrorStream());
	}

	private static void discard(final InputStream in)
	{
		Thread t = new Thread("process output drain")
		{
			public void run()
			{
				byte[] buf = new byte[4096];
				try
				{
					while (in.read(buf) >= 0)
					{
					}
				}
				catch (IOException ex)
				{
					//the process is gone
				}
			}
		};
		// Daemon, so the drains never keep the JVM alive. Each ends at end of stream or a read
		// error once the process exits.
		t.setDaemon(true);
		t.start();
	}
}

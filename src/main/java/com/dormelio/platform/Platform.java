package com.dormelio.platform;

import java.io.File;

/**
 * Platform information.
 *
 */
public class Platform
{
	private Platform()
	{
	}

	/**
	 * Gets the folder for temporary files.
	 *
	 * @return the <code>java.io.tmpdir</code> folder
	 */
	public static File getTempDir()
	{
		// The folder is neither created nor checked here.
		return new File(System.getProperty("java.io.tmpdir"));
	}
}

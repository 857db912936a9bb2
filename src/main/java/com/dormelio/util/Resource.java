package com.dormelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A resource found beside the class of a context object.
 *
 */
public class Resource
{
	private final URL url;

	/**
	 * Creates a new Resource.
	 *
	 * @param context the object whose class the resource stands beside
	 * @param name the resource name, relative to that class
	 */
	public Resource(Object context, String name)
	{
		// A name without a leading "/" resolves in the package of the context's runtime class, so
		// a subclass elsewhere looks in its own package. The url is null when nothing is found.
		url = context.getClass().getResource(name);
	}

	/**
	 * return - <code>true</code> if the resource was found
	 */
	public boolean exists()
	{
		// length and save use the url unchecked, so call them only when this is true.
		return url != null;
	}

	/**
	 * Gets the size of the resource.
	 *
	 * @return the resource length in bytes
	 * @throws IOException if the resource could not be opened
	 */
	public long length() throws IOException
	{
		// Gives -1 when the connection does not report a length.
		return url.openConnection().getContentLengthLong();
	}

	/**
	 * Copies the resource to a file.
	 *
	 * @param path the file to write
	 * @throws IOException if the resource could not be copied
	 */
	public void save(String path) throws IOException
	{
		InputStream in = url.openStream();
		try
		{
			// Overwrites an existing file. The parent folder must already exist.
			Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// Closed even when the copy fails.
			in.close();
		}
	}
}

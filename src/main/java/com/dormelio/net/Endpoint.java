package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One accepted connection.
 *
 */
public class Endpoint
{
	/**
	 * This object owns the socket. Closing either returned stream also closes the socket.
	 */
	private final Socket socket;

	/**
	 * Creates a new Endpoint.
	 *
	 * @param socket the connected socket
	 */
	Endpoint(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * return - the stream to read from the peer
	 */
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	/**
	 * return - the stream to write to the peer
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	/**
	 * Closes the connection, ignoring errors.
	 */
	public void closeForce()
	{
		try
		{
			// Errors are swallowed so this can sit in cleanup paths. Closing an already closed
			// socket has no effect.
			socket.close();
		}
		catch (IOException ex)
		{
			//already closed
		}
	}
}

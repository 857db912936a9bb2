package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Listens for connections on the loopback address.
 *
 */
public class EndpointListener
{
	private final ServerSocket server;

	/**
	 * Creates a new EndpointListener.
	 *
	 * @param type the endpoint type; "direct" is a plain TCP server socket
	 * @param port the port to listen on, 0 for any free port
	 * @throws IOException if the socket could not be bound
	 */
	public EndpointListener(String type, int port) throws IOException
	{
		// Any other type, null included, fails here before a socket is bound.
		if (!"direct".equals(type))
			throw new IOException("Unsupported endpoint type - " + type);

		// Bound to loopback only, so other hosts cannot connect. The backlog of 1 keeps the queue
		// of waiting connections short.
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	/**
	 * return - the port listened on
	 */
	public int getLocalPort()
	{
		// With port 0 this is the free port the system picked, for handing to the peer.
		return server.getLocalPort();
	}

	/**
	 * Sets how long accept waits.
	 *
	 * @param timeout the time in milliseconds, 0 for no limit
	 * @throws IOException if the socket is closed
	 */
	public void setSoTimeout(int timeout) throws IOException
	{
		// When the time runs out, accept throws SocketTimeoutException, an IOException, and the
		// listener stays open.
		server.setSoTimeout(timeout);
	}

	/**
	 * Waits for one connection.
	 *
	 * @return the accepted connection
	 * @throws IOException if none came in time
	 */
	public Endpoint accept() throws IOException
	{
		return new Endpoint(server.accept());
	}

	/**
	 * Closes the listener, ignoring errors.
	 */
	public void closeForce()
	{
		try
		{
			server.close();
		}
		catch (IOException ex)
		{
			//already closed
		}
	}
}

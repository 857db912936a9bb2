/*
 * Checks the Message wire format by writing messages to an in-memory buffer and reading them back
 * with readMessage. The header and typed arguments must survive the round trip, and string lengths
 * must hold up to 0xFFFF. Unsupported argument values and overlong strings must be refused, and
 * input with an unknown type must read as null. BrowserMsg must render a message as text.
 */
package com.dormelio.browser.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MessageTest
{
	/**
	 * Writes msg into a byte buffer and returns a stream positioned at its first byte, ready for
	 * readMessage.
	 */
	private static DataInputStream written(Message msg) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		msg.writeMessage(new DataOutputStream(buf));
		return new DataInputStream(new ByteArrayInputStream(buf.toByteArray()));
	}

	@Test
	public void writtenMessageReadsBack() throws IOException
	{
		// The Long holds 0x7fffffff, which fits in 32 bits, so it is read back with getInt below.
		Message msg = Message.readMessage(written(new Message(
			BrowserMsg.B_WIN_CREATE, (short) 3, "fr\u00e9me", Integer.valueOf(-7),
			Boolean.TRUE, Long.valueOf(0x7fffffffL))));

		assertEquals(BrowserMsg.B_WIN_CREATE, msg.getMessageID());
		assertEquals(3, msg.getContext());
		assertEquals(4, msg.getArgCount());
		assertEquals("fr\u00e9me", msg.getString(0));
		assertEquals(-7, msg.getInt(1));
		assertEquals(true, msg.getBool(2));
		assertEquals(0x7fffffff, msg.getInt(3));

		//a length past 32767 is still a length
		String longest = new String(new char[0xFFFF]).replace('\0', 'x');
		// longest has 65535 chars, the largest a 16-bit length can hold; the string after it
		// checks that the reader stopped exactly at its end.
		msg = Message.readMessage(written(new Message(BrowserMsg.B_WEB_NAVIGATE,
			(short) 0, longest, "after")));
		assertEquals(longest, msg.getString(0));
		assertEquals("after", msg.getString(1));
	}

	@Test
	public void badArgumentsAndEncodingsAreRefused() throws IOException
	{
		// 1L << 32 is one past the 32-bit range, and a Double is not among the written types; each
		// must throw a RuntimeException.
		for (Object arg : new Object[] { Long.valueOf(1L << 32), Double.valueOf(1) })
		{
			try
			{
				written(new Message(BrowserMsg.B_WIN_SIZE, (short) 0, arg));
				fail("written: " + arg);
			}
			catch (RuntimeException expected)
			{
			}
		}

		//a string too long for its 16-bit length: nothing is written
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			// 65536 chars is one past 0xFFFF. The empty string before it is valid, yet the buffer
			// must stay empty, so the check has to run before anything is written.
			new Message(BrowserMsg.B_WEB_NAVIGATE, (short) 0, "",
				new String(new char[0x10000])).writeMessage(new DataOutputStream(buf));
			fail("written: a string of 65536 chars");
		}
		catch (RuntimeException expected)
		{
			assertEquals(0, buf.size());
		}

		byte[] unknownType = { 0, 1, 0, 0, 0, 1, 0, 9, 0 };
		// readMessage is expected to return null for this input rather than throw.
		assertNull(Message.readMessage(new DataInputStream(
			new ByteArrayInputStream(unknownType))));
	}

	@Test
	public void browserMsgNamesMessageAndArguments()
	{
		// The text is the message name, then the context, then the arguments in parentheses
		// separated by commas.
		assertEquals("Message[WebNavigate,2(left,about:blank)]",
			BrowserMsg.toString(new Message(BrowserMsg.B_WEB_NAVIGATE,
				(short) 2, "left", "about:blank")));
	}
}

package com.dormelio.browser.proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message to/from proxy.
 *
 */
public class Message
{
	/**
	 * Each argument is a 16-bit type tag and then its payload. All values are big-endian, as
	 * DataInput/DataOutputStream use.
	 */
	public static final short ENC_INT = 1; //1 (16 bit), 4 (32-bit)
	public static final short ENC_WSTR = 2; //2, n (length in chars)
	public static final short ENC_BOOL = 3; //3, 1 (byte)

	private short msgID;
	private short slot;
	Object[] args;

	/**
	 * Creates a new instance of Message.
	 *
	 * @param istr the input stream to read from
	 * @throws IOException if there was a problem reading the message
	 */
	public Message(DataInputStream istr) throws IOException
	{
		// The header is three shorts: message ID, slot, argument count. This order must match
		// writeMessage.
		msgID = istr.readShort();
		slot = istr.readShort();

		// The count is read signed, so a value above 32767 arrives negative, and the array
		// allocation throws.
		short nargs = istr.readShort();
		args = new Object[nargs];

		for (int i = 0; i < nargs; i++)
		{
			short type = istr.readShort();

			switch (type)
			{
			case ENC_INT: {
				args[i] = new Integer(istr.readInt());
				break;
			}
			case ENC_WSTR: {
				// The length is read unsigned, allowing up to 65535 chars. This matches the limit
				// checked in writeMessage.
				int len = istr.readUnsignedShort();
				char[] buf = new char[len];
				for (int c = 0; c < len; c++)
					buf[c] = istr.readChar();

				args[i] = new String(buf);

				break;
			}
			case ENC_BOOL: {
				byte b = istr.readByte();

				// Any nonzero byte reads as true.
				args[i] = (b == 0) ? Boolean.FALSE : Boolean.TRUE;
				break;
			}
			default:
				// An unknown tag gives no payload length, so the rest of the message can't be
				// skipped and the whole read fails.
				throw new RuntimeException("Unknown encoding type - " + type);
			}
		}
	}

	/**
	 * Creates a new instance of Message.
	 *
	 * @param msg the message type
	 * @param ctxt the message context (slot identifier)
	 */
	public Message(short msg, short ctxt)
	{
		msgID = msg;
		slot = ctxt;
		args = new Object[0];
	}

	/**
	 * Creates a new instance of Message.
	 *
	 * @param msg short message constant
	 * @param ctxt slot identifier
	 * @param arg0 an argument to add
	 */
	public Message(short msg, short ctxt, Object arg0)
	{
		msgID = msg;
		slot = ctxt;
		args = new Object[] { arg0 };
	}

	/**
	 * Creates a new instance of Message.
	 *
	 * @param msg short message constant
	 * @param ctxt slot identifier
	 * @param arg0 an argument to add
	 * @param arg1 an argument to add
	 */
	public Message(short msg, short ctxt, Object arg0, Object arg1)
	{
		msgID = msg;
		slot = ctxt;
		args = new Object[] { arg0, arg1 };
	}

	/**
	 * Creates a new instance of Message.
	 *
	 * @param msg short message constant
	 * @param ctxt slot identifier
	 * @param arg0 an argument to add
	 * @param arg1 an argument to add
	 * @param arg2 an argument to add
	 */
	public Message(short msg, short ctxt, Object arg0, Object arg1, Object arg2)
	{
		msgID = msg;
		slot = ctxt;
		args = new Object[] { arg0, arg1, arg2 };
	}

	/**
	 * Creates a new instance of Message.
	 *
	 * @param msg short message constant
	 * @param ctxt slot identifier
	 * @param arg0 an argument to add
	 * @param arg1 an argument to add
	 * @param arg2 an argument to add
	 * @param arg3 an argument to add
	 */
	public Message(short msg, short ctxt, Object arg0, Object arg1,
		Object arg2, Object arg3)
	{
		msgID = msg;
		slot = ctxt;
		args = new Object[] { arg0, arg1, arg2, arg3 };
	}

	/**
	 * return - message ID
	 */
	public short getMessageID()
	{
		return msgID;
	}

	/**
	 * return - slot context
	 */
	public short getContext()
	{
		return slot;
	}

	/**
	 * return - argument count
	 */
	public short getArgCount()
	{
		return (short) args.length;
	}

	/**
	 * Gets the indexed argument.
	 *
	 * @param idx the 0-based index of the argument to retrieve
	 * @return the indexed argument
	 */
	public Object getArg(int idx)
	{
		return args[idx];
	}

	/**
	 * Gets the indexed integer argument.
	 *
	 * @param idx the 0-based index of the integer argument to retrieve
	 * @return the indexed integer argument
	 */
	public int getInt(int idx)
	{
		// This works only on Integer arguments. A Long given to a constructor stays a Long here,
		// so the cast throws, although it is sent as ENC_INT.
		return ((Integer) args[idx]).intValue();
	}

	/**
	 * Gets the indexed boolean argument.
	 *
	 * @param idx the 0-based index of the boolean argument to retrieve
	 * @return <code>true</code> if the indexed argument is boolean
	 *         <code>true</code>
	 */
	public boolean getBool(int idx)
	{
		return ((Boolean) args[idx]).booleanValue();
	}

	/**
	 * Gets the indexed string argument.
	 *
	 * @param idx the 0-based index of the string argument to retrieve
	 * @return the indexed string argument
	 */
	public String getString(int idx)
	{
		return (String) args[idx];
	}

	/**
	 * Reads an encoded message.
	 *
	 * @param istr where to read the message from
	 * @return the message (or null if the message could not be read)
	 */
	public static Message readMessage(DataInputStream istr)
	{
		try
		{
			// Every failure, whether end of stream, short read or unknown tag, becomes null.
			// Callers can't tell these cases apart.
			return new Message(istr);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Write the message data to the specified output stream. See
	 * {@link com.dormelio.browser.proxy.BrowserMsg}for message information.
	 *
	 * @param ostr where to write the message
	 * @throws IOException if there were problems writing the message
	 */
	public void writeMessage(DataOutputStream ostr) throws IOException
	{
		//a string length must fit in 16 bits; refuse before writing anything
		for (int i = 0; i < args.length; i++)
			if ((args[i] instanceof String) && (((String) args[i]).length() > 0xFFFF))
				throw new RuntimeException("String message arg exceeding 65535 chars not supported");

		//write the ID and the contextIDs
		ostr.writeShort(msgID);
		// The ID and slot are written as shorts and read back with readShort, so negative slots
		// keep their sign.
		ostr.writeShort(slot);

		//write the number of arguments
		ostr.writeShort(args.length);

		//write the arguments
		for (int i = 0; i < args.length; i++)
		{
			// Unsupported types, null arguments (getClass throws) and out-of-range Longs are only
			// detected here. By then the header and earlier arguments are already written.
			Object obj = args[i];

			if (obj instanceof String)
			{
				String str = (String) obj;

				ostr.writeShort(ENC_WSTR);
				// The length check above makes sure these 16 bits hold the whole length.
				ostr.writeShort(str.length());
				for (int c = 0; c < str.length(); c++)
					ostr.writeShort(str.charAt(c));
			}
			else if (obj instanceof Integer)
			{
				Integer in = (Integer) obj;

				ostr.writeShort(ENC_INT);
				ostr.writeInt(in.intValue());
			}
			else if (obj instanceof Long)
			{
				long longVal = ((Long) obj).longValue();
				int intVal = (int) longVal;
				// Narrowing round trip: 0x100000000L becomes 0 and is refused, while -1L stays -1
				// and is sent.
				if (longVal != intVal)
				{
					throw new RuntimeException(
						"Long message arg exceeding int range not supported: 0x"
							+ Long.toHexString(longVal));
				}
				ostr.writeShort(ENC_INT);
				ostr.writeInt(intVal);
			}
			else if (obj instanceof Boolean)
			{
				Boolean b = (Boolean) obj;

				ostr.writeShort(ENC_BOOL);
				ostr.writeByte(b.booleanValue() ? 1 : 0);
			}
			else
				throw new RuntimeException("Invalid argument - "
					+ obj.getClass().getName());
		}
	}

	/**
	 * Converts this message to a string representation.
	 *
	 * @return a string representation of this message
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("Message[");
		// This prints the numeric ID. BrowserMsg.toString(Message) gives the name instead.
		buf.append(msgID);
		buf.append(",");
		buf.append(slot);
		buf.append("(");

		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				buf.append(",");

			buf.append(args[i]);
		}

		buf.append(")]");

		return buf.toString();
	}
}

/*
 * Defines the short IDs of the messages exchanged with the browser proxy, and turns IDs and whole
 * messages into readable text. IDs are grouped by their high byte: 0x00 application, 0x01 window,
 * 0x02 web control and 0x03 information. In each group, the low byte 0xFF is the failure or error
 * code.
 */
package com.dormelio.browser.proxy;

/**
 * Browser messages.
 *
 */
public class BrowserMsg
{
	//general (application)
	public static final short B_APP_INIT = 0x0001;
	public static final short B_APP_SHUTDOWN = 0x0002;
	public static final short B_APP_FAIL = 0x00FF;

	//window
	public static final short B_WIN_CREATE = 0x0101;
	public static final short B_WIN_CREATED = 0x0102;
	public static final short B_WIN_DELETE = 0x0103;
	public static final short B_WIN_SIZE = 0x0104;
	public static final short B_WIN_POPUPS = 0x0105;
	public static final short B_WIN_ERROR = 0x01FF;

	//web control message
	public static final short B_WEB_NAVIGATE = 0x0201;
	public static final short B_WEB_BACK = 0x0202;
	public static final short B_WEB_FORWARD = 0x0203;
	public static final short B_WEB_STOP = 0x0204;
	public static final short B_WEB_ERROR = 0x02FF;

	//information
	public static final short B_INFO_NAVIGATE = 0x0301;
	public static final short B_INFO_NAV_DONE = 0x0302;
	public static final short B_INFO_STATUS = 0x0303;
	public static final short B_INFO_TITLE = 0x0304;
	public static final short B_INFO_BACK = 0x0305;
	public static final short B_INFO_FWD = 0x0306;
	public static final short B_INFO_NAV_ERR = 0x03FF;

	/**
	 * Translates a message to a textual form.
	 *
	 * @param msg the message to translate
	 * @return the textual form representing the message
	 */
	public static String toString(Message msg)
	{
		StringBuffer buf = new StringBuffer();

		buf.append("Message[");
		// Shows the symbolic name instead of the raw number, which Message.toString prints, so an
		// ID of 0x0201 appears as WebNavigate.
		buf.append(BrowserMsg.toString(msg.getMessageID()));
		buf.append(",");
		buf.append(msg.getContext());
		buf.append("(");

		// Arguments are separated by commas with no trailing comma, so a message with no arguments
		// gives empty parentheses, e.g. Message[WinDelete,3()].
		for (int i = 0; i < msg.getArgCount(); i++)
		{
			if (i > 0)
				buf.append(",");

			// StringBuffer.append(Object) prints a null argument as "null" rather than failing.
			buf.append(msg.getArg(i));
		}

		buf.append(")]");

		return buf.toString();
	}

	/**
	 * Converts a message ID to text.
	 *
	 * @param id the id to convert to text
	 * @return the text representation of the specified message ID
	 */
	public static String toString(short id)
	{
		switch (id)
		{
		case B_APP_INIT:
			return "AppInit";
		case B_APP_SHUTDOWN:
			return "AppShutdown";
		case B_APP_FAIL:
			return "AppFail";

		case B_WIN_CREATE:
			return "WinCreate";
		case B_WIN_CREATED:
			return "WinCreated";
		case B_WIN_DELETE:
			return "WinDelete";
		case B_WIN_SIZE:
			return "WinSize";
		case B_WIN_POPUPS:
			return "WinPopupSuppress";
		case B_WIN_ERROR:
			return "WinError";

		case B_WEB_NAVIGATE:
			return "WebNavigate";
		case B_WEB_BACK:
			return "WebBack";
		case B_WEB_FORWARD:
			return "WebForward";
		case B_WEB_STOP:
			return "WebStop";
		case B_WEB_ERROR:
			return "WebError";

		case B_INFO_NAVIGATE:
			return "InfoNavigate";
		case B_INFO_NAV_DONE:
			return "InfoNavDone";
		case B_INFO_STATUS:
			return "InfoStatus";
		case B_INFO_TITLE:
			return "InfoTitle";
		case B_INFO_BACK:
			return "InfoBack";
		case B_INFO_FWD:
			return "InfoForward";
		case B_INFO_NAV_ERR:
			return "InfoNavErr";

		// An ID that is not declared above, such as 0x0400, lands here instead of throwing, so an
		// unexpected message still converts to text.
		default:
			return "** UNKNOWN **";
		}
	}
}

package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneImpl;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.gui.GuiUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Embeds a browser window run by a helper process, which is reached through the shared
 * ProxyManager. Messages to and from the helper are keyed by this pane's slot.
 */
public class ProxyBrowserPaneImpl extends BrowserPaneImplAdapter implements
	BrowserPaneImpl, ProxyMsgHandler
{
	/**
	 * Shared by all panes. It stays null if setup fails before it is created, and then available
	 * stays false.
	 */
	static ProxyManager mgr;
	static boolean available = false;
	private static final String HELPER = "eLiveBrowser.exe";
	static
	{
		try
		{
			Object context = new Object()
			{
			};
			Resource rsrc = new Resource(context, HELPER);

			if (!rsrc.exists())
				throw new RuntimeException();

			//find an available temp dir
			File tmpDir = Platform.getTempDir();
			File helper = null;
			File exeDir = null;
			// Tries eLiveBrowser0.tmp to eLiveBrowser8.tmp, clearing each where possible, and uses
			// the first that no longer exists. If none can be removed, exeDir stays null, mkdir
			// throws, and the catch below leaves the proxy unavailable.
			for (int i = 0; i < 9; i++)
			{
				File subdir = new File(tmpDir, "eLiveBrowser" + i + ".tmp");

				if (subdir.exists() && subdir.isDirectory())
				{
					//try to remove contents
					helper = new File(subdir, HELPER);
					// Deleting fails while the helper file is in use, and then the directory can't
					// be removed either.
					helper.delete();
				}

				subdir.delete();

				//take the first dir that could be removed
				if (exeDir == null && !subdir.exists())
				{
					exeDir = subdir;
				}
			}

			//create the new dir
			exeDir.mkdir();

			//make sure that we have an extracted copy
			helper = new File(exeDir, HELPER);

			try
			{
				rsrc.save(helper.getPath());
				helper.setExecutable(true);
				helper.deleteOnExit();
			}
			catch (IOException ex)
			{
				// A failed save is accepted when a file of the resource's length is already there.
				// Size is the only check made.
				if (helper.length() != rsrc.length())
					throw ex;
				//else, we have an existing copy that is the correct size
			}

			//prep the proxy manager
			mgr = new ProxyManager(helper);
			available = mgr.isAvailable();
		}
		catch (Throwable t)
		{
			// Any failure disables the proxy, and the constructor then throws.
			available = false;
		}
	}

	/**
	 * A queued or loaded frame navigation. "" names the main frame, and stInsert may change url in
	 * place.
	 */
	static class Pair
	{
		public String frm;
		public String url;

		public Pair(String f, String u)
		{
			frm = f;
			url = u;
		}
	}

	//--------------------------
	// Instance
	//--------------------------
	private final Runnable repaintAction;
	private Canvas canvas;
	/**
	 * -1 means no slot: before addNotify, or after removeNotify or dispose. Messages are only sent
	 * while slot is 0 or more, except from the B_WIN_CREATED and reconnect paths.
	 */
	private short slot = -1;
	private Object handle;
	private boolean popupSuppression = true;

	//--------------------------
	// Proxy state information
	//--------------------------
	private Object stateLock = new Object();
	/**
	 * Guards all st* fields, slot, handle and popupSuppression. stCurrent is the main page to
	 * restore. stFrameContents holds frames loaded since that page, and stPending holds
	 * navigations not yet sent.
	 */
	private String stCurrent = null;
	private String stNavigatingTo = null;
	private LinkedList stFrameContents = new LinkedList();
	private LinkedList stPending = new LinkedList();
	private boolean stIsNavigating = false;

	/**
	 * Creates a new ProxyBrowserPaneImpl object.
	 */
	public ProxyBrowserPaneImpl()
	{
		// Construction fails unless the helper is available and the platform exposes native window
		// handles.
		if (available && GuiUtils.hasWindowHandles())
		{
			repaintAction = new Runnable()
			{
				public void run()
				{
					if (canvas != null)
						canvas.invalidate();
				}
			};

			canvas = new Canvas()
			{
				public void addNotify()
				{
					// super.addNotify comes first so the native peer exists before its handle is
					// read.
					super.addNotify();

					synchronized (stateLock)
					{
						//*** add the slot
						slot = mgr.acquireSlot(ProxyBrowserPaneImpl.this);

						handle = GuiUtils.getWindowHandle(canvas);

						Message msg = new Message(BrowserMsg.B_WIN_CREATE,
							slot, handle, Boolean.valueOf(popupSuppression));
						mgr.transmit(msg);

						//send any pending navigations
						sendPending();
					}
				} // addNotify

				public void removeNotify()
				{
					// Only the slot is released here. B_WIN_DELETE is sent only by dispose.
					super.removeNotify();

					synchronized (stateLock)
					{
						//*** remove the slot
						mgr.releaseSlot(ProxyBrowserPaneImpl.this, slot);
						slot = -1;
					}
				} // removeNotify
			};

			canvas.addComponentListener(new ComponentListener()
				{
					public void componentResized(ComponentEvent e)
					{
						synchronized (stateLock)
						{
							// Resizes without a slot are dropped. B_WIN_CREATED and onReconnect
							// resend the size.
							if (slot >= 0)
							{
								Message msg = new Message(
										BrowserMsg.B_WIN_SIZE, slot,
										new Integer(canvas.getWidth()),
										new Integer(canvas.getHeight()));
								mgr.transmit(msg);
							}
						}
					}

					public void componentMoved(ComponentEvent e)
					{
					}

					public void componentShown(ComponentEvent e)
					{
					}

					public void componentHidden(ComponentEvent e)
					{
					}
				});
		}
		else
			throw new RuntimeException("ProxyBrowserPane is not available.");
	}

	/**
	 * Returns the component to be embedded into the browser pane.
	 *
	 * @return the associated component (or null if none)
	 */
	public Component getComponent()
	{
		return canvas;
	}

	/**
	 * Indicates that this browser pane implementation supports
	 * programmatic frame control.
	 *
	 * @return <code>true</code> if frame control is supported,
	 *         <code>false</code> otherwise
	 */
	public boolean hasFrameSupport()
	{
		return true;
	}

	/**
	 * Opens the specified url. No assumptions will be made to
	 * create a fully qualified URL.
	 *
	 * @param url the url to open
	 */
	public void openURL(String url)
	{
		openURL(null, url);
	}

	/**
	 * Opens the specified url in the specified frame. No assumptions will be
	 * made to create a fully qualified URL.
	 *
	 * @param frame the destination frame
	 * @param url the url to open
	 */
	public void openURL(String frame, String url)
	{
		if (frame == null)
			frame = "";

		//check to see if this is the main frame going
		boolean main = frame.equals("");

		synchronized (stateLock)
		{
			//if navigation is pending or we aren't ready for nav yet,
			//then queue the request for later
			if ((stIsNavigating && !main) || (slot < 0))
			{
				if (main)
				{
					//the queued page replaces the current one
					stPending.clear();
					// Clearing stCurrent stops B_WIN_CREATED and onReconnect from resending the
					// page being replaced.
					stCurrent = null;
				}

				if (ProxyDebug.NAVIGATION.show())
					LogSupport.message(this, "openURL",
						"Pending navigate to '" + url + "' in '" + frame + "'");

				stPending.addLast(new Pair(frame, url));
			}
			else
			{
				if (main)
				{
					stCurrent = url;
					stFrameContents.clear();
					stPending.clear();

					//after we navigate, we will send queued items
					stIsNavigating = true;
					// Only the helper's B_INFO_NAVIGATE for the main frame sets this.
					// B_INFO_NAV_DONE must match it before the queue is sent.
					stNavigatingTo = null;
				}
				else
				{
					//update the pending information
					ProxyBrowserPaneImpl.stInsert(stFrameContents, frame, url);
				}

				if (ProxyDebug.NAVIGATION.show())
					LogSupport.message(this, "openURL", "Navigate to '" + url
						+ "' in '" + frame + "'");

				Message msg = new Message(BrowserMsg.B_WEB_NAVIGATE, slot,
						frame, url);
				mgr.transmit(msg);
			}
		}
	}

	/**
	 * Goes forward in the browser history. This is only valid after
	 * <code>goBack</code> has been called in the browser.
	 */
	public void goForward()
	{
		synchronized (stateLock)
		{
			//send if we are synced
			if (slot >= 0)
			{
				//send message
				mgr.transmit(new Message(BrowserMsg.B_WEB_FORWARD, slot));

				//expect/wait for navigation to complete
				stIsNavigating = true;
			}

			//clear pending information
			stFrameContents.clear();
			stPending.clear();

			stNavigatingTo = null;
		}
	}

	/**
	 * Goes back in the browser history. This is only valid if one has
	 * already navigated to a URL.
	 */
	public void goBack()
	{
		synchronized (stateLock)
		{
			//send if we are synced
			if (slot >= 0)
			{
				//send message
				mgr.transmit(new Message(BrowserMsg.B_WEB_BACK, slot));

				//expect/wait for navigation to complete
				stIsNavigating = true;
			}

			//clear pending
			stFrameContents.clear();
			stPending.clear();

			stNavigatingTo = null;
		}
	}

	/**
	 * Stops any URL retrieval (image, text, etc.) that might be happening.
	 */
	public void stop()
	{
		synchronized (stateLock)
		{
			//only do work if we are synced
			if (slot >= 0)
			{
				//cancel anything in progress
				mgr.transmit(new Message(BrowserMsg.B_WEB_STOP, slot));

				//navigate to nothing
				mgr.transmit(new Message(BrowserMsg.B_WEB_NAVIGATE, slot, "",
						"about:blank"));
				// stPending is kept here, unlike goBack and goForward. The queue is sent once the
				// helper reports the blank page navigated and then completed.
				stIsNavigating = true;
			}

			//clear state information
			stCurrent = null;
			stFrameContents.clear();
			stNavigatingTo = null;
		}
	}

	/**
	 * Release any resources used by the "implementation" if necessary.
	 */
	public void dispose()
	{
		synchronized (stateLock)
		{
			if (slot >= 0)
			{
				mgr.transmit(new Message(BrowserMsg.B_WIN_DELETE, slot));
				mgr.releaseSlot(this, slot);
				slot = -1;

				stCurrent = null;
			}
		}
	}

	/**
	 * Invalidates the browser canvas on the event thread.
	 */
	public void repaintContent()
	{
		SwingRunnerSupport.invokeOnEventThread(repaintAction);
	}

	public boolean isPropertySupported(String property)
	{
		if ("browser.popups".equals(property))
			return true;

		return super.isPropertySupported(property);
	}

	public void setProperty(String property, Object value)
	{
		// The lock order is propsLock first, then stateLock. Taking them in the other order
		// elsewhere could deadlock.
		synchronized (propsLock)
		{
			if ("browser.popups".equals(property))
			{
				synchronized (stateLock)
				{
					// A value that is not a Boolean throws ClassCastException.
					setPopupSuppression(((Boolean) value).booleanValue());
				}
			}

			super.setProperty(property, value);
		}
	}

	/**
	 * Gets the initialization state of the implementation.
	 *
	 * @return the implementation initialization state
	 */
	public byte getInitState()
	{
		// 1 when available, -1 otherwise. B_APP_FAIL can change this after construction.
		return (available) ? (byte) 1 : (byte) -1;
	}

	/**
	 * Processes callback messages from the proxy process.
	 *
	 * @param msg the message to process
	 */
	public void onMessage(Message msg)
	{
		String url;
		switch (msg.getMessageID())
		{
		case BrowserMsg.B_WIN_CREATED: {
			synchronized (stateLock)
			{
				//*** resend current URL if there is one
				if (stCurrent != null)
				{
					// The helper has (re)created the window, so the current page and size are
					// pushed again.
					Message m = new Message(BrowserMsg.B_WEB_NAVIGATE, slot, "",
							stCurrent);
					mgr.transmit(m);
				}

				//*** resend window size
				Message bounds = new Message(BrowserMsg.B_WIN_SIZE, slot,
						new Integer(canvas.getWidth()),
						new Integer(canvas.getHeight()));
				mgr.transmit(bounds);
			}

			break;
		}
		case BrowserMsg.B_INFO_NAVIGATE: {
			String frame = msg.getString(0);
			url = msg.getString(1);

			//*** determine how to handle the navigation
			//skip browser-originated special navigation
			if (url.startsWith("res:"))
			{
				//res: URLs are internal browser pages; show any embedded
				//http URL, otherwise clear out the URL label
				int index = url.indexOf("http");
				if (index > 0)
				{
					url = url.substring(index);
					fireSetCurrentURL(url);
				}
				else
				{
					fireSetCurrentURL(" ");
				}
				break;
			}
			//javascript code -- ignore JavaScript
			else if (url.startsWith("javascript:"))
				break;

			// Null and "" both mean the main frame.
			if ((frame == null) || frame.equals(""))
				frame = null;

			if (ProxyDebug.NAVIGATION.show())
				LogSupport.message(this, "onMessage", "Notify: '" + url
					+ "' in '" + frame + "'");

			if (frame == null)
			{
				//main navigation
				fireOnNavigate(url);
				// Listeners are called outside stateLock.
				fireSetCurrentURL(url);

				//update the current URL
				synchronized (stateLock)
				{
					// Marks the URL whose completion ends the main navigation.
					stNavigatingTo = url;
					stCurrent = url;
				}
			}
			else
			{
				//sub-frame navigation
				fireOnNavigate(frame, url);
			}

			break;
		}
		case BrowserMsg.B_INFO_NAV_DONE: {
			synchronized (stateLock)
			{
				//*** update status
				url = msg.getString(0);

				if (ProxyDebug.NAVIGATION.show())
					LogSupport.message(this, "onMessage", "Completed '" + url
						+ "'");

				//only completion of the expected main navigation releases
				//the queued navigations
				if (stIsNavigating && url.equals(stNavigatingTo))
				{
					//main navigation complete
					stIsNavigating = false;
					sendPending();
				}
			}

			break;
		}
		case BrowserMsg.B_INFO_TITLE: {
			fireSetPageTitle(msg.getString(0));

			break;
		}
		case BrowserMsg.B_INFO_BACK: {
			fireSetBackEnabled(msg.getBool(0));

			break;
		}
		case BrowserMsg.B_INFO_FWD: {
			fireSetFwdEnabled(msg.getBool(0));

			break;
		}
		case BrowserMsg.B_APP_FAIL: {
			// available is static, so this disables every pane, and later constructions throw.
			available = false;

			break;
		}
		}
	}

	/**
	 * Sends all pending navigations while the window has a slot.
	 */
	private void sendPending()
	{
		// Callers hold stateLock. If the slot is lost, the remaining items stay queued.
		while (!stPending.isEmpty() && (slot >= 0))
		{
			Pair p = (Pair) stPending.removeFirst();

			if (ProxyDebug.NAVIGATION.show())
				LogSupport.message(this, "sendPending", "navigate to '" + p.url
					+ "' in '" + p.frm + "'");

			Message m = new Message(BrowserMsg.B_WEB_NAVIGATE, slot, p.frm,
					p.url);
			mgr.transmit(m);
		} // while has pending
	} // sendPending

	/**
	 * Restores the slot state after the proxy reconnects.
	 */
	public void onReconnect()
	{
		synchronized (stateLock)
		{
			//*** do not do anything if we have not been activated
			if (handle == null)
			{
				//nothing to restore yet
				return;
			}

			//report
			if (ProxyDebug.HELPER.show())
				LogSupport.message(this, "onReconnect", "reconnecting slot "
					+ slot);

			//*** tell the proxy to re-create the slot
			Message msg = new Message(BrowserMsg.B_WIN_CREATE, slot, handle,
					Boolean.valueOf(popupSuppression));
			mgr.transmit(msg);

			//size
			msg = new Message(BrowserMsg.B_WIN_SIZE, slot, new Integer(
						canvas.getWidth()), new Integer(canvas.getHeight()));
			mgr.transmit(msg);

			//*** change the pending navigation to a sequence or just
			//    resend the last one
			boolean pushContents = false;
			if (stPending.isEmpty())
			{
				//send state
				pushContents = true;
			}
			else
			{
				Pair p = (Pair) stPending.getFirst();
				pushContents = !p.frm.equals("");
			}

			pushContents &= (stCurrent != null);

			//*** restore the last page information
			if (pushContents)
			{
				//restore state & pending
				msg = new Message(BrowserMsg.B_WEB_NAVIGATE, slot, "", stCurrent);
				mgr.transmit(msg);

				stIsNavigating = true;
				stNavigatingTo = null;
				// The clone is shallow: stInsert's url changes to shared Pairs also show in
				// stFrameContents.
				LinkedList newPending = (LinkedList) stFrameContents.clone();

				//append pending items, replacing entries for the same frame
				Iterator i = stPending.iterator();
				while (i.hasNext())
				{
					Pair p = (Pair) i.next();
					stInsert(newPending, p.frm, p.url);
				}

				//swap to match queue
				stPending = newPending;
			}
		} // synchronized
	} // onReconnect

	/**
	 * Inserts an entry by frame name, updating the url in the frame
	 * or adding the instance.
	 *
	 * @param l the list of frame/url pairs
	 * @param frm the frame name
	 * @param url the url for the frame
	 */
	private static void stInsert(LinkedList l, String frm, String url)
	{
		Iterator i = l.iterator();
		while (i.hasNext())
		{
			Pair p = (Pair) i.next();
			if (frm.equals(p.frm))
			{
				//update it
				i.remove();
				p.url = url;
				l.addLast(p);

				return;
			}
		}

		//add the frame
		l.addLast(new Pair(frm, url));
	}

	/**
	 * Shuts down the application.
	 */
	public static void shutdown()
	{
		mgr.shutdown();
	}

	/**
	 * Sets the popup suppression mode. If <code>true</code>, popup browser
	 * windows are suppressed. If <code>false</code>, popup windows are allowed.
	 *
	 * @param suppress <code>true</code> to suppress popups, <code>false</code>
	 *        to allow them
	 */
	private void setPopupSuppression(boolean suppress)
	{
		if (ProxyDebug.POPUPS.show())
			LogSupport.message(this, "setPopupSuppression", "suppress="
				+ suppress);

		//set our internal value and send it down if we are already created
		popupSuppression = suppress;

		// The caller holds stateLock. Without a slot, the value is only stored and goes out with
		// the next B_WIN_CREATE.
		if (slot >= 0)
		{
			//update the existing window
			Message msg = new Message(BrowserMsg.B_WIN_POPUPS, slot, Boolean
					.valueOf(suppress));
			mgr.transmit(msg);
		}
	}
}

/*
 * Exercises ProxyManager directly, using the helper file that ProxyBrowserPaneImpl extracted.
 * Handler queues every delivered message and counts reconnects. The tests cover the slot limit,
 * routing of answers to slots by context, slot release and reuse, and restart of a killed helper.
 * They also check that no reconnect follows either shutdown method, and that a path that is not a
 * program leaves the manager unavailable.
 */
package com.dormelio.browser.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProxyManagerTest
{
	/** A slot handler as a caller of the library hands it in */
	static class Handler implements ProxyMsgHandler
	{
		/**
		 * A blocking queue lets the test thread poll with a timeout while messages arrive on the
		 * manager's thread.
		 */
		final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		/**
		 * Starts with no permits; each onReconnect adds one, so tests can wait for it or count it.
		 */
		final Semaphore reconnects = new Semaphore(0);

		public void onMessage(Message msg)
		{
			messages.add(msg);
		}

		public void onReconnect()
		{
			reconnects.release();
		}
	}

	/** The helper as the library extracts it */
	private static File helper()
	{
		// The manager's path is only trusted for use once the pane class reports itself available.
		assertTrue(ProxyBrowserPaneImpl.available);
		return ProxyBrowserPaneImpl.mgr.path;
	}

	@Test
	public void routesAnswersToSlotHandlers() throws Exception
	{
		// With a limit of two slots, the third acquireSlot below must throw.
		ProxyManager mgr = new ProxyManager(helper(), 2);
		try
		{
			assertTrue(mgr.isAvailable());
			Handler handler = new Handler();
			short slot = mgr.acquireSlot(handler);
			mgr.acquireSlot(new Handler());
			try
			{
				mgr.acquireSlot(new Handler());
				fail("acquired past the slot count");
			}
			catch (RuntimeException ex)
			{
				assertEquals("No more proxy slots available", ex.getMessage());
			}

			Message blank = new Message(BrowserMsg.B_WEB_NAVIGATE, slot, "", "about:blank");
			mgr.transmit(blank);
			Message answer = handler.messages.poll(10, TimeUnit.SECONDS);
			assertEquals(BrowserMsg.B_INFO_NAVIGATE, answer.getMessageID());
			assertEquals(slot, answer.getContext());
			// Intermediate answers are skipped until the navigation reports done.
			while (answer.getMessageID() != BrowserMsg.B_INFO_NAV_DONE)
				answer = handler.messages.poll(10, TimeUnit.SECONDS);

			//sent on a released slot, the second page never reaches the
			//helper, so going back finds nothing and only the window answers
			mgr.releaseSlot(handler, slot);
			mgr.transmit(blank);
			// The released slot must be handed out again with the same number.
			assertEquals(slot, mgr.acquireSlot(handler));
			mgr.transmit(new Message(BrowserMsg.B_WEB_BACK, slot));
			mgr.transmit(new Message(BrowserMsg.B_WIN_CREATE, slot, Integer.valueOf(1)));
			answer = handler.messages.poll(10, TimeUnit.SECONDS);
			assertEquals(BrowserMsg.B_WIN_CREATED, answer.getMessageID());
		}
		finally
		{
			mgr.shutdown();
		}
	}

	@Test
	public void respawnsDeadHelperUntilShutdown() throws Exception
	{
		ProxyManager mgr = new ProxyManager(helper(), 2);
		Handler handler = new Handler();
		mgr.acquireSlot(handler);

		mgr.proc.destroy();
		// Waits up to 30 seconds for the restarted helper to trigger onReconnect.
		assertTrue(handler.reconnects.tryAcquire(30, TimeUnit.SECONDS));
		assertTrue(mgr.isAvailable());

		for (int method : new int[] { ProxyManager.STOP_KILL, ProxyManager.STOP_CLOSE })
		{
			if (method == ProxyManager.STOP_CLOSE)
			{
				// The first manager was shut down in the previous pass, so STOP_CLOSE needs a
				// fresh one.
				mgr = new ProxyManager(helper(), 2);
				mgr.acquireSlot(handler);
			}
			Thread listener = mgr.thread;
			assertTrue(mgr.shutdown(method));
			listener.join(30000);
			assertFalse(listener.isAlive());
			// The earlier permit was taken by tryAcquire, so any permit here would mean a
			// reconnect after shutdown.
			assertEquals(0, handler.reconnects.availablePermits());
		}
	}

	@Test
	public void pathThatIsNotAProgramLeavesManagerUnavailable()
	{
		// The constructor must not throw for a bad path; it only reports unavailable.
		assertFalse(new ProxyManager(new File("no-such-helper")).isAvailable());
	}
}

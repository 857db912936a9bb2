/*
 * Runs each pane operation against the real helper with the pane inside an AWT frame. Results are
 * checked through text captured from System.err. With browser.proxy.messages set, XMIT/RECV lines
 * appear there, and each pane's EventPrinter writes its events to the same buffer. The class setup
 * swaps System.err for that buffer once. Each test clears it, builds a fresh pane in a 300x200
 * frame, drives the pane, and waits with await for expected lines in order. The manager in
 * ProxyBrowserPaneImpl.mgr is shared by all tests, which is why disposeAndShutdown replaces it
 * afterwards.
 */
package com.dormelio.browser.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the pane, in a shown Frame, with the stand-in helper. What only
 * shows on the wire is read from the library's own XMIT/RECV log; the
 * listener's events are printed into the same log, so their order counts.
 */
public class ProxyBrowserPaneImplTest
{
	/**
	 * Written from several threads; ByteArrayOutputStream synchronizes write, toString and reset,
	 * so await always reads whole writes.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private static PrintStream stderr;
	private static String pageA, pageB;

	private ProxyBrowserPaneImpl pane;
	private Frame frame;

	@BeforeClass
	public static void logMessages() throws IOException
	{
		pageA = page("Page A");
		pageB = page("Page B");
		// Set before the first pane exists, so the message trace is captured from the start.
		System.setProperty("browser.proxy.messages", "true");
		stderr = System.err;
		// Autoflush makes each println reach the buffer immediately, where await can see it.
		System.setErr(new PrintStream(log, true));
	}

	@AfterClass
	public static void restoreLog()
	{
		System.setErr(stderr);
		System.clearProperty("browser.proxy.messages");
	}

	/**
	 * Writes a minimal HTML file whose title is the argument and returns its file: URI for use as
	 * a url; the file is deleted at JVM exit.
	 */
	private static String page(String title) throws IOException
	{
		File f = File.createTempFile("page", ".html");
		f.deleteOnExit();
		Files.write(f.toPath(), ("<html><head><title>" + title
			+ "</title></head></html>").getBytes("UTF-8"));
		return f.toURI().toString();
	}

	/** Waits until the log holds the texts, in this order */
	private static void await(String... texts) throws InterruptedException
	{
		// 20-second deadline shared by the whole wait, not per text.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			String s = log.toString();
			int at = 0;
			// Each text is searched from the end of the previous match, and a miss sets at to -1,
			// which also ends the loop. Example: texts "a", "b" in "ba" find "a" at 1, then search
			// for "b" from 2 and miss, so await keeps polling.
			for (int i = 0; i < texts.length && at >= 0; i++)
				at = (at = s.indexOf(texts[i], at)) < 0 ? -1 : at + texts[i].length();
			if (at >= 0)
				return;
			// Fails only after the deadline, putting the whole log in the message to show what did
			// arrive.
			assertTrue("waited for " + Arrays.toString(texts) + " in:\n" + s,
				System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Before
	public void createPane()
	{
		// Cleared before the pane is built, so lines from an earlier test's threads cannot satisfy
		// this test's waits.
		log.reset();
		pane = new ProxyBrowserPaneImpl();
		pane.addBrowserPaneListener(new BrowserPaneExample.EventPrinter(System.err));
		frame = new Frame();
		frame.add(pane.getComponent());
		// The frame is not shown yet: tests call show, and some first issue calls that must wait
		// for the window.
		frame.setSize(300, 200);
	}

	@After
	public void disposePane()
	{
		pane.dispose();
		frame.dispose();
	}

	private void show() throws InterruptedException
	{
		frame.setVisible(true);
		// show returns only once the helper has reported the window created.
		await("RECV: Message[WinCreated,0()]");
	}

	@Test
	public void create() throws InterruptedException
	{
		show();
		assertEquals(1, pane.getInitState());
		Component c = pane.getComponent();
		// Built from the component's size after layout, so the expected WinSize matches whatever
		// the frame gave it.
		String size = "XMIT: Message[WinSize,0(" + c.getWidth() + "," + c.getHeight() + ")]";
		await("RECV: Message[WinCreated,0()]", size);

		//a window created again gets the current page and its size again
		pane.openURL(pageA);
		await("title: Page A");
		frame.remove(c);
		frame.add(c);
		// Removing and re-adding the component creates the window again. The page is sent again
		// after WinCreated, followed by the size, and only then does the navigation finish.
		await("XMIT: Message[WebNavigate,0(," + pageA + ")]",
			"RECV: Message[WinCreated,0()]",
			"XMIT: Message[WebNavigate,0(," + pageA + ")]", size,
			"RECV: Message[InfoNavDone,0(" + pageA + ")]");

		//a removed window gives up its slot: the pane that takes it gets
		//nothing of this one, whose page opened meanwhile waits for its window
		frame.remove(c);
		log.reset();
		ProxyBrowserPaneImpl other = new ProxyBrowserPaneImpl();
		frame.add(other.getComponent());
		await("RECV: Message[WinCreated,0()]");
		pane.openURL(pageB);
		frame.remove(other.getComponent());
		other.dispose();
		// The other pane's slot received no navigation, and pageB, opened while c had no window,
		// has not been sent yet.
		assertFalse(log.toString().contains("WebNavigate"));
		frame.add(c);
		await("XMIT: Message[WebNavigate,0(," + pageB + ")]",
			"RECV: Message[WinCreated,0()]", size, "title: Page B");
		// The log was cleared before this part, so pageA must not reappear: the recreated window
		// gets only the latest page.
		assertFalse(log.toString().contains(pageA));
	}

	@Test
	public void mainNavigation() throws InterruptedException
	{
		show();
		pane.openURL(pageA);
		await("navigate: " + pageA, "current url: " + pageA, "title: Page A");
	}

	@Test
	public void frameNavigationWaitsForWindowAndMainPage() throws InterruptedException
	{
		// Issued before the window exists; it must be sent only after WinCreated.
		pane.openURL("left", pageB);
		show();
		await("XMIT: Message[WebNavigate,0(left," + pageB + ")]",
			"navigate: " + pageB + " in left");

		pane.openURL(pageA);
		pane.openURL("right", pageB);
		// The right-frame navigation must wait until the main page reports InfoNavDone.
		await("XMIT: Message[WebNavigate,0(," + pageA + ")]",
			"RECV: Message[InfoNavDone,0(" + pageA + ")]",
			"XMIT: Message[WebNavigate,0(right," + pageB + ")]",
			"navigate: " + pageB + " in right");
	}

	@Test
	public void history() throws InterruptedException
	{
		show();
		pane.openURL(pageA);
		await("title: Page A");
		pane.openURL(pageB);
		await("title: Page B", "back enabled: true", "forward enabled: false");

		log.reset();
		pane.goBack();
		// pageA was the first page, so going back to it disables back and enables forward.
		await("current url: " + pageA, "back enabled: false", "forward enabled: true");

		log.reset();
		pane.goForward();
		await("current url: " + pageB, "back enabled: true", "forward enabled: false");
	}

	@Test
	public void stopShowsBlankPage() throws InterruptedException
	{
		show();
		pane.openURL(pageA);
		await("title: Page A");
		pane.stop();
		// After stop, the listener is expected to see about:blank as the current url.
		await("XMIT: Message[WebStop,0()]", "current url: about:blank");
	}

	@Test
	public void specialUrls() throws InterruptedException
	{
		show();
		//an error page shows the http url it stands for
		pane.openURL("http://localhost:1/missing");
		await("RECV: Message[InfoNavigate,0(,res:",
			"current url: http://localhost:1/missing");

		//an error page with no http url in it clears the url
		pane.openURL("file:/no/such/page.html");
		await("RECV: Message[InfoNavigate,0(,res:", "current url:  \n");

		pane.openURL("javascript:void(0)");
		pane.openURL(pageA);
		await("RECV: Message[InfoNavigate,0(,javascript:void(0))]", "title: Page A");
		// The javascript: url appears only in the RECV line, written as "(,javascript:". No
		// listener line, which would read ": javascript:", may show it.
		assertFalse(log.toString().contains(": javascript:"));
	}

	@Test
	public void popups() throws InterruptedException
	{
		assertTrue(pane.isPropertySupported("browser.popups"));
		assertFalse(pane.isPropertySupported("browser.other"));

		pane.setProperty("browser.popups", Boolean.FALSE);
		show();
		// Checked without await: show already waited for WinCreated, which follows WinCreate in
		// the log. The second argument carries the popup setting made before the window existed.
		assertTrue(log.toString().matches("(?s).*XMIT: Message\\[WinCreate,0\\(\\d+,false\\)\\].*"));

		pane.setProperty("browser.popups", Boolean.TRUE);
		// Once the window exists, a change is sent as a message of its own.
		await("XMIT: Message[WinPopupSuppress,0(true)]");
		assertEquals(Boolean.TRUE, pane.getProperty("browser.popups"));
	}

	@Test
	public void resize() throws InterruptedException
	{
		show();
		pane.getComponent().setSize(321, 123);
		await("XMIT: Message[WinSize,0(321,123)]");
	}

	@Test
	public void reconnectRestoresWindowAndPages() throws InterruptedException
	{
		show();
		pane.openURL(pageA);
		await("RECV: Message[InfoNavDone,0(" + pageA + ")]");
		pane.openURL("left", pageB);
		await("navigate: " + pageB + " in left");

		log.reset();
		// Killing the helper process must make the pane send again its window, size, main page and
		// then frame page, in that order.
		ProxyBrowserPaneImpl.mgr.proc.destroy();
		await("XMIT: Message[WinCreate,0(", "XMIT: Message[WinSize,0(",
			"XMIT: Message[WebNavigate,0(," + pageA + ")]",
			"XMIT: Message[WebNavigate,0(left," + pageB + ")]",
			"navigate: " + pageB + " in left");
	}

	@Test
	public void disposeAndShutdown() throws InterruptedException
	{
		show();
		pane.dispose();
		await("XMIT: Message[WinDelete,0()]");
		// After dispose the pane must no longer hold a slot.
		assertFalse(Arrays.asList(ProxyBrowserPaneImpl.mgr.slots).contains(pane));

		// Captured first, because shutdown clears mgr.proc and the finally block replaces mgr.
		ProxyManager mgr = ProxyBrowserPaneImpl.mgr;
		Process helper = mgr.proc;
		Thread listener = mgr.thread;
		try
		{
			ProxyBrowserPaneImpl.shutdown();
			// Shutdown must end the helper within 10 seconds and let the listener thread finish;
			// afterwards proc must be null.
			assertTrue(helper.waitFor(10, TimeUnit.SECONDS));
			listener.join(30000);
			assertNull(mgr.proc);
		}
		finally
		{
			//a new helper for the other tests
			ProxyBrowserPaneImpl.mgr = new ProxyManager(mgr.path);
		}
	}
}

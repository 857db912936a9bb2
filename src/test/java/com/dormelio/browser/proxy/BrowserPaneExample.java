/*
 * Runs an interactive session against a ProxyBrowserPaneImpl. main creates the pane, registers an
 * EventPrinter so every listener callback is printed to standard output, and puts the pane's
 * component in a visible 640x480 AWT frame. It then reads standard input line by line until end of
 * input or "quit". Each recognised command becomes one pane call or a frame resize. Anything else
 * prints the usage text. Finally it disposes the pane before shutting down the shared helper.
 */
package com.dormelio.browser.proxy;

import com.dormelio.browser.BrowserPaneListener;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Shows a browser pane in a frame and drives it with commands typed on
 * standard input, one a line; prints each event the pane reports.
 *
 */
public class BrowserPaneExample
{
	/**
	 * Printed for any line that fails a command's word count or pattern check, including an empty
	 * line.
	 */
	private static final String USAGE = "commands: open URL | frame NAME URL | back | forward"
		+ " | stop | popups on|off | size W H | quit";

	/**
	 * Prints one line per pane event.
	 */
	static class EventPrinter implements BrowserPaneListener
	{
		/**
		 * ProxyBrowserPaneImplTest builds this printer on System.err, so its lines land in the
		 * same captured log as the message trace.
		 */
		private final PrintStream out;

		EventPrinter(PrintStream out)
		{
			this.out = out;
		}

		public void onNavigate(String url)
		{
			out.println("navigate: " + url);
		}

		public void onNavigate(String frame, String url)
		{
			// The url comes before the frame name, e.g. "navigate: X in left"; tests match on
			// exactly this text.
			out.println("navigate: " + url + " in " + frame);
		}

		public void setCurrentURL(String url)
		{
			out.println("current url: " + url);
		}

		public void setPageTitle(String title)
		{
			out.println("title: " + title);
		}

		public void setBackEnabled(boolean enabled)
		{
			out.println("back enabled: " + enabled);
		}

		public void setFwdEnabled(boolean enabled)
		{
			out.println("forward enabled: " + enabled);
		}
	}

	public static void main(String[] args) throws IOException
	{
		final ProxyBrowserPaneImpl pane = new ProxyBrowserPaneImpl();
		System.out.println("init state: " + pane.getInitState());
		pane.addBrowserPaneListener(new EventPrinter(System.out));

		Frame frame = new Frame("Browser pane example");
		frame.add(pane.getComponent());
		frame.setSize(640, 480);
		frame.setVisible(true);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit"))
		{
			// Trimming first keeps leading blanks from making an empty first word; an empty line
			// still splits to one empty word and falls through to the usage text.
			String[] cmd = line.trim().split("\\s+");
			// Each branch also checks the word count, so "open a b" prints usage instead of
			// opening "a".
			if (cmd[0].equals("open") && cmd.length == 2)
				pane.openURL(cmd[1]);
			else if (cmd[0].equals("frame") && cmd.length == 3)
				pane.openURL(cmd[1], cmd[2]);
			else if (cmd[0].equals("back") && cmd.length == 1)
				pane.goBack();
			else if (cmd[0].equals("forward") && cmd.length == 1)
				pane.goForward();
			else if (cmd[0].equals("stop") && cmd.length == 1)
				pane.stop();
			else if (cmd[0].equals("popups") && cmd.length == 2
				&& cmd[1].matches("on|off"))
			{
				// The support answer is only printed; the property is set whatever it says.
				System.out.println("popups supported: "
					+ pane.isPropertySupported("browser.popups"));
				// The pattern check above leaves only "on", which gives TRUE, and "off", which
				// gives FALSE.
				pane.setProperty("browser.popups", Boolean.valueOf(cmd[1].equals("on")));
			}
			else if (cmd[0].equals("size") && cmd.length == 3
				&& cmd[1].matches("\\d+") && cmd[2].matches("\\d+"))
				frame.setSize(Integer.parseInt(cmd[1]), Integer.parseInt(cmd[2]));
			else
				System.out.println(USAGE);
		}

		// The frame is still showing, so the AWT event thread would keep the JVM alive;
		// System.exit ends it after the helper is shut down.
		pane.dispose();
		ProxyBrowserPaneImpl.shutdown();
		System.exit(0);
	}
}

/*
 * Holds the named debug flags that the proxy code checks before writing diagnostic log messages,
 * each looked up once by name when the class loads.
 */
package com.dormelio.browser.proxy;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags.
 *
 */
public class ProxyDebug
{
	/**
	 * Kept private because the class only holds static flags.
	 */
	private ProxyDebug()
	{
	}

	public static final DebugFlag HELPER = DebugFlag.get("browser.proxy.helper");
	public static final DebugFlag PROXY_MSG = DebugFlag.get("browser.proxy.messages");
	public static final DebugFlag NAVIGATION = DebugFlag.get("browser.proxy.navigation");
	public static final DebugFlag NATIVE = DebugFlag.get("browser.proxy.native");
	public static final DebugFlag POPUPS = DebugFlag.get("browser.proxy.popups");
}

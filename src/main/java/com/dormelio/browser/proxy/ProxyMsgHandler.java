package com.dormelio.browser.proxy;

/**
 * Receives the messages of one proxy slot.
 *
 */
public interface ProxyMsgHandler
{
	/**
	 * Processes a message the helper sent to the slot.
	 *
	 * @param msg the message to process
	 */
	public void onMessage(Message msg);

	/**
	 * Restores the slot state after a new helper was started.
	 */
	public void onReconnect();
}

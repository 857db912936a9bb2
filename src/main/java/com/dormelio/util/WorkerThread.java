package com.dormelio.util;

/**
 * A named thread of a given priority.
 *
 */
public class WorkerThread extends Thread
{
	/**
	 * Creates a new WorkerThread.
	 *
	 * @param r what the thread runs
	 * @param name the thread name
	 * @param priority the thread priority
	 */
	public WorkerThread(Runnable r, String name, int priority)
	{
		super(r, name);
		// Throws IllegalArgumentException outside 1..10 and is capped at the thread group's
		// maximum. The thread is not started here.
		setPriority(priority);
	}
}

package com.dormelio.util;

/**
 * A debug flag, turned on by the system property of its name.
 *
 */
public class DebugFlag
{
	private final String name;

	private DebugFlag(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the flag of the given name.
	 *
	 * @param name the flag name, also its system property
	 * @return the flag
	 */
	public static DebugFlag get(String name)
	{
		// A new object on each call, so two flags of one name read the same property.
		return new DebugFlag(name);
	}

	/**
	 * return - <code>true</code> while the system property is "true"
	 */
	public boolean show()
	{
		// Read on every call, so a property changed at run time counts at once. Matches "true" in
		// any letter case.
		return Boolean.getBoolean(name);
	}
}

/*
 * Hands out CCLConfiguration2 objects: createConfiguration builds a new one on each call, while
 * getInstance creates one on first use and then returns that same shared instance, under the class
 * lock.
 */
package com.norbevia.cclcfgapi;

/**
 * Factory for creating configuration objects
 */
public abstract class CCLConfigurationFactory 
{
	static public ICCLConfiguration createConfiguration()
	{
		return (new CCLConfiguration2());
	}

	static public synchronized ICCLConfiguration getInstance()
	{
		if( null == _instance )
			_instance = new CCLConfiguration2();
		return _instance;
	}

	private static CCLConfiguration2 _instance = null;
}

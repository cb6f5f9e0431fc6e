package com.norbevia.cclcfgmcf;

/**
 * Factory defaults, each a flat list of name/value pairs ended by a null name.
 */
public class CFG
{
	/** Applied first, before the startup document. */
	public static String[] runtimeDefaults = {
		"serverLocale", "en",
		"serverTimeZoneID", "GMT",
		"defaultFont", "Arial",
		"emailEncoding", "UTF-8",
		null
	};

	/** Applied when the startup document cannot be read. */
	public static String[] startupDefaults = {
		"internalDispatcher", "http://localhost:9300/p2pd",
		"externalDispatcher", "http://localhost:9300/p2pd",
		null
	};
}

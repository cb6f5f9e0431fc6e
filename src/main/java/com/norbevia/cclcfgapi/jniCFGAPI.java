package com.norbevia.cclcfgapi;

/**
 * Access to the process environment, in plain Java.
 */
class jniCFGAPI
{
	/** Records the cog root as the system property COG_ROOT. */
	static void setCogRoot(String cogRoot)
	{
		System.setProperty("COG_ROOT", cogRoot);
	}

	/**
	 * Returns the environment variable of that name, else the system property of that name, else
	 * null.
	 */
	static String getEnvVariable(String name)
	{
		String value = System.getenv(name);
		return (null != value) ? value : System.getProperty(name);
	}
}

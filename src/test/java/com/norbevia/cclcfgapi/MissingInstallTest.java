/*
 * Checks an install whose bin directory exists but holds nothing, with nothing beside it. init()
 * still succeeds and falls back to the startup defaults, the code-returning classes return 0 or 1,
 * and lookups that need install files report codes 14 and 11. The @BeforeClass step points
 * COG_EXEC_PATH at a new empty bin64 before any configuration is created.
 */
package com.norbevia.cclcfgapi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An install with an empty bin directory and nothing beside it. The bin directory is cached once
 * per JVM, so this class runs in a JVM of its own (surefire reuseForks=false).
 */
public class MissingInstallTest
{
	@BeforeClass
	public static void pointAtEmptyInstall() throws Exception
	{
		// A bin64 directory inside a fresh temporary directory, matching the install layout in
		// which the bin directory sits under the root.
		File bin = new File(Files.createTempDirectory("cogroot").toFile(), "bin64");
		bin.mkdir();
		bin.getParentFile().deleteOnExit();
		bin.deleteOnExit();
		System.setProperty("COG_EXEC_PATH", bin.getPath());
	}

	@Test
	public void missingStartupFileFallsBackToStartupDefaults() throws Exception
	{
		ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
		config.init();
		assertEquals("http://localhost:9300/p2pd", config.getValue("internalDispatcher", false));
		// serverLocale stays at the runtime default en rather than en-us, because no startup file
		// overrides it.
		assertEquals("en", config.getValue("serverLocale", false));
		assertFalse(config.isInternalSSL());

		CCLConfiguration codes = new CCLConfiguration();
		assertEquals(0, codes.init());
		StringBuffer value = new StringBuffer();
		assertEquals(0, codes.getValue("externalDispatcher", false, value));
		assertEquals("http://localhost:9300/p2pd", value.toString());

		// The startup view on its own returns 1 when there is no startup document.
		assertEquals(1, new CCLStartupConfiguration().getValue("serverLocale", false, value));
	}

	@Test
	public void missingFilesGiveTheirErrors() throws Exception
	{
		ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
		// The missing component list gives code 14, and the font lookup gives 11.
		assertEquals(14, ConfigurationTest.errorOf(() -> config.getComponentVersion("dispatcher")));
		assertEquals(11, ConfigurationTest.errorOf(() -> config.getFonts(null)));
	}
}

/*
 * Tests the code-returning classes on the cogroot install. CCLConfiguration returns 0 on success
 * or an error code, and fills a StringBuffer or List argument instead of returning the value.
 * CCLStartupConfiguration reads the startup document alone, with values as written.
 * CCLConfigurationException builds its message from a code and arguments. The codes match those
 * the interface throws: 5 for bad XML, 7 for missing crypto, 10 for null arguments.
 */
package com.norbevia.cclcfgapi;

import static com.norbevia.cclcfgapi.ConfigurationTest.ROOT;
import static com.norbevia.cclcfgapi.ConfigurationTest.parameter;
import static com.norbevia.cclcfgapi.ConfigurationTest.stream;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** CCLConfiguration, CCLStartupConfiguration and CCLConfigurationException, on the cogroot install. */
public class PublicClassesTest
{
	@Test
	public void configurationReturnsCodes() throws Exception
	{
		CCLConfiguration config = new CCLConfiguration();
		assertEquals(0, config.init());
		// One StringBuffer is reused; each getValue replaces its content instead of appending, as
		// each following check shows.
		StringBuffer value = new StringBuffer();
		assertEquals(0, config.getValue("databasePassword", true, value));
		assertEquals("secret", value.toString());
		assertEquals(0, config.getValue("logFolder", false, value));
		assertEquals(ROOT + "/logs", value.toString());
		// A missing name still returns 0, with an empty value.
		assertEquals(0, config.getValue("noSuchParameter", false, value));
		assertEquals("", value.toString());
		assertEquals(0, config.getValue("defaultFont", false, value));
		assertEquals("Arial", value.toString());

		// The List grows by one element on each call: index 0 holds the result for contentStore,
		// and index 1 the result for untyped.
		List elements = new ArrayList();
		assertEquals(0, config.getValue("contentStore", true, elements));
		assertEquals("cmspass", ((Element) elements.get(0)).element("database").elementText("password"));
		// an encrypted child without xsi:type
		config.init(stream(parameter("untyped", false, "<secret encrypted=\"true\">Y6Y3Bipkdwo+e+Lzz4uxFQ==</secret>")));
		assertEquals(0, config.getValue("untyped", true, elements));
		// The element added is the parameter itself, so the test walks down through value to
		// secret, which decrypts without any xsi:type.
		assertEquals("secret", ((Element) elements.get(1)).element("value").elementText("secret"));

		assertEquals(0, config.init(stream(parameter("serverLocale", false, "de"))));
		assertEquals(0, config.getValue("serverLocale", false, value));
		assertEquals("de", value.toString());
		Element result = DocumentHelper.parseText(parameter("serverLocale", false, "ja")).getRootElement();
		assertEquals(0, config.init(result));
		assertEquals(0, config.getValue("", false, value));
		assertTrue(value.toString().contains(">ja<"));

		// An unclosed root gives 5, and a null name or a null List gives 10.
		assertEquals(5, config.init(stream("<queryResult>")));
		assertEquals(10, config.getValue(null, false, value));
		assertEquals(10, config.getValue("logFolder", false, (List) null));
		assertEquals(ROOT + "/data", config.resolveEffectivePath("../data"));
	}

	@Test
	public void configurationWithoutKeyReturnsCryptoError() throws Exception
	{
		String key = System.clearProperty("CAM_CRYPTO_KEY");
		CCLConfiguration keyless = new CCLConfiguration();
		try
		{
			keyless.init();
			// Without the key, decryption returns 7, while a read that does not decrypt still
			// returns 0.
			assertEquals(7, keyless.getValue("databasePassword", true, new StringBuffer()));
			assertEquals(0, keyless.getValue("databasePassword", false, new StringBuffer()));
		}
		finally
		{
			System.setProperty("CAM_CRYPTO_KEY", key);
		}
		// the next decryption tries the crypto again
		StringBuffer value = new StringBuffer();
		// With the key restored, the same object decrypts without a new init().
		assertEquals(0, keyless.getValue("databasePassword", true, value));
		assertEquals("secret", value.toString());
	}

	@Test
	public void startupConfiguration() throws Exception
	{
		StringBuffer document = new StringBuffer();
		assertEquals(0, CCLStartupConfiguration.getStartupConfigurationDocument(document));
		// The static document holds resolved paths, while getValue on the startup view below
		// returns logFolder as written, ../logs.
		assertTrue(document.toString().contains(">" + ROOT + "/logs<"));
		assertFalse(document.toString().contains("retiredFolder"));
		assertEquals(10, CCLStartupConfiguration.getStartupConfigurationDocument(null));

		CCLStartupConfiguration startup = new CCLStartupConfiguration();
		List names = new ArrayList();
		// Only names from the startup file appear, and no runtime defaults such as
		// serverTimeZoneID or defaultFont.
		assertEquals(0, startup.getParameterNames(names));
		assertTrue(names.contains("dataFile"));
		assertFalse(names.contains("retiredFolder"));
		assertFalse(names.contains("serverTimeZoneID"));
		assertFalse(names.contains("defaultFont"));
		StringBuffer value = new StringBuffer();
		assertEquals(0, startup.getValue("logFolder", false, value));
		assertEquals("../logs", value.toString());
		assertEquals(0, startup.getValue("noSuchParameter", false, value));
		assertEquals("", value.toString());
		assertEquals(0, startup.getValue("contentStore", false, value));
		// An XML value comes back as raw markup, starting with its crn:value element.
		assertTrue(value.toString().startsWith("<crn:value"));
		assertEquals(10, startup.getValue(null, false, value));
		assertEquals(10, startup.getParameterNames(null));
	}

	@Test
	public void exceptionMessagesComeFromTheBundle()
	{
		// The arguments fill the bundle's pattern: code 13 with xx-yy gives "The locale xx-yy is
		// not supported."
		CCLConfigurationException unsupported = new CCLConfigurationException(13, new Object[] { "xx-yy" });
		assertEquals(13, unsupported.getErrorCode());
		assertEquals("The locale xx-yy is not supported.", unsupported.getMessage());
		assertEquals("The component list file was not found.", new CCLConfigurationException(14).getMessage());
		assertEquals("An unknown error occurred.", new CCLConfigurationException(2).getLocalizedMessage());
	}
}

/*
 * Tests the configuration interface against the cogroot install. It checks how init() layers the
 * factory defaults, the startup file and later query results, and how values read back as text, as
 * elements or as the whole document, in resolved and written form. It also covers decryption and
 * its failures, locale, time zone, currency and font lookups, export, component versions, path
 * resolution and error codes. Most tests start from loaded(). The static helpers build
 * query-result XML and input streams, and the other test classes reuse them.
 */
package com.norbevia.cclcfgapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** ICCLConfiguration, on the cogroot install that COG_ROOT points at. */
public class ConfigurationTest
{
	/**
	 * Canonical, so it matches the resolved paths that the assertions expect to start with this
	 * exact text; it is relative, so the working directory must hold cogroot.
	 */
	static final String ROOT = canonical("cogroot");
	/**
	 * The four %s slots are the parameter name, the opaque flag, the value and the closing name;
	 * xsi is declared so a value may carry xsi:type.
	 */
	static final String PARAMETER = "<queryResult xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><item><%s opaque=\"%s\"><value>%s</value></%s></item></queryResult>";

	/**
	 * Turns the checked exception into a RuntimeException so the helper can be used in the static
	 * ROOT initializer.
	 */
	static String canonical(String path)
	{
		try
		{
			return new File(path).getCanonicalPath();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * UTF-8 bytes, so the parser reads back exactly the characters of the string.
	 */
	static InputStream stream(String xml)
	{
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The value goes in unescaped, so it may itself be markup; parameter("serverLocale", false,
	 * "fr") gives an item holding <serverLocale opaque="false"><value>fr</value></serverLocale>.
	 */
	static String parameter(String name, boolean opaque, String value)
	{
		return String.format(PARAMETER, name, opaque, value, name);
	}

	/**
	 * Uses createConfiguration() rather than the getInstance() singleton, then init() with no
	 * argument, which reads the install.
	 */
	static ICCLConfiguration loaded() throws CCLConfigurationException
	{
		ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
		config.init();
		return config;
	}

	/**
	 * serverTimeZoneID keeps the runtime default GMT, while serverLocale's default en is replaced
	 * by en-us from the install; folder and file values come back as absolute paths under ROOT.
	 */
	@Test
	public void initLayersDefaultsStartupFileAndPaths() throws Exception
	{
		ICCLConfiguration config = loaded();
		assertEquals("GMT", config.getValue("serverTimeZoneID", false));
		assertEquals("en-us", config.getValue("serverLocale", false));
		assertEquals(ROOT + "/logs", config.getValue("logFolder", false));
		assertEquals(ROOT + "/data/content.db", config.getValue("dataFile", false));
		assertFalse(config.getParameterNames().contains("retiredFolder"));
		// its only value is disabled, so the default stays
		assertEquals("Arial", config.getValue("defaultFont", false));
		// The XML value of contentStore must come back with no XML comments in it.
		assertFalse(config.getValue("contentStore", false).contains("<!--"));
		// getInstance() hands back one shared object on every call.
		assertSame(CCLConfigurationFactory.getInstance(), CCLConfigurationFactory.getInstance());
	}

	@Test
	public void runtimeResultsReplaceEarlierValues() throws Exception
	{
		ICCLConfiguration config = loaded();
		// A later init with a query result lays its parameters over everything loaded so far.
		config.init(stream(parameter("serverLocale", false, "fr")));
		assertEquals("fr", config.getValue("serverLocale", false));
		// A results wrapper holding two queryResult elements; the second types logFolder as
		// cfg:folderPath, so ../runtime resolves against ROOT/bin64 to ROOT/runtime, while the
		// written view keeps ../runtime.
		Element wrapper = DocumentHelper.parseText("<results xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + parameter("emailEncoding", false, "latin1")
				+ "<queryResult><item><logFolder><value xsi:type=\"cfg:folderPath\">../runtime</value></logFolder>"
				+ "</item></queryResult></results>").getRootElement();
		config.init(wrapper);
		assertEquals("latin1", config.getValue("emailEncoding", false));
		assertEquals(ROOT + "/runtime", config.getValue("logFolder", false));
		assertEquals("../runtime", config.getValue("logFolder", false, false));
		// a parameter without a value drops the earlier one
		config.init(stream("<queryResult><item><serverLocale/></item></queryResult>"));
		assertFalse(config.getParameterNames().contains("serverLocale"));
	}

	@Test
	public void advancedSettingsReplaceEarlierSettingsInBothViews() throws Exception
	{
		ICCLConfiguration config = loaded();
		// The settings are escaped, so once parsed the value element holds them as text:
		// <settings><setting name="adv1">v1</setting></settings>.
		String settings = "&lt;settings&gt;&lt;setting name=\"%s\"&gt;%s&lt;/setting&gt;&lt;/settings&gt;";
		String result = "<queryResult><item><advancedSettings><value>%s</value></advancedSettings></item></queryResult>";
		config.init(stream(String.format(result, String.format(settings, "adv1", "v1"))));
		assertEquals("v1", config.getValue("adv1", false));
		assertEquals("v1", config.getValue("adv1", false, false));
		// A second advancedSettings result replaces the whole earlier set instead of merging: adv1
		// then reads empty in both views and is gone from the serialized and written documents.
		config.init(stream(String.format(result, String.format(settings, "adv2", "v2"))));
		assertEquals("", config.getValue("adv1", false));
		assertEquals("", config.getValue("adv1", false, false));
		assertEquals("v2", config.getValue("adv2", false));
		assertEquals("v2", config.getValue("adv2", false, false));
		assertTrue(config.serialize().contains("<adv2"));
		assertFalse(config.serialize().contains("<adv1"));
		assertFalse(config.getValue("", false, false).contains("\"adv1\""));
		// a result built in code, whose name is not the interned literal
		Element built = DocumentHelper.createElement("queryResult");
		// new String gives a name equal to "advancedSettings" but not the same object, so reading
		// back v3 shows the name is matched by content; setText stores the settings markup as
		// plain text.
		Element advanced = new DocumentFactory().createElement(new String("advancedSettings"));
		built.addElement("item").add(advanced);
		advanced.addElement("value").setText("<settings><setting name=\"adv3\">v3</setting></settings>");
		config.init(built);
		assertEquals("v3", config.getValue("adv3", false));
	}

	@Test
	public void readsTextOpaqueXmlAndTheWholeDocument() throws Exception
	{
		ICCLConfiguration config = loaded();
		assertTrue(config.getParameterNames().containsAll(Arrays.asList("logFolder", "contentStore", "defaultFont")));
		assertEquals("../logs", config.getValue("logFolder", false, false));
		// A missing name gives an empty string from getValue but null from getValueElement.
		assertEquals("", config.getValue("noSuchParameter", false));
		assertNull(config.getValueElement("noSuchParameter", false));
		// An XML value comes back from getValue as text that parses, and from getValueElement as
		// the element itself; both hold user cms.
		Element store = DocumentHelper.parseText(config.getValue("contentStore", false)).getRootElement();
		assertEquals("cms", store.element("database").elementText("user"));
		assertEquals("cms", config.getValueElement("contentStore", false).element("database").elementText("user"));
		// An empty name returns the whole document: resolved here, so it holds ROOT/logs, and
		// written with the third argument false, so it holds ../logs.
		assertTrue(config.getValue("", false).contains(ROOT + "/logs"));
		String unresolved = config.getValue("", false, false);
		assertTrue(unresolved.contains(">../logs<"));
		// the defaults are in the unresolved view too, once each
		assertEquals("GMT", config.getValue("serverTimeZoneID", false, false));
		// Equal first and last positions mean "serverLocale" occurs once, though it is both a
		// runtime default and set by the install.
		assertEquals(unresolved.indexOf("\"serverLocale\""), unresolved.lastIndexOf("\"serverLocale\""));
		// The root of the written whole document is named parameters.
		assertEquals("parameters", config.getValueElement("", false, false).getName());
	}

	@Test
	public void decryptsValuesAndOpaqueChildren() throws Exception
	{
		ICCLConfiguration config = loaded();
		// With false the stored ciphertext comes back unchanged; with true it is decrypted to
		// secret using the key from CAM_CRYPTO_KEY.
		assertEquals("Y6Z9Cnohkkt+t+Zod8jdLK==", config.getValue("databasePassword", false));
		assertEquals("secret", config.getValue("databasePassword", true));
		assertTrue(config.getValue("contentStore", true).contains(">cmspass</password>"));
		// Decrypted children come back without their encrypted attribute.
		Element password = config.getValueElement("contentStore", true).element("database").element("password");
		assertEquals("cmspass", password.getText());
		assertNull(password.attribute("encrypted"));
		// Decryption also applies to the whole document read with an empty name.
		assertTrue(config.getValue("", true).contains(">cmspass<"));
		// the stored document stays encrypted
		assertTrue(config.getValue("contentStore", false).contains("encrypted=\"true\""));
	}

	@Test
	public void serializedDocumentInitializesAnotherConfiguration() throws Exception
	{
		ICCLConfiguration config = loaded();
		String serialized = config.serialize();
		// The serialized form is a queryResult, the same shape that init(InputStream) accepts.
		assertEquals("queryResult", DocumentHelper.parseText(serialized).getRootElement().getName());
		ICCLConfiguration copy = CCLConfigurationFactory.createConfiguration();
		// The copy is never given the install: its defaults, its resolved paths and its
		// still-encrypted contentStore all come from the serialized text.
		copy.init(stream(serialized));
		assertEquals(ROOT + "/logs", copy.getValue("logFolder", false));
		assertEquals("GMT", copy.getValue("serverTimeZoneID", false));
		assertTrue(copy.getValue("contentStore", true).contains(">cmspass</password>"));
	}

	@Test
	public void locales() throws Exception
	{
		ICCLConfiguration config = loaded();
		// fr_FR is the display locale: the keys are the product locale ids in the order de, en,
		// fr, ja, and the values are names in French, so en gives anglais.
		Map product = config.getProductLocaleList("fr_FR");
		assertEquals(Arrays.asList("de", "en", "fr", "ja"), Arrays.asList(product.keySet().toArray()));
		assertEquals("anglais", product.get("en"));
		// With a null display locale the content locale names come back in English.
		assertEquals("English (United States)", config.getContentLocaleList(null).get("en-us"));
		assertTrue(config.validateProductLocale("ja"));
		assertTrue(config.validateContentLocale("fr-ca"));
		assertFalse(config.validateProductLocale("es"));
		// Validation takes only normalized ids, so en_US fails where fr-ca passes.
		assertFalse(config.validateContentLocale("en_US"));
		// Normalizing trims the space, drops .UTF-8, lowercases and turns _ into -: " en_US.UTF-8"
		// becomes en-us.
		assertEquals("en-us", config.normalizeLocale(" en_US.UTF-8"));
		// fr-CA has no product locale of its own and maps to its language fr; en maps to itself.
		assertEquals("fr", config.mapProductLocale("fr-CA", true));
		assertEquals("en", config.mapProductLocale("en", false));
		assertEquals("fr-ca", config.mapContentLocale("fr_CA", true));
		// Content mapping can widen instead: fr_CA normalizes to fr-ca, and bare fr maps to fr-fr.
		assertEquals("fr-fr", config.mapContentLocale("fr", true));
		// nothing maps: the server locale, whole for content, its language for product
		assertEquals("en", config.mapProductLocale("xx-yy", true));
		assertEquals("en-us", config.mapContentLocale("xx", true));
	}

	@Test
	public void timeZones() throws Exception
	{
		Map zones = loaded().getTimeZones("en");
		// Europe/Paris is named in the display locale en.
		assertEquals("Central European Standard Time", zones.get("Europe/Paris"));
	}

	@Test
	public void currencies() throws Exception
	{
		Map currencies = loaded().getCurrencies("en-us");
		// Currency keys are lowercase codes in the order eur, jpy, usd, with names in the display
		// locale en-us.
		assertEquals(Arrays.asList("eur", "jpy", "usd"), Arrays.asList(currencies.keySet().toArray()));
		assertEquals("US Dollar", currencies.get("usd"));
	}

	@Test
	public void fonts() throws Exception
	{
		ICCLConfiguration config = loaded();
		// The fonts come back in install order, not alphabetically.
		assertEquals(Arrays.asList("Arial", "Times New Roman", "MS Gothic"), config.getFonts(null));
		// A mapped font gives its replacement, and an unmapped one comes back unchanged; the
		// install holds two mappings.
		assertEquals("Arial Unicode MS", config.mapFont("Andale WT"));
		assertEquals("Courier", config.mapFont("Courier"));
		assertEquals(2, config.getFontMappings().size());
	}

	@Test
	public void exportsLocaleDocument() throws Exception
	{
		ICCLConfiguration config = loaded();
		// Each exported setting is an element with a value child, and list settings hold item
		// elements: 4 supported product locales, as getProductLocaleList found, and 6 entries in
		// the product locale map.
		Element root = DocumentHelper.parseText(config.export()).getRootElement();
		assertEquals("localeExport", root.getName());
		assertEquals("en-us", root.element("serverLocale").elementText("value"));
		assertEquals("example.com", root.element("cookieDomain").elementText("value"));
		assertEquals("Arial", root.element("defaultFont").elementText("value"));
		assertEquals(4, root.element("supportedProductLocales").element("value").elements("item").size());
		assertEquals(6, root.element("productLocaleMap").element("value").elements("item").size());
		// a cookie parameter replaces the locale file's value
		config.init(stream(parameter("cookieDomain", false, "cfg.example.org")));
		root = DocumentHelper.parseText(config.export()).getRootElement();
		assertEquals("cfg.example.org", root.element("cookieDomain").elementText("value"));
	}

	@Test
	public void sslFromDispatcherUris() throws Exception
	{
		ICCLConfiguration config = loaded();
		// The install's internal dispatcher counts as SSL and its external one does not.
		assertTrue(config.isInternalSSL());
		assertFalse(config.isExternalSSL());
	}

	@Test
	public void componentVersions() throws Exception
	{
		ICCLConfiguration config = loaded();
		assertEquals("11.2.4", config.getComponentVersion("dispatcher"));
		assertEquals("1.0.0", config.getComponentVersion("cclcfgapi"));
		// An unknown component gives an empty string, not an error.
		assertEquals("", config.getComponentVersion("unknown"));
	}

	@Test
	public void resolvesPathsAgainstTheBinDirectory() throws Exception
	{
		// No init() is needed to resolve paths.
		ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
		// Relative paths resolve against ROOT/bin64: "" gives ROOT/bin64, and ../data gives
		// ROOT/data.
		assertEquals(ROOT + "/bin64", config.resolveEffectivePath(""));
		assertEquals(ROOT + "/data", config.resolveEffectivePath("../data"));
		// An absolute path is compared with canonical("/tmp") because the result is canonical,
		// which can differ from the path as given.
		assertEquals(canonical("/tmp"), config.resolveEffectivePath("/tmp"));
		assertNull(config.resolveEffectivePath(null));
	}

	/**
	 * Returns the error code of the CCLConfigurationException the call throws; any other exception
	 * propagates, and a call that throws nothing fails the test.
	 */
	static int errorOf(Call call) throws Exception
	{
		try
		{
			call.run();
		}
		catch (CCLConfigurationException e)
		{
			return e.getErrorCode();
		}
		fail("no CCLConfigurationException");
		// Never reached after fail(); it only satisfies the compiler.
		return -1;
	}

	/**
	 * Lets lambdas throw checked exceptions, which Runnable does not allow.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	@Test
	public void errorCodes() throws Exception
	{
		ICCLConfiguration config = loaded();
		// An unclosed document gives 5, and each null argument gives 10.
		assertEquals(5, errorOf(() -> config.init(stream("<queryResult><item>"))));
		assertEquals(10, errorOf(() -> config.getValue(null, false)));
		assertEquals(10, errorOf(() -> config.getValueElement(null, false)));
		assertEquals(10, errorOf(() -> config.normalizeLocale(null)));
		assertEquals(10, errorOf(() -> config.validateContentLocale(null)));
		assertEquals(10, errorOf(() -> config.getComponentVersion(null)));
		// Unlike xx, which falls back to the server locale, x is rejected with code 13, and the
		// message holds the locale between spaces.
		try
		{
			config.mapContentLocale("x", true);
			fail();
		}
		catch (CCLConfigurationException e)
		{
			assertEquals(13, e.getErrorCode());
			assertTrue(e.getMessage().contains(" x "));
		}
	}

	@Test
	public void decryptionFailures() throws Exception
	{
		ICCLConfiguration config = loaded();
		String value = "<secret xsi:type=\"cfg:password\" encrypted=\"true\">%s</secret>";
		// not AES data for this key
		config.init(stream(parameter("badCipher", true, String.format(value, "AAAA"))));
		try
		{
			config.getValue("badCipher", true);
			fail();
		}
		catch (CCLConfigurationException e)
		{
			assertTrue(e.getMessage().contains("does not decrypt"));
		}
		// not Base64
		config.init(stream(parameter("badText", true, String.format(value, "A"))));
		// A value that is not Base64 gives code 8; the bad cipher above is checked only by its
		// message.
		assertEquals(8, errorOf(() -> config.getValueElement("badText", true)));

		// clearProperty returns the old key so that finally can restore it; keyless is loaded
		// after the key is cleared.
		String key = System.clearProperty("CAM_CRYPTO_KEY");
		ICCLConfiguration keyless = loaded();
		try
		{
			// Without the key, reads that do not decrypt still work; only decryption fails, with a
			// message naming CAM_CRYPTO_KEY.
			assertEquals("Y6Z9Cnohkkt+t+Zod8jdLK==", keyless.getValue("databasePassword", false));
			try
			{
				keyless.getValue("databasePassword", true);
				fail();
			}
			catch (CCLConfigurationException e)
			{
				assertTrue(e.getMessage().contains("CAM_CRYPTO_KEY"));
			}
		}
		finally
		{
			// Restored before the retry below and before any other test reads the key.
			System.setProperty("CAM_CRYPTO_KEY", key);
		}
		// the next decryption tries the crypto again
		assertEquals("secret", keyless.getValue("databasePassword", true));
	}
}

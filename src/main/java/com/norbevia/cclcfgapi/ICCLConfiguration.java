package com.norbevia.cclcfgapi;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public interface ICCLConfiguration
{
    /**
     * Initializes the configuration.
     * @throws CCLConfigurationException if failed to initialize the configuration properly.
     */
    public void init() throws CCLConfigurationException;
    
    /**
     * Initializes from an XML representation of the configuration.
     * For system use.
     */
    public void init(InputStream configurationStream) throws CCLConfigurationException;
    
    /**
     * Initializes from an XML representation of the configuration.
     * For system use.
     */
    public void init(Element documentElement) throws CCLConfigurationException;
    
    /**
     * Returns a list containing all parameter names.
     * @return a list containing all parameter names.
     * @throws CCLConfigurationException if failed to get parameter names from Configuration service DOM document.
     */
    public Collection getParameterNames() throws CCLConfigurationException;
    
    /**
     * Returns current value for parameter specified. 
     * @param name name of parameter for which the value is wanted.
     * @param decrypt if TRUE, then the returned value should be decrypted, if encrypted. If FALSE, the value will be returned encrypted exactly as it appears in the configuration document.
     * @return the current value of <code>name</code>param.
     * @throws CCLConfigurationException if failed to retrieve value of specified parameter.
     */
    public String getValue(String name, boolean decrypt) throws CCLConfigurationException;
    
    /**
     * Returns current value for parameter specified. 
     * @param name name of parameter for which the value is wanted.
     * @param decrypt if TRUE, then the returned value should be decrypted, if encrypted. If FALSE, the value will be returned encrypted exactly as it appears in the configuration document.
     * @return the current value of <code>name</code> param as an Element.
     * @throws CCLConfigurationException if failed to retrieve value of specified parameter.
     */
    public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;
    
    /**
     * Gets the list of product Locales, described in the specified locale. 
     * @param locale of the descriptions.
     * @return a Map of the product locales
     * @throws CCLConfigurationException if failed to retrieve product locale list from Configuration service DOM document
     */
    public Map getProductLocaleList(String locale) throws CCLConfigurationException;
    
    /**
     * Gets the list of content Locales, described in the specified locale. 
     * @param locale of the descriptions.
     * @return a Map of the content locales.
     * @throws CCLConfigurationException if failed to retrieve content locale list from Configuration service DOM document
     */
    public Map getContentLocaleList(String locale) throws CCLConfigurationException;
    
    /**
     * Gets the list of TimeZones, described in the specified locale.
     * @param locale of the descriptions. 
     * @return a Map of the time zones.
     * @throws CCLConfigurationException if failed to retrieve time zones from Configuration service DOM document
     */
    public Map getTimeZones(String locale) throws CCLConfigurationException;
    
    /**
     * Exports configuration to an xml format string.
     * @return the current configuration as an xml format string
     * @throws CCLConfigurationException if failed to export ccl configuration to xml format string
     */
    public String export() throws CCLConfigurationException;
    
    /**
     * Validates the input locale parameter as a <b>product</b> locale.
     * This checks the locale for validity as the configured product locale.
     * For example, the user should use this method to determine if the
     * user's specified default product locale is valid.
     *
     * @return true, if locale is valid as a configured product locale
     * @throws CCLConfigurationException if failed to validate the input locale as a product locale
     */
    public boolean validateProductLocale(String locale) throws CCLConfigurationException;

    /**
     * Validates the input locale parameter as a <b>content</b> locale.
     * This checks the locale for validity as the configured content locale.
     * For example, the user should use this method to determine if the
     * user's specified default content locale is valid.
     *
     * @return true, if locale is valid as a configured content locale
     * @throws CCLConfigurationException if failed to validate the input locale as a content locale
     */
    public boolean validateContentLocale(String locale) throws CCLConfigurationException;
    
    /**
     * Locale Management Support
     * This should
     * a) not change the absolute length
     * b) not change complete locales
     * The goal of normalizing is to facilitate string comparing.
     * Left aligning the length and case will work because locales
     * match in 2 or 5 char segments with lower or upper casing.
     */
    public String normalizeLocale(String locale) throws CCLConfigurationException;
    
    /**
     * Locale Management Support
	 * Maps locale (normally long formatted) to its corresponding
	 * first subset of product locales that match.
	 * 
	 * Eg. 
	 * en-us		-> {en}
	 * en		-> {en}
	 *
	 * @return the mapped product locale
     * @throws CCLConfigurationException if failed to map a product locale from the input locale
	 */
    public String mapProductLocale(String locale, boolean normalize) throws CCLConfigurationException;
    
    /**
     * Locale Management Support
	 * Maps locale (normally long formatted) to its corresponding
	 * first subset of content locales that match.
	 * 
	 * Eg. 
	 * en-us		-> {en}
	 * en		-> {en}
	 * 
	 * @return the mapped content locale
     * @throws CCLConfigurationException if failed to map a content locale from the input locale
	 */
    public String mapContentLocale(String locale, boolean normalize) throws CCLConfigurationException;
    
    /**
     * Converts relative paths to fully qualified paths and accounts
     * for any variation in path delimiters depending on platform.
     * Does not necessarily verify if path exists - therefore
     * you will still need to test for "ghost" paths
     * If you already have an absolute path, return it
     *
     * @param pathName
     * @return the fully qualified path
     */
    public String resolveEffectivePath( String pathName );
    
    /**
     * Return the list of currencies, described in the given locale.
     * @param locale of the descriptions
     * @return Map containing the currency -> description
     */
	 public Map getCurrencies(String locale) throws CCLConfigurationException;
	 
	 
	 /**
	  * Return a List of fonts given a locale.
	  * @param locale 
	  * @return return all fonts sorted by locale
	  * @throws CCLConfigurationException
	  */
	 public List getFonts( String locale )  throws CCLConfigurationException;
	 
    /**
     * Returns the font mapping given the font.
     * @param font
     * @return fontMapping 
     * @throws CCLConfigurationException
     */
    public String mapFont(String font) throws CCLConfigurationException;

    /** 
     * Locale Management Support
     * 
     * Return the font mappings.
     * @return Map<String,List<String>> <font to map,<List<font1,font2.....>> >
   	 * @throws CCLConfigurationException
   	 */
   	public Map getFontMappings()  throws CCLConfigurationException;

    /** 
     * Check whether internal SSL is enabled
     * @return true if internal SSL is enabled, otherwise false
     * @throws CCLConfigurationException if failed to inspect the internal SSL configuration
     */
    public boolean isInternalSSL() throws CCLConfigurationException;

    /** 
     * Check whether external SSL is enabled
     * @return true if external SSL is enabled, otherwise false
     * @throws CCLConfigurationException if failed to inspect the external SSL configuration
     */
    public boolean isExternalSSL() throws CCLConfigurationException;

    /**
     * Get the version of the indicated component.
     * If the string returned is null, the component was not registered.
     *
     * @param component
     */
    public String getComponentVersion(String component) throws CCLConfigurationException;

    /**
     * Get serialized representation of internal configuration document.
     * 
     * @throws CCLConfigurationException if failed to retrieve serialized version of internal Configuration document
     */
    public String serialize() throws CCLConfigurationException;
    
    /**
     * Returns current value for parameter specified. 
     * @param name name of parameter for which the value is wanted.
     * @param decrypt if TRUE, then the returned value should be decrypted, if encrypted. If FALSE, the value will be returned encrypted exactly as it appears in the configuration document.
     * @param resolvePaths if TRUE, paths are returned absolute. If FALSE, paths are returned as they appear in the configuration.
     * @return the current value of <code>name</code> param.
     * @throws CCLConfigurationException if failed to retrieve value of specified parameter.
     */
    public String getValue(String name, boolean decrypt, boolean resolvePaths) throws CCLConfigurationException;
    
	/**
     * Returns current value for parameter specified. 
     * @param name name of parameter for which the value is wanted.
     * @param decrypt if TRUE, then the returned value should be decrypted, if encrypted. If FALSE, the value will be returned encrypted exactly as it appears in the configuration document.
     * @param resolvePaths if TRUE, paths are returned absolute. If FALSE, paths are returned as they appear in the configuration.
     * @return the current value of <code>name</code> param as an Element.
     * @throws CCLConfigurationException if failed to retrieve value of specified parameter.
     */
    public Element getValueElement(String name, boolean decrypt, boolean resolvePaths) throws CCLConfigurationException;

}

/*
 * Keeps a product configuration as two dom4j parameter documents and answers lookups of values,
 * locales, currencies, fonts and component versions from them. The unresolved document holds
 * values with environment variables expanded, and the resolved one also has its file and folder
 * paths made absolute. Both start from factory default name/value pairs, take the startup document
 * once, and then take any queryResult input passed to init. A name-to-element map for each
 * document lets values be replaced and found by name. Locale, currency, font and global lists are
 * filled from configuration parameters by reloadGlobalConfiguration, or loaded lazily from a
 * locale XML file found relative to a bin directory that is worked out once and cached statically.
 * One of the init methods has to run before values are read, since the getters read the documents
 * and maps that _init builds.
 */
package com.norbevia.cclcfgapi;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cclcfgmcf.CFG;
import com.norbevia.i18n.ToolkitResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Instance state is guarded by the synchronized methods on this object. The locale document has
 * its own lock, and the static bin directory cache has a static mutex.
 */
class CCLConfiguration2 implements ICCLConfiguration {

	//
	// private data members
	//

	private List m_productLocaleList;
	/**
	 * Maps a locale key, which may hold a wildcard such as "fr-*" or "*", to the locale it
	 * resolves to; mapProductLocale reads it.
	 */
	private Map m_productLocaleMap;
	/**
	 * Caches one id-to-description map per normalized display locale, filled by
	 * getListFromMapHelper. It is set to null whenever the supported list is replaced, so
	 * descriptions built from an old list are not returned again.
	 */
	private Map m_productLocales;

	/**
	 * Supported content locale ids, in document order.
	 */
	private List m_contentLocaleList;
	/**
	 * Content counterpart of the product locale map; mapContentLocale reads it.
	 */
	private Map m_contentLocaleMap;
	/**
	 * Per-display-locale description cache for content locales, reset the same way as the product
	 * cache.
	 */
	private Map m_contentLocales;

	/**
	 * Supported currency ids, in document order.
	 */
	private List m_currencyList;
	/**
	 * Per-display-locale cache of currency id-to-description maps.
	 */
	private Map m_currencies;

	/**
	 * Supported font names; getFonts returns this list itself.
	 */
	private ArrayList m_fontList;

	/**
	 * Maps a global font name to the font used in its place; mapFont falls back to the given name.
	 */
	private Map m_fontsMap;

	/**
	 * Lock used only around the lazy creation of m_localeDoc, which loadList, loadMap and
	 * loadGlobalParameters share.
	 */
	private Object m_localeDocGuard = new Object();
	/**
	 * Locale configuration file, parsed once on first use and kept for the life of the instance.
	 */
	private Document m_localeDoc;
	/**
	 * Resolved parameter document. Root children are parameter elements with a name attribute and
	 * a value child.
	 */
	private Document m_ConfigDoc;
	/**
	 * Same parameters as the resolved document, but without the path fix-up, so getValue with
	 * resolvePaths false returns paths as configured.
	 */
	private Document m_ConfigUnresolvedDoc;
	/**
	 * Component short name to version text, read from the component list file; null until the
	 * first successful read.
	 */
	private Map m_componentMap;
	/**
	 * Global parameter name to value element, filled either from the locale file or from
	 * configuration parameters.
	 */
	private Map m_globalParameterNameValueMap;

	/**
	 * Relative to the bin directory; convertToAbsolutePath resolves it before the file is opened.
	 */
	private static final String LOCALE_CONFIGURATION_FILE = "../configuration/coglocale.xml";
	private static final String CMPLST_FILE = "../cmplst.txt";
	/**
	 * Appended to a bare language key, so "fr" is looked up again as "fr-*".
	 */
	private static final String WILDCARD = "-*";
	/**
	 * LIST_LOCALE and LIST_CURRENCY choose which description lookup getListFromMapHelper uses when
	 * it builds a map.
	 */
	private static final int LIST_LOCALE = 1;
	private static final int LIST_TIMEZONE = 2;
	private static final int LIST_CURRENCY = 3;
	private static final String XML_ROOT = "localeConfiguration";
	private static final String XML_PRODUCT_LOCALE_MAP = "productLocaleMap";
	private static final String XML_CONTENT_LOCALE_MAP = "contentLocaleMap";
	private static final String XML_SUPPORTED_PRODUCT_LOCALES = "supportedProductLocales";
	private static final String XML_SUPPORTED_CONTENT_LOCALES = "supportedContentLocales";
	private static final String XML_SUPPORTED_CURRENCIES = "supportedCurrencies";
	private static final String XML_SUPPORTED_FONTS = "supportedFonts";
	private static final String XML_LOCALE_MAP = "localeMap";
	private static final String XML_LOCALE = "locale";
	private static final String XML_CURRENCY = "currency";
	private static final String XML_FONT = "font";
	private static final String XML_FONTS_MAP = "fontsMap";
	private static final String XML_FONT_MAP = "fontMap";
    private static final String XML_COOKIE_DOMAIN = "cookieDomain";
    private static final String XML_COOKIE_PATH = "cookiePath";
    private static final String XML_COOKIE_SECURE = "cookieSecure";    
    private static final String XML_EMAIL_ENCODING = "emailEncoding";    	
	private static final String XML_SERVER_LOCALE              = "serverLocale";
	private static final String XML_SERVER_TIME_ZONE_ID        = "serverTimeZoneID";
	private static final String XML_DEFAULT_FONT               = "defaultFont";
	private static final String XML_INTERNAL_DISP_URI          = "internalDispatcher";
	private static final String XML_EXTERNAL_DISP_URI          = "externalDispatcher";
	private static final String XML_ARCHIVE_LOCATION_FILESCHEME_ROOT          = "archiveLocationFileSchemeRoot";
        
	/**
	 * isInternalSSL and isExternalSSL compare the start of the dispatcher URI with this,
	 * case-sensitively.
	 */
	private static final String  XML_HTTPS_ID                = "https";
	/**
	 * Added as a literal prefixed attribute name, which relies on the xsi prefix being declared on
	 * the export root.
	 */
	private static final String CM_XSI_TYPE_ATTR = "xsi:type";

    /**
     * Set once the startup document or the startup defaults have been merged, so later init calls
     * do not merge them again.
     */
    private boolean m_bStartupInitialized;
    
	/**************************************************************************
	 * Initialize Startup Configuration document.
	 * 
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public void init() throws CCLConfigurationException {
		// With no element, only the first call builds the defaults and merges the startup
		// document; later calls change no parameters but still run reloadGlobalConfiguration.
		init((Element) null);
	}

	/**************************************************************************
	 * Initialize Startup Configuration document.
	 * 
	 *************************************************************************/

	public void init(InputStream configurationDoc) throws CCLConfigurationException {
		// A null stream is treated like a null element.
		if (null != configurationDoc) {
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			try {
				// If the parser does not support one of these features, the SAXException is
				// ignored and parsing goes on with the parser's own settings.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException se) {
			}
			Document doc = null;
			try {
				doc = reader.read(configurationDoc);
			} catch (DocumentException de) {
				// The parser's message is dropped; callers only get the parse error code.
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_RuntimeDocParseError);
			}
			// The root is passed on as is; _init either scans it as a queryResult or searches it
			// for queryResult descendants.
			_init(doc.getRootElement());
		} else {
			_init((Element) null);
		}
		// Runs after the merge, so the lists and global values reflect the parameters just loaded.
		reloadGlobalConfiguration();
	}

	/**************************************************************************
	 * Initialize Startup Configuration document.
	 * 
	 *************************************************************************/

	public void init(Element configurationElement) throws CCLConfigurationException {
		_init(configurationElement);
		// Same order as the stream variant: merge the parameters first, then rebuild the derived
		// lists.
		reloadGlobalConfiguration();
	}

	/**************************************************************************
	 * Initialize Startup Configuration document.
	 * 
	 *************************************************************************/

	private synchronized void _init(Element configurationElement) throws CCLConfigurationException {

		// Every branch that changes the documents sets both flags together, so a call that adds
		// nothing skips both rewrite passes.
		boolean bResolvePaths = false;
		boolean bReplaceVars = false;
		// Check the Configuration document
		if (null == m_ConfigDoc) {
			// Runs only while the resolved document is still null, so the runtime defaults are
			// built once per instance.
			m_parameterNameValueMap.clear();
			m_ConfigDoc = DocumentHelper.createDocument();
			Element root = DocumentHelper.createElement(CCLStartupConfiguration.qnParameters);
			m_ConfigDoc.add(root);
			root.addAttribute("version", "1.0");
			root.add(CCLStartupConfiguration.nsCFG);
			root.add(CCLStartupConfiguration.nsXSD);
			root.add(CCLStartupConfiguration.nsXSI);
			// Build list of runtime parameters
			for ( int i = 0; ; ) {
				String name = CFG.runtimeDefaults[i++];
				if ( name == null ) break;
				String factoryDefault = CFG.runtimeDefaults[i++];
				Element param = root.addElement(CCLStartupConfiguration.qnParameter);
				param.addAttribute("name", name);
				Element value = param.addElement(CCLStartupConfiguration.qnValue);
				value.setText(factoryDefault);
				// The map holds the parameter element itself, not its value, so a later
				// replacement can find and detach it through getParent.
				m_parameterNameValueMap.put(name,param);
			}
			bResolvePaths = true;
			bReplaceVars = true;
		}
		
		// The clone is taken after the runtime defaults were added, so the unresolved document
		// starts with them too, and its map is filled with those cloned elements.
		if ( m_ConfigUnresolvedDoc == null ) {
			m_parameterNameValueUnresolvedMap.clear();
			// A deep clone, so the two documents never share element objects and edits to one
			// leave the other unchanged.
			m_ConfigUnresolvedDoc = (Document) m_ConfigDoc.clone();
			for ( Iterator it = m_ConfigUnresolvedDoc.getRootElement().elementIterator(); it.hasNext(); ) {
				Element param = (Element) it.next();
				m_parameterNameValueUnresolvedMap.put(param.attributeValue("name"), param);
			}
		}	
		Element root = m_ConfigDoc.getRootElement();
		Element unresolvedRoot = m_ConfigUnresolvedDoc.getRootElement();
		
		// Check the Startup document
		if ( false == m_bStartupInitialized ) {
			StringBuffer sDoc = new StringBuffer();	
			// A non-success result falls back to the startup default pairs, which are added to
			// both documents with the same name/value layout as the runtime defaults.
			int result = CCLStartupConfiguration.getStartupConfigurationDocument(sDoc, false);
			if ( result != CCLStartupConfiguration.CCLCFGAPI_Success ) {
				for ( int i = 0; ; ) {
					String name = CFG.startupDefaults[i++];
					if ( name == null ) break;
					String factoryDefault = CFG.startupDefaults[i++];
					Element param = root.addElement(CCLStartupConfiguration.qnParameter);
					Element unresolvedParam = unresolvedRoot.addElement(CCLStartupConfiguration.qnParameter);
					param.addAttribute("name", name);
					unresolvedParam.addAttribute("name", name);
					Element value = param.addElement(CCLStartupConfiguration.qnValue);
					Element unresolvedValue = unresolvedParam.addElement(CCLStartupConfiguration.qnValue);
					value.setText(factoryDefault);
					unresolvedValue.setText(factoryDefault);
					m_parameterNameValueMap.put(name,param);
					m_parameterNameValueUnresolvedMap.put(name,unresolvedParam);
				}
				bResolvePaths = true;
				bReplaceVars = true;
			} else {
				try {
					// Any root other than the parameters QName is rejected with a startup file
					// violation before any parameter is merged.
					Document doc = DocumentHelper.parseText(sDoc.toString());
					Element rootElement = doc.getRootElement();
					if ( !rootElement.getQName().equals(CCLStartupConfiguration.qnParameters) ) {
						throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_StartupFileViolation);
					}
					// ignore comments when scanning the parameter nodes
					List comments = rootElement.selectNodes("//comment()");
					if ( comments != null ) {
						Iterator commentIterator = comments.iterator();
						while ( commentIterator.hasNext() ) {
							Comment comment = (Comment) commentIterator.next();
							comment.getParent().remove(comment);
						}
					}	
					// Only direct children with the parameter QName are taken; other elements
					// under the root are ignored.
					List<Element> parameterNodeList = rootElement.elements(CCLStartupConfiguration.qnParameter);
					Iterator<Element> elementIterator = parameterNodeList.iterator();
					while ( elementIterator.hasNext() ) {
						Element paramElement = elementIterator.next();
						String name = paramElement.attributeValue("name");
						String opaque = paramElement.attributeValue("opaque");
						Element valueElement = paramElement.element(CCLStartupConfiguration.qnValue);
						// A parameter without a value is skipped like a disabled one.
						if ( null == valueElement ) continue;
						// If opaque parameter, add XMLNS attributes
						if ( null != opaque && 0 == opaque.compareToIgnoreCase("true") ){
							valueElement.add(CCLStartupConfiguration.nsCFG);
							valueElement.add(CCLStartupConfiguration.nsXSD);
							valueElement.add(CCLStartupConfiguration.nsXSI);
						}
						// Remove existing parameter from both documents
						Element existElement = (Element) m_parameterNameValueMap.get(name);
						if ( null != existElement ) {
							existElement.getParent().remove(existElement);
						}
						existElement = (Element) m_parameterNameValueUnresolvedMap.get(name);
						if ( null != existElement ) {
							existElement.getParent().remove(existElement);
						}
						// The parsed element is moved into the unresolved document and a clone
						// goes into the resolved one, so each document owns separate elements.
						paramElement.detach();
						unresolvedRoot.add(paramElement);
						m_parameterNameValueUnresolvedMap.put(name,paramElement);
						Element paramElementResolved = (Element) paramElement.clone();
						root.add(paramElementResolved);
						m_parameterNameValueMap.put(name,paramElementResolved);
						
					}
					bResolvePaths = true;
					bReplaceVars = true;
					
				} catch (DocumentException e) {
					// The parser's message is dropped here too; only the startup parse error code
					// reaches the caller.
					throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_StartupFileParseError);
				}
			}
			// Set on the fallback path too, so a failed startup read is not tried again on later
			// init calls.
			m_bStartupInitialized = true;
		}

		if (null != configurationElement) {
			// The name comparison ignores namespaces. Any other element is searched at every
			// depth, and each queryResult found is scanned in document order, so a later one
			// overrides an earlier one with the same parameter name.
			if ( configurationElement.getName().compareTo("queryResult") == 0) {
				_scanParametersHelper(configurationElement, root, m_parameterNameValueMap);
				// Each document is scanned from the source separately, so each receives its own
				// copies of the new elements.
				_scanParametersHelper(configurationElement, unresolvedRoot, m_parameterNameValueUnresolvedMap);
			} else {
				List resultList = getElementsByTagName(configurationElement,"queryResult");
				for ( int i =0; i < resultList.size(); i++ ) {
					Element resultNode = (Element) resultList.get(i);
					_scanParametersHelper(resultNode, root, m_parameterNameValueMap);
					_scanParametersHelper(resultNode, unresolvedRoot, m_parameterNameValueUnresolvedMap);
				}
			}
			bResolvePaths = true;
			bReplaceVars = true;
		}

		// Replace variables with actual values
		if ( true == bReplaceVars ) {
			// Both documents get variables expanded, but only the resolved one gets absolute
			// paths. That is the one difference between them for path values.
			replaceVariables(root);
			replaceVariables(unresolvedRoot);
		}
		
		// Override relative paths with effective paths
		if ( true == bResolvePaths ) {
			// Runs over every path value in the resolved document, including ones made absolute
			// before; an absolute path is only canonicalized again.
			fixupPaths(root);
		}
	}
	
	/**************************************************************************
	 * MCF document scan parameter helper.
	 * 
	 *************************************************************************/	

	private void _scanParametersHelper(Element node, Element root, Map parameterNameValueMap) {
		List itemList = node.elements();
		for (int j = 0; j < itemList.size(); j++) {
			Element itemElement = (Element) itemList.get(j);
			List paramList = itemElement.elements();
			for (int k = 0; k < paramList.size(); k++) {
				Element paramElement = (Element) paramList.get(k);
				String name = paramElement.getQualifiedName();
				Element existElement = (Element) parameterNameValueMap.get(name);
				// The old parameter is removed before the value check, so an incoming parameter
				// that has no value child deletes the existing one without adding anything.
				if ( null != existElement ) {
					existElement.getParent().remove(existElement);
					parameterNameValueMap.remove(name);
				}
				Element valueElement = paramElement.element("value");
				if (null != valueElement) {						
					Element param = root.addElement(CCLStartupConfiguration.qnParameter);
					param.addAttribute("name", name);
					Element newValueElement = param.addElement(CCLStartupConfiguration.qnValue);
					// The source value's xsi:type is copied so that replaceVariables and
					// fixupPaths can still recognise path values.
					newValueElement.addAttribute(CCLStartupConfiguration.qnXSIType, valueElement.attributeValue(CCLStartupConfiguration.qnXSIType));
					String opaque = paramElement.attributeValue("opaque");	
					// Unlike the startup merge, these opaque tests are case-sensitive. "TRUE"
					// falls through to the text-only and structured branches and the opaque
					// attribute is not copied.
					if (opaque != null && opaque.equals("true")){
						param.addAttribute("opaque", "true");
					}
					if (opaque != null && opaque.equals("false")){
						param.addAttribute("opaque", "false");
					}							
					if ( opaque != null && opaque.equals("false")){						
						newValueElement.setText(valueElement.getText());
					}else if(opaque != null && opaque.equals("true")){
						// Opaque values keep only their child elements, as clones. Text directly
						// inside the source value is not copied.
						List lElem = valueElement.elements();					
						for (int i = 0; i < lElem.size(); i++) {							
							Element e = (Element) ((Element) lElem.get(i)).clone();					 
							newValueElement.add(e);
						}	
					}else if (valueElement.isTextOnly()) {
						newValueElement.setText(valueElement.getText());
					} else {
						// A structured non-opaque value is nested whole inside the new value,
						// which gives value/value/item. That is the layout loadListFromParam and
						// loadMapFromParam read.
						newValueElement.add((Element) valueElement.clone());						
					}	
					parameterNameValueMap.put(name, param);
					if ( name.equals("advancedSettings") ) {
						// existElement is the advancedSettings parameter that was replaced, so the
						// settings it carried are removed before the new ones are added.
						_scanAdvancedSettingsHelper(root, parameterNameValueMap, existElement, valueElement);
					}
				}
			}
		}
	}
	
	/**************************************************************************
	 * MCF document scan advanced settings helper.
	 * 
	 *************************************************************************/

	private void _scanAdvancedSettingsHelper(Element root, Map parameterNameValueMap, Element previousAdvSettings, Element newAdvancedSettings) {
		// Replaces the settings packed in the advancedSettings value with top-level parameters.
		// Every setting named in the previous value is removed from the given map and its
		// document. Then each setting element of the new text becomes a parameter with that name
		// and text. Both texts are parsed as XML documents with setting children. A parse failure
		// ends the update silently, and removals made before it are kept.
		try {
			// delete the old values
			if (previousAdvSettings != null )  { 
				// The stored value text is parsed again, which works because the value of a plain
				// advancedSettings value was copied as text.
				Element previousValueElement = previousAdvSettings.element(CCLStartupConfiguration.qnValue);
				// The previous settings are read from the text of the stored value element.
				Document previousDoc = DocumentHelper.parseText(previousValueElement.getText());
				Element previousRootElement = previousDoc.getRootElement();
				// Relative to the root, so only direct setting children count. For example
				// "<x><setting name=\"a\">1</setting></x>" names one setting "a".
				List previousList = previousRootElement.selectNodes("setting");
				if ( previousList != null ) {
					for ( Iterator<Element> previousIter = previousList.iterator(); previousIter.hasNext();) {
						Element previousElem = previousIter.next();
						Element existElement = (Element) parameterNameValueMap.get(previousElem.attributeValue("name"));
						if ( existElement != null ) {
							existElement.getParent().remove(existElement);	
							parameterNameValueMap.remove(previousElem.attributeValue("name"));
						}											
					}
				}
			}
			// add the new values 
			Document newDoc = DocumentHelper.parseText(newAdvancedSettings.getText());
			Element newRootElement = newDoc.getRootElement();
			List newList = newRootElement.selectNodes("setting");
			if ( newList != null ) {
				for ( Iterator<Element> newIter = newList.iterator(); newIter.hasNext();) {
					Element newElem = newIter.next();
					Element param = root.addElement(CCLStartupConfiguration.qnParameter);
					param.addAttribute("name", newElem.attributeValue("name"));
					Element newValueElement = param.addElement(CCLStartupConfiguration.qnValue);
					newValueElement.setText(newElem.getText());	
					// A setting named like an existing parameter replaces that name's map entry,
					// so later name lookups return the setting.
					parameterNameValueMap.put(newElem.attributeValue("name"), param);
				}					
			}
		} catch (  DocumentException e ) {

		}
	}

	/**************************************************************************
	 * Serialize the Startup Configuration document.
	 * 
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public String serialize() throws CCLConfigurationException {
		// Builds the queryResult/item shape that _scanParametersHelper reads, so the output can be
		// fed back through init(Element).
		String str = null;

		try {
			// Builds the documents on demand if no init has run yet.
			if (m_ConfigDoc == null)
				init();

			Document docElem = DocumentHelper.createDocument();
			Element rootElem = docElem.addElement("queryResult");
			// The namespaces are added as plain xmlns attributes, so the prefixed parameter names
			// and types appear unchanged in the text.
			rootElem.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			rootElem.addAttribute("xmlns:crn", "http://developer.norbevia.com/schemas/crconfig/1/");
			rootElem.addAttribute("xmlns:cfg", "http://developer.norbevia.com/schemas/configparams/XMLSchema/1/");
			Element elem = rootElem.addElement("item");

			Element elemRoot = m_ConfigDoc.getRootElement();
			// Reads the resolved document, so path values are written in their absolute form.
			for (Iterator iElements = elemRoot.elementIterator(); iElements
					.hasNext();) {
				Element origElem = (Element) iElements.next();
				String ename = origElem.attributeValue("name");
				String opaque = origElem.attributeValue("opaque");

				// Each parameter becomes an element named by its name attribute, the inverse of
				// the qualified-name rule used when scanning.
				Element newElem = elem.addElement(ename);
				if (opaque != null && opaque.equals("true"))
					newElem.addAttribute("opaque", "true");
				else
					newElem.addAttribute("opaque", "false");

				// Every other attribute is copied, so a source opaque attribute is written again
				// with its own text after the default set just above.
				for (int i = 0; i < origElem.attributeCount(); i++) {
					Attribute atr = origElem.attribute(i);
					if (!atr.getName().equals("name")) {
						newElem.addAttribute(atr.getName(), atr.getText());
					}
				}

				// The first child element is taken as the value. A parameter with no child element
				// fails here, and the catch below reports it.
				Element origVal = (Element) origElem.elements().get(0);
				Element newVal = newElem.addElement("value");
				newVal.addAttribute(CCLStartupConfiguration.qnXSIType, origVal.attributeValue(CCLStartupConfiguration.qnXSIType));
				if (opaque != null && opaque.equals("true")) {
					List lElem = origVal.elements();
					for (int i = 0; i < lElem.size(); i++) {
						Element item = (Element) ((Element) lElem.get(i)).clone();
						newVal.add(item);
					}

				} else {
					newVal.setText(origVal.getText());
				}
			}
			str = docElem.asXML();

		} catch (Exception e) {
			// Every failure, parse or otherwise, is reported with only its localized message.
			throw new CCLConfigurationException(e.getLocalizedMessage());
		}

		return str;
	}

	/**************************************************************************
	 * Get list of parameter names.
	 * 
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public Collection getParameterNames() throws CCLConfigurationException {
		// Returns the key set of the resolved map. It is a view of that map, so it changes with
		// later init calls, and it includes names added from advanced settings.
		return m_parameterNameValueMap.keySet();		
	}

	/**************************************************************************
	 * Get parameter.
	 * 
	 * @param paramName
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public synchronized String getValue( String paramName, boolean decrypt ) throws CCLConfigurationException {
		// Reads the resolved document; use the three-argument form for the unresolved one.
		return getValue( paramName, decrypt, true);
	}

	/**************************************************************************
	 * Get parameter.
	 * 
	 * @param paramName
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public synchronized Element getValueElement( String paramName, boolean decrypt ) throws CCLConfigurationException {
		// Resolved document as well; the three-argument form returns an unresolved copy.
		return getValueElement( paramName, decrypt, true);
	}

	/**
	 * Created together with the session on first decryption and kept for later ones.
	 */
	private CAMFactory m_cf;
	/**
	 * Null until the first successful creation; every decrypt path gets it through getCrypto.
	 */
	private EncryptingSession m_es;	
	
	/**************************************************************************
	 * Get the encrypting session, creating it on first use.
	 *************************************************************************/

	private synchronized EncryptingSession getCrypto() throws CCLConfigurationException {
		// The factory and session are created once on first use and shared by every decryption. A
		// failed creation is tried again on the next use.
		if ( null == m_es) {
			m_cf = new CAMFactory();
			try { 
				// The factory is initialized with an inline document that names the calling
				// service before any session is created.
				m_cf.initialize("<initializeDocument><serviceID>CFGAPI</serviceID></initializeDocument>".getBytes());
				m_es = m_cf.createEncryptingSession();
	        } catch ( CAMCryptoException exp ) {
	            throw new CCLConfigurationException(exp.getMessage());
	        } catch ( Throwable exp ) {
	        	Object[] args = { exp.getMessage() };
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InitCryptoError, args);
			}
		}
		return m_es;
	}
	
	/**
	 * Returns an id-to-description map sorted by id in the given display locale. A null locale
	 * means "en". The returned map is the cached instance.
	 */
	public synchronized Map getProductLocaleList(String locale) throws CCLConfigurationException {
		initializeProductLocaleMaps();
		return getListFromMapHelper(locale, m_productLocales, m_productLocaleList, LIST_LOCALE);
	}

	public synchronized Map getContentLocaleList(String locale) throws CCLConfigurationException {
		initializeContentLocaleMaps();
		return getListFromMapHelper(locale, m_contentLocales, m_contentLocaleList, LIST_LOCALE);
	}

	public Map getTimeZones(String locale) throws CCLConfigurationException {
		// Normalized like the description lists, but the result is not cached in this class.
		String localeID = normalizeLocaleHelper((null == locale) ? "en" : locale);
		return ToolkitResources.getTimeZoneDescriptions(localeID);
	}

	/**
	 * The initializers run first because the export reads the lists and maps directly. Lists
	 * already set by reloadGlobalConfiguration are kept rather than reloaded from the locale file.
	 */
	public String export() throws CCLConfigurationException {
		initializeProductLocaleMaps(); // Product Locales
		initializeContentLocaleMaps(); // Content Locales
		initializeCurrencies(); // Currencies
		initializeFonts(); // fonts
		initializeGlobalParams();
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("localeExport");
		doc.add(root);
		// These declarations let the literal xsi:type attributes and their cm, xs and SOAP-ENC
		// values below resolve within the exported document.
		root.add(new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/") );
		root.add(new Namespace("cm", "http://developer.norbevia.com/schemas/bibus/3/"));
		root.add(new Namespace("xs", "http://www.w3.org/2001/XMLSchema"));
		root.add(new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));

		Element param = DocumentHelper.createElement(XML_SERVER_LOCALE);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:languageProp");
		Element value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		// getValue returns an empty string for a missing parameter, so an unset server locale
		// exports as an empty value.
		value.setText(getValue(XML_SERVER_LOCALE, true));

		param = DocumentHelper.createElement(XML_SERVER_TIME_ZONE_ID);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:stringProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		value.setText(getValue(XML_SERVER_TIME_ZONE_ID, true));

		param = DocumentHelper.createElement(XML_PRODUCT_LOCALE_MAP);
		root.add(param);
		// Entries come from the product map exactly as stored, wildcard keys included.
		exportMap(m_productLocaleMap, param);

		param = DocumentHelper.createElement(XML_CONTENT_LOCALE_MAP);
		root.add(param);
		exportMap(m_contentLocaleMap, param);

		param = DocumentHelper.createElement(XML_SUPPORTED_PRODUCT_LOCALES);
		root.add(param);
		exportList(m_productLocaleList, param, "language");

		param = DocumentHelper.createElement(XML_SUPPORTED_CONTENT_LOCALES);
		root.add(param);
		exportList(m_contentLocaleList, param, "language");

		param = DocumentHelper.createElement(XML_SUPPORTED_CURRENCIES);
		root.add(param);
		exportList(m_currencyList, param, "token");

		param = DocumentHelper.createElement(XML_DEFAULT_FONT);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:stringProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		value.setText(getValue(XML_DEFAULT_FONT, true));

		param = DocumentHelper.createElement(XML_SUPPORTED_FONTS);
		root.add(param);
		// The fonts array is typed as string, so its item type name matches the "cm:string"
		// arrayType.
		exportList(m_fontList, param, "string");

		// Export cookie domain

		Element valueElem = (Element) m_globalParameterNameValueMap.get(XML_COOKIE_DOMAIN);
		String sValue = valueElem != null ? valueElem.getText() : "";

		param = DocumentHelper.createElement(XML_COOKIE_DOMAIN);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:stringProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		value.setText(sValue);

		 // Export cookie path

		valueElem = (Element) m_globalParameterNameValueMap.get(XML_COOKIE_PATH);
		sValue = valueElem != null ? valueElem.getText() : "";

		param = DocumentHelper.createElement(XML_COOKIE_PATH);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:stringProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		value.setText(sValue);

		// Export cookie secure

		valueElem = (Element) m_globalParameterNameValueMap.get(XML_COOKIE_SECURE);
		sValue = valueElem != null ? valueElem.getText() : "";

		param = DocumentHelper.createElement(XML_COOKIE_SECURE);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:booleanProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:boolean");
		// Copied as text without checking, so an empty or non-boolean value is exported as is
		// under an xs:boolean type.
		value.setText(sValue);

		// emailEncoding
		param = DocumentHelper.createElement(XML_EMAIL_ENCODING);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:stringProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		// Unlike the cookie values, the email encoding comes from the parameter documents and is
		// decrypted if marked encrypted.
		value.setText(getValue(XML_EMAIL_ENCODING, true));
		
		// export archive location root folder

		valueElem = (Element) m_globalParameterNameValueMap.get(XML_ARCHIVE_LOCATION_FILESCHEME_ROOT);
		// Taken from the global map like the cookie values, with an empty string when absent.
		sValue = valueElem != null ? valueElem.getText() : "";

		param = DocumentHelper.createElement(XML_ARCHIVE_LOCATION_FILESCHEME_ROOT);
		root.add(param);
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:anyURIProp");
		value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
		value.setText(sValue);

		return doc.asXML();
	}

	/**
	 * The locale is not normalized first, so it must already be "ll" or "ll-cc" in lower-case
	 * ASCII; "en_US" fails the format check. Older codes are checked under their newer form, so
	 * "iw-il" passes only if "he-il" is supported.
	 */
	public boolean validateProductLocale(String locale) throws CCLConfigurationException {

		if (null != locale) {
			boolean result = validateLocaleHelper(locale);
			if (result) {
				initializeProductLocaleMaps();

				if (locale.compareToIgnoreCase("in") == 0)
					result = m_productLocaleList.contains("id");
				else if (locale.compareToIgnoreCase("in-id") == 0)
					result = m_productLocaleList.contains("id-id");
				else if (locale.compareToIgnoreCase("iw") == 0)
					result = m_productLocaleList.contains("he");
				else if (locale.compareToIgnoreCase("iw-il") == 0)
					result = m_productLocaleList.contains("he-il");
				else
					result = m_productLocaleList.contains(locale);
			}
			return result;
		}
		// Only a null locale is an error; a badly formed one simply returns false.
		throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);
	}

	/**
	 * Same rules as the product check, against the supported content locales.
	 */
	public boolean validateContentLocale(String locale) throws CCLConfigurationException {

		if (null != locale) {
			boolean result = validateLocaleHelper(locale);

			if (result) {
				initializeContentLocaleMaps();

				if (locale.compareToIgnoreCase("in") == 0)
					result = m_contentLocaleList.contains("id");
				else if (locale.compareToIgnoreCase("in-id") == 0)
					result = m_contentLocaleList.contains("id-id");
				else if (locale.compareToIgnoreCase("iw") == 0)
					result = m_contentLocaleList.contains("he");
				else if (locale.compareToIgnoreCase("iw-il") == 0)
					result = m_contentLocaleList.contains("he-il");
				else
					result = m_contentLocaleList.contains(locale);
			}
			return result;
		}
		throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);
	}

	public String normalizeLocale(String locale) throws CCLConfigurationException {
		if (null != locale) {
			return normalizeLocaleHelper(locale);
		}
		throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);
	}

	/**
	 * Tries the exact key, then "ll-*" for a bare language, then the first three characters plus
	 * "*", then "*", then the server locale's first two letters. "fr" is tried as "fr", "fr-*",
	 * "fr-*" again, "*". "fr-ca" is tried as "fr-ca", "fr-*", "*".
	 */
	public String mapProductLocale(String locale, boolean normalize) throws CCLConfigurationException {
		initializeProductLocaleMaps();

		String key = (normalize) ? normalizeLocale(locale) : locale;
		String value = null;
		// A key shorter than two characters skips every lookup and ends in the unsupported locale
		// error.
		if (key.length() >= 2) {
			value = (String) m_productLocaleMap.get(key);

			if (null == value) {
				int countrySep = key.indexOf('-');
				if (-1 == countrySep) {
					key = new StringBuffer().append(key).append(WILDCARD)
							.toString();
					value = (String) m_productLocaleMap.get(key);
				}
				if (null == value) {
					// Safe only after the wildcard step: a bare two-letter key has become "ll-*"
					// by now, and a key with a separator has at least three characters.
					key = new StringBuffer().append(key.substring(0, 3))
							.append("*").toString();
					value = (String) m_productLocaleMap.get(key);
					if (null == value) {
						value = (String) m_productLocaleMap.get("*");	
						if (null == value) {
							// Decrypted and normalized; an empty or one-character server locale
							// leaves value null, which produces the error below.
							value = normalizeLocale(getValue(XML_SERVER_LOCALE,
									true));
							if (null == value || value.length() < 2)
								value = null;
							else
								value = value.substring(0, 2);
						}
					}
				}
			}
		}
		if (null == value) {
			Object[] args = { locale };
			// The error reports the locale as passed in, not the normalized key.
			throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_UnsupportedLocaleError, args);
		}
		return value;
	}

	/**
	 * Same lookup chain as mapProductLocale, but the final fallback keeps the whole normalized
	 * server locale instead of cutting it to two letters.
	 */
	public String mapContentLocale(String locale, boolean normalize) throws CCLConfigurationException {
		initializeContentLocaleMaps();

		String key = (normalize) ? normalizeLocale(locale) : locale;
		String value = null;

		if (key.length() >= 2) {
			value = (String) m_contentLocaleMap.get(key);

			if (null == value) {
				int countrySep = key.indexOf('-');
				if (-1 == countrySep) {
					key = new StringBuffer().append(key).append(WILDCARD)
							.toString();
					value = (String) m_contentLocaleMap.get(key);
				}

				if (null == value) {
					key = new StringBuffer().append(key.substring(0, 3))
							.append("*").toString();
					value = (String) m_contentLocaleMap.get(key);

					if (null == value) {
						value = (String) m_contentLocaleMap.get("*");
						if (null == value) {
							value = normalizeLocale(getValue(XML_SERVER_LOCALE,
									true));
							// A server locale of "en-us" is returned as "en-us" here, whereas the
							// product mapping returns "en".
							if (null == value || value.length() < 2)
								value = null;
						}
					}
				}
			}
		}

		if (null == value) {
			Object[] args = { locale };
			throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_UnsupportedLocaleError, args);
		}

		return value;
	}

	public String resolveEffectivePath(String path) {
		return convertToAbsolutePath(path);
	}

	/**
	 * Same caching and sorting as the locale lists, using currency descriptions.
	 */
	public synchronized Map getCurrencies(String locale) throws CCLConfigurationException {
		initializeCurrencies();
		return getListFromMapHelper(locale, m_currencies, m_currencyList, LIST_CURRENCY);
	}

	/**
	 * The locale argument is not used; every caller gets the same list object.
	 */
	public List getFonts(String locale) throws CCLConfigurationException {
		initializeFonts();
		return m_fontList;
	}

	public String mapFont(String globalFontName) throws CCLConfigurationException {
		initializeFontsMap();
		// A name with no mapping, null included, is returned unchanged.
		String value = (String) m_fontsMap.get(globalFontName);
		if (value != null)
			return value;
		else
			return globalFontName;
	}

	/**
	 * Returns the map loaded from the locale file, not a copy.
	 */
	public Map getFontMappings() throws CCLConfigurationException {
		initializeFontsMap();
		return m_fontsMap;
	}

	public boolean isInternalSSL() throws CCLConfigurationException {
		// Each call reruns init(), which changes no parameters once the documents exist but still
		// rebuilds the global lists from the configuration.
		init();
		String sURL = getValue(XML_INTERNAL_DISP_URI, true);
		// A missing parameter gives an empty string and so false; "HTTPS" in upper case also gives
		// false.
		return sURL.startsWith(XML_HTTPS_ID);
	}

	public boolean isExternalSSL() throws CCLConfigurationException {
		init();
		String sURL = getValue(XML_EXTERNAL_DISP_URI, true);
		return sURL.startsWith(XML_HTTPS_ID);
	}

	public String getComponentVersion(String shortComponentName) throws CCLConfigurationException {
		if (null != shortComponentName) {
			initializeComponentMap();
			// Unknown components give an empty string rather than an error.
			String sVersionInfo = (String) m_componentMap.get(shortComponentName);
			return (null == sVersionInfo) ? "" : sVersionInfo;
		}
		else throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);
	}

	/**
	 * Get raw or decrypted parameter.
	 * 
	 * @param paramName
	 * @param decrypt
	 * @throws CCLConfigurationException
	 *************************************************************************/

	public synchronized String getValue(String paramName, boolean decrypt, boolean resolvePaths ) throws CCLConfigurationException {

		// Looks up the parameter element in the resolved or unresolved map. A missing name returns
		// an empty string, and an empty name returns the whole root as XML.
		StringBuffer oString = new StringBuffer();

		if ( null == paramName ) throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);

		if (paramName.length() > 0) {
			Element paramElement;
			
			if ( resolvePaths ) {
				paramElement = (Element) m_parameterNameValueMap.get(paramName); 
			} else {
				paramElement = (Element) m_parameterNameValueUnresolvedMap.get(paramName);
			}
			if ( null != paramElement ) {
				String opaque = paramElement.attributeValue("opaque");	
				Element valueElement = paramElement.element(CCLStartupConfiguration.qnValue);
				// Opaque values come back as the value element's XML markup. Decryption works on a
				// clone, so the stored document stays encrypted.
				if ( null != opaque && 0 == opaque.compareToIgnoreCase("true")) {
					if (decrypt) {
						EncryptingSession es = getCrypto();
						valueElement = decryptXML((Element) valueElement.clone(), es);
					}
					oString.append(valueElement.asXML());
				} else {
					// Only non-opaque values whose value element carries encrypted="true" (any
					// case) are decrypted, and only when decrypt is true.
					String encrypted = valueElement.attributeValue("encrypted");
					String value = valueElement.getText();
					if (decrypt && null != encrypted && 0 == encrypted.compareToIgnoreCase("true")) {
						EncryptingSession es = getCrypto();
						value = decryptString(value,es);
					}
					oString.append(value);
				}
			}
		} else {
			Element rootElement;
			if ( resolvePaths )
				rootElement = m_ConfigDoc.getRootElement();
			else
				rootElement = m_ConfigUnresolvedDoc.getRootElement(); 
			if (decrypt) {		
				EncryptingSession es = getCrypto();
				// The whole root is cloned before decryption, so the returned XML is decrypted
				// while the stored document is not.
				rootElement = decryptXML((Element) rootElement.clone(), es);
			}
			oString.append(rootElement.asXML());
		}
		return oString.toString();
	}

	/**
	 * Get raw or decrypted parameter element.
	 * 
	 * @param paramName
	 * @param decrypt
	 * @throws CCLConfigurationException
	 *************************************************************************/

	synchronized public Element getValueElement(String paramName, boolean decrypt, boolean resolvePaths ) throws CCLConfigurationException {

		// Always returns a clone, either the parameter's value element or the whole root for an
		// empty name, so callers may modify the result. An unknown name returns null.
		if ( null == paramName ) throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);

		Element element = null;

		if ( paramName.length() > 0 ) {
			Object found;
			
			if ( resolvePaths )	{		
			    found = m_parameterNameValueMap.get(paramName);
			} else {					
				found = m_parameterNameValueUnresolvedMap.get(paramName);
			}
			if ( null != found ) {
				Element valueElement = ((Element)found).element(CCLStartupConfiguration.qnValue);
				element = (Element) valueElement.clone();
			}
		} else {
			if ( resolvePaths ) {
				element = (Element) m_ConfigDoc.getRootElement().clone();
			} else {
				element = (Element) m_ConfigUnresolvedDoc.getRootElement().clone();
			}
		}
		if ( null != element && decrypt ) {
			EncryptingSession es = getCrypto();
			// decryptXML looks at the clone's child elements, not at the element passed in itself.
			element = decryptXML(element,es);
		}
		return element;
	}

	/**************************************************************************
	 * Initialize Product Locale maps
	 *************************************************************************/

	private synchronized void initializeProductLocaleMaps() throws CCLConfigurationException {
		// load the list
		if (null == m_productLocaleList) {
			m_productLocaleList = new ArrayList();
			loadList(m_productLocaleList, XML_SUPPORTED_PRODUCT_LOCALES, XML_LOCALE);
		}

		// load the map
		if (null == m_productLocaleMap) {
			m_productLocaleMap = new HashMap();
			loadMap(m_productLocaleMap, XML_PRODUCT_LOCALE_MAP, XML_LOCALE_MAP);
		}

		if (null == m_productLocales) {
			m_productLocales = new HashMap();
		}
	}

	/**************************************************************************
	 * Initialize Content Locale maps
	 *************************************************************************/
	private synchronized void initializeContentLocaleMaps() throws CCLConfigurationException {
		// load the list
		if (null == m_contentLocaleList) {
			m_contentLocaleList = new ArrayList();
			loadList(m_contentLocaleList, XML_SUPPORTED_CONTENT_LOCALES, XML_LOCALE);
		}

		// load the map
		if (null == m_contentLocaleMap) {
			m_contentLocaleMap = new HashMap();
			loadMap(m_contentLocaleMap, XML_CONTENT_LOCALE_MAP, XML_LOCALE_MAP);
		}

		if (null == m_contentLocales) {
			m_contentLocales = new HashMap();
		}
	}

	/**************************************************************************
	 * Initialize Currencies maps
	 *************************************************************************/
	private synchronized void initializeCurrencies() throws CCLConfigurationException {
		// load the currency
		if (null == m_currencyList) {
			m_currencyList = new ArrayList();
			// Currency ids come from the id attributes of the currency entries in the locale file.
			loadList(m_currencyList, XML_SUPPORTED_CURRENCIES, XML_CURRENCY);
		}

		if (null == m_currencies)
			m_currencies = new HashMap();
	}

	/**************************************************************************
	 * Initialize fonts list
	 *************************************************************************/
	private synchronized void initializeFonts() throws CCLConfigurationException {
		// load the fonts
		if (null == m_fontList) {
			m_fontList = new ArrayList();
			// Font names are read the same way, from the id attributes of font entries.
			loadList(m_fontList, XML_SUPPORTED_FONTS, XML_FONT);
		}
	}

	/**************************************************************************
	 * Initialize fonts map
	 *************************************************************************/

	private synchronized void initializeFontsMap() throws CCLConfigurationException {
		if (null == m_fontsMap) {
			m_fontsMap = new HashMap();
			// Built only from the locale file; reloadGlobalConfiguration never sets this map.
			loadMap(m_fontsMap, XML_FONTS_MAP, XML_FONT_MAP);
		}
	}

	/**************************************************************************
	 * Initialize global parameter Map
	 *************************************************************************/

	private synchronized void initializeGlobalParams() throws CCLConfigurationException {
		if (null == m_globalParameterNameValueMap) {
			m_globalParameterNameValueMap = new HashMap();
			// Runs only if reloadGlobalConfiguration has not already created the map.
			loadGlobalParameters(m_globalParameterNameValueMap);
		}
	}

	/**************************************************************************
	 * Initialize component list
	 *************************************************************************/

	private synchronized void initializeComponentMap() throws CCLConfigurationException {
		if (null == m_componentMap) {
			try {
				m_componentMap = new HashMap();
				// Lines of the form "name_version=value" are kept, so "abc_version=1.2" maps "abc"
				// to "1.2". Other lines are skipped, and a repeated name keeps its last value.
				File cmpLstFile = new File(convertToAbsolutePath(CMPLST_FILE));
				try (FileInputStream fis = new FileInputStream(cmpLstFile)) {
					// Read with the platform's default charset.
					InputStreamReader isr = new InputStreamReader (fis);
					BufferedReader reader = new BufferedReader(isr);
					String sLine;
					int index;
					String sLookingFor = "_version="; // strip off _version= to get the component name

					sLine = reader.readLine();
					while (null != sLine) {
						if ((index = sLine.indexOf(sLookingFor)) != -1) {
							m_componentMap.put(sLine.substring(0, index), sLine.substring(index +
									sLookingFor.length()));
						}
						sLine = reader.readLine();
					}
				}
			} catch (FileNotFoundException e) {
				// The map is reset to null on either failure, so the next call reads the file
				// again instead of returning an empty map.
				m_componentMap = null;
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_CmpLstFileNotFound);
			} catch (IOException e) {
				m_componentMap = null;
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_CmpLstFileIOError);
			}
		}
	}

	/**************************************************************************
	 * Load a simple list from the config file
	 *************************************************************************/

	private void loadList(List list, String tagName, String tagEntry) throws CCLConfigurationException {
		// Appends the id attribute of each entry under the named section. A missing section, or a
		// root other than localeConfiguration, leaves the list unchanged.
		if (null == list)
			return;

		synchronized (m_localeDocGuard) {
			// The document is assigned before it is filled, so a failure during loading leaves an
			// empty document in the field.
			if (null == m_localeDoc) {
				m_localeDoc = DocumentHelper.createDocument();
				getLocaleDoc(m_localeDoc);
			}
		}

		Element rootElement = m_localeDoc.getRootElement();
		Element localeElement = null;
		Iterator elementIterator = null;
		Element element = null;
		if (rootElement.getName().compareTo(XML_ROOT) == 0) {
			localeElement = rootElement.element(tagName);
			if (localeElement != null) {
				elementIterator = localeElement.elements(tagEntry)
						.iterator();
				while (elementIterator.hasNext()) {
					element = (Element) elementIterator.next();
					String value = element.attributeValue("id");
					list.add(value);
				}
			}
		}
	}

	/**************************************************************************
	 * Load into a simple Map from the config file
	 *************************************************************************/
	private void loadMap(Map map, String tagName, String tagEntry) throws CCLConfigurationException {
		// Each entry's key and value attributes become a map entry; a repeated key keeps its last
		// value.
		if (null == map)
			return;

		synchronized (m_localeDocGuard) {
			if (null == m_localeDoc) {
				m_localeDoc = DocumentHelper.createDocument();
				getLocaleDoc(m_localeDoc);
			}
		}

		Element rootElement = m_localeDoc.getRootElement();
		Element localeElement = null;
		Iterator elementIterator = null;
		Element element = null;
		if (rootElement.getName().compareTo(XML_ROOT) == 0) {
			localeElement = rootElement.element(tagName);
			if (localeElement != null) {
				elementIterator = localeElement.elements(tagEntry)
						.iterator();
				while (elementIterator.hasNext()) {
					element = (Element) elementIterator.next();
					String key = element.attributeValue("key");
					String value = element.attributeValue("value");
					map.put(key, value);
				}
			}
		}
	}

	/**************************************************************************
	 * Load the global parameters from the config file
	 *************************************************************************/
	private void loadGlobalParameters(Map map) throws CCLConfigurationException {
		// Reads top-level parameter elements of the locale file. Entries go into the field, which
		// is the same map initializeGlobalParams passes in, and a parameter with no value child is
		// stored as null.
		if (null == map)
			return;

		synchronized (m_localeDocGuard) {
			if (null == m_localeDoc) {
				m_localeDoc = DocumentHelper.createDocument();
				getLocaleDoc(m_localeDoc);
			}
		}

		Element rootElement = m_localeDoc.getRootElement();
		Iterator elementIterator = null;
		Element paramElement = null;
		if (rootElement.getName().compareTo(XML_ROOT) == 0) {
			elementIterator = rootElement.elements("parameter").iterator();
			while (elementIterator.hasNext()) {
				paramElement = (Element) elementIterator.next();
				String name = paramElement.attributeValue("name");
				Element valueElement = paramElement.element("value");
				m_globalParameterNameValueMap.put(name, valueElement);
			}
		}
	}

	/**************************************************************************
	 * Load a simple list from the config parameter
	 *************************************************************************/

	private static void loadListFromParam(List list, Element parameter) {
		// Matches by local name, so any prefix or namespace is accepted. The argument is a stored
		// value element, so the path finds the value/value/item layout produced for structured
		// values.
		List entries = parameter.selectNodes("*[local-name()='value']/*[local-name()='item']");
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Element item = (Element) it.next();
			list.add(item.getText());
		}
	}

	/**************************************************************************
	 * Load into a simple Map from the config parameter
	 *************************************************************************/

	private static void loadMapFromParam(Map map, Element parameter) {
		// Each item needs key and value children; a repeated key keeps its last value.
		List entries = parameter.selectNodes("*[local-name()='value']/*[local-name()='item']");
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Element item = (Element) it.next();
			Element key = item.element("key");
			Element value = item.element("value");
			map.put(key.getText(), value.getText());
		}
	}

	/**************************************************************************
	 * Load into a global parameter Map from the config parameter
	 *************************************************************************/

	private void loadGlobalParamFromParam(String name, Element valueElement) {
		// Creates the map if needed, so values from the configuration can exist before
		// initializeGlobalParams runs.
		if (m_globalParameterNameValueMap == null) {
			m_globalParameterNameValueMap = new HashMap();
		}
		m_globalParameterNameValueMap.put(name, valueElement);
	}

	/**************************************************************************
	 * Load the locale configuration document into the given document.
	 *************************************************************************/

	private static void getLocaleDoc (Document localedoc) throws CCLConfigurationException 
	{
		// Reads the locale file from its bin-relative location and moves its root into the
		// document supplied by the caller.
		if (localedoc == null) 
		    throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_InvalidArguments);

		try {
			File configFile = new File(convertToAbsolutePath(LOCALE_CONFIGURATION_FILE));
			if (!configFile.exists()) {
				// The existence check reports a missing file with its own error code instead of a
				// parse error.
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_LocaleFileNotFound);
			}

			SAXReader reader = new SAXReader();
			Document doc = reader.read(configFile);
			Element rootElement = doc.getRootElement();

			if (rootElement == null) {
					throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_LocaleFileParseError); 
	    	}

			// when you add a root element, the document will detach it from the original
			// parent ( doc ) for you. But I may as well be safe and detach it myself.
			rootElement.detach();
			localedoc.setRootElement(rootElement);

		} catch (DocumentException e) {
			throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_LocaleFileParseError);
		} catch (MalformedURLException e) {
			throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_LocaleFileNotFound);
		}
	}

	/**************************************************************************
	 * Reload the global settings from the configuration parameters
	 *************************************************************************/
        private synchronized void reloadGlobalConfiguration() throws CCLConfigurationException {
		// Reads the unresolved parameters without decryption. Each list or map is replaced only
		// when its parameter exists, and otherwise keeps what was loaded before, possibly from the
		// locale file.
		Element tagElement = getValueElement(XML_SUPPORTED_PRODUCT_LOCALES, false);
			if ( tagElement != null ) {
				m_productLocaleList = new ArrayList();            
				loadListFromParam(m_productLocaleList, tagElement);
				// The description cache is dropped only when the list it was built from is
				// replaced; the initializer later recreates it empty.
				m_productLocales = null;
      			}

      		tagElement = getValueElement(XML_PRODUCT_LOCALE_MAP, false);
			if ( tagElement != null ) {
				m_productLocaleMap = new HashMap();                
				// Maps hold no cached descriptions, so replacing them needs no reset.
				loadMapFromParam(m_productLocaleMap, tagElement);      
      			}

      		tagElement = getValueElement(XML_SUPPORTED_CONTENT_LOCALES, false);
			if ( tagElement != null ) {
				m_contentLocaleList = new ArrayList();                
				loadListFromParam(m_contentLocaleList, tagElement);         
				m_contentLocales = null;
			}
      
      		tagElement = getValueElement(XML_CONTENT_LOCALE_MAP, false);
			if ( tagElement != null ) {
				m_contentLocaleMap = new HashMap();         
				loadMapFromParam(m_contentLocaleMap, tagElement);  
			}
 
      		tagElement = getValueElement(XML_SUPPORTED_CURRENCIES, false);
			if ( tagElement != null ) {
				m_currencyList = new ArrayList();                     
				loadListFromParam(m_currencyList, tagElement);
				m_currencies = null;            
			}
        
 	  	tagElement = getValueElement(XML_SUPPORTED_FONTS, false);
      			if ( tagElement != null ) {

				m_fontList = new ArrayList();    
                loadListFromParam(m_fontList, tagElement);
			}
        
		tagElement = getValueElement(XML_COOKIE_DOMAIN, false);
			// Global values are stored as the cloned value elements that getValueElement returns;
			// export reads their text.
			if ( tagElement != null )
              		loadGlobalParamFromParam(XML_COOKIE_DOMAIN, tagElement);
        
		tagElement = getValueElement(XML_COOKIE_PATH, false);
			if ( tagElement != null )
				loadGlobalParamFromParam(XML_COOKIE_PATH, tagElement);
        
		tagElement = getValueElement(XML_COOKIE_SECURE, false);
			if ( tagElement != null )
				loadGlobalParamFromParam(XML_COOKIE_SECURE, tagElement);
        
		}

	/**************************************************************************
	 * Export a map as a SOAP array parameter
	 *************************************************************************/

	private static void exportMap(Map localeMap, Element param) {
		// The arrayType count is the map size, so three entries give "cm:localeMapEntry[3]". Items
		// follow the map's iteration order.
		param.addAttribute(CM_XSI_TYPE_ATTR, "cm:localeMapEntryArrayProp");

		Element value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "SOAP-ENC:Array");
		value.addAttribute("SOAP-ENC:arrayType", new StringBuffer().append(
				"cm:localeMapEntry[").append(
				localeMap.size()).append("]")
				.toString());

		Element item = null;
		Map.Entry entry = null;
		for (Iterator it = localeMap.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			item = DocumentHelper.createElement("item");
			value.add(item);
			item.addAttribute(CM_XSI_TYPE_ATTR, "cm:localeMapEntry");
			Element entryKey = DocumentHelper.createElement("key");
			item.add(entryKey);
			entryKey.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
			entryKey.setText(entry.getKey().toString());

			Element entryValue = DocumentHelper.createElement("value");
			item.add(entryValue);
			entryValue.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
			entryValue.setText(entry.getValue().toString());
		}
	}

	private static void exportList(List list, Element param, String type) {
		// The type names the property, so "language" gives "cm:languageArrayProp", while the
		// arrayType item type is always string.
		param.addAttribute(CM_XSI_TYPE_ATTR, new StringBuffer().append("cm:").append(type)
				.append("ArrayProp").toString());

		Element value = DocumentHelper.createElement("value");
		param.add(value);
		value.addAttribute(CM_XSI_TYPE_ATTR, "SOAP-ENC:Array");
		if (null != list) {
			value.addAttribute("SOAP-ENC:arrayType", new StringBuffer().append(
					"cm:string[").append(list.size())
					.append("]").toString());

			Element item = null;
			Object entry = null;
			for (Iterator it = list.iterator(); it.hasNext();) {
				entry = it.next();
				item = DocumentHelper.createElement("item");
				value.add(item);
				item.addAttribute(CM_XSI_TYPE_ATTR, "xs:string");
				item.setText(entry.toString());
			}
		}
		 else {
			 // A null list exports an empty array rather than omitting the value.
			 value.addAttribute("SOAP-ENC:arrayType", "cm:string[0]");
		}
	}

	/**
	 * Trims, turns underscores into hyphens, lower-cases and keeps at most five characters: "
	 * EN_us " becomes "en-us", and "en_US_POSIX" also becomes "en-us". Callers must not pass null.
	 */
	private static String normalizeLocaleHelper(String locale) {
		locale = locale.trim();
		locale = locale.replace('_', '-');
		locale = locale.toLowerCase();
		if (locale.length() > 5)
			locale = locale.substring(0, 5);
		return locale;
	}

	/**
	 * Accepts only lower-case ASCII "ll" or "ll-cc"; "EN", "en_us" and "eng" are rejected.
	 */
	private boolean validateLocaleHelper(String locale) {
		if (locale.length() == 5) {
			if (locale.charAt(0) >= 'a' && locale.charAt(0) <= 'z'
					&& locale.charAt(1) >= 'a' && locale.charAt(1) <= 'z'
					&& locale.charAt(2) == '-' && locale.charAt(3) >= 'a'
					&& locale.charAt(3) <= 'z' && locale.charAt(4) >= 'a'
					&& locale.charAt(4) <= 'z')
				return true;
		} else if (locale.length() == 2) {
			if (locale.charAt(0) >= 'a' && locale.charAt(0) <= 'z'
					&& locale.charAt(1) >= 'a' && locale.charAt(1) <= 'z')
				return true;
		}
		return false;
	}

	/**
	 * The cache is keyed by the normalized display locale. On a miss a TreeMap is built, so ids
	 * come back sorted: a list ["fr","de"] yields {de, fr} with their descriptions. Any other type
	 * caches an empty map.
	 */
	private static Map getListFromMapHelper(String locale, Map maps, List list, int type) {
		String localeID = normalizeLocaleHelper((null == locale) ? "en": locale);		
		Map foundMap = (Map) maps.get(localeID);
		if (null != foundMap) {
			return foundMap;
		} else {
			Map sortedMap = new TreeMap();
			Iterator it = list.iterator();

			switch (type) {
			// Build up a map of descriptions keyed and sorted by id
			case LIST_LOCALE:
				// build description map
				while (it.hasNext()) {
					String id = (String) it.next();
					// Each description is looked up for the id in the requested display locale, so
					// the same ids give different text per locale.
					String desc = ToolkitResources.getLocaleDescription(id,localeID);
					sortedMap.put(id, desc);
				}
				break;

			case LIST_CURRENCY:
				// build description map
				while (it.hasNext()) {
					String id = (String) it.next();
					String desc = ToolkitResources.getCurrencyDescription(id, localeID);
					sortedMap.put(id,desc);
				}
				break;

			default:
				break;
			}
			foundMap = sortedMap;
			// Cached without checking the list again, so a later change to the list is seen only
			// after the cache is reset.
			maps.put(localeID, foundMap); // Cache Result
			return foundMap;
		}
	}

	static void replaceVariables(Element element)
	{
	    // Finds value elements in the crn namespace at any depth below the element, matched on
	    // local name and namespace URI.
	    List valueList = getElementsByTagNameNS(element,"crn","http://developer.norbevia.com/schemas/crconfig/1/","value");
	    for ( int k = 0; k < valueList.size(); k++ ) {
	        Element valueElement = (Element) valueList.get(k);
	        String sType = valueElement.attributeValue(CCLStartupConfiguration.qnXSIType);
	        // Only folderPath and filePath types are touched, and the type text is compared with
	        // its cfg prefix included.
	        if ( null != sType &&  ( sType.compareTo("cfg:folderPath") == 0 || sType.compareTo("cfg:filePath") == 0) ) {
	            String parmValue = valueElement.getText();
	            if ( parmValue.length() > 0 ) {
	                int index = parmValue.indexOf("%");
	                // Values without a percent sign are left as they are.
	                if ( index != -1 ) {
	                    String sNewParmValue = replaceEnvVariables(parmValue);
	                    valueElement.setText(sNewParmValue);
	                }
	            }
	        }
	    }
	}

	static void fixupPaths(Element element)
	{
	    // Same selection as replaceVariables; an empty path is skipped so it is not turned into
	    // the bin directory.
	    List valueList = getElementsByTagNameNS(element,"crn","http://developer.norbevia.com/schemas/crconfig/1/","value");
	    for ( int k = 0; k < valueList.size(); k++ ) {
	        Element valueElement = (Element) valueList.get(k);
	        String sType = valueElement.attributeValue(CCLStartupConfiguration.qnXSIType);
	        if ( null != sType &&  ( sType.compareTo("cfg:folderPath") == 0 || sType.compareTo("cfg:filePath") == 0) ) {
	            String pathValue = valueElement.getText();
	            if ( pathValue.length() > 0 ) {
	                valueElement.setText(convertToAbsolutePath(pathValue));
	            }
	        }
	    }
	}
	
    /**
     * Replaces each %NAME% with the looked-up value and keeps %NAME% when the lookup gives null:
     * "%HOME%/x" becomes the value followed by "/x". An unclosed "%NAME" and a trailing "%" are
     * copied unchanged. A null or %-free input is returned as is.
     */
    static String replaceEnvVariables(String sParmValue)
    {
    	if (sParmValue != null && sParmValue.indexOf("%") != -1) {
    		String sNewParmValue = "";

    		// This indicates that we need to resolve some environment variable
    		StringTokenizer sTokens = new StringTokenizer(sParmValue, "%", true);
    		String startToken = sTokens.nextToken();
    		String midToken, endToken = "";

    		boolean bDoubleToken = false;

    		while (startToken != "") {
    			if (!startToken.equalsIgnoreCase("%")) {
    				// Not a % sign, so just copy whatever is in the token
    				sNewParmValue = sNewParmValue + startToken;
    			} else { // Else we found the start of the environment variable
    					 // so we continue on to the next token
    				if (sTokens.hasMoreTokens()) {
    					String sValue = "";
    					midToken = sTokens.nextToken();

    					// For "%%", the first percent is copied and the second is reused as the
    					// next opener, so "%%HOME%" becomes "%" plus HOME's value and "a%%b" stays
    					// "a%%b".
    					if (midToken.equalsIgnoreCase("%")) {
    						sNewParmValue = sNewParmValue + midToken;
    						bDoubleToken = true;
    					} else {
    						sValue = midToken;

    						// We have moved passed this token, but do we have more?
    						if (sTokens.hasMoreTokens()) {
    							endToken = sTokens.nextToken();

    							// Tokens alternate between "%" and text, so the token after a name
    							// is always a closing "%" here.
    							if (endToken.equalsIgnoreCase("%")) {
    								// This is a valid end of the environment variable, so now check if the variable
    								// exists
    								String sEnvVar = jniCFGAPI.getEnvVariable(sValue);

    								// If we did not find the value, then we should just append the tokens as is or
    								// else we found the token and append the value
    								if (sEnvVar != null)
    									sNewParmValue = sNewParmValue + sEnvVar;
    								else
    									sNewParmValue = sNewParmValue + "%" + sValue + "%";
    							}
    						} else {
    							// This is not a valid environment variable, so we copy over
    							sNewParmValue = sNewParmValue + "%" + sValue;
    						}
    					}
    				} else {
    					// There was a % but there are no more tokens, so this might be a trailing % so we just copy
    					// it over
    					sNewParmValue = sNewParmValue + "%";
    				}
    			}

    			midToken = "";
    			endToken = "";

    			// After a doubled percent the next token is not consumed, because startToken is
    			// set to "%" instead.
    			if (sTokens.hasMoreTokens() && bDoubleToken == false) {
    				startToken = sTokens.nextToken();
    			} else if (sTokens.hasMoreTokens() && bDoubleToken) {
    				startToken = "%";
    				bDoubleToken = false;
    			} else if (sTokens.hasMoreTokens() == false) {
    				startToken = "";
    			}
    		}

    		return sNewParmValue;
    	} else {
    		return sParmValue;
    	}
    }

	/**************************************************************************
	 * Get elements with given local name and namespace name.
	 *
	 * @param element root node
	 *************************************************************************/

    private static List getElementsByTagNameNS(Element element, String sPrefix, String sNamespace, String sLocalName) {
    	// Collects matches depth-first in document order, leaving out the starting element itself.
    	ArrayList list = new ArrayList();
    	Namespace namespace = new Namespace(sPrefix, sNamespace);
    	QName qName = new QName(sLocalName,namespace);
    	getElementsByTagNameNSHelper(list,element,qName);
    	return list;
    }

    private static void getElementsByTagNameNSHelper(List list, Element element, QName qName) 
    {
    	int size = element.nodeCount();
    	for ( int i = 0; i < size; i++ ) {
    		Node node = element.node(i);
    		if ( node instanceof Element ) {
    			Element elem = (Element) node;
    			if ( elem.getQName().equals(qName)) {
    				list.add(elem);
    			}
    			// Descends into every child element, matched or not, so nested matches are found
    			// as well.
    			getElementsByTagNameNSHelper(list, elem, qName);
    		}
    	}
    }

	/**************************************************************************
	 * Get elements with given local name.
	 *
	 * @param element root node
	 *************************************************************************/
    
    private static List getElementsByTagName(Element element, String sLocalName) {
    	// Matches on local name only, any namespace, and also leaves out the starting element.
    	ArrayList list = new ArrayList();
    	getElementsByTagNameHelper(list,element,sLocalName);
    	return list;
    }

    private static void getElementsByTagNameHelper(List list, Element element, String sLocalName)
    {
    	int size = element.nodeCount();
    	for ( int i = 0; i < size; i++ ) {
    		Node node = element.node(i);
    		if ( node instanceof Element ) {
    			Element elem = (Element) node;
    			if ( elem.getName().equals(sLocalName)) {
    				list.add(elem);
    			}
    			getElementsByTagNameHelper(list, elem, sLocalName);
    		}
    	}
    }
	/**************************************************************************
	 * Convert to absolute path.
	 *
	 * @param path relative to bin directory
	 *************************************************************************/

	static String convertToAbsolutePath(String path) {
		// Null returns null and an empty path returns the bin directory. Relative paths are joined
		// to the bin directory and canonicalized, and absolute ones are only canonicalized. With
		// bin "/opt/app/bin", "../configuration/x.xml" gives "/opt/app/configuration/x.xml".
		if ( null != path ) {

			if ( path.length() > 0 ) {
				File f = new File(path);
				boolean isAbsolutePath = true;

				// OS-independent check for absolute path
				if (f.isAbsolute()) {
					isAbsolutePath = true;
				} else if (path.charAt(0) == '/' || path.charAt(0) == '\\') {
					isAbsolutePath = true;
				} else {
					isAbsolutePath = false;
				}

				if (!isAbsolutePath) {
					String binDir = determineBinDir();
					// With no bin directory found, a relative path is returned unchanged apart
					// from the slash conversion.
					if ( null != binDir && 0 < binDir.length() ) {
						try {
							path = new File(binDir,path).getCanonicalPath();
						} catch (IOException ioe) {
						}
					}
				} else {
					try {
						path = f.getCanonicalPath();
					} catch (IOException e) {
					}
				}
			} else {
				path = determineBinDir();
			}
			// Backslashes become forward slashes, so Windows paths come back as "C:/dir/file".
			return path.replace('\\', '/');
		}
		return null;
	}

	/**************************************************************************
	 * Static bin folder helpers
	 *************************************************************************/

	private static String m_binDirectoryPath;
	/**
	 * Guards the cached bin directory path, which is shared by all instances and computed once per
	 * class loader.
	 */
	private static Object m_mutex = new Object();

	/**
	 * Returns the cached bin directory, or finds it in order from the COG_EXEC_PATH property,
	 * COG_ROOT plus the bin folder, a configuration file one level above the working directory,
	 * and a cogroot.link resource. Anything that is not a directory becomes the empty string,
	 * which is cached as well.
	 */
	private static String determineBinDir() {
		String binPath;
		synchronized (m_mutex) {
			binPath = m_binDirectoryPath;
		}

		String binFolderName = "bin";

		/** First check System property **/
		// A 64-bit JVM, detected by either system property, uses "bin64" instead of "bin".
		String propValue = System.getProperty("sun.arch.data.model");
		if (propValue != null) {
			if (propValue.equals("64")) {
				binFolderName = "bin64";
			}
		}else{
			propValue = System.getProperty("com.ibm.vm.bitmode");
			if(propValue!=null){
				if(propValue.equals("64")){
					binFolderName = "bin64";
				}
			}
		}		
		
		if (null == binPath) {
			// Resolve the path for the bin directory

			// First check for COG_EXEC_PATH
			//
			try {
				String cogExecPath = System.getProperty("COG_EXEC_PATH");
				// COG_EXEC_PATH is taken as the bin directory itself, with no bin folder appended.
				if (null != cogExecPath ) {
					try {
						binPath = new File(cogExecPath).getCanonicalPath();
					} catch (IOException ioe) {}
				}
			} catch (SecurityException se) {
			}

			// Second check for COG_ROOT
			//
			if (null == binPath) {
				try {
					String cogRoot = System.getProperty("COG_ROOT");
					if (null != cogRoot) {
						try {
							binPath = new File(cogRoot, new StringBuffer().append("./").append(binFolderName).toString()).getCanonicalPath();
						} catch (IOException ioe) {}
					}
				} catch (SecurityException se) {
				}
			}

			// Third check if cogstartup.xml is one up, then that's the bin directory
			if (null == binPath) {
				// Relative to the working directory, so this check succeeds only when the process
				// runs from a directory next to configuration.
				File f = new File ("../configuration/cogstartup.xml");
				try {
					if (f.exists()) {  // If cogstartup.xml file exist,then that's the cogroot path + bin directory.
						try {
							binPath = new File(new StringBuffer().append("../").append(binFolderName).toString()).getCanonicalPath();
						} catch (IOException ioe) {}
					}
				} catch (SecurityException se) {
				}
			}

			// Fourth check the Java package location, hopefully it's somewhere in the cogroot folder tree
			//
			if (null == binPath) {
				try {
					// The resource's first line is taken as the root folder, and the bin folder
					// name is appended to it.
					InputStream locationStream = Class.forName("com.norbevia.cclcfgapi.CCLConfiguration2").getClassLoader().getResourceAsStream("cogroot.link");
					if (null != locationStream) {
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(locationStream))) {
							binPath = new File(reader.readLine(), new StringBuffer().append("./").append(binFolderName).toString()).getCanonicalPath();
						} catch (IOException ioe) {}
					}
				} catch (SecurityException se) {}
				catch (ClassNotFoundException cnfe) {}
			}

			// If we don't have the bin directory go with the empty string
			//
			if (null != binPath) {
				File f = new File(binPath);
				if (!f.isDirectory())
					binPath = "";
			} else
				binPath = "";

			// Set the bin directory for the remaining library to use
			synchronized (m_mutex) {
				m_binDirectoryPath = binPath;

				/**
				 * Set the name of the cog root in the system properties if requested
				 */
				if (System.getProperty("jniCFGAPI.setCogRoot","true").equals("true")) {	

					// The parent of the bin directory is passed on as the root: "/opt/app/bin"
					// gives "/opt/app". With a trailing separator the one before it is used, and
					// an empty path sets nothing.
					int idx  = m_binDirectoryPath.lastIndexOf(File.separator); // --xxx/bin/

					if (idx != -1) {
						if (idx == (m_binDirectoryPath.length() - 1))
							idx = m_binDirectoryPath.lastIndexOf(File.separator,idx - 1);
						if (idx != -1)
							jniCFGAPI.setCogRoot(m_binDirectoryPath.substring(0,idx));
					}
				}
			}
		}
		return binPath;
	}

	private static String decryptString(String encryptedBuffer, EncryptingSession es) throws CCLConfigurationException {
		// An empty buffer is returned unchanged without creating or using the session.
		if (encryptedBuffer.length() > 0) {
			try {
				byte[] decodedBuffer = base64.decode(0, encryptedBuffer);
				byte[] decryptedData = es.decryptData(decodedBuffer);
				// The decrypted bytes are read as UTF-8.
				return new String(decryptedData,"UTF-8");
			} catch (CAMCryptoException exp) {
				// As in getCrypto, crypto exceptions keep their own message and anything else
				// becomes the decryption error with the cause's message.
				throw new CCLConfigurationException(exp.getMessage());
			} catch (Throwable exp) {
				Object[] args = { exp.getMessage() };
				throw new CCLConfigurationException(CCLConfigurationException.CCLCFGAPI_CryptoDecryptionError, args);
			}
		}
		return encryptedBuffer; 
	}


	/**
	 * Decrypts the child elements of the given element in place and returns it, so callers pass
	 * clones. Children with encrypted="true" (any case) and a type other than cfg:systemPassword
	 * are decrypted. Children without the attribute are searched recursively, and children whose
	 * attribute is some other value are left alone.
	 */
	private static Element decryptXML(Element encryptedElement, EncryptingSession es) throws CCLConfigurationException {
		for (Iterator it = encryptedElement.elementIterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				Element element = (Element) node;
				Attribute encryptedAttr = element.attribute("encrypted");	
				String type = element.attributeValue(CCLStartupConfiguration.qnXSIType);
				if ( null != encryptedAttr ) {
					if ( encryptedAttr.getText().compareToIgnoreCase("true") == 0 && 
							!"cfg:systemPassword".equals(type) ) {
						// if there is a single text node and decrypt setting for property
						if ( element.isTextOnly() && element.nodeCount() > 0 ) {
							StringBuffer sText = new StringBuffer();
							ArrayList listOfTextNodes = new ArrayList();
							for ( int i = 0; i < element.nodeCount(); i++ ) {
								Node node2 = element.node(i); 
								if ( node2.getNodeType() == Node.TEXT_NODE) {
									Text textNode = (Text) node2;
									listOfTextNodes.add(textNode);
									sText.append(textNode.getText());
								}
							}
							String decryptedValue = decryptString(sText.toString(), es);
	                        if ( null != decryptedValue ) {
	                            // remove the encrypted attribute
                            encryptedAttr.getParent().remove(encryptedAttr);
								// remove the encrypted text
								for ( int j = 0; j < listOfTextNodes.size(); j++ ) {
									Text textNode = (Text) listOfTextNodes.get(j);
									element.remove(textNode);
								}
	                            // try to parse the plain text in case there is structured
	                            // data inside
	                            try {
	                                // A plaintext that parses as XML is added as a child element;
	                                // any other plaintext becomes the element's text.
	                                Document docFragment = DocumentHelper.parseText(decryptedValue);
	                                Element fragElement = docFragment.getRootElement();					
	                                fragElement.detach();
	                                element.add(fragElement);
	                            } catch ( DocumentException e ) {
	                                element.setText(decryptedValue);
	                            }
							}
						}
					}
				} else {
				    decryptXML(element,es);
				}
			}
		}
		return encryptedElement;
	}
	/**
	 * Resolved parameter name to parameter element. Field initializers run before any constructor
	 * code whatever their position, so the map exists before the first init.
	 */
	private Map m_parameterNameValueMap = new HashMap();
	/**
	 * Unresolved parameter name to parameter element, kept in step with the resolved map by every
	 * merge.
	 */
	private Map m_parameterNameValueUnresolvedMap = new HashMap();
	
}

package com.norbevia.cclcfgapi;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * CCLCFGAPI external class which provides methods for getting values for
 * parameters and a method to get the entire startup configuration document.
 * 
 */
public class CCLStartupConfiguration
{
  /**
   * Definition of success to build CCLStartupConfiguration from specified
   * CogStartup document
   */
  public static final int CCLCFGAPI_Success = 0;

  /**
   * Definition of failure to find cogstartup
   */
  public static final int CCLCFGAPI_StartupFileNotFound = 1;

  /**
   * Definition of an empty startup document
   */
  public static final int CCLCFGAPI_StartupFileEmpty = 2;

  /**
   * Definition of failure to parse startup document into parameters.
   */
  public static final int CCLCFGAPI_StartupFileParseError = 3;

  /**
   * Definition of failure to generate full visibility runtime document from
   * resolved document.
   */
  public static final int CCLCFGAPI_StartupFileViolation = 4;

  /**
   * Definition of failure to parse runtime document
   */
  public static final int CCLCFGAPI_RuntimeDocParseError = 5;

  /**
   * Definition of an initialization warning
   */
  public static final int CCLCFGAPI_InitAPIWarning = 6;

  /**
   * Definition of failure to initialize cryptography
   */
  public static final int CCLCFGAPI_InitCryptoError = 7;

  /**
   * Definition of failure to decrypt an encrypted value
   */
  public static final int CCLCFGAPI_CryptoDecryptionError = 8;

  /**
   * Definition of unknown/unexpected failure
   */
  public static final int CCLCFGAPI_UnknownException = 9;

  /**
   * Definition of invalid argument exception.
   */
  public static final int CCLCFGAPI_InvalidArguments = 10;

  /**
   * Parameters namespace.
   */
  public static final String CRN_NAMESPACE = "http://developer.norbevia.com/schemas/crconfig/1/";

  /**
   * Configuration parameter namespace.
   */
  public static final String CFG_NAMESPACE = "http://developer.norbevia.com/schemas/configparams/XMLSchema/1/";

  /**
   * XML Schema namespace.
   */
  public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  /**
   * XML Schema instance namespace.
   */
  public static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Get the configuration document which was used by the current
   * process to load its configuration such as cogstartup.xml, with
   * paths resolved.
   * 
   * @param sStartupConfigurationDocument
   *          will contain the resulting startup document
   * @return 0 when successful, 10 when supplied argument is invalid, 1 when
   *         startup file is not found, 3 when startup file fails to parse.
   */public static synchronized int getStartupConfigurationDocument(StringBuffer sStartupConfigurationDocument)
{
  // call overloaded method indicating that output document paths should be resolved to absolute path
  return getStartupConfigurationDocument(sStartupConfigurationDocument, true);
}

 /**
 * return the list of Parameter's name as String list <br/> <b>Caller is
 * responsible for sorting the list.</b>
 * 
 * @param parameterNames
 *          receives the parameter names
 * @return  0 when successful, 10 when supplied argument is invalid, 1 when
 * startup file is not found, 3 when startup file fails to parse.
 */
  public synchronized int getParameterNames(List parameterNames)
  {
      // A null list returns 10 before the file is read. Names are appended to whatever the list
      // already holds, and the list is never cleared.
      if(null == parameterNames)
    	  return CCLCFGAPI_InvalidArguments;
      
      int result = initialize();
      if(result == CCLCFGAPI_Success)
      {
          // Names come out in HashMap order, which is unrelated to their order in the document.
          Iterator entryIterator = m_parameterNameValueMap.entrySet().iterator();
          while(entryIterator.hasNext())
          {
              parameterNames.add(((Map.Entry)entryIterator.next()).getKey());
          }
      }
      
      return result;
  }

  /**
   * Returns current value for parameter specified.
   * 
   * @param paramName
   *          name of parameter for which the value is wanted.
   * @param decrypt
   *          if TRUE, then the returned value should be decrypted, if
   *          encrypted. If FALSE, the value will be returned encrypted exactly
   *          as it appears in the configuration document.
   * @param valueBuffer
   *          will contain the parameter's value as a string, if retrieved.
   * @return 0 when successful, 10 when supplied argument is invalid, 1 when
   *         startup file is not found, 3 when startup file fails to parse.
   */
  public synchronized int getValue(String paramName, boolean decrypt, StringBuffer valueBuffer)
  {
  	if(null == paramName || null == valueBuffer)
  		return CCLCFGAPI_InvalidArguments;
  	
    int result = initialize();
    if(result == CCLCFGAPI_Success)
    {
      // An unknown name yields null here, and leaves the buffer empty with the result 0.
      String sValue = (String)m_parameterNameValueMap.get(paramName);
      // The buffer is cleared only after a successful load. On a failure code it keeps its old
      // contents.
      valueBuffer.setLength(0);
      if(null != sValue)
        valueBuffer.append(sValue);
    }
    
    return result;
  }

  /**
   * Initialize the parameter name and value map.
   * 
   * @return 0 when successful, otherwise the error code of reading the
   *         configuration document.
   */
  private int initialize()
  {

    // The map is filled once per instance and then reused, so later edits to the file are not seen
    // here. A document with no parameters leaves the map empty, so every call reads the file
    // again.
    if(!m_parameterNameValueMap.isEmpty())
      return CCLCFGAPI_Success;
    
    Document doc = DocumentHelper.createDocument();
    int result = getConfigDoc(doc);
    if(result == CCLCFGAPI_Success)
    {
      Element rootElement = doc.getRootElement();

      // Any other root element leaves the map empty, yet the method still returns 0.
      if(rootElement.getQName().equals(qnParameters))
      {
        List parameterNodeList = rootElement.elements(qnParameter);

        Iterator elementIterator = parameterNodeList.iterator();

        while(elementIterator.hasNext())
        {
          Element paramElement = (Element)elementIterator.next();
          String name = paramElement.attributeValue(NAME_ATTR);
          String opaque = paramElement.attributeValue(OPAQUE_ATTR);

          String value = null;
          // Only the first crn:value child is used. A parameter whose value was disabled, or that
          // has none, is skipped like a disabled parameter.
          Element valueElement = paramElement.element(qnValue);
          if(valueElement == null)
            continue;

          // The match ignores case, so "TRUE" also counts. A missing attribute or any other word
          // takes the plain-text branch.
          if(opaque != null && opaque.compareToIgnoreCase("true") == 0)
          {
            // Opaque values are kept as XML, so declare the namespaces their content may use.
            valueElement.add(nsCFG);
            valueElement.add(nsXSD);
            valueElement.add(nsXSI);
            // asXML serializes the value element itself, its own tags included, not only its
            // children.
            value = valueElement.asXML();
          }
          else
          {
            // getText joins only this element's own text nodes. Text inside nested elements is
            // left out.
            value = valueElement.getText();
          }

          // A repeated name replaces the earlier value, so the last one in the document wins.
          m_parameterNameValueMap.put(name, value);
        }
      }
    }
  
    return result;
  }
  
  
  /**
   * @param sStartupConfigurationDocument
   *          will contain the resulting startup document
     * @param bResolvePaths
   *          indicates whether or not output document paths should be resolved to
   *          absolute path
   * @return 0 when successful, 10 when supplied argument is invalid, 1 when startup
   *         file is not found, 3 when startup file fails to parse.
   */
  static synchronized int getStartupConfigurationDocument(StringBuffer sStartupConfigurationDocument, boolean bResolvePaths)
    {
        // This check runs before any file access.
        if(null == sStartupConfigurationDocument)
      return CCLCFGAPI_InvalidArguments;

    Document doc = DocumentHelper.createDocument();
        int result = getConfigDoc(doc);
    if(result == CCLCFGAPI_Success)
    {
      // getConfigDoc parses a fresh copy on each call, so this rewrite never reaches the parameter
      // map.
      if(bResolvePaths)
      {
        CCLConfiguration2.fixupPaths(doc.getRootElement());
      }
      
            sStartupConfigurationDocument.setLength(0);
            sStartupConfigurationDocument.append(doc.asXML());
        }
        
        return result;
    }  

/**
 * Utility method to get configuration document
 * that was used to create the map
 * 
 * @param cfgdoc
 *          receives the root element of the configuration document
 * @return 0 when successful, 10 when supplied argument is invalid, 1 when
 *         startup file is not found, 3 when startup file fails to parse.
 */
  private static int getConfigDoc(Document cfgdoc)
  {
	  if(cfgdoc == null)
		  return CCLCFGAPI_InvalidArguments;
    
    try
    {
      // Existence is checked first so that a missing file reports 1 rather than a parse error.
      File configFile = new File(CCLConfiguration2.convertToAbsolutePath(CONFIGURATION_FILE));
      if(!configFile.exists()) 
        return CCLCFGAPI_StartupFileNotFound;

      SAXReader reader = new SAXReader();
      // External general and parameter entities are not loaded, so the document cannot pull in
      // content from other files or URLs.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      Document doc = reader.read(configFile);
      Element rootElement = doc.getRootElement();
      if(rootElement == null)
        return CCLCFGAPI_StartupFileParseError;

      // Only the direct crn:parameter children of the root are pruned. The root's own disabled
      // attribute is not checked.
      List parameterElementList = rootElement.elements(qnParameter);
      Iterator parameterElementListIt = parameterElementList.iterator();
      while(parameterElementListIt.hasNext())
      {
         Element parameterElement = (Element)parameterElementListIt.next();
         removeDisabledElements(parameterElement);
      }
      
      // dom4j refuses a node that still belongs to another document, so the root is detached
      // before it moves into cfgdoc.
      rootElement.detach();
      cfgdoc.setRootElement(rootElement);
      
      return CCLCFGAPI_Success;
    }
    catch(SAXException e)
    {
      // A parser that rejects one of the features set above also ends here, as code 3.
      return CCLCFGAPI_StartupFileParseError;
    }
    catch(DocumentException e)
    {
      return CCLCFGAPI_StartupFileParseError;
    }
    catch(MalformedURLException e)
    {
      // A malformed URL is reported as not found. Only these checked exceptions map to codes;
      // runtime exceptions reach the caller.
      return CCLCFGAPI_StartupFileNotFound;
    }
  }
 
/**
 * remove disabled elements in this element and subordinate elements
 * 
 * @param element
 *          the element to check
 */
  private static void removeDisabledElements(Element element)
  {
    if(null != element)
    {
		    String disabledAttrValue = element.attributeValue(DISABLED_ATTR);
        
        // Any case of "true" disables the element. It is removed together with its whole subtree,
        // including nested instances and values.
        if(null != disabledAttrValue && disabledAttrValue.equalsIgnoreCase("true"))
        {
            element.detach();
            
            // this is a disable element, no need to check subordinate elements
            return;
        }
        else
        {
            List childElementList = element.elements();
            Iterator it = childElementList.iterator();
            while(it.hasNext())
            {
              Element childElement = (Element)it.next();
              if(null != childElement)
              {
                  // getName is the local name, so the prefix is ignored here. Children with other
                  // names are not searched, so disabled marks below them stay in the document.
                  if(childElement.getName().equals(PARAMETER_TAG) ||
                      childElement.getName().equals(INSTANCES_TAG) ||
                      childElement.getName().equals(INSTANCE_TAG) ||
                      childElement.getName().equals(VALUE_TAG))
                      removeDisabledElements(childElement);
               }
            }
        }
    }
  }
  
  /**
   * Keys are the name attributes. Values are the plain text, or serialized XML for opaque
   * parameters.
   */
  private Map m_parameterNameValueMap = new HashMap();

  protected static final String PARAMETERS_TAG = "parameters";
  protected static final String PARAMETER_TAG  = "parameter";
  protected static final String INSTANCES_TAG  = "instances";
  protected static final String INSTANCE_TAG  = "instance";
  protected static final String VALUE_TAG      = "value";
  protected static final String NAME_ATTR     = "name";
  protected static final String OPAQUE_ATTR   = "opaque";
  protected static final String DISABLED_ATTR = "disabled";
  protected static final String ENCRYPTED_ATTR = "encrypted";
  protected static final String VERSION_ATTR  = "version";

  protected static final Namespace nsCRN = new Namespace("crn",CRN_NAMESPACE);
  /**
   * These prefixes are declared on every opaque value that initialize serializes.
   */
  protected static final Namespace nsCFG = new Namespace("cfg",CFG_NAMESPACE);
  protected static final Namespace nsXSD = new Namespace("xsd",XSD_NAMESPACE);
  protected static final Namespace nsXSI = new Namespace("xsi", XSI_NAMESPACE);

  // Elements.
  protected static final QName qnParameters = new QName(PARAMETERS_TAG, nsCRN);
  protected static final QName qnParameter = new QName(PARAMETER_TAG, nsCRN);
  protected static final QName qnValue = new QName(VALUE_TAG, nsCRN);

  // Attributes.
  protected static final QName qnXSIType = new QName("type", nsXSI);
  
  /**
   * This is a relative path, and the file is read again on every getConfigDoc call.
   */
  private final static String CONFIGURATION_FILE = "../configuration/cogstartup.xml";
}

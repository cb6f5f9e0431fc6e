package com.norbevia.cclcfgapi;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cclcfgmcf.CFG;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * Holds the configuration as one parameters document whose parameter children are indexed by name
 * in m_parameterNameValueMap. Layers are applied in order: factory defaults, then the startup
 * document, then runtime query results. A later layer replaces an earlier entry of the same name.
 */
public class CCLConfiguration
{
	// public error codes
	public static final int CCLCFGAPI_Success = 0;
	/**
	 * Keep these values equal to the codes in CCLConfigurationException, because the methods here
	 * return that class's constants.
	 */
	public static final int CCLCFGAPI_StartupFileNotFound = 1;
	public static final int CCLCFGAPI_StartupFileEmpty = 2;
	public static final int CCLCFGAPI_StartupFileParseError = 3;
	public static final int CCLCFGAPI_StartupFileViolation = 4;
	public static final int CCLCFGAPI_RuntimeDocParseError = 5;
	public static final int CCLCFGAPI_InitAPIWarning = 6;
	public static final int CCLCFGAPI_InitCryptoError = 7;
	public static final int CCLCFGAPI_CryptoDecryptionError = 8;
	public static final int CCLCFGAPI_UnknownException = 9;
	public static final int CCLCFGAPI_InvalidArguments = 10;

	/** Construct a CCLConfiguration object. */
	public CCLConfiguration()
	{
	}

	/** Initialize a CCLConfiguration object. */
	public synchronized int init()
	{
		// Same as passing a null element, so only defaults and startup settings are applied.
		return init((InputStream) null);
	}

	/** Initialize a CCLConfiguration object from a configuration file. */
	public synchronized int init(InputStream configurationDoc)
	{
		int errcode = CCLConfigurationException.CCLCFGAPI_Success;

		if (null != configurationDoc)
		{
			SAXReader reader = new SAXReader();
			try
			{
				Document doc = reader.read(configurationDoc);

				// A stream that fails to parse returns RuntimeDocParseError before anything from
				// this call is applied.
				errcode = this.init(doc.getRootElement());
			}
			catch (DocumentException e)
			{
				// DOCUMENT PARSE ERROR
				errcode = CCLConfigurationException.CCLCFGAPI_RuntimeDocParseError;
			}
		}
		else
		{
			errcode = this.init((Element) null);
		}
		return errcode;
	}

	/** Initialize a CCLConfiguration object from the results of a finder. */
	public synchronized int init(Element configurationElement)
	{
		int errcode = CCLConfigurationException.CCLCFGAPI_Success;
		boolean bResolvePaths = false;

		// Defaults are built once per object, so later init calls layer onto the existing document
		// instead of rebuilding it.
		if (null == m_configDoc)
		{
			// Create holding structures and factory defaults
			m_parameterNameValueMap.clear();
			m_configDoc = DocumentHelper.createDocument();

			// Create layout
			Element root = DocumentHelper.createElement(CCLStartupConfiguration.qnParameters);
			m_configDoc.add(root);
			root.addAttribute("version", "1.0");
			root.add(CCLStartupConfiguration.nsCFG);
			root.add(CCLStartupConfiguration.nsXSD);
			root.add(CCLStartupConfiguration.nsXSI);

			// initialize with factory defaults
			for (int i = 0;;)
			{
				String key = CFG.runtimeDefaults[i++];
				if (key == null)
				{
					bResolvePaths = true;
					break;
				}

				String val = CFG.runtimeDefaults[i++];

				Element param = root.addElement(CCLStartupConfiguration.qnParameter);
				param.addAttribute("name", key);

				Element value = param.addElement(CCLStartupConfiguration.qnValue);
				value.setText(val);
				m_parameterNameValueMap.put(key, param);
			}

		}
		Element root = m_configDoc.getRootElement();

		// apply startup configuration settings
		if (!m_bStartupInitialized)
		{
			StringBuffer sDoc = new StringBuffer();
			errcode = CCLStartupConfiguration
					.getStartupConfigurationDocument(sDoc);

			if (errcode == CCLConfigurationException.CCLCFGAPI_Success)
			{
				try
				{
					Document doc = DocumentHelper.parseText(sDoc.toString());
					Element rootElement = doc.getRootElement();
					if (rootElement.getQName().equals(CCLStartupConfiguration.qnParameters))
					{
						// Comments are removed so they never appear in values later returned
						// through asXML.
						List comments = rootElement.selectNodes("//comment()");
						if (comments != null)
						{
							Iterator commentIterator = comments.iterator();
							while (commentIterator.hasNext())
							{
								Comment comment = (Comment) commentIterator.next();
								comment.getParent().remove(comment);
							}
						}

						// get parameter list
						List parameterNodeList = rootElement
								.elements(CCLStartupConfiguration.qnParameter);

						// apply settings
						Iterator elementIterator = parameterNodeList.iterator();
						while (elementIterator.hasNext())
						{
							Element paramElement = (Element) elementIterator
									.next();

							// override existing parameter values
							String name = paramElement.attributeValue("name");

							// add namespaces to fragments
							String opaque = paramElement.attributeValue("opaque");
							Element valueElement = paramElement
									.element(CCLStartupConfiguration.qnValue);
							// a parameter without a value is skipped like a disabled one
							if (null == valueElement)
								continue;
							// Opaque values are XML fragments. Declaring the prefixes on the value
							// element keeps them resolvable when the fragment is serialized alone.
							if (null != opaque && 0 == opaque.compareToIgnoreCase("true"))
							{
								valueElement.add(CCLStartupConfiguration.nsCFG);
								valueElement.add(CCLStartupConfiguration.nsXSD);
								valueElement.add(CCLStartupConfiguration.nsXSI);
							}
							// remove existing parameter
							Element existElement = (Element) m_parameterNameValueMap.get(name);
							if (null != existElement)
								existElement.getParent().remove(existElement);

							// add usable element
							paramElement.detach();
							root.add(paramElement);
							m_parameterNameValueMap.put(name, paramElement);
						}
						bResolvePaths = true;
					}
					else
					{
						// unsupported format error
						errcode = CCLConfigurationException.CCLCFGAPI_StartupFileViolation;
					}
				}
				catch (DocumentException e)
				{
					// parse error
					errcode = CCLConfigurationException.CCLCFGAPI_StartupFileParseError;
				}
			}
			else
			{
				// Any non-zero result from reading the startup document falls back to
				// startupDefaults, and the error is then cleared to 0.
				for (int i = 0;;)
				{
					// use normal runtime defaults since no startup information
					// is available
					String key = CFG.startupDefaults[i++];
					if (key == null)
					{
						// reset warning
						errcode = CCLConfigurationException.CCLCFGAPI_Success;

						bResolvePaths = true;
						break;
					}

					String val = CFG.startupDefaults[i++];

					Element param = root.addElement(CCLStartupConfiguration.qnParameter);
					param.addAttribute("name", key);

					Element value = param.addElement(CCLStartupConfiguration.qnValue);
					value.setText(val);
					m_parameterNameValueMap.put(key, param);
				}

			}
			m_bStartupInitialized = true;
		}

		// apply runtime results to factory defaults
		if (null != configurationElement)
		{
			// Accepts either a queryResult element itself or any element that holds queryResult
			// elements at any depth.
			if (configurationElement.getName().compareTo("queryResult") == 0)
			{
				_scanParametersHelper(configurationElement, root);
			}
			else
			{
				List resultList = getElementsByTagName(configurationElement, "queryResult");
				for (int i = 0; i < resultList.size(); i++)
				{
					Element resultNode = (Element) resultList.get(i);
					_scanParametersHelper(resultNode, root);
				}
			}
			// flag to fixup paths, regardless of source of result
			bResolvePaths = true;
		}

		// Paths are made absolute only when no error is being returned.
		if (true == bResolvePaths && CCLConfigurationException.CCLCFGAPI_Success == errcode)
		{
			CCLConfiguration.fixupPaths(root);
		}

		return errcode;
	}

	/**
	 * Expects node, then item children, then parameter grandchildren. Only parameters with a child
	 * named "value" are taken. The entry is keyed by the parameter's qualified name, including any
	 * prefix. A text-only value is copied as text. Otherwise the whole value element is cloned and
	 * nested inside the new value element.
	 */
	private void _scanParametersHelper(Element node, Element root)
	{
		// apply runtime results to factory defaults
		List itemList = node.elements();

		// search for parameters and scan parameter values for value fields
		// containing only value elements as children
		for (int j = 0; j < itemList.size(); j++)
		{
			Element itemElement = (Element) itemList.get(j);
			List paramList = itemElement.elements();

			for (int k = 0; k < paramList.size(); k++)
			{
				Element paramElement = (Element) paramList.get(k);
				Element valueElement = paramElement.element("value");

				// non-atomic if 'value' child exists
				if (null != valueElement)
				{
					String name = paramElement.getQualifiedName();
					Element existElement = (Element) m_parameterNameValueMap.get(name);
					if (null != existElement)
						existElement.getParent().remove(existElement);

					Element param = root.addElement(CCLStartupConfiguration.qnParameter);
					param.addAttribute("name", name);

					Element newValueElement = param
							.addElement(CCLStartupConfiguration.qnValue);
					newValueElement.addAttribute(CCLStartupConfiguration.qnXSIType,
							valueElement.attributeValue(CCLStartupConfiguration.qnXSIType));
					if (valueElement.isTextOnly())
						newValueElement.setText(valueElement.getText());
					else
						newValueElement.add((Element) valueElement.clone());
					m_parameterNameValueMap.put(name, param);
				}
			}
		}
	}

	/**
	 * Retrieve an individual configuration parameter value. Note that if
	 * decryption is requested and the value contains xml, the clear text will
	 * be a canonicalized sub-document.
	 */
	public synchronized int getValue(String paramName, boolean decrypt, StringBuffer valueBuffer)
	{
		if (null == paramName || null == valueBuffer)
			return CCLConfigurationException.CCLCFGAPI_InvalidArguments;

		// Cleared first, so an unknown name returns 0 with an empty buffer.
		valueBuffer.setLength(0);

		if (paramName.length() > 0)
		{
			// Get parameter element from maps
			Element paramElement = (Element) m_parameterNameValueMap.get(paramName);
			if (null != paramElement)
			{
				String opaque = paramElement.attributeValue("opaque");
				Element valueElement = paramElement.element(CCLStartupConfiguration.qnValue);
				String value;
				if (null != opaque && 0 == opaque.compareToIgnoreCase("true"))
				{
					if (decrypt)
					{
						// Decryption always works on a clone, so the stored document stays
						// encrypted.
						EncryptingSession es = getCrypto();
						if (null == es)
							return CCLConfigurationException.CCLCFGAPI_InitCryptoError;
						valueElement = decryptXML((Element) valueElement.clone(), es);
						if (null == valueElement)
							return CCLConfigurationException.CCLCFGAPI_CryptoDecryptionError;
					}
					value = valueElement.asXML();
				}
				else
				{
					String encrypted = valueElement.attributeValue("encrypted");
					value = valueElement.getText();

					if (decrypt && null != encrypted
							&& 0 == encrypted.compareToIgnoreCase("true"))
					{
						EncryptingSession es = getCrypto();
						if (null == es)
							return CCLConfigurationException.CCLCFGAPI_InitCryptoError;
						value = decryptString(value, es);
						if (null == value)
							return CCLConfigurationException.CCLCFGAPI_CryptoDecryptionError;
					}
				}
				valueBuffer.append(value);
			}
		}
		else
		{
			// An empty name returns the whole document. This requires a prior init, because
			// m_configDoc is null until then.
			Element rootElement = m_configDoc.getRootElement();
			if (decrypt)
			{
				EncryptingSession es = getCrypto();
				if (null == es)
					return CCLConfigurationException.CCLCFGAPI_InitCryptoError;
				rootElement = decryptXML((Element) rootElement.clone(), es);
				if (null == rootElement)
					return CCLConfigurationException.CCLCFGAPI_CryptoDecryptionError;
			}
			valueBuffer.append(rootElement.asXML());
		}
		return CCLConfigurationException.CCLCFGAPI_Success;
	}

	/**
	 * Retrieve an individual configuration parameter value as a node in a
	 * document fragment. Note that if decryption is requested and the value
	 * contains xml, the clear text will be a canonicalized sub-document.
	 * 
	 */
	public synchronized int getValue(String paramName, boolean decrypt, List valueNode)
	{
		// The caller's list is appended to, not cleared. An unknown name adds nothing and still
		// returns 0.
		if (null == paramName || null == valueNode)
			return CCLConfigurationException.CCLCFGAPI_InvalidArguments;

		Element element = null;
		if (paramName.length() > 0)
		{
			// Get parameter element from maps
			Object found = m_parameterNameValueMap.get(paramName);
			if (null != found)
			{
				Element valueElement = ((Element) found)
						.element(CCLStartupConfiguration.qnValue);
				element = (Element) valueElement.clone();
			}
		}
		else
		{
			element = (Element) m_configDoc.getRootElement().clone();
		}

		// construct a top-level element
		if (null != element)
		{
			if (decrypt)
			{
				EncryptingSession es = getCrypto();
				if (null == es)
					return CCLConfigurationException.CCLCFGAPI_InitCryptoError;
				element = decryptXML(element, es);
				if (null == element)
					return CCLConfigurationException.CCLCFGAPI_CryptoDecryptionError;
			}
			valueNode.add(element);
		}
		return CCLConfigurationException.CCLCFGAPI_Success;
	}

	/* ************************ NON PUBLIC UTILITY METHODS BEGIN **************************************** */
	private static String determineBinDir()
	{
		// The result is cached in a static field. The search below runs only while the cache is
		// null. An empty result is cached too, so a failed search is not repeated.
		String sTempDir = null;
		synchronized (m_mutex)
		{
			sTempDir = m_binDirectoryPath;
		}

		// This code determines if we're running in 64bits or not.
		String bin = "bin";
		// -- Based on java system property for Sun
		String archDataModel = System.getProperty("sun.arch.data.model");
		if (archDataModel != null)
		{
			if (archDataModel.equals("64"))
				bin = "bin64";
		}
		else
		// -- fall back to the property set by IBM VMs
		{
			archDataModel = System.getProperty("com.ibm.vm.bitmode");
			if (archDataModel != null)
			{
				if (archDataModel.equals("64"))
					bin = "bin64";
			}
		}

		// Lookup order is COG_EXEC_PATH, then COG_ROOT plus bin, then the sibling bin of a working
		// directory holding ../configuration/cogstartup.xml, then the first line of the
		// cogroot.link resource plus bin. The first hit wins.
		if (null == sTempDir)
		{
			// 1) via COG_EXEC_PATH
			try
			{
				String
						sCOG_EXEC_PATH = System.getProperty("COG_EXEC_PATH");
				if (null != sCOG_EXEC_PATH)
				{
					try
					{
						sTempDir = new File(sCOG_EXEC_PATH).getCanonicalPath();
					}
					catch (IOException e)
					{
					}
				}
			}
			catch (SecurityException e)
			{
			}

			// 2) via COG_ROOT
			if (null == sTempDir)
			{
				try
				{
					String
							sCOG_ROOT = System.getProperty("COG_ROOT");

					if (null != sCOG_ROOT)
					{
						try
						{
							sTempDir = new File(sCOG_ROOT, "./" + bin).getCanonicalPath();
						}
						catch (IOException e)
						{
						}
					}
				}
				catch (SecurityException e)
				{
				}
			}

			// 3) default via bin
			if (null == sTempDir)
			{
				File f = new File("../configuration/cogstartup.xml");
				try
				{
					if (f.exists())
					{
						try
						{
							sTempDir = new File("../" + bin).getCanonicalPath();
						}
						catch (IOException e)
						{
						}
					}
				}
				catch (SecurityException e)
				{
				}
			}

			// 4) via cogroot.link file
			if (null == sTempDir)
			{
				try
				{
					InputStream locationStream = Class.forName(
							"com.norbevia.cclcfgapi.CCLConfiguration").getClassLoader()
							.getResourceAsStream("cogroot.link");

					// found
					if (null != locationStream)
					{
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(
								locationStream)))
						{
							sTempDir = new File(reader.readLine(), "./" + bin).getCanonicalPath();
						}
						catch (IOException e)
						{
						}
					}
				}
				catch (SecurityException e)
				{
				}
				catch (ClassNotFoundException e)
				{
				}
			}

			// update
			if (null != sTempDir)
			{
				// A candidate that is not an existing directory becomes the empty string.
				File f = new File(sTempDir);
				if (!f.isDirectory())
					sTempDir = "";
			}
			else
			// all cases failed
				sTempDir = "";

			// update
			synchronized (m_mutex)
			{
				// set bin dir
				m_binDirectoryPath = sTempDir;

				// pass the parent of the bin directory on as cog root, unless disabled
				String sSetCogRoot = System.getProperty("jniCFGAPI.setCogRoot", "true");
				if (sSetCogRoot.equals("true"))
				{
					// A trailing separator is skipped. For example, "/opt/c/bin" and "/opt/c/bin/"
					// both give "/opt/c".
					int i = m_binDirectoryPath.lastIndexOf(File.separator);
					if (i != -1)
					{
						if (i == m_binDirectoryPath.length() - 1)
						{
							i = m_binDirectoryPath.lastIndexOf(File.separator, i - 1);
						}
						if (i != -1)
						{
							jniCFGAPI.setCogRoot(m_binDirectoryPath.substring(0, i));
						}
					}
				}
			}
		}
		return sTempDir;
	}

	/**
	 * Only crn-namespace value elements typed cfg:folderPath or cfg:filePath are rewritten. Empty
	 * path text is left as is.
	 */
	static void fixupPaths(Element element)
	{
		// resolve paths
		List valueList = CCLConfiguration.getElementsByTagNameNS(element,
				"crn",
				"http://developer.norbevia.com/schemas/crconfig/1/",
				"value");
		for (int k = 0; k < valueList.size(); k++)
		{
			Element valueElement = (Element) valueList.get(k);
			String sType = valueElement.attributeValue(CCLStartupConfiguration.qnXSIType);
			if (sType != null
					&& (sType.compareTo("cfg:folderPath") == 0 || sType
							.compareTo("cfg:filePath") == 0))
			{
				String pathValue = valueElement.getText();
				if (pathValue.length() > 0)
					valueElement.setText(convertToAbsolutePath(pathValue));
			}
		}
	}

	//
	// Utility method to search for named elements with given resolved
	// namespace.
	//
	private static List getElementsByTagNameNS(Element element,
			String sPrefix, String sNamespace, String sLocalName)
	{
		ArrayList list = new ArrayList();
		Namespace namespace = new Namespace(sPrefix, sNamespace);
		QName qName = new QName(sLocalName, namespace);
		getElementsByTagNameNSHelper(list, element, qName);
		return list;
	}

	/**
	 * Depth-first in document order. The starting element itself is never matched.
	 */
	private static void getElementsByTagNameNSHelper(List list, Element element, QName qName)
	{
		int size = element.nodeCount();
		for (int i = 0; i < size; i++)
		{
			Node node = element.node(i);
			if (node instanceof Element)
			{
				Element elem = (Element) node;

				if (elem.getQName().equals(qName))
					list.add(elem);

				getElementsByTagNameNSHelper(list, elem, qName);
			}
		}
	}

	private static List getElementsByTagName(Element element, String sLocalName)
	{
		ArrayList list = new ArrayList();
		getElementsByTagNameHelper(list, element, sLocalName);
		return list;
	}

	/**
	 * Matches the local name in any namespace.
	 */
	private static void getElementsByTagNameHelper(List list, Element element, String sLocalName)
	{
		int size = element.nodeCount();
		for (int i = 0; i < size; i++)
		{
			Node node = element.node(i);
			if (node instanceof Element)
			{
				Element elem = (Element) node;

				if (elem.getName().equals(sLocalName))
					list.add(elem);

				getElementsByTagNameHelper(list, elem, sLocalName);
			}
		}
	}

	//
	// Convert relative paths to absolute paths based on configured cog bin
	// directory.
	//
	static String convertToAbsolutePath(String path)
	{
		if (null != path)
		{
			if (path.length() > 0)
			{
				File f = new File(path);

				// a leading '/' or '\' also counts as absolute
				boolean isAbsolutePath = f.isAbsolute()
						|| path.charAt(0) == '/'
						|| path.charAt(0) == '\\';
				if (!isAbsolutePath)
				{
					String binDir = determineBinDir();
					if (null != binDir && 0 < binDir.length())
					{
						try
						{
							path = new File(binDir, path).getCanonicalPath();
						}
						catch (IOException e)
						{
						}
					}
				}
				else
				{
					try
					{
						path = f.getCanonicalPath();
					}
					catch (IOException e)
					{ // warning
					}
				}
			}
			else
			{
				path = determineBinDir();
			}
			return path.replace('\\', '/');
		}
		return null;
	}

	/**
	 * Utility method to resolve an effective path against the cog bin directory
	 * 'if' the path is relative.
	 * 
	 */
	public String resolveEffectivePath(String path)
	{
		return convertToAbsolutePath(path);
	}

	/**
	 * The factory and session are created once. If their initialization fails, m_es stays null,
	 * the request returns InitCryptoError and the next decrypt request tries again.
	 */
	private synchronized EncryptingSession getCrypto()
	{
		// uses cached encrypting session object
		if (null == m_es)
		{
			m_cf = new CAMFactory();
			try
			{
				// features of initialization service document
				String
						sInitDoc = "<initializeDocument><serviceID>CFGAPI</serviceID></initializeDocument>";
				m_cf.initialize(sInitDoc.getBytes());
				m_es = m_cf.createEncryptingSession();
			}
			catch (CAMCryptoException e)
			{
			}
			catch (Throwable t)
			{
			}
		}
		return m_es;
	}

	/**
	 * An empty input is returned unchanged. Any failure returns null. The decrypted bytes are read
	 * as UTF-8.
	 */
	private static String decryptString(String encryptedBuffer, EncryptingSession es)
	{
		if (encryptedBuffer.length() > 0)
		{
			// decrypt target
			try
			{
				// convert from base64 to plain bytes
				byte[] decodedBuffer = base64.decode(0, encryptedBuffer);
				// decrypt
				byte[] decryptedData = es.decryptData(decodedBuffer);
				return new String(decryptedData, "UTF-8");
			}
			catch (CAMCryptoException e)
			{
				return null;
			}
			catch (Throwable t)
			{
				return null;
			}
		}
		else
			return encryptedBuffer;
	}

	/**
	 * Changes the given element in place and returns it, which is why callers pass clones.
	 * Elements carrying an encrypted attribute are not descended into, and cfg:systemPassword
	 * values stay encrypted.
	 */
	private static Element decryptXML(Element encryptedElement, EncryptingSession es)
	{
		Iterator it = encryptedElement.elementIterator();

		while (it.hasNext())
		{
			Node node = (Node) it.next();
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element) node;
				Attribute encryptedAttr = element.attribute("encrypted");

				// skip password types
				String type = element.attributeValue(CCLStartupConfiguration.qnXSIType);

				if (null != encryptedAttr)
				{
					if (encryptedAttr.getText().compareToIgnoreCase("true") == 0
							&& !"cfg:systemPassword".equals(type))
					{
						// locate a text node to reconstitute value

						// preconditions
						// 1) node must be text only
						// 2) text must contain encrypted value

						if (element.isTextOnly() && element.nodeCount() > 0)
						{
							// decode flat buffer
							StringBuffer sText = new StringBuffer();
							// The ciphertext may be split across several text nodes, so they are
							// joined before decrypting and then all removed.
							ArrayList listOfTextNodes = new ArrayList();
							for (int i = 0; i < element.nodeCount(); i++)
							{
								Node node2 = element.node(i);
								if (node2.getNodeType() == Node.TEXT_NODE)
								{
									Text textNode = (Text) node2;
									listOfTextNodes.add(textNode);
									sText.append(textNode.getText());
								}
							}

							String decryptedValue = decryptString(sText.toString(), es);
							if (null != decryptedValue)
							{
								// 1) remove encrypted attribute
								// 2) remove old text nodes
								// 3) add as XML data sub-document if value is an XML
								//    fragment, otherwise set it as text

								// remove encrypted attribute
								encryptedAttr.getParent().remove(encryptedAttr);

								// remove text nodes
								for (int j = 0; j < listOfTextNodes.size(); j++)
								{
									Text textNode = (Text) listOfTextNodes.get(j);
									element.remove(textNode);
								}

								try
								{
									// Clear text that parses as XML is added as a child element.
									// Otherwise it becomes plain text.
									Document docFragment = DocumentHelper.parseText(decryptedValue);

									// detach root from the parsed document
									// before adding it here
									Element fragElement = docFragment.getRootElement();
									fragElement.detach();
									element.add(fragElement);
								}
								catch (DocumentException e)
								{
									// non-xml value
									element.setText(decryptedValue);
								}
							}
						}
					}
				}
				else
				{
					// recurse
					decryptXML(element, es);
				}
			}
		}

		return encryptedElement;
	}

	/* ************************ NON PUBLIC UTILITY METHODS END **************************************** */

	/* ************************ NON PUBLIC MEMBER DATA BEGIN **************************************** */
	// Document for view of configuration data
	private Document m_configDoc = null;
	// whether the startup configuration has been applied
	private boolean m_bStartupInitialized = false;

	// cached session object
	private CAMFactory m_cf = null;
	private EncryptingSession m_es = null;

	// keep bin directory path cache
	private static String m_binDirectoryPath = null;
	private static Object m_mutex = new Object();
	/* ************************ NON PUBLIC MEMBER DATA END **************************************** */

	// Index (map) to locate and/or update parameter elements by name
	protected Map m_parameterNameValueMap = new HashMap();
}

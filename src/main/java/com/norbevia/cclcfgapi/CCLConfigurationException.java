/*
 * Wraps a numeric configuration error code with a readable message. The int constructors map the
 * code to a resource key through getErrorStringKey, look that key up in the shared bundle, and
 * optionally fill placeholders through generateMessage; when no text is found the key itself
 * becomes the message. getMessage and getLocalizedMessage return that stored text, and fall back
 * to the superclass only for the String-based constructors.
 */
package com.norbevia.cclcfgapi;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CCLConfigurationException extends Exception
{
	public CCLConfigurationException()
	{
		super();
	}

	public CCLConfigurationException(String s)
	{
		super(s);
	}

	public CCLConfigurationException(int error, Object[] params)
	{
		String key = getErrorStringKey(error);
		String value = null;
		if (null != m_resources && m_resources.containsKey(key))
		{
			value = generateMessage(m_resources.getString(key), params);
		}

		// Covers a bundle that has no entry for the key; for example, code 7 with no entry gives
		// the message CCL_CFG_INIT_CRYPTO_ERROR.
		if (null == value)
			value = key;

		m_message = value;
		m_errorCode = error;
	}

	public CCLConfigurationException(int error)
	{
		String key = getErrorStringKey(error);
		String value = null;
		if (null != m_resources && m_resources.containsKey(key))
		{
			// Unlike the params constructor, the bundle text is used as is, so placeholders and
			// apostrophes are not processed.
			value = m_resources.getString(key);
		}

		if (null == value)
			value = key;

		m_message = value;
		m_errorCode = error;
	}

	public String getErrorStringKey(int error)
	{
		String key = null;

		// Codes without a case, such as 0, 2, 6 and 9 or any unlisted number, map to
		// CCL_CFG_UNKNOWN_EXCEPTION.
		switch (error)
		{
			case CCLCFGAPI_StartupFileNotFound:
				key = "CCL_CFG_STARTUP_FILE_NOT_FOUND";
				break;
			case CCLCFGAPI_StartupFileParseError:
				key = "CCL_CFG_STARTUP_FILE_PARSE_ERROR";
				break;
			case CCLCFGAPI_StartupFileViolation:
				key = "CCL_CFG_STARTUP_FILE_VIOLATION";
				break;
			case CCLCFGAPI_RuntimeDocParseError:
				key = "CCL_CFG_RUNTIME_DOC_PARSE_ERROR";
				break;
			case CCLCFGAPI_InitCryptoError:
				key = "CCL_CFG_INIT_CRYPTO_ERROR";
				break;
			case CCLCFGAPI_CryptoDecryptionError:
				key = "CCL_CFG_CRYPTO_DECRYPTION_ERROR";
				break;
			case CCLCFGAPI_InvalidArguments:
				key = "CCL_CFG_INVALID_ARGUMENTS";
				break;
			case CCLCFGAPI_LocaleFileNotFound:
				key = "CCL_CFG_LOCALE_FILE_NOT_FOUND";
				break;
			case CCLCFGAPI_LocaleFileParseError:
				key = "CCL_CFG_LOCALE_FILE_PARSE_ERROR";
				break;
			case CCLCFGAPI_UnsupportedLocaleError:
				key = "CCL_CFG_UNSUPPORTED_LOCALE_ERROR";
				break;
			case CCLCFGAPI_CmpLstFileNotFound:
				key = "CCL_CFG_CMPLST_FILE_NOT_FOUND";
				break;
			case CCLCFGAPI_CmpLstFileIOError:
				key = "CCL_CFG_CMPLST_FILE_IO_ERROR";
				break;
			case CCLCFGAPI_I18NError:
				key = "CCL_CFG_I18N_ERROR";
				break;
			default:
				key = "CCL_CFG_UNKNOWN_EXCEPTION";
				break;
		}
		return key;

	}

	public String generateMessage(String sMsg, Object[] parms)
	{
		String sFormattedMsg = null;
		if (sMsg != null)
		{
			StringBuffer newMsgFormat = new StringBuffer(sMsg.length());
			int idx = 0;
			int startIdx;
			// Each apostrophe is doubled so MessageFormat prints it literally instead of opening a
			// quoted section; for example "Can't read {0}" becomes "Can''t read {0}", which
			// formats with {"a.xml"} to "Can't read a.xml".
			for (startIdx = 0; (idx = sMsg.indexOf('\'', startIdx)) != -1; startIdx = idx + 1)
			{
				newMsgFormat.append(sMsg.substring(startIdx, idx + 1));
				newMsgFormat.append('\'');
			}
			newMsgFormat.append(sMsg.substring(startIdx));
			MessageFormat oMsgFormatter = new MessageFormat("");
			oMsgFormatter.applyPattern(newMsgFormat.toString());
			sFormattedMsg = oMsgFormatter.format(parms);
		}
		return sFormattedMsg;
	}

	public String getMessage()
	{
		if (null != m_message)
			return m_message;
		// Reached only through the no-argument and String constructors, which leave m_message
		// null.
		return super.getMessage();
	}

	public String getLocalizedMessage()
	{
		if (null != m_message)
			return m_message;
		return super.getLocalizedMessage();
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	/* ************************ NON PUBLIC MEMBER DATA BEGIN **************************************** */
	private int m_errorCode = 0;
	private String m_message = null;

	/**
	 * Loaded once at class initialization and shared by every instance; ResourceBundle.getBundle
	 * throws if the bundle cannot be found, so class initialization then fails.
	 */
	private static ResourceBundle m_resources = ResourceBundle.getBundle("cclcfgapimsgs");
	/* ************************ NON PUBLIC MEMBER DATA END **************************************** */

	// public error codes
	public static final int CCLCFGAPI_Success = 0;
	/**
	 * Codes 0 to 10 carry the same values as the constants declared in CCLConfiguration; 11 to 16
	 * exist only here.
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
	public static final int CCLCFGAPI_LocaleFileNotFound = 11;
	public static final int CCLCFGAPI_LocaleFileParseError = 12;
	public static final int CCLCFGAPI_UnsupportedLocaleError = 13;
	public static final int CCLCFGAPI_CmpLstFileNotFound = 14;
	public static final int CCLCFGAPI_CmpLstFileIOError = 15;
	public static final int CCLCFGAPI_I18NError = 16;
}

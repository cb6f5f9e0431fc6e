package com.norbevia.cclcfgapi;

import java.util.Base64;

/**
 * Base64 decoding of encrypted configuration values.
 */
class base64
{
	/**
	 * Decodes Base64 text to bytes. The MIME decoder is used, so a value broken over lines still
	 * decodes. The flags argument is not used.
	 */
	static byte[] decode(int flags, String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}
}

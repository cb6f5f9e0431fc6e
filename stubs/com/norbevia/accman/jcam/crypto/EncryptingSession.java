// Stand-in for the maker's outside library, which cannot be had here (see README.md).
package com.norbevia.accman.jcam.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's crypto library, which cannot be had here: AES/ECB/PKCS5Padding.
 */
public class EncryptingSession
{
	private final SecretKeySpec m_key;

	EncryptingSession(SecretKeySpec key)
	{
		m_key = key;
	}

	public byte[] decryptData(byte[] data) throws CAMCryptoException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, m_key);
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CAMCryptoException("the data does not decrypt: " + e.getMessage());
		}
	}
}

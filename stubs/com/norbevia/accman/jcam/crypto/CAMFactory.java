// Stand-in for the maker's outside library, which cannot be had here (see README.md).
package com.norbevia.accman.jcam.crypto;

import java.util.HexFormat;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's crypto library, which cannot be had here. The key is AES, given as hex
 * in the system property CAM_CRYPTO_KEY.
 */
public class CAMFactory
{
	private SecretKeySpec m_key;

	/** The initialization document is not read; the key comes from CAM_CRYPTO_KEY. */
	public void initialize(byte[] initializeDocument) throws CAMCryptoException
	{
		String hex = System.getProperty("CAM_CRYPTO_KEY");
		if (null == hex)
			throw new CAMCryptoException("CAM_CRYPTO_KEY is not set");
		byte[] key;
		try
		{
			key = HexFormat.of().parseHex(hex);
		}
		catch (IllegalArgumentException e)
		{
			throw new CAMCryptoException("CAM_CRYPTO_KEY is not hex");
		}
		if (key.length != 16 && key.length != 24 && key.length != 32)
			throw new CAMCryptoException("CAM_CRYPTO_KEY is not a 128, 192 or 256 bit hex key");
		m_key = new SecretKeySpec(key, "AES");
	}

	public EncryptingSession createEncryptingSession() throws CAMCryptoException
	{
		if (null == m_key)
			throw new CAMCryptoException("the factory is not initialized");
		return new EncryptingSession(m_key);
	}
}

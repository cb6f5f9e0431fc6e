// Stand-in for the maker's outside library, which cannot be had here (see README.md).
package com.norbevia.accman.jcam.crypto;

/**
 * Stand-in for the maker's crypto library, which cannot be had here: a crypto failure.
 */
public class CAMCryptoException extends Exception
{
	public CAMCryptoException(String message)
	{
		super(message);
	}
}

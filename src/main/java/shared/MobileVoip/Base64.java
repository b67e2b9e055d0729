package shared.MobileVoip;

import java.io.IOException;

/**
 * Base64 with the standard alphabet, in the API of the public domain "iHarder" Base64 that MobileSettings uses
 */
public final class Base64
{
	/**
	 * The output is one line with no line breaks, padded with '='.
	 */
	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and characters outside the alphabet are rejected and reported as an IOException.
	 */
	public static byte[] decode(String s) throws IOException
	{
		try
		{
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Invalid Base64 input", e);
		}
	}
}

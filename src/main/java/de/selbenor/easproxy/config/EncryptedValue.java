package de.selbenor.easproxy.config;

import de.selbenor.easproxy.util.RC4;
import de.selbenor.base64.BASE64Decoder;
import de.selbenor.base64.BASE64Encoder;

import java.io.IOException;

/**
 * pre-shared, simple symmetrical password encryption
 * <p>
 * Use this class and its {@link #main(String[])} to generate encrypted secrets
 * for the proxy service
 */
public class EncryptedValue
{
	//@formatter:off
	// key bytes, stored bitwise inverted
	private static final byte[] BYTES = 
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	//@formatter:on

	static
	{
		// Each byte is inverted once at class load, so the array holds the key that RC4 gets.
		// Running this loop a second time would restore the stored form.
		for (int j = 0; j < BYTES.length; j++)
		{
			BYTES[j] = (byte) (~BYTES[j]);
		}
	}

	public static String decryptValue(final String encryptedB64)
	{
		// Null or empty input yields null, not an empty string.
		if (null == encryptedB64 || 0 == encryptedB64.length())
		{
			return null;
		}

		try
		{
			byte[] encrypted = (new BASE64Decoder()).decodeBuffer(encryptedB64);
			final RC4 rc4 = new RC4(BYTES);

			rc4.decrypt(encrypted);

			// This uses the platform default charset, as encryptValue does, so non-ASCII secrets
			// round-trip only between hosts with the same default.
			return new String(encrypted);
		}
		catch (final IOException e)
		{
			// A decode failure returns this fixed text instead of throwing.
			return "error decrypting value";
		}
	}

	public static String encryptValue(final String value)
	{
		final RC4 rc4 = new RC4(BYTES);
		byte[] buffer = value.getBytes();

		rc4.encrypt(buffer);
		return (new BASE64Encoder()).encode(buffer);
	}

	public static void main(final String[] args)
	{
		final String value = "<password>";

		System.out.println(encryptValue(value));
	}
}

package ralrarex.android.util;

import java.nio.charset.StandardCharsets;

/** Standard Base64 (RFC 4648, with padding) through java.util.Base64. */
public final class Base64
{
	private Base64()
	{
	}

	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decodes Base64 text given as its ASCII bytes; throws IllegalArgumentException when invalid. */
	public static byte[] decode(byte[] text)
	{
		return java.util.Base64.getMimeDecoder().decode(new String(text, StandardCharsets.US_ASCII));
	}
}

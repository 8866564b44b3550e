package ext.util;

import ralrarex.android.util.Base64;
import ralrarex.android.util.SecureString;

import java.nio.charset.StandardCharsets;

/**
 * Text form of the install-bonus data passed in intent extras (Base64).
 */
public final class IntentUtil
{
	private IntentUtil()
	{
	}

	public static SecureString encode(byte[] data)
	{
		return new SecureString(Base64.encode(data));
	}

	public static byte[] decode(String text)
	{
		return Base64.decode(text.getBytes(StandardCharsets.US_ASCII));
	}
}

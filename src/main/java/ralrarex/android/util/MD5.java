/*
 * Turns a byte array into its MD5 digest as lowercase hexadecimal text, using the platform's
 * MessageDigest.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5
{
	private MD5()
	{
	}

	/** The MD5 digest of data as 32 lowercase hex digits. */
	public static String hash(byte[] data)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < digest.length; i++)
			{
				// Each byte gives two hex digits, high nibble first. The mask undoes sign
				// extension, so byte -1 (0xff) gives "ff".
				sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
				sb.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

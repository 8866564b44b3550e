package ralrarex.android.util;

/**
 * The request scrambling: each byte XORed with the key, repeated over the data. It works in place
 * and is its own inverse; an empty key leaves the data unchanged.
 */
public final class Encrypter
{
	private Encrypter()
	{
	}

	public static void encrypt(byte[] data, byte[] key)
	{
		xor(data, key);
	}

	public static void decrypt(byte[] data, byte[] key)
	{
		xor(data, key);
	}

	private static void xor(byte[] data, byte[] key)
	{
		if (key == null || key.length == 0)
			return;
		for (int i = 0, k = 0; i < data.length; i++)
		{
			data[i] ^= key[k];
			if (++k == key.length)
				k = 0;
		}
	}
}

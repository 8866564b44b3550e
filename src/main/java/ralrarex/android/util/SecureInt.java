package ralrarex.android.util;

/**
 * An immutable int kept masked in memory, with a check value that shows whether the masked copy
 * was altered from outside.
 */
public final class SecureInt
{
	private final int key;
	private final int masked;
	private final int check;

	public SecureInt()
	{
		this(0);
	}

	public SecureInt(int value)
	{
		key = SecureNumber.nextKey();
		masked = value ^ key;
		check = checkOf(value, key);
	}

	public SecureInt(SecureInt other)
	{
		this(other.get());
	}

	private static int checkOf(int value, int key)
	{
		return Integer.rotateLeft(value, 13) ^ ~key;
	}

	public int get()
	{
		int value = masked ^ key;
		if (check != checkOf(value, key))
			SecureNumber.reportTamper();
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SecureInt && ((SecureInt)o).get() == get();
	}

	@Override
	public int hashCode()
	{
		return get();
	}

	@Override
	public String toString()
	{
		return String.valueOf(get());
	}
}

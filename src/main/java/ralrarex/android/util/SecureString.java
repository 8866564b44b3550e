package ralrarex.android.util;

/**
 * An immutable text kept masked in memory (each char XORed with a per-instance key), with a check
 * value that shows whether the masked copy was altered from outside. Equal by value.
 */
public final class SecureString
{
	private final int key;
	private final char[] masked;
	private final int check;

	/** A null text is kept as "". */
	public SecureString(String text)
	{
		if (text == null)
			text = "";
		key = SecureNumber.nextKey();
		masked = new char[text.length()];
		for (int i = 0; i < masked.length; i++)
			masked[i] = (char)(text.charAt(i) ^ maskAt(i));
		check = text.hashCode() ^ key;
	}

	private char maskAt(int i)
	{
		return (char)Integer.rotateLeft(key, i & 31);
	}

	/** The plain text of s, or null when s is null. */
	public static String toPlain(SecureString s)
	{
		return s == null ? null : s.toString();
	}

	@Override
	public String toString()
	{
		char[] plain = new char[masked.length];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (char)(masked[i] ^ maskAt(i));
		String text = new String(plain);
		if ((text.hashCode() ^ key) != check)
			SecureNumber.reportTamper();
		return text;
	}

	public String getText()
	{
		return toString();
	}

	public int length()
	{
		return masked.length;
	}

	public int indexOf(int ch)
	{
		return toString().indexOf(ch);
	}

	public boolean endsWith(String suffix)
	{
		return toString().endsWith(suffix);
	}

	public boolean equalsText(String text)
	{
		return toString().equals(text);
	}

	public boolean equalTo(SecureString other)
	{
		return other != null && toString().equals(other.toString());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SecureString && equalTo((SecureString)o);
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}

package ralrarex.android.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Text helpers. Delimiters and search strings are literal text, never patterns.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/** Splits at each delimiter; empty fields are kept, so "a||b" gives three parts. */
	public static String[] split(String s, String delim)
	{
		return split(s, delim, false, false);
	}

	/** Splits, then trims each part; empty parts are kept. */
	public static String[] splitTrimmed(String s, String delim)
	{
		return split(s, delim, true, false);
	}

	/** Splits, dropping empty parts. */
	public static String[] splitNonEmpty(String s, String delim)
	{
		return split(s, delim, false, true);
	}

	/**
	 * Splits s at every occurrence of delim. With trim each part is trimmed; with dropEmpty empty
	 * parts (after trimming) are left out. A text without the delimiter gives one part.
	 */
	public static String[] split(String s, String delim, boolean trim, boolean dropEmpty)
	{
		if (s == null)
			return new String[0];
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		while (true)
		{
			int end = delim.length() == 0 ? -1 : s.indexOf(delim, start);
			String part = end == -1 ? s.substring(start) : s.substring(start, end);
			if (trim)
				part = part.trim();
			if (!dropEmpty || part.length() > 0)
				parts.add(part);
			if (end == -1)
				break;
			start = end + delim.length();
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** Replaces every occurrence of from with to; an empty from returns s unchanged. */
	public static String replaceAll(String s, String from, String to)
	{
		if (s == null || from == null || from.length() == 0)
			return s;
		int i = s.indexOf(from);
		if (i == -1)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int start = 0;
		while (i != -1)
		{
			sb.append(s, start, i).append(to);
			start = i + from.length();
			i = s.indexOf(from, start);
		}
		sb.append(s, start, s.length());
		return sb.toString();
	}

	/** Puts arg in place of each "<0>" in the template. */
	public static String fillTemplate(String template, String arg)
	{
		return replaceAll(template, "<0>", String.valueOf(arg));
	}

	/** Left-pads s with pad to width characters ("5", 2, '0' gives "05"). */
	public static String padLeft(String s, int width, char pad)
	{
		StringBuilder sb = new StringBuilder(width);
		for (int i = s.length(); i < width; i++)
			sb.append(pad);
		return sb.append(s).toString();
	}

	/**
	 * The lines of an archive entry read as UTF-8, without line ends or trailing blank lines; null
	 * when the entry is missing.
	 */
	public static String[] readLines(JarInflater archive, String name) throws IOException
	{
		if (!archive.exists(name))
			return null;
		String text = new String(archive.read(name), StandardCharsets.UTF_8);
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);
		String[] lines = split(replaceAll(text, "\r", ""), "\n");
		int n = lines.length;
		while (n > 0 && lines[n - 1].length() == 0)
			n--;
		if (n == lines.length)
			return lines;
		String[] result = new String[n];
		System.arraycopy(lines, 0, result, 0, n);
		return result;
	}
}

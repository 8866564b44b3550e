package ralrarex.android.util;

import java.util.Locale;

/**
 * The device language. The game's texts are written in Japanese.
 */
public final class Language
{
	private Language()
	{
	}

	private static String language()
	{
		return Locale.getDefault().getLanguage();
	}

	/** True when the device language is Japanese. */
	public static boolean isJapanese()
	{
		return "ja".equals(language());
	}

	/** True when the device language is English. */
	public static boolean isEnglish()
	{
		return "en".equals(language());
	}

	/** True when the game runs in a language other than its own (Japanese). */
	public static boolean isLocalized()
	{
		return !isJapanese();
	}

	/** The Japanese source text in the current language; no translation table ships, so as is. */
	public static String translate(String text)
	{
		return text;
	}

	/** The text as it is measured and drawn; no conversion is needed on Android. */
	public static String convert(String text)
	{
		return text;
	}
}

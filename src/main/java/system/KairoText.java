package system;

import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

/**
 * The game's texts for the device language. The source texts are Japanese; no translation table
 * ships, so a text comes back as given, with its tags &lt;0&gt;, &lt;1&gt;... filled.
 */
public class KairoText {

    public static String get(String text) {
        return Language.translate(text);
    }

    /** The text with &lt;n&gt; replaced by the n-th of the tab-separated values. */
    public static String format(String text, String values) {
        String result = get(text);
        String[] parts = StringUtil.split(values, "\t");
        for (int i = 0; i < parts.length; i++) {
            result = StringUtil.replaceAll(result, "<" + i + ">", parts[i]);
        }
        return result;
    }

    public static String formatNumber(String text, int value) {
        return format(text, String.valueOf(value));
    }
}

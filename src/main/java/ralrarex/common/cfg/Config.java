package ralrarex.common.cfg;

import net.pelratra.android.okashi_en.BuildConfig;

/**
 * Settings of this app. The web pages are not known: the URLs are placeholders on the local
 * stand-in server.
 */
public final class Config
{
	/** Stamp of loaded images (Image's cache ages images by it). */
	public static int versionCode = BuildConfig.VERSION_CODE;
	/** The game's web site. */
	public static final String siteUrl = "http://127.0.0.1:8091/";
	/** Terms page. */
	public static final String termsUrl = "http://127.0.0.1:8091/terms.html";
	/** Support page. */
	public static final String supportUrl = "http://127.0.0.1:8091/support.html";

	private Config()
	{
	}

	/**
	 * The resource path of a data file name. Resource files are kept under their plain names
	 * (ResourceManager takes a path without a folder as a raw resource), so the name is used as it
	 * is.
	 */
	public static String mapAssetPath(String path)
	{
		return path;
	}
}

package ralrarex.android.system;

import android.content.pm.PackageManager;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureString;

/**
 * The Ralrarex Club app, which hands out the install bonus. Its names and download page are not
 * known: the values below are placeholders.
 */
public final class RalrarexClub
{
	public static final SecureString PACKAGE_NAME = new SecureString("club.package.placeholder");
	public static final SecureString ACTIVITY_NAME = new SecureString("club.activity.placeholder");
	/** Where the club app is obtained. */
	public static final String DOWNLOAD_URL = "http://127.0.0.1:8091/club.html";

	private RalrarexClub()
	{
	}

	/** Whether the club app is installed on the device. */
	public static boolean isInstalled()
	{
		IApplication app = IApplication.getInstance();
		if (app == null)
			return false;
		try
		{
			app.getPackageManager().getPackageInfo(PACKAGE_NAME.getText(), 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}

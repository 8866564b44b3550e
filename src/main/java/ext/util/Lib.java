package ext.util;

import android.util.Log;

/**
 * Diagnostics hooks.
 */
public final class Lib
{
	private static final String TAG = "ext.util";

	private Lib()
	{
	}

	/** A trace point; does nothing in a release build. */
	public static void trace()
	{
	}

	/** Whether the device is rooted; nothing here detects it, so false. */
	public static boolean checkRoot()
	{
		return false;
	}

	/** Logs that an error was caught, with the place it was caught. */
	public static void logError()
	{
		Log.e(TAG, "error caught", new Throwable("caught here"));
	}
}

package ralrarex.android.util;

/** The framework's log, written to android.util.Log under the tag "ralrarex". */
public final class Log
{
	private static final String TAG = "ralrarex";

	private Log()
	{
	}

	/** Logs the place it was called from. */
	public static void debug()
	{
		StackTraceElement[] st = new Throwable().getStackTrace();
		android.util.Log.d(TAG, st.length > 1 ? "at " + st[1] : "debug");
	}

	public static void warn(String message)
	{
		android.util.Log.w(TAG, message);
	}

	public static void error(String message, Throwable t)
	{
		android.util.Log.e(TAG, message, t);
	}
}

package ralrarex.android.util;

/**
 * Wall-clock time in ms since the epoch, corrected to the server's clock once setServerTime has
 * run. The getters differ only in their answer before any server time: now() falls back to the
 * device clock, getTime() gives -1 and currentTimeMillis() gives 0.
 */
public final class ClockTime
{
	private static volatile boolean hasServerTime;
	private static volatile long offset;

	private ClockTime()
	{
	}

	public static void setServerTime(long ms)
	{
		offset = ms - System.currentTimeMillis();
		hasServerTime = true;
	}

	public static long now()
	{
		return System.currentTimeMillis() + offset;
	}

	public static long getTime()
	{
		return hasServerTime ? now() : -1L;
	}

	public static long currentTimeMillis()
	{
		return hasServerTime ? now() : 0L;
	}
}

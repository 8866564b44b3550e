package ralrarex.android.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Shared state of the masked values (SecureInt, SecureString): their mask keys and the time a
 * tampered value was first seen.
 */
public final class SecureNumber
{
	private static volatile long cheatTime;

	private SecureNumber()
	{
	}

	/** The time (ms) a masked value was first found altered, 0 if never. */
	public static long getCheatTime()
	{
		return cheatTime;
	}

	static synchronized void reportTamper()
	{
		if (cheatTime == 0)
			cheatTime = Math.max(1L, ClockTime.now());
	}

	static int nextKey()
	{
		return ThreadLocalRandom.current().nextInt();
	}
}

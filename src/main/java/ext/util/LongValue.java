package ext.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A long kept masked in memory (XORed with a per-instance key).
 */
public class LongValue
{
	private final long key = ThreadLocalRandom.current().nextLong();
	private long masked;

	public LongValue(long value)
	{
		masked = value ^ key;
	}

	public long getValue()
	{
		return masked ^ key;
	}

	public void setValue(long value)
	{
		masked = value ^ key;
	}
}

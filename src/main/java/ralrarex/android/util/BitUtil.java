package ralrarex.android.util;

/** Flag helpers on int bit masks. */
public final class BitUtil
{
	private BitUtil()
	{
	}

	/** True when any bit of mask is set in value. */
	public static boolean hasBits(int value, int mask)
	{
		return (value & mask) != 0;
	}

	/** value with the bits of mask set. */
	public static int setBits(int value, int mask)
	{
		return value | mask;
	}

	/** value with the bits of mask cleared. */
	public static int clearBits(int value, int mask)
	{
		return value & ~mask;
	}
}

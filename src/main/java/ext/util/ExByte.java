/*
 * Holds a byte in a LongValue and reads it back narrowed to byte.
 */
package ext.util;

public final class ExByte extends LongValue
{
	public ExByte()
	{
		super(0L);
	}

	public ExByte(byte init)
	{
		super(init);
	}

	public final byte getByte()
	{
		return (byte)super.getValue();
	}
}

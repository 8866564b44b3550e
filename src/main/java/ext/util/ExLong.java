/*
 * Wraps a long in a LongValue with typed access, and setLong returns this so calls can chain.
 */
package ext.util;

public final class ExLong extends LongValue
{

	public ExLong()
	{
		super(0L);
	}

	public ExLong(long init)
	{
		super(init);
	}

	public final long getLong()
	{
		return super.getValue();
	}

	public final ExLong setLong(long value)
	{
		super.setValue(value);
		return this;
	}

}

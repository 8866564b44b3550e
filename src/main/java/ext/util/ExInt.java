package ext.util;

/**
 * An int held as a masked long.
 */
public final class ExInt extends LongValue
{
	public ExInt(int init)
	{
		super(init);
	}

	public final int getInt()
	{
		return (int)super.getValue();
	}

	public final void setInt(int value)
	{
		super.setValue(value);
	}
}

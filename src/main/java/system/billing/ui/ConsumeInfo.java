package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.StreamUtil;

import system.billing.util.Purchase;

/**
 * One applied purchase of a ticket item: when it was bought, its order and how many of its
 * tickets are still unspent. The entry is written with read/write, the unspent count with
 * readState/writeState.
 */
public class ConsumeInfo
{
	/**
	 * A new entry holds all the item's tickets and the order of the item's purchase, if any.
	 */
	public ConsumeInfo(BillingItem item, long time)
	{
		this.item = item;
		this.time = time;
		Purchase purchase = item.getPurchase();
		orderId = purchase != null && purchase.b() != null ? purchase.b() : "";
		verified = true;
		count = new SecureInt(item.getLevel());
	}

	public final void read(InputStream input) throws IOException
	{
		time = StreamUtil.readLong(input);
		orderId = StreamUtil.readString(input);
		verified = StreamUtil.readBoolean(input);
	}
	public final void write(OutputStream output) throws IOException
	{
		StreamUtil.writeLong(output, time);
		StreamUtil.writeString(output, orderId);
		StreamUtil.writeBoolean(output, verified);
	}
	public final void readState(InputStream input) throws IOException
	{
		count = new SecureInt(StreamUtil.readInt(input));
	}
	public final void writeState(OutputStream output) throws IOException
	{
		StreamUtil.writeInt(output, count.get());
	}

	/**
	 * Spends up to n tickets from this entry and returns the part it could not cover. Example:
	 * 2 left and n 5 leaves 0 and returns 3.
	 */
	public final int consume(int n)
	{
		int spent = Math.min(n, Math.max(count.get(), 0));
		count = new SecureInt(count.get() - spent);
		return n - spent;
	}
	public final long getTime()
	{
		return time;
	}
	public final int getCount()
	{
		return count.get();
	}
	public final boolean isVerified()
	{
		return verified;
	}
	/**
	 * Only an entry with an order is recorded when spent.
	 */
	public final boolean isRecordable()
	{
		return orderId.length() > 0;
	}
	public final String getProductKey()
	{
		return item.getKey();
	}
	public final String getOrderId()
	{
		return orderId;
	}

	public BillingItem item;
	protected long time;
	protected String orderId;
	protected boolean verified;
	protected SecureInt count;
}

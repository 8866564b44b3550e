package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.StreamUtil;

import system.billing.util.Purchase;

/**
 * The log of one order of an item: status is the latest log direction (0 bought or found,
 * 1 consumed or disabled, 2 applied) and each entry is "direction:time" of one update.
 * unreported stays true until the log has been sent.
 */
public class PurchaseRecord
{
	public PurchaseRecord()
	{
		this("", "");
	}
	public PurchaseRecord(String key, String orderId)
	{
		this.key = key;
		this.orderId = orderId;
		status = -1;
		entries = new String[0];
	}

	public final void update(int logDir, Purchase purchase)
	{
		String[] added = new String[entries.length + 1];
		System.arraycopy(entries, 0, added, 0, entries.length);
		added[entries.length] = logDir + ":" + ClockTime.now();
		entries = added;
		status = logDir;
		unreported = true;
	}

	public final void readFrom(InputStream input) throws IOException
	{
		key = StreamUtil.readString(input);
		orderId = StreamUtil.readString(input);
		status = StreamUtil.readInt(input);
		unreported = StreamUtil.readBoolean(input);
		entries = new String[StreamUtil.readShort(input)];
		for (int i = 0; i < entries.length; i++)
			entries[i] = StreamUtil.readString(input);
	}
	public final void writeTo(OutputStream output) throws IOException
	{
		StreamUtil.writeString(output, key);
		StreamUtil.writeString(output, orderId);
		StreamUtil.writeInt(output, status);
		StreamUtil.writeBoolean(output, unreported);
		StreamUtil.writeShort(output, (short)entries.length);
		for (int i = 0; i < entries.length; i++)
			StreamUtil.writeString(output, entries[i]);
	}

	public String key;
	public String orderId;
	public int status;
	public String[] entries;
	public boolean unreported;
}

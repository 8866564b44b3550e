/*
 * Holds one billing product: its id, flag bits, key and display texts, plus the parts parsed from
 * the key. It also keeps runtime state, an optional Purchase and the ConsumeInfo entries recorded
 * for it. State and consume data are saved by separate read and write pairs whose field order must
 * match. readConsumeInfos must run before readConsumeStates, which updates the entries it created.
 * MyBilling keeps the same ConsumeInfo objects in its own list.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.billing.util.Purchase;

public class BillingItem
{
	/**
	 * Parses the key into underscore parts, and the first part becomes the prefix returned as
	 * product id. The second part becomes option when the first part starting with base or case is
	 * at index 2 or later, or when no part does. For ticket_10_case0en, case0en is at index 2, so
	 * base is false, option is 10 and level is 10. A fourth part adds variantKey and a sequence,
	 * and it must be a decimal integer or the constructor throws NumberFormatException.
	 */
	public BillingItem(
		int id, int flags,
		String key, String name,
		String summary, int category, String description)
	{
		this.id = id;
		this.flags = new SecureInt(flags);
		this.key = new SecureString(key);
		this.name = name;
		this.category = category;
		this.summary = summary == null ? "" : summary;
		this.description = description == null ? "" : description;
		this.state = new SecureInt(0);
		this.enabled = false;
		used = false;
		variantKey = null;
		this.sequence = new SecureInt(-1);
		consumeInfos = new Vector<>();

		// アイテムキーは「_」区切りの部品から成る
		String[] parts = null;
		if (key != null)
		{
			parts = StringUtil.split(key, "_");   // 例 itemxyz_base_...
			int keyIndex = parts.length;
			for (int i = 0; i < parts.length; i++)
				if (parts[i].startsWith("base") || parts[i].startsWith("case"))
				{
					this.base = parts[i].startsWith("base");
					keyIndex = i;
					break;
				}
			if (parts.length > 0) this.prefix   = new SecureString(parts[0]);
			if (keyIndex >= 2)    this.option = new SecureString(parts[1]);
			// on and off map to 1 and 0, a number is used as is, and any other text leaves level
			// at 0.
			if (option != null)
			{
				this.level = new SecureInt(0);
				if      (this.option.equalsText("on" )) this.level = new SecureInt(1);
				else if (this.option.equalsText("off")) this.level = new SecureInt(0);
				else
				{
					try { this.level = new SecureInt(Integer.parseInt(SecureString.toPlain(option))); }
					catch (Exception e) {}
				}
			}
			if (3 < parts.length)
			{
				this.variantKey = new SecureString(parts[0] + "_" + parts[1] + "_" + parts[2]);
				this.sequence   = new SecureInt(Integer.parseInt(parts[3]));
			}
		}
	}
	public final int getId()
	{
		return id;
	}
	protected final void setState(int state)
	{
		this.state = new SecureInt(state);
	}
	public final void setPurchase(Purchase purchase)
	{
		this.purchase = purchase;
	}
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	public final String getKey()
	{
		return SecureString.toPlain(key);
	}

	/**
	 * Reads in the order writeState writes: state byte, flags byte, enabled, used. From the saved
	 * flags only bit 8 is kept, so a saved 12 contributes just 8, and the other bits keep their
	 * constructor values.
	 */
	public final void readState(InputStream input) throws IOException
	{
		this.state = new SecureInt(StreamUtil.readByte(input));
		byte flags = StreamUtil.readByte (input);
		this.enabled = StreamUtil.readBoolean(input);
		this.used    = StreamUtil.readBoolean(input);
		// 保存値からはビット8のみを取り込む
		this.flags = new SecureInt(flags & 8 | BitUtil.clearBits(this.flags.get(), 8));
	}
	public final void writeState(OutputStream output) throws IOException
	{
		// state and flags are cast to a byte, so only their low eight bits are saved.
		StreamUtil.writeByte(output, (byte)this.state.get());
		StreamUtil.writeByte(output, (byte)this.flags.get());
		StreamUtil.writeBoolean(output, this.enabled);
		StreamUtil.writeBoolean(output, this.used);
	}

	public final void readConsumeInfos(InputStream input) throws IOException
	{
		// Replaces the whole list. Each entry is created for this item with time 0 and then filled
		// by read.
		int count = StreamUtil.readInt(input);
		consumeInfos = new Vector<>();
		for (int i = 0; i < count; i++)
		{
			ConsumeInfo consumeInfo = new ConsumeInfo(this, 0L);
			consumeInfo.read(input);
			consumeInfos.addElement(consumeInfo);
		}
	}
	public final void writeConsumeInfos(OutputStream output) throws IOException
	{
		StreamUtil.writeInt(output, consumeInfos.size());
		for (int i = 0; i < consumeInfos.size(); i++)
			consumeInfos.elementAt(i).write(output);
	}
	/**
	 * True if any bit of flag is set; with flags 3, hasFlag(2) is true.
	 */
	public final boolean hasFlag(int flag)
	{
		return (flags.get() & flag) != 0;
	}
	public final String getName()
	{
		return name;
	}

	public final void readConsumeStates(InputStream input) throws IOException
	{
		int count = StreamUtil.readInt(input);
		// Updates existing entries by position, so readConsumeInfos must have loaded at least count
		// of them.
		for (int i = 0; i < count; i++) consumeInfos.elementAt(i).readState(input);
	}
	public final void writeConsumeStates(OutputStream output) throws IOException
	{
		StreamUtil.writeInt(output, consumeInfos.size());
		for (int i = 0; i < consumeInfos.size(); i++)
			consumeInfos.elementAt(i).writeState(output);
	}

	public final String getSummary()
	{
		return summary;
	}
	public final String getDescription()
	{
		return description;
	}
	public final int getState()
	{
		return state.get();
	}
	public final String getProductId()
	{
		return SecureString.toPlain(prefix);
	}
	public final int getLevel()
	{
		return level.get();
	}
	public final String getOption()
	{
		return SecureString.toPlain(option);
	}
	public final String getVariantKey()
	{
		return SecureString.toPlain(variantKey);
	}
	public final int getSequence()
	{
		return sequence.get();
	}
	public final boolean isBase()
	{
		return base;
	}
	public final boolean isEnabledNow()
	{
		BillingManager manager = BillingManager.getInstance();
		// The ternary applies after &&. An item with flag 2 is disabled while the manager is not
		// updating; otherwise enabled decides.
		return hasFlag(2) && !manager.isUpdating() ? false : enabled;
	}
	public final Purchase getPurchase()
	{
		return purchase;
	}

	/**
	 * ApplyTask.writeTo stores this id, and readFrom uses it as the index into the manager's item
	 * array.
	 */
	protected        int   id;
	/**
	 * Start values before the constructor runs; level keeps its start value when the key gives no
	 * option.
	 */
	protected SecureInt
		flags    = new SecureInt(),
		state    = new SecureInt(),
		level    = new SecureInt(),
		sequence = new SecureInt();
	protected SecureString key;
	protected               String  name;
	protected                              int category;
	protected                                  String summary, description;
	protected boolean
		flagged,
		enabled,
		used,
		base;
	/**
	 * Set from the key. option stays null when the key has fewer than two parts or when base or
	 * case is at index 1.
	 */
	protected SecureString
		prefix, option, // 販売者向け商品キー
		variantKey;
	protected Purchase purchase;
	/**
	 * Shared with MyBilling's flat list, which holds the same objects; readConsumeInfos replaces
	 * it entirely.
	 */
	public Vector<ConsumeInfo> consumeInfos;
}

/*
 * Describes one purchase or cancellation for the billing manager, either bound to a BillingItem or
 * built from a text string. init derives the title, code, product id, variant and count from
 * whichever source is given. readFrom runs init again after loading, so only the item id, text,
 * type and pending flag are stored. matches compares tasks by that same source, and isValid and
 * isUsable test which source is present.
 */
package system.billing.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class ApplyTask
{
	public final static int
		TASK_PURCHASE = 0,
		TASK_CANCEL   = 1;

	/**
	 * Leaves the SecureString fields null, so hasText is false until init or readFrom fills them.
	 */
	public ApplyTask()
	{
		count = new SecureInt();
	}
	/**
	 * Text tasks are always purchases and start pending.
	 */
	public ApplyTask(String plainText)
	{
		init(null, plainText, ApplyTask.TASK_PURCHASE, true);
	}
	public ApplyTask(BillingItem item, int type, boolean pending)
	{
		init(item, "", type, pending);
	}
	/**
	 * Every derived field is reset first, so a task reloaded by readFrom keeps nothing from
	 * before. Item values win over the text when both are given.
	 */
	private void init(BillingItem item, String plainText, int type, boolean pending)
	{
		this.item    = item;          this.text    = new SecureString(plainText == null ? "" : plainText);
		this.type    = type;          this.pending = pending;
		active       = false;
		title        = new SecureString("");
		code         = new SecureString("");
		productId    = new SecureString("");
		this.variant = new SecureString("");
		count        = new SecureInt(0);
		if (this.item != null)
		{
			title     = new SecureString(this.item.getName());
			code      = new SecureString(this.item.getKey());
			productId = new SecureString(this.item.getProductId());
			variant   = new SecureString(this.item.getOption());
			count     = new SecureInt(this.item.getLevel());
		}
		else if (this.text.length() > 0)
		{
			String[] parts;
			BillingItem matched = null, leveled = null, fallback = null;
			// Tab-separated text sets only index, parsed as a decimal integer, and label. code,
			// productId and count stay empty or 0, and label stays null for every other form.
			if (this.text.indexOf(9) != -1) // TABが含まれる
			{
				parts = StringUtil.split(this.text.toString(), "\t");
				index = Integer.parseInt(parts[0]);
				label = new SecureString(parts[1]);
			}
			else // CSVとみなす
			{
				// For ticket_6_case0 the code splits into product id ticket and variant 6, so
				// count is 6. on and off give 1 and 0, and a variant that does not parse leaves
				// count at 0.
				parts = StringUtil.split(this.text.toString(), ",");
				code = new SecureString(parts[0]);               // アイテムキーを得る
				if (1 < parts.length)
					title = new SecureString(parts[1]);          // 表題を得る
				parts = StringUtil.split(code.getText(), "_");   // 各部品（プロダクトID、変種、...）を得る
				if (parts.length > 0) productId = new SecureString(parts[0]); // 販売者向け商品識別子
				if (1 < parts.length) variant = new SecureString(parts[1]);   // 種別
				try
				{
					if      (variant.equalsText("on" )) count = new SecureInt(1);
					else if (variant.equalsText("off")) count = new SecureInt(0);
					else count = new SecureInt(Integer.parseInt(variant.getText()));
				}
				catch (Exception e) {}
				// Without a title, the name comes from the manager's items with the same product
				// id. An exact option match is tried first, then an item seen while both its level
				// and count exceed 1, then any other. A later item of the same kind replaces an
				// earlier one.
				if (title.length() == 0)
				{
					BillingItem[] items = BillingManager.getInstance().getItems();
					for (int i = 0; i < items.length; i++) if (items[i] != null)
					{
						if (items[i].getProductId().equals(SecureString.toPlain(productId)))
						{
							if (items[i].getOption().equals(SecureString.toPlain(variant)))
								matched = items[i];
							else
								if (items[i].getLevel() > 1 &&
									count.get() > 1)
									leveled = items[i];
								else
									fallback = items[i];
						}
					}
					if      (matched != null) title = new SecureString(matched.getName());
					else if (leveled != null) title = new SecureString(leveled.getName());
					else if (fallback != null) title = new SecureString(fallback.getName());
				}
			}
		}
	}

	public final void readFrom(InputStream input) throws IOException
	{
		// The stored id is used as an index into getItems, so the right item is found only while
		// ids match array positions. An id out of range gives no item.
		BillingItem[] items = BillingManager.getInstance().getItems();
		item = null;
		int itemId = StreamUtil.readInt(input);
		if (0 <= itemId && itemId < items.length)
			item = items[itemId];
		text = new SecureString(StreamUtil.readString(input));
		type    = StreamUtil.readByte (input);
		pending = StreamUtil.readBoolean (input);
		init(item, SecureString.toPlain(text), type, pending);
	}
	public final void writeTo(OutputStream output) throws IOException
	{
		// Field order here must match readFrom. type is written as one byte, which holds both task
		// types.
		StreamUtil.writeInt(output, item != null ? item.id : -1);
		StreamUtil.writeString(output, text != null ? text.getText() : "");
		StreamUtil.writeByte(output, (byte)type);
		StreamUtil.writeBoolean(output, pending);
	}

	public final boolean isValid()
	{
		return hasItem() || hasText();
	}
	/**
	 * Two tasks with items are compared by item object and type, and two with text by their text.
	 * Two empty tasks match, and any other pair does not.
	 */
	public final boolean matches(ApplyTask other)
	{
		boolean equals = true;
		if (hasItem() && other.hasItem())
			equals = item == other.item && type == other.type;
		else if (hasText() && other.hasText())
			equals = text.equalTo(other.text);
		else if (hasText() || hasItem() || other.hasText() || other.hasItem())
			equals = false;
		return equals;
	}
	public final boolean hasItem()
	{
		return item != null;
	}
	public final boolean hasText()
	{
		return text != null && text.length() > 0;
	}
	public final boolean isUsable()
	{
		// A text task is always usable; an item task needs flag 2 on its item.
		return hasText() || (hasItem() && item.hasFlag(2));
	}

	public BillingItem item;
	public    SecureString text;
	public              int type;
	public          boolean pending;
	public                 boolean active;
	public                  SecureString title;
	public                  SecureString code;      // 識別子
	public                  SecureString productId; // プロダクトID
	public                  SecureString variant;   // 種別

	public SecureInt count;
	/**
	 * Set only by tab-separated text; MyBilling.applyTask checks it to apply such tasks directly.
	 */
	public SecureString label;
	public int index;
}

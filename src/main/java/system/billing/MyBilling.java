/*
 * Runs the app's billing singleton. It picks a licence key by language, registers the ad and
 * ticket product table, and decides whether each ApplyTask is refused, shown as a pending form,
 * applied or cancelled. Ticket purchases become ConsumeInfo entries. Each entry is stored on its
 * BillingItem and also in one flat consumeInfos list held here. restoreState rebuilds that list
 * after loading, and recordConsumption and getTicketTotal read it. getInstance must run before the
 * static app, formManager and appData fields are used, because only the constructor sets them.
 */
package system.billing;

import ext.util.Lib;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.form.FormManager;
import ralrarex.android.system.PaymentDataRecord;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Language;
import ralrarex.android.util.SecureString;

import main.AppData;

import system.KairoService;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.BillingManager;
import system.billing.ui.ConsumeInfo;
import system.billing.util.Purchase;
import system.form.BillingForm;

public class MyBilling extends BillingManager
{
	/**
	 * Private, so getInstance is the only way in, and it fills the shared static fields. The
	 * Japanese key is replaced whenever the device language is not Japanese.
	 */
	private MyBilling()
	{
		app           = IApplication.getInstance();
		formManager   = app.getFormManager();
		appData       = AppData.getInstance();
		publicKey     = new SecureString(
			"YOUR_PLAY_LICENSE_KEY_JA"
		);
		if (!Language.isJapanese())
		{
			publicKey = new SecureString(
				"YOUR_PLAY_LICENSE_KEY_OTHER"
			);
		}
		consumeInfos = new Vector<>();
	}
	/**
	 * Lazily creates the single instance in the inherited instance field. The cast expects that
	 * field to hold a MyBilling.
	 */
	public static MyBilling getInstance()
	{
		if (instance == null)
			instance = new MyBilling();
		return (MyBilling)instance;
	}
	/**
	 * Bubble sort by ConsumeInfo time, oldest first. Negating both sides makes the test mean
	 * info.getTime() < prev.getTime(), so with times [5, 3] the pass at j = 1 checks -3 > -5 and
	 * swaps them to [3, 5]. Equal times are never swapped, so their order is kept.
	 */
	private void sortConsumeInfos()
	{
		Vector<ConsumeInfo> infos = consumeInfos;
		int size = infos.size();
		for (int i = 0; i < size; i++)
			for (int j = size-1; j > i; j--)
			{
				ConsumeInfo info = infos.elementAt(j);
				ConsumeInfo prev = infos.elementAt(j-1);
				if (info.getTime() * -1L > prev.getTime() * -1L)
				{
					infos.setElementAt(info, j-1);
					infos.setElementAt(prev, j);
				}
			}
	}
	/**
	 * Spends count units across verified entries in list order, so after sortConsumeInfos the
	 * oldest purchases are drawn first. It returns the units that no entry covered. Each entry
	 * gets what the previous one left: if consume(5) returns 2, a record for 3 units is queued and
	 * the next entry is asked for 2. Entries are still called with 0 once count reaches 0.
	 */
	public final int recordConsumption(int count)
	{
		Vector<ConsumeInfo> infos = consumeInfos;
		int size = infos.size();
		Vector<PaymentDataRecord> records = new Vector<>();
		ConsumeInfo info;
		for (int i = 0; i < size; i++)
		{
			info = infos.elementAt(i);
			if (info != null && info.isVerified())
			{
				int remaining = info.consume(count);
				if (count != remaining && info.isRecordable())
				{
					PaymentDataRecord record = new PaymentDataRecord(info.getProductKey(), info.getOrderId(), count - remaining, 2);
					// A -1 from ClockTime falls back to the device clock.
					long time = ClockTime.getTime();
					if (time == -1) time = System.currentTimeMillis();
					record.setTime(time);
					record.setType("ex");
					record.prepare();
					records.add(record);
				}
				count = remaining;
			}
		}
		// All records go out in one submitPayments call. A failure there is only logged and does
		// not change the returned count.
		if (0 < records.size())
		{
			 try
			 {
				 KairoService.getInstance().submitPayments(records);
			 }
			 catch (Exception e) { Lib.logError(); }
		}
		return count;
	}

	@Override
	public final void restoreState(byte[] data) throws IOException
	{
		// The flat list is rebuilt from each persistent item's consumeInfos and holds the same
		// ConsumeInfo objects, not copies. Changes made through this list are therefore seen in
		// the item's own list.
		super.restoreState(data);
		Vector items = getPersistentItems();
		consumeInfos = new Vector<>();
		for (int i = 0; i < items.size(); i++)
		{
			BillingItem item = (BillingItem)items.elementAt(i);
			Vector<ConsumeInfo> infos = item.consumeInfos;
			for (int j = 0; j < infos.size(); j++)
				consumeInfos.addElement(infos.elementAt(j));
		}
		sortConsumeInfos();
	}

	@Override
	public final boolean applyTask(ApplyTask task)
	{
		// Returns false only when the ticket limit refuses a purchase; any other task type is
		// ignored and still reports true. A text task with a label, which ApplyTask sets only for
		// tab-separated text, is applied at once whatever its type.
		boolean accepted = true;
		if (task.hasText() && task.label != null)
			applyPurchaseTask(task);
		else if (task.type == ApplyTask.TASK_PURCHASE)
		{ // チケットの数量制限
			// With ticketLimit 999, holding 995 and buying 6 gives 1001, so the task is refused;
			// holding 993 gives exactly 999 and passes. A limit of -1 turns the check off, and
			// text tasks never reach it.
			if (task.hasItem() && task.productId.equalsText("ticket") &&
				ticketLimit != -1 &&
				ticketLimit < appData.tickets.get() + task.count.get())
			{
				accepted = false;
			}
			else if (task.pending)
				formManager.addForm(new BillingForm(task));
			else
				applyPurchaseTask(task);
		}
		else if (task.type == ApplyTask.TASK_CANCEL)
			cancelTask(task);
		return accepted;
	}
	/**
	 * Read once when the class is initialised, so later changes through AppData do not reach this
	 * value.
	 */
	public static final int ticketLimit = AppData.getTicketLimit(999);
	public final void setupItems()
	{
		boolean jpn = Language.isJapanese();
		// The first table is used outside Japanese, so its jpn tests always pick the English
		// names, and the second table always picks the Japanese ones. BillingItem splits each key
		// on underscores: ticket_10_case0en gives product id ticket, option 10 and level 10, and
		// ad_off_case1 gives ad, off and level 0.
		initItems(!jpn ? new String[][] {
			{ "00", "0000", "ad_off_case1"    , jpn ? "広告OFF"             : "Remove ads" , "", "0", ""},
			{ "10", "1100", "ticket_10_case0en" , jpn ? "ﾁｹｯﾄ|枚|枚"  : "Tickets||Tickets" , "", "0", ""},
			{ "20", "1100", "ticket_60_case0en" , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets" , "", "0", ""},
			{ "30", "1100", "ticket_120_case0en", jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "40", "1100", "ticket_300_case0en", jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "50", "1100", "ticket_600_case0en", jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "60", "1100", "ticket_850_case0en", jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
		} : new String[][] {
			{ "00", "0000", "ad_off_case0"    , jpn ? "広告OFF"             : "Remove ads" , "", "0", ""},
			{ "10", "1100", "ticket_1_case0"  , jpn ? "ﾁｹｯﾄ|枚|枚"  : "Ticket||Ticket" , "", "0", ""},
			{ "20", "1100", "ticket_6_case0"  , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets" , "", "0", ""},
			{ "30", "1100", "ticket_12_case0" , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "40", "1100", "ticket_30_case0" , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "50", "1100", "ticket_60_case0" , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
			{ "60", "1100", "ticket_85_case0" , jpn ? "ﾁｹｯﾄ|枚|枚ｾｯﾄ" : "Tickets||Tickets", "", "0", ""},
		});
	}
	@Override
	public final void applyPurchaseTask(ApplyTask task)
	{
		// level is the item's level or the amount parsed from the text. For a text task it is also
		// the number of tickets added.
		String product = SecureString.toPlain(task.productId);
		int level = task.count.get();
		if (product.equals("ad"))
		{
			formManager.getTopForm().sendMessage(720896, -1);
			try
			{
				appData.save();
			}
			catch (Exception e) {}
			if (task.pending)
				;
		}
		else if (product.equals("ticket"))
		{
		}
		// A ticket item purchase is not credited here. It becomes a ConsumeInfo dated at the
		// purchase time, or now if no Purchase is attached, and is added to both the item and the
		// flat list. It is appended unsorted, so time order only returns at the next restoreState.
		BillingItem item = task.item;
		if (product.equals("ticket"))
		{
			if (task.hasText())
			{
				AppData.getInstance().addTickets(level);
			}
			else if (item != null)
			{
				Purchase purchase = item.getPurchase();
				long time = System.currentTimeMillis();
				if (purchase != null)
					time = purchase.getPurchaseTime();
				ConsumeInfo info = new ConsumeInfo(item, time);
				item.consumeInfos.addElement(info);
				consumeInfos.addElement(info);
			}
		}
		super.applyPurchaseTask(task);
	}
	@Override
	public final void cancelTask(ApplyTask task)
	{
		String product = SecureString.toPlain(task.productId);
		task.count.get();
		if (product.equals("ad"))
		{
			// In landscape the orientation is advanced one step modulo 4 before being sent, so 3
			// becomes 0.
			int orientation = MyBilling.app.getOrientation();
			if (MyBilling.app.getWidth() > MyBilling.app.getHeight())
				orientation = (orientation + 1) % 4;
			formManager.getTopForm().sendMessage(720896, orientation);
			try
			{
				appData.save();
			}
			catch (Exception e) {}
		}
		else if (product.equals("ticket"))
		{
		}
		super.cancelTask(task);
	}

	@Override
	public final boolean isUpdating()
	{
		// Stays true while the base manager is updating. Otherwise it is false when form 0 is
		// missing, inactive, or active in state 0 or 1, and true when form 0 is active in any
		// other state. BillingItem.isEnabledNow relies on this answer.
		boolean updating = true;
		if (!super.isUpdating())
		{
			FormBase form = formManager.getForm(0);
			if (form != null && form.isActive())
			{
				int formState = form.getState();
				// 状態0・1のときは更新中とみなさない
				if (formState == 0 ||
					formState == 1)
					updating = false;
			}
			else updating = false;
		}
		return updating;
	}

	/**
	 * Set only by the constructor and then shared through these static fields.
	 */
	protected static IApplication app;
	protected static FormManager formManager;
	protected static AppData      appData;
	/**
	 * Holds the same ConsumeInfo objects as the items' own lists; every loop here skips null
	 * entries.
	 */
	public Vector<ConsumeInfo> consumeInfos;

	/**
	 * Only verified entries count, so purchases not yet verified add nothing to the total.
	 */
	public final int getTicketTotal()
	{
		Vector<ConsumeInfo> infos = consumeInfos;
		int size = infos.size();
		int total = 0;
		for (int i = 0; i < size; i++)
		{
			ConsumeInfo info = infos.elementAt(i);
			if (info != null && info.isVerified())
				total += info.getCount();
		}
		return total;
	}

}

package system.billing.ui;

/**
 * Consumes the purchase of the manager's pending item on the UI thread, sets whether that
 * succeeded and then clears the pending item, which the waiting manager watches.
 */
public class ConsumeRunnable implements Runnable
{
	private final BillingManager manager;

	public ConsumeRunnable(BillingManager manager)
	{
		this.manager = manager;
	}

	public void run()
	{
		try
		{
			manager.helper.consume(manager.pendingItem.getPurchase());
			manager.purchaseSucceeded = true;
		}
		catch (Exception e)
		{
			manager.purchaseSucceeded = false;
		}
		finally
		{
			manager.pendingItem = null;
		}
	}
}

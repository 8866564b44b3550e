package system.billing.ui;

import system.billing.util.IabHelper;
import system.billing.util.IabResult;
import system.billing.util.Purchase;

/**
 * Hands a purchase flow's result to the manager waiting for it: the purchase first, because the
 * manager stops waiting as soon as the result is set.
 */
public class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
{
	private final BillingManager manager;

	public PurchaseFinishedListener(BillingManager manager)
	{
		this.manager = manager;
	}

	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	{
		manager.lastPurchase = purchase;
		manager.setupResult = result;
	}
}

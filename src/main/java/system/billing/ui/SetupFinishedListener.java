package system.billing.ui;

import system.billing.util.IabHelper;
import system.billing.util.IabResult;

/**
 * Hands the helper's setup result to the manager waiting for it.
 */
public class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener
{
	private final BillingManager manager;

	public SetupFinishedListener(BillingManager manager)
	{
		this.manager = manager;
	}

	public void onIabSetupFinished(IabResult result)
	{
		manager.setupResult = result;
	}
}

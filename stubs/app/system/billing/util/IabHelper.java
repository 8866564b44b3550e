// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util). There is no
// store here: setup succeeds, the store knows every product asked about (type "inapp", no price
// text), the inventory holds no purchase and every purchase flow ends unpaid (the user cancelled).
// Only a test's own call to addPurchase puts a purchase in the inventory.
package system.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Vector;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** Purchases the inventory holds; only tests add to it. */
	private static final Vector<Purchase> owned = new Vector<Purchase>();

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/** Puts a purchase in the inventory (tests only). */
	public static void addPurchase(Purchase purchase)
	{
		owned.addElement(purchase);
	}

	/** Turns debug logging on. */
	public void a()
	{
	}

	/** Starts the setup; it always succeeds. */
	public void a(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	/** Disposes of the helper. */
	public void b()
	{
	}

	/** Queries the inventory for skus, with their details when details is true. */
	public Inventory a(boolean details, List skus) throws IabException
	{
		Inventory inventory = new Inventory();
		for (int i = 0; i < skus.size(); i++)
		{
			String sku = (String)skus.get(i);
			if (details)
				inventory.details.put(sku, new SkuDetails("inapp", ""));
			for (int j = 0; j < owned.size(); j++)
				if (owned.elementAt(j).sku.equals(sku))
					inventory.purchases.put(sku, owned.elementAt(j));
		}
		return inventory;
	}

	/** Hands on an activity result; no purchase flow is ever waiting for one here. */
	public boolean a(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/** Starts the purchase flow for sku; it ends unpaid at once. */
	public void a(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String payload)
	{
		listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
	}

	/** Consumes a purchase: it leaves the inventory. */
	public void consume(Purchase purchase) throws IabException
	{
		if (!owned.removeElement(purchase))
			throw new IabException("Item not owned.");
	}
}

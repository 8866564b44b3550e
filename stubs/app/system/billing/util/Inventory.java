// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util): the owned
// purchases and the product details a query returned.
package system.billing.util;

import java.util.HashMap;

public class Inventory
{
	final HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	/** The details of sku, or null. */
	public SkuDetails a(String sku)
	{
		return details.get(sku);
	}

	/** The purchase of sku, or null. */
	public Purchase b(String sku)
	{
		return purchases.get(sku);
	}

	/** Whether sku is owned. */
	public boolean c(String sku)
	{
		return purchases.containsKey(sku);
	}
}

// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util): a product's
// details as the store lists them.
package system.billing.util;

public class SkuDetails
{
	private final String type;
	private final String price;

	public SkuDetails(String type, String price)
	{
		this.type = type;
		this.price = price;
	}

	/** The product type, "inapp" or "subs". */
	public String b()
	{
		return type;
	}

	/** The price text. */
	public String c()
	{
		return price;
	}
}

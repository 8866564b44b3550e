// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util): one purchase
// of a product.
package system.billing.util;

public class Purchase
{
	final String sku;
	private final String orderId;
	private final String payload;
	private final String token;
	private final long purchaseTime;

	public Purchase(String sku, String orderId, String payload, String token, long purchaseTime)
	{
		this.sku = sku;
		this.orderId = orderId;
		this.payload = payload;
		this.token = token;
		this.purchaseTime = purchaseTime;
	}

	/** The order id. */
	public String b()
	{
		return orderId;
	}

	/** The developer payload given when the purchase flow started. */
	public String e()
	{
		return payload;
	}

	/** The purchase token. */
	public String f()
	{
		return token;
	}

	public long getPurchaseTime()
	{
		return purchaseTime;
	}
}

package ralrarex.android.system;

/**
 * A payment to report to the server (virtual_currency.php). Only pending records are sent; see
 * RalrarexBase.syncPayments for the upload line.
 */
public class PaymentDataRecord
{
	public String productId;
	public String orderId;
	public int amount;
	public long purchaseTime;
	public String purchaseToken = "";
	public String version = "";
	public boolean pending;

	/**
	 * kind is 1 for a purchase, 2 for a consumption and 0 for a placeholder; it is not kept,
	 * since the upload states the payment type itself.
	 */
	public PaymentDataRecord(String productId, String orderId, int amount, int kind)
	{
		this.productId = productId;
		this.orderId = orderId;
		this.amount = amount;
	}

	public void setTime(long ms)
	{
		purchaseTime = ms;
	}

	public void setToken(String token)
	{
		purchaseToken = token;
	}

	/** A type tag ("ex" for a consumption); it is sent in the version column. */
	public void setType(String type)
	{
		version = type;
	}

	/** Marks the record ready to send. */
	public void prepare()
	{
		pending = true;
	}
}

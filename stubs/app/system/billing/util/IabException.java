// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util): a failed
// helper operation.
package system.billing.util;

public class IabException extends Exception
{
	public IabException(String message)
	{
		super(message);
	}
}

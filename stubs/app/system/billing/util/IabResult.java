// Stand-in for the Google Play in-app billing helper (IAB v3, system.billing.util): the result of
// a helper operation.
package system.billing.util;

public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	/** The response code: 0 OK, 7 item already owned, -1005 user cancelled. */
	public int a()
	{
		return response;
	}

	/** The message. */
	public String b()
	{
		return message;
	}

	/** Whether the operation succeeded. */
	public boolean c()
	{
		return response == 0;
	}
}

/*
 * Wraps a licensing check and records its outcome in fields that callers poll. checkLicense resets
 * those fields and passes the inner callback to the wrapped checker. When the callback's methods
 * are invoked, they write the result back into the same instance. A caller polls getResponded
 * until it returns 1, then reads getLicenseState and, for state 0, getErrorMessage.
 */
package ralrarex.android.licensing;

import android.app.Activity;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;

public class LicenseChecker {

	private LicenseCheckerCallback callback;
	private com.android.vending.licensing.LicenseChecker checker;

	// 1 once the licensing service has answered
	private int responded = 0;
	// 0 = application error, 1 = allowed, 2 = not allowed
	private int licenseState = 2;
	private String errorMessage;
	private int validUntil;

	public LicenseChecker(Activity activity) {
		callback = new ResultCallback();
		checker = new com.android.vending.licensing.LicenseChecker(activity, new StrictPolicy(), "MIIBIjANBgkqhkiG9w0PIIUEWRDFXL2JRRQFYtGRMNASyK3QAf9U6QDg3vHd4mLGge85ZCrnZNb5vlKr9/td7wkFlA/YMaeQp2dc3PXhPw3qg8X3zFTaXu8cAVcPAx+VlTPMXLSyuhZfM7+d8QRIFQIcTtVTHMBzKI/oFoqlPPSTcW4A85mmPI+OqxCRtsATtDEwpDO5Q/2L2A2HozcAClo0P1JGSWqRZHFqZCrKDi+T6m+qeoUkXO4YRCL1dX9SWONAuIW/JmR1Z7jRTqmxEpyTrs4d26U/iiWh/CyAoxVveGDh+v5ftFROz3KzqOzOgwPGnR0Zi94Seh8F27bgkc7aCNvnOAMjvEDeC2wP4hR7y87kG3sG2RBV4DX8jpv0TJZABANP");
	}
	
	/**
	 * Inner class, so each outcome method writes straight into the enclosing checker's fields.
	 * Three of its methods set responded to 1 along with a state code.
	 */
	private final class ResultCallback implements LicenseCheckerCallback {

		@Override
		public final void b() {
			responded = 1;
			licenseState = 2;
		}

		@Override
		public final void a(int validUntil) {
			LicenseChecker.this.validUntil = validUntil;
		}

		@Override
		public final void a(com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			responded = 1;
			licenseState = 0;
			// checkLicense does not clear this field, so it can still hold the text of an earlier
			// error.
			errorMessage = errorCode.toString();
			
		}

		@Override
		public final void a() {
			responded = 1;
			licenseState = 1;
		}
	}

	/**
	 * Resets the fields before starting, so until a callback runs, polling sees responded 0 and
	 * state 2, and validUntil holds the largest int.
	 */
	public final void checkLicense() {
		responded = 0;
		licenseState = 2;
		validUntil = 0x7fffffff;
		checker.a(callback);
	}

	public final int getResponded() {
		return responded;
	}

	public final int getLicenseState() {
		return licenseState;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final int getValidUntil() {
		return validUntil;
	}
	
}

/*
 * Static relay from billing code to one PurchaseObserver held in a package-visible field. Each
 * relay does nothing when no observer is set, except for purchase state changes, which start a new
 * thread running PurchaseStateDispatcher on every call.
 */
package ralrarex.android.billing;

import android.app.PendingIntent;
import android.content.Intent;

public class ResponseHandler {

    static PurchaseObserver observer;

    public static void startIntentSender(PendingIntent intent,Intent fillIntent) {

        if (observer!=null) observer.startIntentSender(intent, fillIntent);
    }

    public static void notifyPurchaseRequested(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {

        if (observer != null) {
            // Called on the caller's thread, not posted to the observer's handler.
            observer.onPurchaseRequested(request, responseCode);
        }
    }
    public static void notifyPurchaseStateChanged(final Consts.PurchaseState purchaseState,
                                                  final String productID, final long versionCode, final String payload) {

        // There is no null check here, and a fresh thread is started on every call.
        new Thread(new PurchaseStateDispatcher(purchaseState,productID,versionCode,payload)).start();
    }
    public static void notifyResponseCode(Consts.ResponseCode responseCode) {

        if (observer != null) {
            observer.onResponseCode(responseCode);
        }
    }
    public static void notifyBillingSupported(boolean supported, String itemType) {

        if (observer != null) {
            observer.onBillingSupported(supported, itemType);
        }
    }
}

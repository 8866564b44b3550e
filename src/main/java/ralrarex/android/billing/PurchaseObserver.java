/*
 * Base class for receivers of billing callbacks that also launches purchase intents for an
 * activity. The constructor uses reflection to look up a public startIntentSender method on the
 * activity's class that takes an IntentSender, an Intent and three ints. startIntentSender then
 * calls that method or, if it is absent, sends the PendingIntent directly. Subclasses implement
 * the four callbacks, and purchase state changes reach the handler's thread through
 * postPurchaseStateChanged.
 */
package ralrarex.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {

    private static final Class[] paramTypes = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class };

    private Activity activity;
    private Handler handler;
    private Method method;
    /**
     * One argument array reused by every reflective call; it is left null when the method is
     * missing, and that branch never uses it.
     */
    private Object[] args;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        try {
            method = activity.getClass().getMethod("startIntentSender", paramTypes);
            args = new Object[5];
        }
        catch (NoSuchMethodException e) {
            method = null;
        }
    }

    final void startIntentSender(
    PendingIntent intent, Intent fillIntent) {
        // Uses the startIntentSenderForResult() method through reflection
        // when it is available; otherwise the PendingIntent is sent directly.
        if (method != null) {
            try {
                args[0] = intent.getIntentSender();
                args[1] = fillIntent;
                // The three ints are all zero: flags mask, flag values and extra flags, in the
                // Activity method's parameter order.
                args[2] = Integer.valueOf(0);
                args[3] = Integer.valueOf(0);
                args[4] = Integer.valueOf(0);
                method.invoke(activity, args);
            }
            catch (Exception e) {
                // Failures are only logged; the caller is not told that the intent did not start.
                Log.e("PurchaseObserver", "error starting activity", e);
            }
        }
        else {
            try {
                intent.send(activity, 0, fillIntent);
            }
            catch (PendingIntent.CanceledException e) {
                Log.e("PurchaseObserver", "error starting activity", e);
            }
        }
    }

    public abstract void onPurchaseRequested
            (BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
    public abstract void onPurchaseStateChanged
            (Consts.PurchaseState purchaseState, String itemId, long versionCode, String payload);
    public abstract void onResponseCode(Consts.ResponseCode responseCode);
    public abstract void onBillingSupported(boolean supported, String itemType);

    final void postPurchaseStateChanged(final Consts.PurchaseState purchaseState,
                                        final String productID, final long versionCode, final String payload) {
        // post to handler.
        handler.post(new PurchaseStateTask(this, purchaseState, productID, versionCode, payload));
    }
}

/*
 * Shows a modal message box on the UI thread and blocks the calling thread until one of its
 * buttons is pressed. show() posts a Runnable that builds the AlertDialog through IApplication's
 * main-thread Handler, then waits on this Dialog's monitor. Each button's listener stores its
 * answer in result and calls notifyAll under the same monitor. show() must not run on the main
 * thread, because waiting there stops the posted dialog from ever appearing.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A modal message shown on the UI thread while the calling (loop) thread waits for the answer.
 * Types: 0 OK, 3 YES/NO, 4 YES/NO/CANCEL. show() returns YES 4, NO 8, CANCEL 2 (OK gives 4).
 */
public class Dialog {

    public static final int YES = 4;
    public static final int NO = 8;
    public static final int CANCEL = 2;

    private final int type;
    private final String title;
    private String message = "";
    private int result;

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final int show() {
        // Zero means no answer yet; resetting it makes a second show() wait again instead of
        // returning the last answer.
        result = 0;
        final IApplication app = IApplication.getInstance();
        app.getHandler().post(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(app);
                builder.setTitle(title).setMessage(message).setCancelable(false);
                // Type 0 gets a single button that reports YES; any other type gets YES and NO,
                // and only type 4 adds CANCEL.
                if (type == 0) {
                    builder.setPositiveButton("OK", answer(YES));
                } else {
                    builder.setPositiveButton("\u306f\u3044", answer(YES));
                    builder.setNegativeButton("\u3044\u3044\u3048", answer(NO));
                    if (type == 4) {
                        builder.setNeutralButton("\u30ad\u30e3\u30f3\u30bb\u30eb", answer(CANCEL));
                    }
                }
                builder.show();
            }
        });
        synchronized (this) {
            // The loop re-checks result, so a spurious wakeup cannot end the wait early.
            while (result == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and reports CANCEL.
                    return CANCEL;
                }
            }
        }
        return result;
    }

    private DialogInterface.OnClickListener answer(final int value) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                synchronized (Dialog.this) {
                    result = value;
                    Dialog.this.notifyAll();
                }
            }
        };
    }
}

/*
 * Lets a non-UI thread ask the user for text through a dialog. show posts the dialog's
 * construction to the application's handler, then blocks on this object's monitor until finish
 * stores the result, sets done and notifies. OK passes the edited text and the negative button
 * passes null. Nothing resets done, so one panel answers one show.
 */
package system.panel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;

/**
 * A modal text entry: show() opens it on the UI thread and waits; it returns the text entered, or
 * null when cancelled.
 */
public class InputPanel {

    private final String title;
    private final String initial;
    private final int maxLength;
    private String label;
    private String text;
    /**
     * finish sets this under the same monitor, so a button pressed before the caller starts
     * waiting is still seen and wakeups without it loop back to wait.
     */
    private boolean done;

    public InputPanel(String title, String initial, int maxLength, String label) {
        this.title = title;
        // A null initial becomes empty, so the field starts blank.
        this.initial = initial == null ? "" : initial;
        this.maxLength = maxLength;
        this.label = label;
    }

    public InputPanel(String title, String initial) {
        this(title, initial, 0, "");
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String show(Canvas keys) {
        final IApplication app = IApplication.getInstance();
        app.getHandler().post(new Runnable() {
            public void run() {
                final EditText edit = new EditText(app);
                edit.setText(initial);
                // A limit of 0 or less, as the two-argument constructor passes, leaves the length
                // unlimited.
                if (maxLength > 0) {
                    edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
                }
                TextView caption = new TextView(app);
                caption.setText(label);
                LinearLayout box = new LinearLayout(app);
                box.setOrientation(LinearLayout.VERTICAL);
                box.addView(caption);
                box.addView(edit);
                // The dialog cannot be cancelled, so only its two buttons close it, and each calls
                // finish to release the waiting caller.
                new AlertDialog.Builder(app).setTitle(title).setView(box).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish(edit.getText().toString());
                            }
                        })
                        .setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish(null);
                            }
                        }).show();
            }
        });
        synchronized (this) {
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt gives the same null as the negative button but returns before
                    // resetKeys.
                    return null;
                }
            }
        }
        keys.resetKeys();
        return text;
    }

    private synchronized void finish(String result) {
        text = result;
        done = true;
        notifyAll();
    }
}

package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import ralrarex.android.form.FormManager;

/**
 * The running Activity. The screen is laid out in logical units 240 wide: the scale percent maps
 * them to pixels, and the logical height follows from the display. The game's subclass builds
 * its FormManager and runs the loop on a thread of its own.
 */
public abstract class IApplication extends Activity {

    private static IApplication instance;

    protected Canvas view;
    protected FormManager formManager;
    private Handler handler;
    private int scalePercent;
    private volatile boolean terminating;
    private volatile boolean active;
    private volatile boolean inputEnabled = true;

    public static IApplication getInstance() {
        return instance;
    }

    public static Activity getActivity() {
        return instance;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scalePercent = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) * 100 / 240);
        view = new Canvas(this);
        setContentView(view);
        view.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        terminating = true;
        super.onDestroy();
    }

    /** Logical screen width. */
    public final int getWidth() {
        return getResources().getDisplayMetrics().widthPixels * 100 / scalePercent;
    }

    /** Logical screen height. */
    public final int getHeight() {
        return getResources().getDisplayMetrics().heightPixels * 100 / scalePercent;
    }

    public final int getScalePercent() {
        return scalePercent;
    }

    /** The scale as a percent, as Graphics and Font take it. */
    public final float getScale() {
        return scalePercent;
    }

    public final FormManager getFormManager() {
        return formManager;
    }

    public final Canvas getView() {
        return view;
    }

    public final Handler getHandler() {
        return handler;
    }

    /** Ends the app; the loop sees isTerminating() and stops. */
    public final void exit() {
        terminating = true;
        handler.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    public final boolean isTerminating() {
        return terminating || isFinishing();
    }

    /** Between onResume and onPause. */
    public final boolean isActive() {
        return active;
    }

    public final boolean isFocused() {
        return hasWindowFocus();
    }

    public final void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public final boolean isInputEnabled() {
        return inputEnabled;
    }

    /** Logical height of the whole screen (the banner surface shows while its top is above it). */
    public final int getScreenHeight() {
        return getHeight();
    }

    /** Height in pixels of the game view. */
    public final int getContentHeight() {
        return view.getHeight();
    }

    /** Height in pixels of the Activity's content area: the game view and any band below it. */
    public final int getTotalHeight() {
        return findViewById(android.R.id.content).getHeight();
    }

    /** Whether an ad can be shown: only in a band the game view leaves free below it. */
    public final boolean isAdAvailable() {
        return getTotalHeight() > getContentHeight();
    }

    /** The screen's rotation from its natural orientation, 0 to 3 quarter turns. */
    public final int getOrientation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }
}

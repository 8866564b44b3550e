package ralrarex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchEvent;

/**
 * The game view. The loop thread draws into a persistent back buffer between lockGraphics and
 * unlockGraphics; unlockGraphics copies it to the shown frame and puts the soft-key labels in a
 * bar over the ad's band at its bottom. Keys and touches from the UI thread are queued and taken
 * once per frame (processInput, dispatchEvents, updateState), so a press is seen by exactly one tick.
 * Key bits: 0-9 digits, 10 '*', 11 '#', 16 LEFT, 17 UP, 18 RIGHT, 19 DOWN, 20 SELECT, 21 SOFT1,
 * 22 SOFT2.
 */
public class Canvas extends View {

    public static final int SOFT1 = 1 << 21;
    public static final int SOFT2 = 1 << 22;
    /** Height of the soft-key bar, in logical units. */
    public static final int SOFT_BAR = 20;
    private static final int REPEAT_DELAY = 8;
    private static final int REPEAT_STEP = 3;

    private static Canvas instance;

    private final SurfaceManagerBase surfaceManager = new SurfaceManagerBase();
    private final Vector<int[]> keyQueue = new Vector<int[]>();
    private final Vector<TouchEvent> touchQueue = new Vector<TouchEvent>();
    private final Paint paint = new Paint();
    private Bitmap backBuffer;
    private Bitmap frame;
    private String leftLabel = "";
    private String rightLabel = "";
    private int held;
    private int pressed;
    private int triggered;
    private int repeated;
    private int holdFrames;
    private int frameCount;
    private boolean stopped;
    private TouchEvent touch;

    public Canvas(Context context) {
        super(context);
        instance = this;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static Canvas getInstance() {
        return instance;
    }

    public final SurfaceManagerBase getSurfaceManager() {
        return surfaceManager;
    }

    public final void setSoftLabels(String left, String right) {
        leftLabel = left == null ? "" : left;
        rightLabel = right == null ? "" : right;
    }

    public final void requestRepaint() {
        postInvalidate();
    }

    /** Opens the URL in the browser; false when nothing can open it. */
    public static boolean openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IApplication.getInstance().startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- drawing

    public final Graphics lockGraphics() {
        if (stopped) {
            return null;
        }
        IApplication app = IApplication.getInstance();
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        if (backBuffer == null || backBuffer.getWidth() != w || backBuffer.getHeight() != h) {
            backBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        return new Graphics(new android.graphics.Canvas(backBuffer), app.getScale());
    }

    public final void unlockGraphics() {
        Bitmap shown = backBuffer.copy(Bitmap.Config.ARGB_8888, true);
        Graphics g = new Graphics(new android.graphics.Canvas(shown), IApplication.getInstance().getScale());
        drawSoftKeys(g);
        synchronized (this) {
            frame = shown;
            frameCount++;
        }
        postInvalidate();
    }

    private void drawSoftKeys(Graphics g) {
        if (leftLabel.length() == 0 && rightLabel.length() == 0) {
            return;
        }
        IApplication app = IApplication.getInstance();
        int y = softBarTop();
        g.setColor(Graphics.rgb(32, 32, 48));
        g.fillRect(0, y, app.getWidth(), SOFT_BAR);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(leftLabel, 8, y + SOFT_BAR / 2, 1 | 32);
        g.drawString(rightLabel, app.getWidth() - 8, y + SOFT_BAR / 2, 4 | 32);
    }

    /** Top of the soft-key bar: over the ad's band at the bottom, which the banner takes. */
    private static int softBarTop() {
        IApplication app = IApplication.getInstance();
        return app.getHeight() - SOFT_BAR - AdMobView.getDefaultHeight() * 100 / app.getScalePercent();
    }

    /** The last frame shown, soft-key bar included (null before the first frame). */
    public final synchronized Bitmap getFrame() {
        return frame;
    }

    public final synchronized int getFrameCount() {
        return frameCount;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        Bitmap shown = getFrame();
        if (shown != null) {
            canvas.drawBitmap(shown, 0, 0, paint);
        }
    }

    /** Stops drawing; the loop's lockGraphics gives null from then on. */
    public final void stop() {
        stopped = true;
    }

    // ---- input from the UI thread

    private static int keyBit(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 16;
        case KeyEvent.KEYCODE_DPAD_UP: return 1 << 17;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 18;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 19;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER: return 1 << 20;
        case KeyEvent.KEYCODE_MENU: return SOFT1;
        case KeyEvent.KEYCODE_BACK: return SOFT2;
        case KeyEvent.KEYCODE_STAR: return 1 << 10;
        case KeyEvent.KEYCODE_POUND: return 1 << 11;
        default:
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                return 1 << (keyCode - KeyEvent.KEYCODE_0);
            }
            return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int bit = keyBit(keyCode);
        if (bit == 0 || !IApplication.getInstance().isInputEnabled()) {
            return super.onKeyDown(keyCode, event);
        }
        keyQueue.addElement(new int[] {bit, 1});
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = keyBit(keyCode);
        if (bit == 0) {
            return super.onKeyUp(keyCode, event);
        }
        keyQueue.addElement(new int[] {bit, 0});
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        IApplication app = IApplication.getInstance();
        if (!app.isInputEnabled()) {
            return true;
        }
        float k = 100.0F / app.getScale();
        int x = (int)(event.getX() * k);
        int y = (int)(event.getY() * k);
        int action;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: action = TouchEvent.DOWN; break;
        case MotionEvent.ACTION_MOVE: action = TouchEvent.MOVE; break;
        case MotionEvent.ACTION_UP: action = TouchEvent.UP; break;
        case MotionEvent.ACTION_CANCEL: action = TouchEvent.CANCEL; break;
        default: return true;
        }
        // The soft-key bar works as the two soft keys.
        int barTop = softBarTop();
        if (y >= barTop && y < barTop + SOFT_BAR && (leftLabel.length() > 0 || rightLabel.length() > 0)) {
            if (action == TouchEvent.DOWN) {
                keyQueue.addElement(new int[] {x < app.getWidth() / 2 ? SOFT1 : SOFT2, 2});
            }
            return true;
        }
        touchQueue.addElement(new TouchEvent(action, x, y));
        return true;
    }

    // ---- per-frame input processing (loop thread)

    public final void processInput() {
        while (!keyQueue.isEmpty()) {
            int[] e = keyQueue.remove(0);
            if (e[1] != 0) {
                pressed |= e[0];
            }
            if (e[1] == 1) {
                held |= e[0];
            } else {
                held &= ~e[0];
            }
        }
    }

    public static void dispatchEvents() {
        Canvas canvas = instance;
        while (!canvas.touchQueue.isEmpty()) {
            canvas.surfaceManager.dispatch(canvas.touchQueue.remove(0));
        }
    }

    public final void updateState() {
        triggered = pressed;
        repeated = pressed;
        pressed = 0;
        holdFrames = held == 0 ? 0 : holdFrames + 1;
        if (holdFrames > REPEAT_DELAY && (holdFrames - REPEAT_DELAY) % REPEAT_STEP == 0) {
            repeated |= held;
        }
    }

    /** Pressed since the last frame. */
    public final boolean isTriggered(int mask) {
        return (triggered & mask) != 0;
    }

    /** Pressed since the last frame, or held long enough to repeat. */
    public final boolean isRepeated(int mask) {
        return (repeated & mask) != 0;
    }

    /** Held down now. */
    public final boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Injects a press that the next frame sees. */
    public final void press(int mask) {
        pressed |= mask;
    }

    /** Drops every key state. */
    public final void resetKeys() {
        held = pressed = triggered = repeated = 0;
        holdFrames = 0;
    }

    /** Drops the queued and pending presses, keeping what is held. */
    public final void clearPresses() {
        keyQueue.clear();
        pressed = triggered = repeated = 0;
    }

    /** The ad view laid out beside this view, or null when the Activity has none. */
    public final AdMobView getAdView() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof AdMobView) {
                    return (AdMobView)parent.getChildAt(i);
                }
            }
        }
        return null;
    }
}

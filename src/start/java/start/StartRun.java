package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import main.MainActivity;
import net.pelratra.android.okashi_en.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import stubs.server.GameServer;
import system.KairoService;
import system.billing.ui.BillingManager;
import system.friend.ui.FriendData;

/**
 * Runs the game's own loop on its own thread and plays the steps, each followed by a screenshot
 * in target/screens (its path and the top form are printed). Steps, in logical coordinates and
 * key names: tap:X,Y  key:NAME (LEFT UP RIGHT DOWN SELECT SOFT1 SOFT2 0-9)  wait:FRAMES;
 * text:VALUE enters VALUE ('_' for a space) in the dialog shown and presses OK, cancel presses
 * its negative button; restart ends the app and starts it again as a new process would (the
 * service's state read back from Storage). The game-server stand-in runs on the host the app's
 * setting names, from before the boot to the end; it logs each request it answers. A second
 * player (Peer) plays on it: peer:NAME makes it, peer:minutes=N sets its play time,
 * peer:apply, peer:approve and peer:refuse ask, accept or refuse the app's user; "@peer" in a
 * later step stands for its friend ID. peer:shop=SHOP,SCORE,SWEETS saves its shop ('_' for a
 * space), peer:befriend makes it the app user's friend (it asks, the app's user approves). The server lists one
 * recommended app. After each screenshot the Activities the app started (browser, share) are
 * printed.
 * It knows one shop code, TICKET10 (ten tickets); server:off stops it for the rest of the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    private static final int SETTLE = 20;

    private MainActivity activity;
    private GameServer server;
    private Canvas view;
    private String host;
    private Peer peer;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = app.getString(R.string.server_host);
        server = GameServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        addSampleLineup(server);
        server.addShopCode("TICKET10", "ticket_10_case0");
        // Android's installer gives the package its signature; Robolectric's leaves none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("00") };
        // Robolectric's MediaPlayer decodes nothing: each sound is taken as 50 ms long (the
        // placeholder sounds are 50 ms of silence).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        view = Canvas.getInstance();
        File dir = new File("target/screens");
        dir.mkdirs();
        waitFrames(SETTLE);
        printService();
        shot(dir, 0, "start");
        String steps = System.getProperty("start.steps", "");
        int n = 1;
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            play(step);
            shot(dir, n++, step);
        }
        activity.finish();
        IApplication.sleep(200);
        server.stop();
    }

    private static void printService() {
        KairoService service = KairoService.getInstance();
        System.out.println("service: user " + service.getUserId() + ", token " + service.getToken() + ", boot " + service.getBootCount());
    }

    private void play(String step) throws Exception {
        if (peer != null) {
            step = step.replace("@peer", peer.token);
        }
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("tap")) {
            String[] xy = arg.split(",");
            float scale = activity.getScale() / 100.0F;
            float x = Integer.parseInt(xy[0]) * scale + scale / 2;
            float y = Integer.parseInt(xy[1]) * scale + scale / 2;
            long downTime = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
            waitFrames(2);
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
            waitFrames(SETTLE);
        } else if (parts[0].equals("key")) {
            int code = keyCode(arg);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            waitFrames(2);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            waitFrames(SETTLE);
        } else if (parts[0].equals("text") || parts[0].equals("cancel")) {
            waitDialog();
            AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
            EditText edit = findEdit(dialog.getWindow().getDecorView());
            if (edit != null) {
                edit.setText(arg.replace('_', ' '));
            }
            dialog.getButton(parts[0].equals("text") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFrames(SETTLE);
        } else if (parts[0].equals("restart")) {
            activity.finish();
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(300);
            dropInstances(RalrarexBase.class, BillingManager.class, FriendData.class);
            activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            view = Canvas.getInstance();
            waitFrames(SETTLE);
            printService();
        } else if (step.equals("server:off")) {
            server.stop();
        } else if (parts[0].equals("peer")) {
            if (arg.equals("apply") || arg.equals("approve") || arg.equals("refuse")) {
                peer.friend("friend_" + arg, "friendid=" + KairoService.getInstance().getToken() + "&max=" + FriendData.getInstance().maxFriends);
            } else if (arg.startsWith("minutes=")) {
                peer.play(Integer.parseInt(arg.substring(8)));
            } else if (arg.startsWith("shop=")) {
                String[] shop = arg.substring(5).replace('_', ' ').split(",");
                peer.shop(shop[0], Long.parseLong(shop[1]), Peer.sweets(shop[2]));
            } else if (arg.equals("befriend")) {
                peer.befriend();
            } else {
                peer = new Peer(host);
                peer.name(arg);
                System.out.println("peer: " + arg + ", ID " + peer.token);
            }
            waitFrames(SETTLE);
        } else if (parts[0].equals("wait")) {
            waitFrames(Integer.parseInt(arg));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static int keyCode(String name) {
        switch (name) {
        case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
        case "UP": return KeyEvent.KEYCODE_DPAD_UP;
        case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
        case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
        case "SELECT": return KeyEvent.KEYCODE_DPAD_CENTER;
        case "SOFT1": return KeyEvent.KEYCODE_MENU;
        case "SOFT2": return KeyEvent.KEYCODE_BACK;
        default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
        }
    }

    /** Waits until the game shows a dialog. */
    private void waitDialog() {
        long deadline = System.currentTimeMillis() + 20000;
        while ((ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText)view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup)view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }

    /** Lets the loop thread draw the frames while the UI thread runs what it is handed. */
    private void waitFrames(int frames) {
        int target = view.getFrameCount() + frames;
        long deadline = System.currentTimeMillis() + 20000 + frames * 200L;
        while (view.getFrameCount() < target && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
    }

    private void shot(File dir, int n, String step) throws Exception {
        Bitmap frame = view.getFrame();
        File file = new File(dir, String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_")));
        if (frame != null) {
            FileOutputStream out = new FileOutputStream(file);
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        FormBase top = activity.getFormManager().getTopForm();
        System.out.println(file.getPath() + "\t" + (top == null ? "(no form)" : top.toString()));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + (started.getDataString() == null ? "" : " " + started.getDataString()));
        }
    }

    /** Drops the singletons of these classes, as a new process has none. */
    public static void dropInstances(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Puts one recommended app (a placeholder icon, a three-line description) on the server. */
    public static void addSampleLineup(GameServer server) {
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(icon);
        canvas.drawColor(Color.rgb(240, 120, 40));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("APP", 32, 39, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addLineup("http://apps.example/recommended", "\u304a\u3059\u3059\u3081\u30a2\u30d7\u30ea\u306e<br>\u8aac\u660e\u304c<br>\u3053\u3053\u306b\u5165\u308a\u307e\u3059", "app_icon.png", png.toByteArray());
    }
}

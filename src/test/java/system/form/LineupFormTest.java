/*
 * Holds the boot helpers that the other form tests share, and tests the recommended-app form
 * itself. The helpers start a GameServer with a sample lineup, boot MainActivity and bring the
 * service up on that server. They wait by counting Canvas frames while running the main looper.
 * restart ends the game thread and reads the service state back from Storage. The tests open the
 * lineup from the root menu and check how it draws and where its button leads, with and without a
 * reachable server.
 */
package system.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import form.GameForm;
import main.AppData;
import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.io.Storage;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import start.StartRun;
import stubs.server.GameServer;
import system.KairoService;
import system.billing.ui.BillingManager;
import system.friend.ui.FriendData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineupFormTest {

    private GameServer server;
    private MainActivity activity;

    /** Starts a stand-in server with one recommended app. */
    public static GameServer startServer() throws Exception {
        GameServer server = GameServer.start(0);
        StartRun.addSampleLineup(server);
        Application app = RuntimeEnvironment.getApplication();
        // Gives this package exactly one signature, as fresh() in FriendFormTest does.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("00") };
        return server;
    }

    /** Brings the service up on the server as the start does (it is started once a process). */
    public static void useServer(GameServer server) throws Exception {
        // Unlike restart, this drops only the RalrarexBase instances.
        StartRun.dropInstances(RalrarexBase.class);
        KairoService service = KairoService.getInstance();
        service.start(server.getHost(), server.getHost(), null, 0);
        service.load();
        service.ensureReady();
    }

    /** Boots the app and brings its service up on the server, as the start does. */
    public static MainActivity boot(GameServer server) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The activity draws 5 frames before the service is started, so here the service comes up
        // after the program has started, unlike in FriendFormTest.boot.
        waitFrames(5);
        useServer(server);
        return activity;
    }

    /** Ends the app and waits for its game thread to end. */
    public static void end(Activity activity) {
        activity.finish();
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds while any thread named "game" is alive. At the deadline it
        // returns without failing.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("game"))
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
    }

    /**
     * Ends the app and starts it again as a new process would: no service, billing manager or
     * friend data in memory, the service's state read back from Storage, on the server.
     */
    public static ActivityController<MainActivity> restart(Activity activity, GameServer server) throws Exception {
        end(activity);
        StartRun.dropInstances(RalrarexBase.class, BillingManager.class, FriendData.class);
        // The service is started with the state that save() left in SERVICE_FILE. The caller gets
        // the controller and calls get() for the activity.
        KairoService.getInstance().start(server.getHost(), server.getHost(), Storage.load(KairoService.SERVICE_FILE), 0);
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    public static void waitFrames(int frames) {
        Canvas view = Canvas.getInstance();
        // Counts from the current frame. Unlike FriendFormTest.frames, it does not fail at the
        // 20-second deadline; it just returns.
        int target = view.getFrameCount() + frames;
        long deadline = System.currentTimeMillis() + 20000;
        while (view.getFrameCount() < target && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
    }

    public static void press(int keyCode) {
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // The three frames after the key give the forms time to act on it before the caller checks
        // them.
        waitFrames(3);
    }

    /** Chooses the root menu's entry with this label. */
    public static void openMenu(String label) throws Exception {
        // MENU is a private static String array of GameForm, read by reflection to find the
        // label's index. A label not in the array gives -1.
        Field menu = GameForm.class.getDeclaredField("MENU");
        menu.setAccessible(true);
        int i = java.util.Arrays.asList((String[])menu.get(null)).indexOf(label);
        // The root form's value is set from that index before SELECT: index 2 gives
        // setValue(0x20002, 2).
        AppData.getInstance().rootForm.setValue(0x20000 | i, i);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = boot(server);
    }

    @After
    public void tearDown() {
        activity.finish();
        server.stop();
    }

    /** The lowest pixel row of the description's dark text (-1 when none shows yet). */
    private static int lowestTextRow(Bitmap frame) {
        // Above the bottom banner.
        for (int y = frame.getHeight() * 7 / 8; y >= 0; y--) {
            // Scans columns 109 to 348, which is what 73 * 3 / 2 and 233 * 3 / 2 work out to. Rows
            // go upward from seven eighths of the height, row 560 on a 640-pixel frame, so the
            // first dark pixel found lies on the lowest text row.
            for (int x = 73 * 3 / 2; x < 233 * 3 / 2; x++) {
                int pixel = frame.getPixel(x, y);
                // Dark means fully opaque, with red, green and blue each below 60.
                if ((pixel >>> 24) == 0xff && (pixel >> 16 & 0xff) < 60 && (pixel >> 8 & 0xff) < 60 && (pixel & 0xff) < 60) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void showsIconAndDescriptionLineByLineAndButtonReturnsToTitle() throws Exception {
        // Leaves the title so the root menu is on top.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        openMenu("\u30aa\u30b9\u30b9\u30e1\u30a2\u30d7\u30ea\u60c5\u5831");
        assertEquals(LineupForm.class, activity.getFormManager().getTopForm().getClass());
        // The title form stays beneath the lineup, at index 1 of the form manager.
        assertEquals(AppData.getInstance().titleForm, activity.getFormManager().getForm(1));
        // The three lines of the description come one at a time.
        List<Integer> steps = new ArrayList<Integer>();
        // Watches 80 frames and records a row only when it differs from the last one recorded.
        // Three increasing rows therefore mean three lines appeared one after another, each lower
        // than the one before.
        for (int i = 0; i < 80; i++) {
            waitFrames(1);
            int row = lowestTextRow(Canvas.getInstance().getFrame());
            if (row != -1 && (steps.isEmpty() || steps.get(steps.size() - 1) != row)) {
                steps.add(row);
            }
        }
        assertEquals(3, steps.size());
        assertTrue(steps.get(0) < steps.get(1) && steps.get(1) < steps.get(2));
        // The icon's colour shows at its place left of the description.
        Bitmap frame = Canvas.getInstance().getFrame();
        int[] row = new int[73 * 3 / 2];
        // Reads one pixel row of the frame, midway between the first and third text rows, across
        // columns 0 to 108, left of the scanned text area. It expects more than 40 pixels of the
        // opaque colour 0xFFF07828.
        frame.getPixels(row, 0, row.length, 0, (steps.get(0) + steps.get(2)) / 2, row.length, 1);
        assertTrue(java.util.Arrays.stream(row).filter(pixel -> pixel == 0xFFF07828).count() > 40);
        // The selection starts on the button.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(AppData.getInstance().titleForm, activity.getFormManager().getTopForm());
    }

    @Test
    public void withNoEntriesTheButtonStillLeadsBack() throws Exception {
        // The server is stopped before the lineup opens, so the lineup has no entries to show.
        server.stop();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        openMenu("\u30aa\u30b9\u30b9\u30e1\u30a2\u30d7\u30ea\u60c5\u5831");
        assertEquals(LineupForm.class, activity.getFormManager().getTopForm().getClass());
        waitFrames(5);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(AppData.getInstance().titleForm, activity.getFormManager().getTopForm());
        // From the title, one more SELECT reaches the root form.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(AppData.getInstance().rootForm, activity.getFormManager().getTopForm());
    }
}

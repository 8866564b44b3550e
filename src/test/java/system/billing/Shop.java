package system.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import form.GameForm;
import form.SubForm;
import main.AppData;
import main.MainActivity;
import org.robolectric.Robolectric;
import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import start.StartRun;
import stubs.server.GameServer;
import system.KairoService;
import system.billing.ui.BillingManager;
import system.form.BillingForm;
import system.form.LineupFormTest;

/** The program booted as its start does, its service on a game-server stand-in of its own. */
final class Shop {

    static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            SELECT = KeyEvent.KEYCODE_DPAD_CENTER, BACK = KeyEvent.KEYCODE_BACK;

    public static class Host extends IApplication {
    }

    static GameServer server;
    static MainActivity activity;

    /** Boots the program; the server is stopped at once when online is false. */
    static void boot(boolean online) throws Exception {
        Host host = Robolectric.buildActivity(Host.class).create().get();
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).signatures = new Signature[] { new Signature("00") };
        // a new process: no service, billing manager or game data yet
        StartRun.dropInstances(RalrarexBase.class, BillingManager.class, AppData.class);
        server = GameServer.start(0);
        if (!online) {
            server.stop();
        }
        // the start's own start() then finds the service started with this host
        KairoService.getInstance().start(server.getHost(), server.getHost(), null, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFor(() -> AppData.getInstance() != null && top() == AppData.getInstance().titleForm);
    }

    /** Ends the app and waits for its game thread to end. */
    static void end() {
        LineupFormTest.end(activity);
        server.stop();
    }

    static FormBase top() {
        return activity.getFormManager().getTopForm();
    }

    static BillingForm shop() {
        return top() instanceof BillingForm ? (BillingForm)top() : null;
    }

    static void press(int key) {
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        frames(2);
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        frames(3);
    }

    static final String CHOOSER = "\u3069\u3061\u3089\u306b\u5165\u5e97\u3057\u307e\u3059\u304b",
            SHOP_CODE = "\uff7c\uff6e\uff6f\uff8c\uff9f\uff7a\uff70\uff84\uff9e";

    /** Closes the title and opens the root menu's entry with this label. */
    static void menu(String label) throws Exception {
        press(SELECT);
        Field menu = GameForm.class.getDeclaredField("MENU");
        menu.setAccessible(true);
        int i = Arrays.asList((String[])menu.get(null)).indexOf(label);
        AppData.getInstance().rootForm.setValue(0x20000 | i, i);
        press(SELECT);
    }

    /** Reads on through the dialogs shown until done. */
    static void readTo(BooleanSupplier done) {
        waitFor(() -> {
            if (top() instanceof SubForm) {
                press(SELECT);
            }
            return done.getAsBoolean();
        });
    }

    /** Confirms the report screens shown until the shop is back. */
    static void confirmReports() {
        readTo(() -> {
            if (isShown(4)) {
                press(SELECT);
            }
            return isShown(2);
        });
    }

    static boolean isShown(int formType) {
        BillingForm shop = shop();
        return shop != null && shop.formType == formType;
    }

    /** Opens the ticket shop from the chooser and waits for its list. */
    static BillingForm openTicketShop() throws Exception {
        menu(CHOOSER);
        press(DOWN);
        press(SELECT);
        readTo(() -> isShown(2) && shop().items != null);
        return shop();
    }

    /** Waits for n frames, or a while when none come (a modal panel holds the loop). */
    static void frames(int n) {
        int target = Canvas.getInstance().getFrameCount() + n;
        waitFor(() -> Canvas.getInstance().getFrameCount() >= target, 25 + n * 5);
    }

    static boolean waitFor(BooleanSupplier done) {
        return waitFor(done, 800);
    }

    /** Lets the loop run (the UI thread doing what it is handed) until done or the frames pass. */
    static boolean waitFor(BooleanSupplier done, int frames) {
        long deadline = System.currentTimeMillis() + frames * 40L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
        return true;
    }
}

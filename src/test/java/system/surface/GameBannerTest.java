/*
 * Checks the rotating banner over the game screen: which banner it shows first, which one follows
 * after 20 seconds, and what tapping each one does. setUp boots the app against a local server and
 * resets the banner, which is a singleton, to its never-shown state. It also fixes the random
 * choice so the first candidate always wins. next() ages the banner's load time to force the next
 * pick, and tapBanner() taps the banner's centre in screen pixels.
 */
package system.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.form.LineupFormTest.waitFrames;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import form.SubForm;
import java.util.Random;

import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.Canvas;
import stubs.server.GameServer;
import system.form.BillingForm;
import system.form.LineupFormTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBannerTest {

    private GameServer server;
    private MainActivity activity;
    private GameBanner banner;

    @Before
    public void setUp() throws Exception {
        server = LineupFormTest.startServer();
        activity = LineupFormTest.boot(server);
        // As when nothing has been shown yet (the banner outlives an Activity of the process).
        banner = GameBanner.getInstance();
        // The banner object survives from earlier tests, so its index and cached image are
        // cleared, as if nothing had been shown yet.
        banner.bannerIndex = -1;
        GameBanner.bannerImage = null;
        waitFrames(3);
        // The choice among the candidates takes the first.
        banner.random = new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        };
    }

    @After
    public void tearDown() {
        activity.finish();
        server.stop();
    }

    /** Lets 20 s pass for the banner and returns the one it shows next. */
    private int next() {
        // Moving the load time back by 20001 puts it one past 20000, so the banner changes on the
        // next frames.
        banner.loadTime -= 20001;
        waitFrames(3);
        return banner.bannerIndex;
    }

    private void tapBanner() {
        float scale = activity.getScale() / 100.0F;
        // The banner's position is in logical units; multiplying by the scale turns it into the
        // touch coordinates the view expects.
        float x = (banner.getX() + banner.getWidth() / 2) * scale;
        float y = (banner.getY() + banner.getHeight() / 2) * scale;
        long downTime = SystemClock.uptimeMillis();
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFrames(2);
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFrames(3);
    }

    @Test
    public void friendBannerFirstChangesAfter20sAndTapsShareOrOfferAdOff() {
        assertEquals(0, banner.bannerIndex);
        tapBanner();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The friend banner shares its text followed by the download link, through a chooser.
        assertEquals(banner.friendText + "\nhttp://games.example/friend/?gm=91&dl=store\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, next());
        tapBanner();
        assertTrue(activity.getFormManager().getTopForm() instanceof BillingForm);
    }

    @Test
    public void noAdOffBannerWhileAnotherFormIsOpen() {
        activity.getFormManager().addForm(SubForm.message("x"));
        waitFrames(3);
        // While another form is open, index 1 is skipped and the next banner is index 2.
        assertEquals(2, next());
    }
}

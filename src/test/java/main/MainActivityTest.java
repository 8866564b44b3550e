/*
 * Starts MainActivity under Robolectric and checks the form stack at start, how the centre key and
 * a tap close the title, and how a removal from another thread lands on the stack. It also drives
 * Canvas's key state frame by frame to check when a held key triggers and repeats. press sends a
 * full key press and then lets frames run, so each assertion sees the screen after the key has
 * been handled.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static system.form.LineupFormTest.waitFrames;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import form.GameForm;
import form.TitleForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.Canvas;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    static void press(int keyCode) {
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        waitFrames(5);
    }

    @Test
    public void startShowsTitleOverRootAndSelectLeavesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFrames(5);
        // At start the title sits on top of a GameForm at index 0.
        assertEquals(TitleForm.class, activity.getFormManager().getTopForm().getClass());
        assertEquals(GameForm.class, activity.getFormManager().getForm(0).getClass());
        Bitmap frame = Canvas.getInstance().getFrame();
        assertNotNull(frame);
        // The w360dp qualifier at the default density gives a frame 360 pixels wide.
        assertEquals(360, frame.getWidth());
        // CENTER closes the title and leaves the root form alone on the stack.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, activity.getFormManager().getFormCount());
        assertEquals(AppData.getInstance().rootForm, activity.getFormManager().getTopForm());
        // from another thread a form not on the stack is put there alone
        Thread other = new Thread(() -> activity.getFormManager().removeForm(AppData.getInstance().titleForm));
        other.start();
        waitFrames(5);
        // The 10-second limit makes a hung thread fail the test through isAlive instead of
        // blocking it.
        other.join(10000);
        assertFalse(other.isAlive());
        assertEquals(1, activity.getFormManager().getFormCount());
        assertEquals(TitleForm.class, activity.getFormManager().getTopForm().getClass());
        activity.finish();
    }

    @Test
    public void tapAnywhereOnTitleClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFrames(5);
        // getScale is a percentage, and dividing by 100 turns it into a factor. The point (100,
        // 300) in the game's own coordinates then becomes view pixels.
        float scale = activity.getScale() / 100.0F;
        long downTime = android.os.SystemClock.uptimeMillis();
        Canvas view = Canvas.getInstance();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, downTime, android.view.MotionEvent.ACTION_DOWN, 100 * scale, 300 * scale, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, downTime + 50, android.view.MotionEvent.ACTION_UP, 100 * scale, 300 * scale, 0));
        waitFrames(5);
        // The touch anywhere on the title closes it, leaving GameForm on top.
        assertEquals(GameForm.class, activity.getFormManager().getTopForm().getClass());
        activity.finish();
    }

    @Test
    public void heldKeyRepeatsOnlyAfterTheDelay() {
        // The activity is set up and finished straight away. Only the Canvas instance is used
        // after that, with processInput and updateState called by hand once per frame.
        Robolectric.buildActivity(MainActivity.class).setup().get().finish();
        Canvas keys = Canvas.getInstance();
        // The bit that the key state reports for DPAD_DOWN in this test.
        int down = 1 << 19;
        keys.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        keys.processInput();
        keys.updateState();
        // The first frame after the press counts as a trigger.
        assertEquals(true, keys.isTriggered(down));
        int repeats = 0;
        // In the 14 frames that follow, the trigger never fires again and the repeat fires exactly
        // twice.
        for (int frame = 0; frame < 14; frame++) {
            keys.processInput();
            keys.updateState();
            assertEquals(false, keys.isTriggered(down));
            repeats += keys.isRepeated(down) ? 1 : 0;
        }
        assertEquals(2, repeats);
        // After release, the key is neither held nor repeating.
        keys.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, null);
        keys.processInput();
        keys.updateState();
        assertEquals(false, keys.isRepeated(down) || keys.isHeld(down));
    }
}

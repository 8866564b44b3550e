/*
 * Renders ConnectForm.show again and again into an offscreen bitmap, at the scale of a running
 * MainActivity, and compares the pixels of successive calls. The comparisons check that the
 * drawing changes every fourth call and wraps back to the first picture after sixteen calls.
 */
package system.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static system.form.LineupFormTest.waitFrames;

import android.graphics.Bitmap;

import java.util.Arrays;

import main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.Graphics;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectFormTest {

    private MainActivity activity;

    @After
    public void tearDown() {
        activity.finish();
    }

    /** What one call of show() draws. */
    private int[] show() {
        // The bitmap has the 360 by 640 size of the test's qualifiers, and each call gets a new
        // one, so no pixels carry over between calls.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        ConnectForm.show(new Graphics(new android.graphics.Canvas(bitmap), activity.getScale()));
        int[] pixels = new int[360 * 640];
        bitmap.getPixels(pixels, 0, 360, 0, 0, 360, 640);
        return pixels;
    }

    @Test
    public void connectingDialogDotsMoveEveryFourthCall() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFrames(5);
        // The static counter is reset after the warm-up frames, so the 17 calls start from a known
        // count whatever value it held before.
        ConnectForm.dotCount = 0;
        int[][] shown = new int[17][];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = show();
        }
        // 0 to 3 dots, a step every fourth call, then none again.
        assertArrayEquals(shown[0], shown[3]);
        // Compares call 0 with 4, 4 with 8 and 8 with 12. Call 0 against call 12 is checked on its
        // own, and call 16 must match call 0 again.
        for (int i = 0; i < 12; i += 4) {
            assertFalse(Arrays.equals(shown[i], shown[i + 4]));
        }
        assertFalse(Arrays.equals(shown[0], shown[12]));
        assertArrayEquals(shown[0], shown[16]);
    }
}

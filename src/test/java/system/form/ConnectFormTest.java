package system.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static system.form.LineupFormTest.waitFrames;

import android.graphics.Bitmap;

import main.MainActivity;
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

    /** The pixels of the dialog's text colour in what one call of show() draws. */
    private static int textPixels(MainActivity activity) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        ConnectForm.show(new Graphics(new android.graphics.Canvas(bitmap), activity.getScale()));
        int n = 0;
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 360; x++) {
                n += bitmap.getPixel(x, y) == Graphics.rgb(30, 30, 30) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void connectingDialogDotsMoveEveryFourthCall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFrames(5);
        ConnectForm.dotCount = 0;
        int[] counts = new int[17];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = textPixels(activity);
        }
        assertTrue(counts[0] > 0);
        assertTrue(counts[0] < counts[4] && counts[4] < counts[8] && counts[8] < counts[12]);
        assertEquals(counts[3], counts[0]);
        assertEquals(counts[16], counts[0]);
        activity.finish();
    }
}

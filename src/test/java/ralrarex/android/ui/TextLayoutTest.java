/*
 * Renders text through TextLayout, Graphics and Font onto white ARGB canvases and reads the result
 * back from the bitmap. rowsWith packs the rows that hold a colour into a long, and leftOf tells
 * whether a colour appears left of a column. The tests cover markup colours, wrapping and the
 * reveal step, shrinking text to fit its box, TextFormat offsets that apply only outside the
 * Japanese locale, nested clips, and font widths measured at a size snapped to device pixels.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.Locale;

import main.Boot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import system.KairoText;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {

    /**
     * The checks compare these ints with == against Bitmap.getPixel, so they rely on Graphics.rgb
     * giving the same opaque ARGB value.
     */
    private static final int RED = Graphics.rgb(255, 0, 0);
    private static final int BLUE = Graphics.rgb(0, 0, 255);

    private static Image canvas(int w, int h) {
        Image image = Image.createImage(w, h, false, Bitmap.Config.ARGB_8888);
        image.fillColor(255, 255, 255);
        return image;
    }

    /** The rows that hold a pixel of the colour, one bit per row from the top. */
    private static long rowsWith(Image image, int color) {
        Bitmap bitmap = (Bitmap)image.getBitmap();
        // Bit y marks row y, so the mask holds at most 64 rows; every canvas here is 60 rows or
        // fewer.
        long rows = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    rows |= 1L << y;
                }
            }
        }
        return rows;
    }

    @Test
    public void markedUpTextWrapsInItsBoxInItsColoursOnceRevealed() {
        Boot.start();
        TextLayout text = new TextLayout();
        text.setSize(60, 48);
        text.setColor(BLUE);
        // KairoText.format puts MMMM in place of <0>. The red word is followed by the inserted
        // value, and <br> forces a third line.
        text.setText(KairoText.format("<co=FF0000>MMMM</co> <0><br>MMMM", "MMMM"));
        Image image = canvas(60, 48);
        text.draw(new Graphics(image), 0, 0);
        // Before revealAll, draw puts no text pixels on the canvas.
        assertEquals(0, rowsWith(image, BLUE) | rowsWith(image, RED));
        text.revealAll();
        text.draw(new Graphics(image), 0, 0);
        // three lines of 12: the red word, the wrapped value, the line after <br>
        assertEquals(36, text.getTextHeight());
        long red = rowsWith(image, RED);
        long blue = rowsWith(image, BLUE);
        // Red appears only in rows 0 to 11, the first 12-pixel line.
        assertTrue(red != 0 && red < 1L << 12);
        // Blue starts at row 12 or below; the mask 0xFFF covers rows 0 to 11, which must hold no
        // blue.
        assertTrue(blue >= 1L << 12 && (blue & 0xFFF) == 0);
        // too tall for its box: the text shrinks
        text.setSize(60, 20);
        text.setText("MMMM MMMM MMMM");
        // Three words cannot fit the 20-pixel box at full size, so the layout shrinks them; the
        // check allows one pixel over the box.
        assertTrue(text.getTextHeight() <= 21);
        // a smaller character after larger text still shows
        text.setSize(200, 60);
        text.setText("<si=2>MMMM</si><co=FF0000>M");
        text.revealAll();
        image = canvas(200, 60);
        text.draw(new Graphics(image), 0, 0);
        assertTrue(rowsWith(image, RED) != 0);
    }

    /** Whether a pixel of the colour lies left of x. */
    private static boolean leftOf(Image image, int x, int color) {
        Bitmap bitmap = (Bitmap)image.getBitmap();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int i = 0; i < x; i++) {
                if (bitmap.getPixel(i, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void textFormatMovesAndSizesTextOutsideJapaneseOnly() {
        Boot.start();
        // With this format, text drawn at x 0 lands at or right of column 70 and measures
        // narrower, while the font's own pixel size stays 12.
        TextFormat format = TextFormat.parse("10,+70,+3");
        Image image = canvas(100, 30);
        Graphics g = new Graphics(image);
        g.setColor(RED);
        g.drawString(format, "MM", 0, 0);
        assertFalse(leftOf(image, 70, RED));
        assertTrue(leftOf(image, 100, RED));
        Font font = g.getFont();
        assertTrue(font.stringWidth(format, "MMMM") < font.stringWidth("MMMM"));
        assertEquals(12, font.getPixelSize());
        Locale.setDefault(Locale.JAPAN);
        try {
            image.fillColor(255, 255, 255);
            g.drawString(format, "MM", 0, 0);
            // Under the Japanese default locale the format's offset is not applied, so red appears
            // left of column 70.
            assertTrue(leftOf(image, 70, RED));
        } finally {
            // Locale.setDefault is process-wide, so US is restored even when an assertion fails.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void nestedClipsIntersectAndPopOneLevelEach() {
        Boot.start();
        Image image = canvas(20, 20);
        Graphics g = new Graphics(image);
        // The two clips intersect to the square from 5,5 to 10,10, so the red fill covers only
        // that square: 7,7 is red and 12,7 stays white.
        g.setClip(0, 0, 10, 10);
        g.setClip(5, 5, 10, 10);
        g.setColor(RED);
        g.fillRect(0, 0, 20, 20);
        // Popping one level restores the 0,0 to 10,10 clip, so the blue strip shows at 3,3 but not
        // at 3,12.
        g.resetClip();
        g.setColor(BLUE);
        g.fillRect(0, 0, 4, 20);
        g.resetClip();
        // The second pop goes past the last pushed clip; drawing must still work, and the pixel at
        // 19,19 turns blue.
        g.resetClip();
        g.fillRect(19, 19, 1, 1);
        Bitmap bitmap = (Bitmap)image.getBitmap();
        assertEquals(RED, bitmap.getPixel(7, 7));
        // -1 is opaque white, 0xFFFFFFFF, the canvas fill.
        assertEquals(-1, bitmap.getPixel(12, 7));
        assertEquals(BLUE, bitmap.getPixel(3, 3));
        assertEquals(-1, bitmap.getPixel(3, 12));
        assertEquals(BLUE, bitmap.getPixel(19, 19));
    }

    @Test
    public void fontWidthsFollowTheTextSizeSnappedToDevicePixels() {
        Boot.start();
        Font font = new Font();
        font.setScale(150);
        font.setSize(13);
        // 13 at 150% is 19.5 device pixels, drawn as 20: measured at 20 / 1.5
        Paint paint = new Paint((Paint)font.getPaint());
        // The extra 0.01 and the rounding guard in the next line keep float error from shifting
        // the truncated width by one.
        paint.setTextSize(20 / 1.5F + 0.01F);
        assertEquals((int)(paint.measureText("MMMMMMMMMM") + 0.01F), font.stringWidth("MMMMMMMMMM"));
        paint.setTextSize(13);
        // Measuring at the nominal 13 gives a different width, so stringWidth does not use the
        // size as set.
        assertFalse((int)(paint.measureText("MMMMMMMMMM") + 0.01F) == font.stringWidth("MMMMMMMMMM"));
    }
}

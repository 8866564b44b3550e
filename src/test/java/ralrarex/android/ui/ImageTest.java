/*
 * Checks Image: width and height read from PNG, GIF and JPEG headers without decoding, and drawing
 * scaled into a screen-sized target. It also checks the per-part tile values from loadFrames, a
 * palette swapped into a GIF's colour table, and an older bitmap unloaded once the loaded-image
 * limit is reached. Boot.start sets up the application first wherever a bitmap is decoded or
 * drawn.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import main.Boot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

    /** A 3x2 GIF of colour 0 (red) with a global table of red and blue. */
    private static byte[] gif() {
        return new byte[] {71, 73, 70, 56, 57, 97, 3, 0, 2, 0, -128, 0, 0, -1, 0, 0, 0, 0, -1, 44, 0, 0, 0, 0, 3, 0,
            2, 0, 0, 2, 2, -124, 95, 0, 59};
    }

    /**
     * Encodes a solid red 3x2 bitmap, so each format has the same size and content.
     */
    private static byte[] encode(Bitmap.CompressFormat format) {
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        red.compress(format, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pngGifAndJpegTakeTheirHeaderSizeAndDrawScaled() {
        Boot.start();
        byte[][] files = {encode(Bitmap.CompressFormat.PNG), gif(), encode(Bitmap.CompressFormat.JPEG)};
        for (byte[] file : files) {
            Image image = new Image(file);
            assertEquals(3, image.getWidth());
            assertEquals(2, image.getHeight());
            // The size comes from the header alone, so no bitmap has been decoded yet.
            assertNull(image.getBitmap());
            // a screen-scaled target: 150%, so 3x2 covers 4x3 of its 9x6 pixels
            Image target = Image.createImage(6, 4);
            new Graphics(target).drawImage(image, 0, 0);
            Bitmap bitmap = (Bitmap)target.getBitmap();
            assertEquals(9, bitmap.getWidth());
            // A loose colour test, because JPEG is lossy. Pixel (3, 2) lies inside the drawn area,
            // and (5, 2) and (3, 3) lie just outside it.
            assertTrue(Color.red(bitmap.getPixel(3, 2)) > 200 && Color.green(bitmap.getPixel(3, 2)) < 60);
            assertEquals(Color.BLACK, bitmap.getPixel(5, 2));
            assertEquals(Color.BLACK, bitmap.getPixel(3, 3));
        }
        // a progressive JPEG gives its size from its SOF2 header
        byte[] progressive = encode(Bitmap.CompressFormat.JPEG);
        // Starting at 2 skips the start-of-image marker. Only the first FF C0 marker byte is
        // changed, to C2, so the header parser must take SOF2 too.
        for (int i = 2; i + 1 < progressive.length; i++) {
            if ((progressive[i] & 255) == 255 && (progressive[i + 1] & 255) == 0xC0) {
                progressive[i + 1] = (byte)0xC2;
                break;
            }
        }
        assertEquals(3, new Image(progressive).getWidth());
    }

    @Test
    public void eachFramePartKeepsItsOwnValues() throws Exception {
        // one cell of two parts, the second out of byte range: as a list (mode -1) and as a grid
        for (int mode : new int[] {-1, 0}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The mode byte and its header bytes come first, then two parts of seven shorts each.
            // The fourth value is 4 in the first part and 300 in the second, too large for a byte.
            out.writeByte(mode);
            out.write(mode == -1 ? new byte[] {1, 2, 0, 0, 0, 0} : new byte[] {0, 1, 1, 2});
            for (int v : new int[] {1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 300, 5, 6, 7}) {
                out.writeShort(v);
            }
            Image image = new Image(gif());
            image.loadFrames(bytes.toByteArray(), null);
            assertEquals(4, image.getTileInfo(0, 0, 0)[3]);
            assertEquals(300, image.getTileInfo(0, 0, 1)[3]);
        }
    }

    @Test
    public void aPaletteReplacesTheGifColourTable() {
        Boot.start();
        // A one-colour table: green replaces red as colour 0, so every pixel decodes green.
        byte[] green = {0, -1, 0};
        Image image = new Image(Image.applyPalette(gif(), green));
        image.ensureLoaded();
        assertEquals(Color.GREEN, ((Bitmap)image.getBitmap()).getPixel(2, 1));
    }

    @Test
    public void overTheCountLimitTheOlderImageIsUnloaded() {
        Boot.start();
        Image older = new Image(gif());
        Image newer = new Image(gif());
        // The limit is set to 1 for this test and put back to 0 in finally, even if loading
        // throws.
        Image.maxCount = 1;
        try {
            older.ensureLoaded();
            newer.ensureLoaded();
        } finally {
            Image.maxCount = 0;
        }
        assertNull(older.getBitmap());
        assertNotNull(newer.getBitmap());
        // The unloaded image still knows its size from the header.
        assertEquals(3, older.getWidth());
    }
}

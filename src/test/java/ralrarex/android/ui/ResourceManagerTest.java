/*
 * Checks ResourceManager against the program's own archives and against small zips built in
 * memory. Tests that read shipped data call Boot.start() first and then use the shared manager in
 * AppData.parts, or a new manager loaded from a named archive. The last test builds its own
 * manager, loads one zip and then a second, so image slots the first load left empty are filled by
 * the second. Drawn results are compared pixel by pixel through the Bitmap behind each Image.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.AppData;
import main.Boot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.io.Storage;
import ralrarex.android.util.JarInflater;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceManagerTest {

    @Test
    public void partsArchiveDrawsSebFramesCutFromItsImage() {
        Boot.start();
        ResourceManager parts = AppData.parts;
        // Fixed counts of image slots and seb entries that the parts archive yields once loaded.
        assertEquals(380, parts.images.length);
        assertEquals(399, parts.sebs.length);
        // seb 40 is one 12-digit strip split by "c12"; frame 15 wraps to frame 3
        assertEquals(12, parts.sebs[40].getFrameCount());
        // The part array is read as image index at [1], x and y on that image at [2] and [3], and
        // cell width and height at [4] and [5].
        int[] part = parts.sebs[40].getPart(3, 0);
        // The frames sit side by side on the sheet: frame 3 starts three cell widths to the right
        // of frame 0.
        assertEquals(parts.sebs[40].getPart(0, 0)[2] + 3 * part[4], part[2]);
        // The target is exactly one cell in size, so drawing at 0,0 captures the whole frame and
        // nothing else.
        Image out = Image.createImage(part[4], part[5], false, Bitmap.Config.ARGB_8888);
        parts.drawImageFrame(new Graphics(out), 0, 0, 40, 15);
        Bitmap sheet = (Bitmap)parts.images[part[1]].getBitmap();
        Bitmap drawn = (Bitmap)out.getBitmap();
        for (int y = 0; y < part[5]; y++) {
            for (int x = 0; x < part[4]; x++) {
                // Every drawn pixel must equal the sheet pixel at the cell's offset, which shows
                // frame 15 was drawn from frame 3's cell.
                assertEquals(sheet.getPixel(part[2] + x, part[3] + y), drawn.getPixel(x, y));
            }
        }
    }

    @Test
    public void archivesHoldTheSpritesTheScreensRead() throws Exception {
        Boot.start();
        // archive, then pairs of seb id and the frames it needs
        Object[][] needs = {
            {null, 6, 2, 7, 1, 10, 1, 16, 4, 40, 12, 58, 10, 93, 10, 380, 10, 72, 2, 73, 3, 100, 1, 127, 1,
                156, 2, 181, 2, 191, 1, 228, 1, 233, 11, 368, 1, 379, 1, 383, 1, 388, 1, 389, 1, 396, 1, 397, 1, 398, 1},
            {"billing.dat", 0, 2, 1, 2, 2, 1, 3, 1, 4, 1, 5, 1, 7, 1, 8, 1, 9, 4},
            {"friend.dat", 0, 1, 1, 3, 2, 1, 3, 1, 4, 4, 5, 1, 7, 1, 8, 4, 9, 4, 11, 4, 12, 4, 13, 4, 15, 4, 16, 1,
                17, 10, 18, 1},
            {"lineup_layout.dat", 0, 1},
            {"connect.dat"}};
        // A null archive name means the shared parts set. Any other archive is loaded into a fresh
        // manager with labels disabled. The assertion message names the archive and seb id, so a
        // failure shows which sprite is short of frames.
        for (Object[] need : needs) {
            ResourceManager set = AppData.parts;
            if (need[0] != null) {
                set = new ResourceManager().disableLabels();
                set.loadFromBytes(Storage.load((String)need[0]));
            }
            // Pairs start at index 1. The connect.dat row has no pairs, so for that archive only
            // the load itself is checked.
            for (int i = 1; i < need.length; i += 2) {
                assertTrue(need[0] + " " + need[i], set.sebs[(Integer)need[i]].getFrameCount() >= (Integer)need[i + 1]);
            }
        }
        assertNotNull(AppData.parts.images[379]);
        // The banner archive is read entry by entry. Its text entry must be non-empty and its
        // first banner PNG must decode to 240 pixels wide.
        JarInflater banner = new JarInflater(Storage.getPath("banner.dat"));
        assertTrue(banner.getSize("friend_banner.txt") > 0);
        assertEquals(240, Image.decodeImage(banner.read("friend_banner_00.png")).getWidth());
    }

    @Test
    public void idsFillTheGapsOptFollowsItsImageAndPathsLoadOnTheNextLoad() throws Exception {
        // One 2x2 PNG is reused as the bytes of every image entry in the zips below.
        Image dot = Image.createImage(2, 2, false, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ((Bitmap)dot.getBitmap()).compress(Bitmap.CompressFormat.PNG, 100, png);
        // mode 0, flags, 1 column, 1 row, a cell of one part
        byte[] opt = {0, 0, 1, 1, 1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7};
        ResourceManager set = new ResourceManager();
        // The index gives a.png the explicit id 5, and b.png takes the first free id, 0. sub/c.png
        // gets id 1 but has no entry in this zip, so slot 1 stays null. a.opt attaches its tile
        // data to a's image at slot 5.
        set.loadFromBytes(zip("img.inf", "5\ta.png\nb.png\nsub/c.png\n".getBytes(), "a.png", png.toByteArray(),
                "b.png", png.toByteArray(), "a.opt", opt));
        assertEquals(6, set.images.length);
        assertNotNull(set.images[0]);
        assertNull(set.images[1]);
        // The trailing byte pairs 0,1 through 0,7 of the opt data come back as the values 1 to 7.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, set.images[5].getTileInfo(0, 0, 0));
        assertNull(set.images[0].getTileInfo(0, 0, 0));
        // A second zip holding only c.png fills slot 1, which the first load left empty.
        set.loadFromBytes(zip("c.png", png.toByteArray()));
        assertEquals(2, set.images[1].getWidth());
    }

    /**
     * Entries alternate between a name and its bytes. close() writes the zip's central directory,
     * so the bytes are taken only after it.
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String)entries[i]));
            zip.write((byte[])entries[i + 1]);
        }
        zip.close();
        return out.toByteArray();
    }
}

/*
 * Loads one tab-separated line into an Install and checks the parsed numbers, the title and
 * description with their bars removed, and that a freshly loaded entry is valid but not yet
 * acquired.
 */
package install.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import install.util.StringArrayStream;

import java.util.Locale;

import org.junit.Test;

public class InstallTest {

    @Test
    public void loadReadsTheTabLineAndStripsBars() {
        // With the US locale the second title, "Game|A", is the one returned, so getTitle gives
        // GameA.
        Locale.setDefault(Locale.US);
        Install install = new Install();
        install.load(new StringArrayStream("4\t 3\t101\t1\t2\tゲーム|A\tGame|A\t2\tjp.example.a\tcom.example|.a"));
        assertEquals(4, install.id);
        assertEquals("3", "" + install.count);
        assertEquals(101, install.gameId);
        assertEquals(1, install.costType);
        assertEquals("GameA", install.getTitle());
        assertEquals("com.example.a", install.getDescription());
        assertTrue(install.isValid());
        assertFalse(install.isAcquired());
    }
}

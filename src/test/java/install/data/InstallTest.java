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
        Locale.setDefault(Locale.US);
        Install is = new Install();
        is.load(new StringArrayStream("4\t 3\t101\t1\t2\tゲーム|A\tGame|A\t2\tjp.example.a\tcom.example|.a"));
        assertEquals(4, is.id);
        assertEquals("3", "" + is.count);
        assertEquals(101, is.gameId);
        assertEquals(1, is.costType);
        assertEquals("GameA", is.getTitle());
        assertEquals("com.example.a", is.getDescription());
        assertTrue(is.isValid());
        assertFalse(is.isAcquired());
    }
}

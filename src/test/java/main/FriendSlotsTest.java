/*
 * Loads friend records into AppData and checks that each friend id gets a slot, that a returning
 * friend keeps its slot after clearFriends, and that a departed friend's slot goes to the
 * newcomer. It also reads the GameForm statics that the load fills.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import form.GameForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.system.GameDataRecord;

@RunWith(RobolectricTestRunner.class)
public class FriendSlotsTest {

    /**
     * A record whose only value is the name, stored under t_user.name as UTF-8.
     */
    private static GameDataRecord friend(int id, String name) {
        GameDataRecord record = new GameDataRecord(id, 0);
        record.load("t_user.name", name.getBytes(StandardCharsets.UTF_8));
        return record;
    }

    @Test
    public void aFriendKeepsItsSlotAndAGoneFriendsSlotIsFreed() throws Exception {
        AppData data = new AppData();
        data.loadFriends(new GameDataRecord[] {friend(11, "A"), friend(22, "B")});
        assertEquals(0, AppData.slotOf(11));
        assertEquals(1, AppData.slotOf(22));
        // no shop saved yet: no recipe
        assertEquals(-1, GameForm.friendState1);
        AppData.clearFriends();
        // Friend 22 is listed second again and keeps slot 1. Friend 33 takes slot 0, freed when 11
        // left.
        data.loadFriends(new GameDataRecord[] {friend(33, "C"), friend(22, "B")});
        assertEquals(1, AppData.slotOf(22));
        assertEquals(0, AppData.slotOf(33));
        assertEquals("C", GameForm.friendName0);
        assertEquals(-2, GameForm.friendState2);
    }
}

/*
 * Checks the friend rules by calling FriendData, Friend and FriendForm directly, with no key
 * presses, on a bare IApplication activity and a GameServer started for each test. setUp brings
 * the service and the friend data up and registers one name. Peer objects on the same server then
 * apply as friends and report play time. syncFriends turns those reports into the minute slots of
 * savedProperty, which the tests read and carry through a save and reload.
 */
package system.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureInt;
import start.Peer;
import stubs.server.GameServer;
import system.KairoService;
import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;

/** The rules beneath the friend jobs: names, friend_get entries, the limit, play time, saving. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {

    /**
     * An IApplication with nothing added, built as the activity so the friend code has an
     * application running without MainActivity's forms.
     */
    public static class App extends IApplication {
    }

    private GameServer server;
    private FriendData data;

    /** The service and the friend data as the program's start brings them up, "Taro" registered. */
    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(App.class).create();
        server = GameServer.start(0);
        FriendFormTest.fresh();
        KairoService.getInstance().start(server.getHost(), server.getHost(), null, 0);
        data = MyFriend.getInstance();
        // load runs after the friend data exists and before the name is registered, the same order
        // the program's start uses.
        KairoService.getInstance().load();
        FriendData.registerFriend("Taro", -1);
        data.setName("Taro");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns a peer with the given name and play time that has asked to befriend the registered
     * user. The request stays pending until it is approved.
     */
    private Peer friend(String name, int minutes) throws Exception {
        Peer peer = new Peer(server.getHost());
        peer.name(name);
        peer.play(minutes);
        peer.friend("friend_apply", "friendid=" + KairoService.getInstance().getToken() + "&max=10");
        return peer;
    }

    private int minutes(int slot) {
        return data.savedProperty.ints[slot].get();
    }

    @Test
    public void nameNeedsMoreThanBlanks() {
        assertFalse(FriendData.isValid(null));
        assertFalse(FriendData.isValid(""));
        assertFalse(FriendData.isValid(" \t "));
        // A name with any non-blank character is valid, and inner spaces are allowed.
        assertTrue(FriendData.isValid("\u82b1 \u5b50"));
    }

    @Test
    public void friendGetEntriesAreParsedAndSplitByStatus() throws Exception {
        // The fields are id, name, status, play time and an extra value. The name is URL-decoded,
        // '+' to a space and %26 to '&', and gets a trailing '\b'.
        Friend entry = new Friend("12|Ha+na%26ko|3|150|2");
        assertEquals("12", entry.friendId.toString());
        assertEquals("Ha na&ko\b", entry.friendName.toString());
        assertEquals("3,150,2", entry.status + "," + entry.playTime + "," + entry.extraValue);
        // An entry with only an id and a name falls back to status 1, with zero play time and zero
        // extra value.
        entry = new Friend("7|x");
        assertEquals("1,0,0", entry.status + "," + entry.playTime + "," + entry.extraValue);
        Peer asking = friend("A", 0);
        Peer accepted = friend("B", 0);
        data.approveFriend(accepted.token);
        // After the reload, the unanswered request is in pendingFriends and the approved one is in
        // friends.
        data.loadFriends();
        assertEquals(asking.token, ((Friend)data.pendingFriends.firstElement()).friendId.toString());
        assertEquals(accepted.token, ((Friend)data.friends.firstElement()).friendId.toString());
        assertEquals(2, data.friends.size() + data.pendingFriends.size());
    }

    @Test
    public void requestsStopAtTheFriendLimit() throws Exception {
        for (int i = 0; i < data.maxFriends; i++) {
            data.approveFriend(friend("P" + i, 0).token);
        }
        Peer last = new Peer(server.getHost());
        last.name("Q");
        // fail() throws an AssertionError, which the catch of Exception does not take, so the test
        // passes only if applyFriend throws.
        try {
            data.applyFriend(last.token);
            fail();
        } catch (Exception e) {
        }
        FriendForm form = new FriendForm(4);
        form.friendData = data;
        // The message form for a full list is screen 10, with the fixed text checked below.
        FriendForm note = (FriendForm)form.createMessageForm(null, null);
        assertEquals(10, note.screen);
        assertEquals("\uff8c\uff9a\uff9d\uff84\uff9e\u306f10\u4eba\u307e\u3067\u767b\u9332\u3067\u304d\u307e\u3059", note.inputText);
    }

    @Test
    public void friendPlayTimeCountsOnlyGains() throws Exception {
        Peer a = friend("A", 50);
        data.approveFriend(a.token);
        data.syncFriends();
        assertEquals(50, minutes(3));
        assertEquals(1, data.friendRecords.size());
        // Each value is the peer's reported total. Going from 50 to 80 adds 30, the drop to 40
        // adds nothing, and 40 to 70 adds 30, so 80 plus 30 gives 110.
        int[] played = {80, 40, 70};
        int[] credited = {80, 80, 110};
        for (int i = 0; i < played.length; i++) {
            a.play(played[i]);
            data.syncFriends();
            assertEquals(credited[i], minutes(3));
        }
        assertEquals(110, minutes(4));
        // The rate follows slot 3: 110 minutes give 2, and 900 give 20.
        assertEquals(2, data.getRate());
        data.savedProperty.ints[3] = new SecureInt(900);
        assertEquals(20, data.getRate());
    }

    @Test
    public void friendDataComesBackWithTheGame() throws Exception {
        Peer a = friend("A", 50);
        data.approveFriend(a.token);
        data.syncFriends();
        // Slot 1 gets a value that no sync gives here, and it must come back after the reload.
        data.savedProperty.ints[1] = new SecureInt(125);
        KairoService.getInstance().save();
        // This acts as a new process: the singletons are dropped and the service is started with
        // what save() stored in SERVICE_FILE.
        FriendFormTest.fresh();
        KairoService.getInstance().start(server.getHost(), server.getHost(), Storage.load(KairoService.SERVICE_FILE), 0);
        data = MyFriend.getInstance();
        KairoService.getInstance().load();
        assertEquals("Taro", data.savedProperty.strings[0].toString());
        assertEquals(125, minutes(1));
        // Slot 2 comes back as 50, the peer's play time at the sync before saving.
        assertEquals(50, minutes(2));
        assertEquals(a.token, ((Friend)data.friendRecords.firstElement()).friendId.toString());
        a.play(60);
        data.syncFriends();
        assertEquals(60, minutes(3));
    }
}

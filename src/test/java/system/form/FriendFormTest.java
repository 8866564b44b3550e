/*
 * Drives the friend screens of a booted MainActivity through key presses and the input dialog,
 * against a GameServer started for each test. Peer objects act as other players on the same
 * server. Each test checks the state it reaches through FriendForm.screen, the FriendData
 * singleton, the service token and what the peers' friend calls return. The helpers poll the main
 * looper until a condition holds or 20 seconds pass. fresh() is also used by FriendRulesTest to
 * reset the shared singletons.
 */
package system.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import form.FormManager;
import form.SubForm;
import form.TitleForm;
import java.util.function.BooleanSupplier;
import main.AppData;
import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import start.Peer;
import start.StartRun;
import stubs.server.GameServer;
import system.KairoService;
import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;

/** The friend jobs, played on the program as it starts, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendFormTest {

    /**
     * SOFT1 and SOFT2 are sent as the menu and back keys.
     */
    private static final int SELECT = KeyEvent.KEYCODE_DPAD_CENTER, UP = KeyEvent.KEYCODE_DPAD_UP,
            DOWN = KeyEvent.KEYCODE_DPAD_DOWN, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            SOFT1 = KeyEvent.KEYCODE_MENU, SOFT2 = KeyEvent.KEYCODE_BACK;

    private GameServer server;
    private MainActivity activity;

    /** A new process: no service yet, new friend data. */
    static void fresh() throws Exception {
        // Dropping these instances makes the getInstance calls that follow build new objects, so
        // no friend or service state is left from an earlier test.
        StartRun.dropInstances(RalrarexBase.class, FriendData.class);
        MyFriend.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        // Gives this package exactly one signature, so code under Robolectric that reads the
        // package's signatures finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
    }

    /** The program's start, its service already started on this test's stand-in; the title left. */
    @Before
    public void boot() throws Exception {
        server = GameServer.start(0);
        fresh();
        // The service is started on the server before the activity is built, so the program finds
        // it already running when it starts.
        KairoService.getInstance().start(server.getHost(), server.getHost(), null, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        until(() -> top() instanceof TitleForm);
        // Leaves the title. register() and the tests start from the form this leads to.
        key(SELECT);
    }

    @After
    public void end() {
        // A test that stops with the input panel open would leave it showing, so its negative
        // button dismisses it before the activity ends.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        activity.finish();
        // Runs the work that finish queued on the main looper before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static void until(BooleanSupplier done) {
        // Polls every 5 ms and runs the main looper's queued work each time, for at most 20
        // seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            IApplication.sleep(5);
        }
        // Checks once more after the loop, so a timeout fails the test here instead of letting it
        // go on in the wrong state.
        assertTrue(done.getAsBoolean());
    }

    private static void frames(int n) {
        // The target is counted from the frame count now: at 100 frames, frames(10) waits for 110.
        int target = Canvas.getInstance().getFrameCount() + n;
        until(() -> Canvas.getInstance().getFrameCount() >= target);
    }

    private static void press(int code) {
        // Sends a full down and up pair without waiting. key() adds the frames the forms need to
        // react.
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void key(int code) {
        press(code);
        frames(10);
    }

    /** SELECT opens the input panel (the loop waits for it): enters text and presses OK. */
    private static void type(String text) {
        // Uses press rather than key, because the wait below is for the dialog itself.
        press(SELECT);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // The text goes into the first EditText found in the dialog's view tree.
        edit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(10);
    }

    private static EditText edit(View view) {
        // Searches depth first: a group's children are searched before the group itself is tested.
        // A view with no EditText anywhere below it gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup)view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText)view : null;
    }

    private static Object top() {
        return FormManager.getInstance().getTopForm();
    }

    /** The friend screen on top and idle, or -1. */
    private static int screen() {
        // The result is -1 while the form's worker is set, so waiting for a screen number also
        // waits for that worker to end.
        return top() instanceof FriendForm && ((FriendForm)top()).worker == null ? ((FriendForm)top()).screen : -1;
    }

    private static FriendData data() {
        return FriendData.getInstance();
    }

    private static String token() {
        return KairoService.getInstance().getToken();
    }

    private Peer peer(String name) throws Exception {
        Peer peer = new Peer(server.getHost());
        peer.name(name);
        return peer;
    }

    /** From the root form: registers name and shows the list. */
    private static void register(String name) {
        key(SELECT);
        type(name);
        key(DOWN);
        key(SELECT);
        // Registering passes through screen 11 before SELECT leads on to the loaded list, screen
        // 2.
        until(() -> screen() == 11);
        key(SELECT);
        until(() -> screen() == 2);
    }

    /** The list closed and opened again, loaded. */
    private static void reopenList() {
        key(SOFT2);
        key(SELECT);
        until(() -> screen() == 2);
    }

    @Test
    public void registerRefusesEmptyAndBlankNamesThenShowsTheList() {
        key(SELECT);
        assertEquals(0, screen());
        // Submitting with no name entered opens a SubForm instead of registering.
        key(DOWN);
        key(SELECT);
        assertEquals(SubForm.class, top().getClass());
        key(SELECT);
        key(UP);
        type("  ");
        key(DOWN);
        key(SELECT);
        // A name of only blanks is refused the same way, and nothing is registered.
        assertEquals(SubForm.class, top().getClass());
        assertFalse(data().isRegistered());
        key(SELECT);
        key(UP);
        type("Taro");
        key(DOWN);
        key(SELECT);
        until(() -> screen() == 11);
        key(SELECT);
        until(() -> screen() == 2);
        // The saved name is in the first string of savedProperty, and the base info equals the
        // service token.
        assertEquals("Taro", data().savedProperty.strings[0].toString());
        assertEquals(token(), FriendData.getBaseInfo());
    }

    @Test
    public void searchedUserGetsTheRequestAndAcceptsIt() throws Exception {
        register("Taro");
        Peer hanako = peer("Hanako");
        key(SELECT);
        // The search field takes the other player's token.
        type(hanako.token);
        key(DOWN);
        key(SELECT);
        until(() -> screen() == 4);
        key(SELECT);
        until(() -> screen() == 5);
        // Until the request is approved, the other player's friend_get lists this user as id, name
        // and status 1.
        assertTrue(hanako.friend("friend_get", "").contains(token() + "|Taro|1|"));
        hanako.friend("friend_approve", "friendid=" + token() + "&max=10");
        key(RIGHT);
        key(SELECT);
        key(SOFT2);
        reopenList();
        // The parsed friend name ends with a trailing '\b' after the name.
        assertEquals("Hanako\b", ((Friend)data().friends.firstElement()).friendName.toString());
        key(SELECT);
        assertEquals(8, screen());
    }

    @Test
    public void incomingRequestsAreAcceptedOrRejected() throws Exception {
        register("Taro");
        Peer hanako = peer("Hanako");
        Peer jiro = peer("Jiro");
        // Both requests are sent on the server side, so they show only once the list is loaded
        // again.
        hanako.friend("friend_apply", "friendid=" + token() + "&max=10");
        jiro.friend("friend_apply", "friendid=" + token() + "&max=10");
        reopenList();
        key(SELECT);
        assertEquals(6, screen());
        key(SELECT);
        until(() -> screen() == 7);
        frames(30);
        key(SELECT);
        // Once the first request is handled, the form moves on to the second, identified by that
        // peer's token.
        until(() -> screen() == 6 && ((FriendForm)top()).selectedFriend.friendId.toString().equals(jiro.token));
        // RIGHT then SELECT handles the second request the other way. The first player ends up a
        // friend whose friend_get shows status 3, and the second sees no entry at all.
        key(RIGHT);
        key(SELECT);
        key(SELECT);
        until(() -> screen() == 2);
        assertEquals(1, data().friends.size());
        assertEquals(0, data().pendingFriends.size());
        assertTrue(hanako.friend("friend_get", "").contains(token() + "|Taro|3|"));
        assertFalse(jiro.friend("friend_get", "").contains(token()));
    }

    @Test
    public void renameRegistersTheNewName() throws Exception {
        register("Taro");
        key(SOFT1);
        // SOFT1 opens the rename input with the current name already filled in.
        assertEquals("Taro", ((FriendForm)top()).inputText);
        type("Jiro");
        key(DOWN);
        key(SELECT);
        until(() -> screen() == 2);
        assertEquals("Jiro", data().savedProperty.strings[0].toString());
        // Another player's friend_search for this token returns the new name, which shows that the
        // rename reached the server.
        assertTrue(peer("Hanako").friend("friend_search", "friendid=" + token()).contains("|Jiro|"));
    }

    @Test
    public void deleteRemovesTheFriend() throws Exception {
        register("Taro");
        Peer hanako = peer("Hanako");
        hanako.friend("friend_apply", "friendid=" + token() + "&max=10");
        // Approving through FriendData directly skips the request screens. The list reload then
        // shows the friend.
        data().approveFriend(hanako.token);
        reopenList();
        key(SELECT);
        key(SELECT);
        // Selecting the friend and pressing SELECT again reaches screen 9, where the next SELECT
        // empties the friend list.
        assertEquals(9, screen());
        key(SELECT);
        until(() -> screen() == 2 && data().friends.isEmpty());
        assertFalse(hanako.friend("friend_get", "").contains(token()));
    }

    @Test
    public void bonusScreensCreditTheTicketsTheyShow() throws Exception {
        register("Taro");
        Peer hanako = peer("Hanako");
        hanako.play(130);
        hanako.friend("friend_apply", "friendid=" + token() + "&max=10");
        data().approveFriend(hanako.token);
        reopenList();
        // Back, pressed on the loaded list, opens the bonus screens, starting at screen 12.
        key(SOFT2);
        until(() -> screen() == 12);
        frames(30);
        key(SELECT);
        until(() -> screen() == 13);
        frames(50);
        key(SELECT);
        // Three tickets are credited by the time the SELECT on screen 13 has been handled, before
        // the wait for screen 14.
        assertEquals(3, AppData.getInstance().tickets.get());
        until(() -> screen() == 14);
        frames(30);
        key(SELECT);
        // Three more SELECTs step on from screen 14 until screen 15 comes up.
        for (int i = 0; i < 3; i++) {
            key(SELECT);
        }
        until(() -> screen() == 15);
        frames(50);
        key(SELECT);
        // Screen 15 credits 7 more tickets, and no friend records remain afterwards.
        assertEquals(3 + 7, AppData.getInstance().tickets.get());
        assertEquals(0, data().friendRecords.size());
    }
}

/*
 * Drives the friend-shop and ranking screens from the root menu through taps and key presses, then
 * checks the texts the forms draw and the static game state they leave behind. Each test gets a
 * fresh local server, a booted activity and a peer that owns a shop and is already the player's
 * friend. The helpers share the activity controller: screen() pauses the game loop by taking
 * window focus away, draws every form onto a canvas that records text, and then gives focus back.
 */
package system.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static system.form.LineupFormTest.waitFrames;

import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import data.Sweets;
import form.FormManager;
import form.GameForm;
import game.Human;
import main.AppData;
import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import start.Peer;
import stubs.server.GameServer;
import system.KairoService;
import system.friend.ui.FriendData;

/**
 * The friend shops and the ranking as the root menu opens them, against the stand-in server with
 * a second player (Peer) who is the app user's friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchFormTest {

    private static final String SHOPS = "ﾌﾚﾝﾄﾞのお店情報";

    private GameServer server;
    private ActivityController<MainActivity> app;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, which getHost() reports later.
        server = GameServer.start(0);
        Application context = RuntimeEnvironment.getApplication();
        // Gives the app's own package a signature, so code that reads the package's signatures
        // finds one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { new Signature("00") };
        app = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFrames(5);
        LineupFormTest.useServer(server);
        peer = new Peer(server.getHost());
        peer.name("Hana");
        peer.shop("Hanas Cafe", 500, Peer.sweets("Tart"));
        // The peer has to be a friend before the app loads its friend list, or the first slot
        // stays empty.
        peer.befriend();
        // the friend list as the friend screens load it
        FriendData.getInstance().loadFriends();
        // These statics outlive one test, so they are reset here and each test starts with no
        // recipes, the flag cleared and the shop shown in list mode.
        AppData.clearFriends();
        GameForm.recipes.removeAllElements();
        GameForm.flags[156] = false;
        MatchForm.detailMode = false;
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @After
    public void tearDown() {
        app.get().finish();
        IApplication.sleep(200);
        server.stop();
    }

    @Test
    public void friendShopShowsNameShopMoneyAndPages() throws Exception {
        String text = open(SHOPS, "Hana");
        assertTrue(text.contains("Hanas Cafe") && text.contains("Tart") && text.contains("満足Lv."));
        // the only friend takes the first slot
        assertEquals(120, GameForm.friendLevel0);
        Human human = (Human)GameForm.humans.elementAt(75);
        human.sales = 1000;
        human.salesRate = 1.5f;
        human.satisfactionLevel = 3;
        // The money shown comes from these three fields of the human; with 1000, 1.5 and 3 the
        // expected text is 1900円.
        assertTrue(screen().contains("1900円"));
        // the money shown stops at 9999999
        human.sales = 20000000;
        assertTrue(screen().contains("9999999円"));
        tap(228, 254);
        assertTrue(screen().contains("食材費"));
        tap(228, 305);
        // The second tap must switch the top form into the state that getValue reports as 2.
        assertEquals(2, FormManager.getInstance().getTopForm().getValue(0x40000, 0));
    }

    @Test
    public void buyingTheRecipeChecksMedalsAndTheBox() throws Exception {
        open(SHOPS, "Hana");
        AppData appData = AppData.getInstance();
        appData.medals = 5;
        tap(60, 327);
        // Five medals are too few, so a refusal message is shown before any confirmation.
        assertTop("満足ﾒﾀﾞﾙが足りません");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        appData.medals = 20;
        // With a box size of 0, the purchase passes the medal check and the confirmation, then
        // stops at the full-box message.
        GameForm.recipeMax = 0;
        tap(60, 327);
        assertTop("このﾚｼﾋﾟを購入");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop("BOXがいっぱい");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        GameForm.recipeMax = 30;
        tap(60, 327);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop("購入しました");
        // The medals went from 20 to 10, so the recipe costs 10 medals.
        assertEquals(10, appData.getMedals());
        assertEquals("Tart", ((Sweets)GameForm.recipes.elementAt(0)).name);
        // Each bought recipe keeps where it came from, as the friend's name and the shop name.
        assertArrayEquals(new String[] {"Hana", "Hanas Cafe"}, (String[])GameForm.recipeOrigins.elementAt(0));
    }

    @Test
    public void friendShopsListTheFriendAfterANewStart() throws Exception {
        // a registered user, as the friend screens register one
        FriendData.registerFriend("Aki", -1);
        FriendData.getInstance().setName("Aki");
        KairoService.getInstance().save();
        // The restart reloads everything from the saved state, so the friend list has to come from
        // the server again.
        app = LineupFormTest.restart(app.get(), server);
        waitFrames(5);
        // the title, then the new friend's bonus over the root menu, read to its end
        for (int i = 0; i < 10 && FormManager.getInstance().getTopForm() != AppData.getInstance().rootForm; i++) {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        open(SHOPS, "Hanas Cafe");
    }

    @Test
    public void shopButtonShowsTheFriendsShopUntilATouch() throws Exception {
        open(SHOPS, "Hana");
        tap(170, 327);
        assertTrue(MatchForm.detailMode);
        assertTop("フレンドのお店が見れます");
        // Three confirm presses read the help message to its end before the shop view shows.
        for (int i = 0; i < 3; i++) {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertTrue(screen().contains("画面タッチで戻る"));
        tap(120, 250);
        assertTrue(!MatchForm.detailMode);
    }

    @Test
    public void rankingListsBothPlayersByScore() throws Exception {
        FriendData.registerFriend("Aki", -1);
        // The player's own score is 300; the peer's 500 ranks higher, so the player is second.
        AppData.getInstance().user.values[1] = 300;
        // opening the friend shops saves the player's own record
        open(SHOPS, "Hana");
        press(KeyEvent.KEYCODE_BACK);
        String text = open("ランキング", "Aki");
        int hana = text.indexOf("1位\nHana\nHanas Cafe\n500");
        int aki = text.indexOf("2位\nAki\n");
        assertTrue(text, hana != -1 && aki > hana);
        // the player's own row again at the bottom
        assertTrue(text.indexOf("2位\nAki\n", aki + 1) > aki);
    }

    @Test
    public void emptySlotIsRecruiting() throws Exception {
        open(SHOPS, "Hana");
        // Slot 1 has no friend, because the peer is the only one.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(screen().contains("ﾌﾚﾝﾄﾞ募集中"));
    }

    @Test
    public void shopRecordComesBackAsSaved() throws Exception {
        GameForm.shelfLevel = 3;
        GameForm.tableLevel = 4;
        GameForm.counterLevel = 5;
        GameForm.hallPoint = 777;
        Sweets best = Peer.sweets("Cake");
        best.rareLevel = 2;
        best.overCalorie = true;
        GameForm.bestSweets = best;
        MatchForm form = new MatchForm((byte)0);
        form.needsSave = true;
        // needsSave makes run() upload the player's shop record before it does anything else.
        form.run();
        // the player's own record, read the way the friends' records are
        int id = Integer.parseInt(KairoService.getInstance().getToken());
        GameDataRecord record = new GameDataRecord(id, 0);
        record.request("s0");
        record.request("d1");
        record.request("t_user.name");
        AppData.clearFriends();
        AppData.getInstance().loadFriends(KairoService.syncRecords(new GameDataRecord[] {record}));
        // the only friend record takes the first slot
        assertArrayEquals(new int[] {3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0}, GameForm.friendLayout0);
        assertEquals(777, GameForm.friendLevel0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        best.write(written);
        GameForm.friendSweets0.write(read);
        // Writing both sweets and comparing the bytes checks every field that write() puts out,
        // not only the name.
        assertArrayEquals(written.toByteArray(), read.toByteArray());
    }

    /** Opens the root menu's entry with that label and waits until the screen shows text. */
    private String open(String label, String text) throws Exception {
        Field field = GameForm.class.getDeclaredField("MENU");
        field.setAccessible(true);
        // If the label is not in the menu, indexOf gives -1 and the tap lands at y 28 instead of
        // on a row.
        int i = Arrays.asList((String[])field.get(null)).indexOf(label);
        // Rows are 28 high and start at y 44; adding 12 aims near the middle of the row, so row 2
        // is tapped at y 112.
        tap(120, 44 + i * 28 + 12);
        long deadline = System.currentTimeMillis() + 20000;
        // Drawing takes a while, so the screen is read again every five frames for up to 20
        // seconds.
        while (System.currentTimeMillis() < deadline) {
            String shown = screen();
            if (shown.contains(text)) {
                return shown;
            }
            waitFrames(5);
        }
        fail("not shown: " + text);
        return null;
    }

    private static void assertTop(String text) {
        String top = FormManager.getInstance().getTopForm().toString();
        assertTrue(top, top.contains(text));
    }

    /** The texts the forms draw, one a line, with the game loop held. */
    private String screen() {
        // Taking focus holds the game loop, and the sleep lets a frame that is already running
        // finish, so the drawing does not race with it.
        app.windowFocusChanged(false);
        IApplication.sleep(300);
        StringBuilder text = new StringBuilder();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String drawn, float x, float y, Paint paint) {
                text.append(drawn).append('\n');
            }
        };
        FormManager.getInstance().drawForms(new Graphics(canvas, IApplication.getInstance().getScale()));
        app.windowFocusChanged(true);
        return text.toString();
    }

    private static void press(int keyCode) {
        Canvas view = Canvas.getInstance();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The frames between down and up let the game loop see the key as held before it is
        // released.
        waitFrames(2);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        waitFrames(10);
    }

    /** A tap at logical (x, y) that lasts two frames. */
    private static void tap(int x, int y) {
        // The scale is a percentage; adding half of it aims at the middle of a logical pixel, so
        // with 200 the point x 60 becomes 121.
        float scale = IApplication.getInstance().getScale() / 100.0F;
        long downTime = SystemClock.uptimeMillis();
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x * scale + scale / 2, y * scale + scale / 2, 0));
        waitFrames(2);
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x * scale + scale / 2, y * scale + scale / 2, 0));
        waitFrames(10);
    }
}

/*
 * Runs KairoService against a local GameServer stub under Robolectric. It checks login, and the
 * id, token and flags kept across restarts, as well as the sync of record values and ranking
 * queries. It also checks the error path when nothing listens, how the queue of pending
 * ConnectTasks is sent, kept or dropped, and how URLs and column bodies are built. setUp gives the
 * package a signature and runs AppData.init before starting the server, and tearDown stops it.
 * boot rebuilds the service singleton the way a fresh process start would.
 */
package ralrarex.android.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ralrarex.android.system.RalrarexBase.*;

import android.content.pm.Signature;

import java.net.URLDecoder;

import main.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.system.RalrarexBase.ConnectTask;
import ralrarex.android.io.Http;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Base64;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.MD5;
import ralrarex.android.util.SecureString;
import stubs.server.GameServer;
import system.KairoService;
import system.friend.MyFriend;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    public static class App extends IApplication {
    }

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        App app = Robolectric.buildActivity(App.class).create().get();
        // Gives the app's package info a one-entry signature array, so code that reads the package
        // signatures finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("00") };
        AppData.init();
        server = GameServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The service as the program's start brings it up in a new process. */
    static KairoService boot(String host, boolean saved) throws Exception {
        // Clearing the static instance makes getInstance build a new service, so only what Storage
        // kept carries over into this boot.
        RalrarexBase.instance = null;
        KairoService service = KairoService.getInstance();
        // With saved false the service starts with no saved file, as on a first install.
        service.start(host, host, saved ? Storage.load(KairoService.SERVICE_FILE) : null, 0);
        MyFriend.getInstance();
        service.load();
        service.ensureReady();
        return service;
    }

    /**
     * Puts a ConnectTask straight on the service's queue, to be sent the next time the queue is
     * processed.
     */
    static ConnectTask task(RalrarexBase service, String url, int maxTries) {
        ConnectTask task = new ConnectTask();
        task.url = new SecureString(url);
        task.maxTries = maxTries;
        task.maxAgeDays = -1;
        task.timestamp = ClockTime.now();
        service.pendingTasks.addElement(task);
        return task;
    }

    @Test
    public void bootLogsInAndKeepsIdAndTokenAcrossRestart() throws Exception {
        KairoService service = boot(server.getHost(), true);
        String id = service.getUserId();
        String token = service.getToken();
        // The token the client holds is the one the server issued for that id.
        assertEquals(token, server.getToken(id));
        service = boot(server.getHost(), true);
        assertEquals(id, service.getUserId());
        assertEquals(token, service.getToken());
        // The second boot reuses the saved id, so the server still has one user: one first_boot
        // but two boot counts.
        assertEquals(1, server.getUserCount());
        assertEquals(1, server.getCounter("first_boot"));
        assertEquals(2, server.getCounter("boot"));
    }

    @Test
    public void restartRestoresTheStateTheLoopSaved() throws Exception {
        KairoService service = boot(server.getHost(), true);
        service.addFlags(1 << 16);
        service.raiseLevel(false);
        // Running the main loop once is what persists the new flag and level, which the next boot
        // then reads back.
        new form.FormManager().mainLoop();
        service = boot(server.getHost(), true);
        assertTrue(service.hasFlag(1 << 16));
        assertEquals(2, service.getBootCount());
    }

    @Test
    public void savedRecordComesBack() throws Exception {
        boot(server.getHost(), true);
        // 2000 zero bytes stored under the empty column name, as a blob.
        byte[] big = new byte[2000];
        GameDataRecord own = new GameDataRecord((byte)0);
        own.putLong("v0", 120);
        // The spaces around the string are not kept: it comes back trimmed.
        own.put("s0", " it's \u30b1\u30fc\u30ad ");
        own.put("", big);
        GameDataRecord other = new GameDataRecord((byte)1);
        other.put("", new byte[] { 5 });
        syncRecords(new GameDataRecord[] { own, other });
        GameDataRecord ownQuery = new GameDataRecord((byte)0);
        ownQuery.request("v0");
        ownQuery.request("s0");
        ownQuery.request("");
        GameDataRecord otherQuery = new GameDataRecord((byte)1);
        otherQuery.request("");
        // The queries go in the reverse order, and the results follow the query order, so got[1]
        // is the record-0 result.
        GameDataRecord[] got = syncRecords(new GameDataRecord[] { otherQuery, ownQuery });
        assertTrue(got[1].received);
        assertEquals(120, got[1].getLong("v0"));
        assertEquals("it's \u30b1\u30fc\u30ad", got[1].getString("s0"));
        assertArrayEquals(big, got[1].values.get(""));
        assertArrayEquals(new byte[] { 5 }, got[0].values.get(""));
    }

    @Test
    public void rankingListsRecordsInOrder() throws Exception {
        int[] scores = { 30, 90, 60 };
        String[] names = { "A'1", "B", "C" };
        KairoService service = null;
        // Each pass boots as a new user with no saved file, registers a name and stores a score.
        // The last pass's service stays for the queries.
        for (int i = 0; i < scores.length; i++) {
            service = boot(server.getHost(), false);
            fetchBytes("friend/regist_friend.php" + buildParam("name", names[i]));
            GameDataRecord record = new GameDataRecord((byte)0);
            record.putLong("v0", scores[i]);
            record.put("s0", names[i]);
            record.putLong("is_alive", 1);
            syncRecord(record);
        }
        // Ordered by v0 and cut to 2 rows: B with 90 ranks first, then C with 60.
        GameDataRecord[][] lists = fetchRanking(service.getToken(), "friendid, number, v0, t_user.name, s0", "pid=91, ban=0, is_alive=1", "v0", "2");
        assertEquals(2, lists[0].length);
        assertEquals("B", lists[0][0].getString("t_user.name"));
        assertEquals(1, lists[0][0].getLong("_rank"));
        assertEquals(60, lists[0][1].getLong("v0"));
        assertEquals(service.getToken(), String.valueOf(lists[1][1].getFriendId()));
        // The filter value holds a single quote, and still matches only the record whose score is
        // 30.
        lists = fetchRanking(service.getToken(), null, "s0=A'1", "v0", null);
        assertEquals(1, lists[0].length);
        assertEquals(30, lists[0][0].getLong("v0"));
    }

    @Test
    public void unreachableServerGivesTheCallersErrorPath() throws Exception {
        // Starting and then stopping a server leaves a host with nothing listening on it.
        GameServer off = GameServer.start(0);
        off.stop();
        try {
            boot(off.getHost(), true);
            fail();
        } catch (RuntimeException e) {
            // The boot throws, Http records error code 2, and the service is left logged out.
            assertEquals(2, Http.getLastError());
        }
        assertFalse(KairoService.getInstance().isLoggedIn());
    }

    @Test
    public void queuedTasksAreSentKeptOfflineAndDroppedAtTheirLimit() throws Exception {
        KairoService service = boot(server.getHost(), true);
        GameServer off = GameServer.start(0);
        off.stop();
        // counter.php adds 1 to the server's shop counter when the task is sent.
        String url = service.buildPlainUrl("counter.php" + buildParam("values", "shop+1"));
        task(service, url, 15);
        ConnectTask offline = task(service, url.replace(server.getHost(), off.getHost()), 15);
        // Any request also sends the queue. The live task goes through and leaves the queue, while
        // the copy aimed at the stopped host stays with its try count still 0.
        fetchBytes("friend/friend_get.php");
        assertEquals(1, server.getCounter("shop"));
        assertEquals(1, service.pendingTasks.size());
        assertEquals(0, offline.tries);
        service.pendingTasks.clear();
        // An unknown page fails on every try. With a limit of 2, the first request leaves it
        // queued at 1 try and the second drops it.
        ConnectTask failing = task(service, service.buildPlainUrl("unknown.php"), 2);
        fetchBytes("friend/friend_get.php");
        assertEquals(1, failing.tries);
        assertEquals(1, service.pendingTasks.size());
        fetchBytes("friend/friend_get.php");
        assertEquals(0, service.pendingTasks.size());
    }

    @Test
    public void queryIsSentEncryptedWithItsHashes() throws Exception {
        // An empty value adds nothing. Others are URL-encoded with a leading '&', and a trailing
        // '=' on the name is dropped.
        assertEquals("", buildParam("name", ""));
        assertEquals("&name=a+b%26%E3%81%82", buildParam("name", "a b&\u3042"));
        assertEquals("&friendid=7", buildParam("friendid=", "7"));
        RalrarexBase.instance = null;
        KairoService service = KairoService.getInstance();
        // Started with no saved data, since building a URL needs no server.
        service.start("h:1", "h:1", null, 0);
        byte[] body = { 1, 2 };
        String url = service.buildUrl("http://x/gamedata.php?mode=get", body);
        // The given host and page are replaced: the query, with pid=91 appended, travels
        // Base64-encoded in _1. _2 is the MD5 of that Base64 text and _3 the MD5 of the body.
        assertTrue(url.startsWith("https://h:1/androidgamedata.php?_1="));
        String[] params = url.substring(url.indexOf('?') + 1).split("&");
        // substring(3) skips "_1=".
        String text = URLDecoder.decode(params[0].substring(3), "UTF-8");
        assertEquals("mode=get&pid=91", new String(Base64.decode(text.getBytes())));
        assertEquals("_2=" + MD5.hash(text.getBytes()), params[1]);
        assertEquals("_3=" + MD5.hash(body), params[2]);
    }

    @Test
    public void columnsAreSentByType() {
        // String columns are trimmed and quoted, with an inner quote doubled. Timestamp and
        // arithmetic expressions pass through unquoted.
        assertEquals("'it''s'", new String(prepareBody("t_gamedata", "s0", " it's ".getBytes())));
        assertEquals("CURRENT_TIMESTAMP()", new String(prepareBody("t_gamedata", "login", "CURRENT_TIMESTAMP()".getBytes())));
        assertEquals("v1+1", new String(prepareBody("t_gamedata", "v1", "v1+1".getBytes())));
        // Blob bodies start with a flag byte. 1 marks packed data, here 2000 zero bytes shrunk
        // below 100 bytes, and 0 marks bytes sent as they are.
        byte[] packed = prepareBody("t_gamedata", "", new byte[2000]);
        assertEquals(1, packed[0]);
        assertTrue(packed.length < 100);
        assertArrayEquals(new byte[] { 0, 5 }, prepareBody("t_gamedata", "", new byte[] { 5 }));
    }
}

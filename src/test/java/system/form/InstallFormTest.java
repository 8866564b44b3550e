/*
 * Opens the install bonus entry of the root menu on a booted MainActivity and checks both ways it
 * can go. Without the club app, the download page is opened with a VIEW intent and the root form
 * stays on top. With the club activity registered in Robolectric's package manager, the app starts
 * it for a result with an encoded query. The test answers with a bonus, checks the tickets
 * credited, restarts the app and reads the stored bonus state back out of the next query.
 */
package system.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.form.LineupFormTest.press;
import static system.form.LineupFormTest.waitFrames;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import ext.util.IntentUtil;
import form.SubForm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import main.AppData;
import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.util.StreamUtil;
import stubs.server.GameServer;
import system.install.ui.IbHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallFormTest {

    private GameServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LineupFormTest.startServer();
        activity = LineupFormTest.boot(server);
        // Leaves the title so the root menu is on top for openBonus.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @After
    public void tearDown() {
        activity.finish();
        server.stop();
    }

    /** Opens the install bonus from the root menu. */
    private void openBonus() throws Exception {
        // openMenu looks this label up in GameForm's menu list, so it must match that entry
        // exactly.
        LineupFormTest.openMenu("\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30dc\u30fc\u30ca\u30b9");
    }

    @Test
    public void withoutTheClubAppItsDownloadOpens() throws Exception {
        openBonus();
        waitFrames(10);
        // No club activity is registered in this test, so the app opens its download URL with a
        // view intent instead.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(RalrarexClub.DOWNLOAD_URL, started.getDataString());
        assertEquals(AppData.getInstance().rootForm, activity.getFormManager().getTopForm());
    }

    /** The query the club app was started with, read past its fixed head up to the bonus state. */
    private static InputStream query(Intent request) throws Exception {
        // The query is the EXTRA_DATA string, decoded by IntentUtil back into bytes and read in
        // order with StreamUtil.
        InputStream in = new ByteArrayInputStream(IntentUtil.decode(request.getStringExtra(IbHelper.EXTRA_DATA.getText())));
        assertEquals(0x5b, StreamUtil.readInt(in));
        assertEquals("net.pelratra.android.okashi_en", StreamUtil.readString(in));
        assertEquals(2, StreamUtil.readInt(in));
        // Skips two blocks unread, each an int count n followed by 4 * n bytes; with n = 3 a
        // block's data is 12 bytes.
        for (int i = 0; i < 2; i++) {
            StreamUtil.readBytes(in, 4 * (StreamUtil.readInt(in)));
        }
        assertEquals("\uff81\uff79\uff6f\uff84", StreamUtil.readString(in));
        assertEquals(1, StreamUtil.readByte(in));
        return in;
    }

    /**
     * Looks for a started-for-result intent once a frame, for up to 200 frames, and returns null
     * if none came.
     */
    private ShadowActivity.IntentForResult awaitRequest() {
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 200 && request == null; i++) {
            waitFrames(1);
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        return request;
    }

    @Test
    public void clubAnswerIsParsedCappedCreditedAndKeptInTheGameFile() throws Exception {
        // The club app is installed.
        ComponentName club = new ComponentName(RalrarexClub.PACKAGE_NAME.getText(), RalrarexClub.ACTIVITY_NAME.getText());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(club);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(club);
        // The resolve info for the install bonus action, aimed at the club component, makes the
        // package manager resolve that intent to the registered activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(IbHelper.ACTION_INSTALL_BONUS.getText()).setComponent(club), info);
        // The ticket count before the bonus, because the credit is checked as a difference.
        int tickets = AppData.getInstance().tickets.get();
        openBonus();
        ShadowActivity.IntentForResult request = awaitRequest();
        InputStream in = query(request.intent);
        // Before any bonus, the state reads 0 for the first long and -1 for the int after the two
        // skipped fields.
        assertEquals(0L, StreamUtil.readLong(in));
        StreamUtil.readInt(in);
        StreamUtil.readByte(in);
        assertEquals(-1, StreamUtil.readInt(in));
        // The club app answers: kind, amount 150, total 150, flags, slot 3.
        ByteArrayOutputStream bonus = new ByteArrayOutputStream();
        StreamUtil.writeInt(bonus, 1);
        StreamUtil.writeInt(bonus, 150);
        StreamUtil.writeLong(bonus, 150);
        StreamUtil.writeInt(bonus, 0);
        StreamUtil.writeInt(bonus, 3);
        // Puts RESULT_OK in EXTRA_RESPONSE and the encoded answer in EXTRA_DATA, the same extra
        // the query arrived in.
        Intent answer = new Intent().putExtra(IbHelper.EXTRA_RESPONSE.getText(), IbHelper.RESULT_OK)
                .putExtra(IbHelper.EXTRA_DATA.getText(), IntentUtil.encode(bonus.toByteArray()).getText());
        // Delivers the answer to the activity as the result of the request it started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        waitFrames(10);
        // The answer offers 150, but only 100 is credited.
        assertEquals(tickets + 100, AppData.getInstance().tickets.get());
        assertTrue(activity.getFormManager().getTopForm() instanceof SubForm);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // After a restart the state comes back from the game file and goes with the next query.
        activity = LineupFormTest.restart(activity, server).get();
        waitFrames(5);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        openBonus();
        request = awaitRequest();
        in = query(request.intent);
        // The fields that read 0 and -1 in the first query now read 150 and 0. They are followed
        // by the credited 100, a short 1, the slot 3 and the total 150.
        assertEquals(150L, StreamUtil.readLong(in));
        StreamUtil.readInt(in);
        StreamUtil.readByte(in);
        assertEquals(0, StreamUtil.readInt(in));
        assertEquals(100, StreamUtil.readInt(in));
        assertEquals(1, StreamUtil.readShort(in));
        assertEquals(3, StreamUtil.readInt(in));
        assertEquals(150L, StreamUtil.readLong(in));
        // The second request is answered with a cancel and no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }
}

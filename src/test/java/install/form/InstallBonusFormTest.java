/*
 * Drives InstallBonusForm inside a Robolectric MainActivity by key presses, then checks which form
 * is on top and how AppData's ticket count moved. Each test parses Install entries from
 * tab-separated lines and puts them in AppData.installs before pushing a new InstallBonusForm.
 * setUp marks the packages of A and C as installed and saves a zip with one PNG per game id under
 * rms/1/15. ClockTime's server time decides whether today's claim is still open, and tearDown
 * clears that time again so no test inherits it.
 */
package install.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.form.LineupFormTest.waitFrames;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import form.SubForm;
import install.data.Install;
import install.util.StringArrayStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import main.AppData;
import main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.form.FormBase;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.ClockTime;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallBonusFormTest {

    // id, count, gameId, costType, titles, package names
    private static final String A = "0\t3\t101\t0\t2\tゲームA\tGame A\t2\tcom.example.a\tcom.example.a";
    /**
     * B's package is never installed in setUp, so B is the entry that links to the market instead
     * of paying out.
     */
    private static final String B = "1\t2\t102\t0\t2\tゲームB\tGame B\t2\tcom.example.b\tcom.example.b";
    private static final String C = "2\t4\t103\t0\t2\tゲームC\tGame C\t2\tcom.example.c\tcom.example.c";
    /** C as a paid game whose bonus day is the 10th (id 9). */
    private static final String BONUS = "9\t4\t103\t1\t2\tゲームC\tGame C\t2\tcom.example.c\tcom.example.c";

    /**
     * Rebuilt in every setUp, so each test starts from a fresh form stack.
     */
    private MainActivity activity;
    /**
     * The form that show pushed last, kept so a test can check through indexOf whether the form
     * took itself off the stack.
     */
    private FormBase lastOpened;

    @Before
    public void setUp() throws Exception {
        // A few frames let the activity's loop settle before packages and files are added.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        waitFrames(5);
        install("com.example.a");
        install("com.example.c");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // One image per game id, from 101 to 103, named gm101.png to gm103.png.
        for (int id = 101; id <= 103; id++) {
            Bitmap bitmap = Bitmap.createBitmap(120, 56, Bitmap.Config.ARGB_8888);
            // Each id gives a different colour, and the OR keeps the alpha byte at FF even when
            // the product spills past 24 bits.
            bitmap.eraseColor(0xFF000000 | id * 0x2F4F6F);
            out.putNextEntry(new ZipEntry("gm" + id + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out.close();
        Storage.save("rms/1/15", zip.toByteArray());
    }

    @After
    public void tearDown() throws Exception {
        activity.finish();
        noServerTime();
    }

    @Test
    public void browsesAndClaimsOncePerDay() {
        // The 10th at 12:00, well after the 4:00 switch, so today's claim is open.
        ClockTime.setServerTime(at(10, 12, 0));
        Install[] installs = open(A, B);
        int tickets = AppData.getInstance().tickets.get();
        // RIGHT selects B. B is not installed, so CENTER keeps the form open and pays nothing.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop(InstallBonusForm.class);
        assertEquals(tickets, AppData.getInstance().tickets.get());
        // UP then CENTER on B starts a market intent for B's package, with a referrer appended.
        press(KeyEvent.KEYCODE_DPAD_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(market.getDataString().startsWith("market://details?id=com.example.b&referrer="));
        // Back to A, which is installed. CENTER pays A's count of 3 and shows a SubForm dialog.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop(SubForm.class);
        assertEquals(tickets + 3, AppData.getInstance().tickets.get());
        assertTrue(installs[0].isAcquired());
        // The first CENTER closes the dialog. The second closes the form, because today's claim is
        // used, and pays nothing more.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop(InstallBonusForm.class);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(!(top() instanceof InstallBonusForm) && !(top() instanceof SubForm));
        assertEquals(tickets + 3, AppData.getInstance().tickets.get());
    }

    @Test
    public void theDaySwitchesAt4() {
        // Claimed at 3:30, so that claim's day began at 4:00 on the 9th: 3:59 is still the same
        // day and 4:00 opens a new one. In the same way, a claim at 10:00 on the 10th blocks until
        // 4:00 on the 11th.
        assertFalse(claimsAfter(at(10, 3, 30), at(10, 3, 59)));
        assertTrue(claimsAfter(at(10, 3, 30), at(10, 4, 0)));
        assertFalse(claimsAfter(at(10, 10, 0), at(11, 3, 59)));
        assertTrue(claimsAfter(at(10, 10, 0), at(11, 4, 0)));
    }

    @Test
    public void theBonusDayDoublesTheCount() {
        // BONUS has count 4, and its claim on the 10th adds 8 tickets, twice the count.
        ClockTime.setServerTime(at(10, 12, 0));
        open(BONUS);
        int tickets = AppData.getInstance().tickets.get();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTop(SubForm.class);
        assertEquals(tickets + 8, AppData.getInstance().tickets.get());
    }

    @Test
    public void noEntryInTheLanguageClosesTheList() {
        ClockTime.setServerTime(at(10, 12, 0));
        // The second title and the second package name are empty, so the form takes itself off the
        // stack straight after being shown.
        open("0\t3\t101\t0\t2\tゲームA\t\t2\tcom.example.a\t");
        assertEquals(-1, activity.getFormManager().indexOf(lastOpened));
    }

    @Test
    public void aZeroClockGivesTheErrorDialog() throws Exception {
        // With the clock at 0 the form shows the time-failure dialog, found by its text, and
        // removes itself.
        noServerTime();
        open(A);
        assertTop(SubForm.class);
        assertTrue(top().toString().contains("時刻の取得に失敗しています"));
        assertEquals(-1, activity.getFormManager().indexOf(lastOpened));
    }

    /** Back to the start: no server time, so ClockTime.currentTimeMillis() is 0. */
    private static void noServerTime() throws Exception {
        // Reflection resets the two private statics. The Object casts make each branch a boxed
        // value of that field's own type, Long for offset and Boolean for hasServerTime, which
        // Field.set then unboxes.
        for (String name : new String[] {"hasServerTime", "offset"}) {
            Field field = ClockTime.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("offset") ? (Object)0L : (Object)false);
        }
    }

    /** Whether the unclaimed C can be claimed at now when A was claimed at last. */
    private boolean claimsAfter(long last, long now) {
        // A is marked claimed at last, and C, not yet claimed, is the entry whose count of 4 shows
        // up in the tickets.
        ClockTime.setServerTime(now);
        Install[] installs = lines(A, C);
        // lastAcquired holds seconds, while at() returns milliseconds.
        installs[0].lastAcquired.setValue(last / 1000L);
        int tickets = AppData.getInstance().tickets.get();
        show(installs);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // A SubForm on top means the claim went through; otherwise the ticket count must not
        // change.
        boolean claimed = top() instanceof SubForm;
        assertEquals(claimed ? tickets + 4 : tickets, AppData.getInstance().tickets.get());
        if (claimed) {
            // Close the dialog, then the form, so both branches end with the form gone.
            press(KeyEvent.KEYCODE_DPAD_CENTER);
            press(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertTrue(!(top() instanceof InstallBonusForm));
        return claimed;
    }

    private Install[] open(String... lines) {
        // Parses the lines and shows them, returning the entries so a test can inspect them after
        // claiming.
        Install[] installs = lines(lines);
        show(installs);
        return installs;
    }

    /**
     * One new Install per line, in the same order as the arguments.
     */
    private static Install[] lines(String... lines) {
        Install[] installs = new Install[lines.length];
        for (int i = 0; i < lines.length; i++) {
            installs[i] = new Install();
            installs[i].load(new StringArrayStream(lines[i]));
        }
        return installs;
    }

    private void show(Install[] installs) {
        // Set before the form is made and added, so the form works on these entries and not on
        // earlier ones.
        AppData.getInstance().installs = installs;
        lastOpened = new InstallBonusForm();
        activity.getFormManager().addForm(lastOpened);
        waitFrames(5);
    }

    /**
     * Registers a bare package with Robolectric's package manager, so the form sees that game as
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Milliseconds for a day, hour and minute of one fixed month in the default time zone. clear()
     * zeroes every field first, milliseconds included, so equal arguments always give equal
     * values.
     */
    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, day, hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    private FormBase top() {
        return activity.getFormManager().getTopForm();
    }

    private void assertTop(Class<?> type) {
        assertEquals(type, top().getClass());
    }

    /**
     * Sends down then up, then runs frames so the form handles the key before the test asserts.
     */
    private static void press(int keyCode) {
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Canvas.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        waitFrames(5);
    }
}

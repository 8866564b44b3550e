/*
 * Plays the shop's jobs end to end through the program's forms with the Shop helpers. Each test
 * boots its own program, with or without a reachable game server, and moves through it with key
 * presses, taps and typed dialog input. Results are read from the top BillingForm's type through
 * isShown, AppData tickets and MyBilling records. In these tests type 2 is the item list, 4 a
 * report, 6 the history and 1 the error screen. tearDown consumes any purchase a test added, then
 * ends the app and server.
 */
package system.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.billing.Shop.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.vending.licensing.util.Base64;

import main.AppData;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.SecureInt;
import system.billing.util.IabHelper;
import system.billing.util.Purchase;
import system.form.BillingForm;
import system.form.LineupFormTest;
import system.friend.ui.FriendData;

/** The shop's jobs, played through the program's forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobsTest {

    private Purchase bought;

    @After
    public void tearDown() throws Exception {
        // The consume may fail; the error is ignored so end() still runs.
        if (bought != null) {
            try {
                new IabHelper(null, "").consume(bought);
            } catch (Exception e) {
            }
        }
        end();
    }

    /** A purchase of item id in the stand-in's inventory, with an order id the shop accepts. */
    static Purchase buy(int id, long time) {
        // The same fixed prefix plus id as the order ids that refresh accepts.
        String order = new String(Base64.decode("MTI5OTk3NjMxNjkwNTQ3MDU3NTgu")) + id;
        Purchase p = new Purchase(MyBilling.getInstance().getItems()[id].getKey(), order, "", "token", time);
        IabHelper.addPurchase(p);
        return p;
    }

    /**
     * The last dialog answered. enter waits for a newer showing dialog rather than typing into
     * this one again.
     */
    private Dialog answered;

    /** Types text in the input panel shown next and presses OK. */
    void enter(String text) {
        waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown != answered && shown.isShowing();
        });
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        answered = dialog;
        ((EditText)find(dialog.getWindow().getDecorView())).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A few frames let the form act on the entered text.
        frames(5);
    }

    static View find(View view) {
        // Depth-first over the children. A group's descendants are searched before the group
        // itself, and null comes back when no EditText exists.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
            View found = find(((ViewGroup)view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? view : null;
    }

    /** Taps a point given in the shop's 240-wide layout. */
    static void tap(int x, int y) {
        // Layout points are scaled by the activity's scale percent. Vertically, the 240 layout is
        // centred in the height and shifted down 13. For example, with scale 150 and height 400,
        // top is 80 + 13 = 93, and tap(70, 241) lands at (105, 501).
        float scale = activity.getScale() / 100.0F;
        float top = (activity.getHeight() - 240) / 2 + 13;
        long downTime = SystemClock.uptimeMillis();
        // Down and up share the same down time, and the up comes 50 ms later, so together they
        // form one tap.
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x * scale, (y + top) * scale, 0));
        frames(2);
        Canvas.getInstance().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x * scale, (y + top) * scale, 0));
        frames(5);
    }

    @Test
    public void chooserOpensTicketShopListingItemsOneSoldOut() throws Exception {
        boot(false);
        bought = buy(20, 1000L);
        BillingForm shop = openTicketShop();
        assertEquals(6, shop.items.length);
        // bought, but not applied while the server is out of reach: sold out
        assertEquals(1, shop.items[1].getState());
        assertEquals(0, shop.items[0].getState());
    }

    @Test
    public void buyingAfterReadingTheTermsEndsUnpaid() throws Exception {
        boot(false);
        openTicketShop();
        // Selecting the first item leads through the dialogs to form 3.
        press(SELECT);
        readTo(() -> isShown(3));
        press(UP);
        // This choice opens an external page, seen as the next started activity whose data ends
        // with that page name.
        press(SELECT);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("app_gm91_kiyaku.html"));
        press(DOWN);
        // Moving down and selecting returns to the list without paying: no tickets and no recorded
        // total.
        press(SELECT);
        assertTrue(waitFor(() -> isShown(2)));
        assertEquals(0, AppData.getInstance().tickets.get());
        assertEquals(0, MyBilling.getInstance().getTicketTotal());
    }

    @Test
    public void shopCodeGivesTasksReportedThenTickets() throws Exception {
        boot(true);
        // The server hands out this code as two lines: ten tickets, and five tickets with an
        // explicit title.
        server.addShopCode("CODE1", "ticket_10_case0\nticket_5_case0,T|x");
        menu(SHOP_CODE);
        readTo(() -> isShown(2) && shop().items != null);
        enter("");
        frames(20);
        // An empty code sends nothing; 20 frames later the list is still shown.
        assertTrue(isShown(2));
        BillingForm.purchaseRequested = true;
        enter("CODE1");
        assertTrue(waitFor(() -> isShown(4)));
        confirmReports();
        // Both lines are applied after the reports: 10 + 5 = 15.
        assertEquals(15, AppData.getInstance().tickets.get());
        // used once: the server's refusal is shown
        BillingForm.purchaseRequested = true;
        enter("CODE1");
        assertTrue(waitFor(() -> top().toString().equals("SubForm:Unknown shop code")));
    }

    @Test
    public void redeemedCodeIsKeptOverARestartAndNotGivenAgain() throws Exception {
        boot(true);
        server.addShopCode("CODE1", "ticket_10_case0");
        menu(SHOP_CODE);
        readTo(() -> isShown(2) && shop().items != null);
        enter("CODE1");
        assertTrue(waitFor(() -> isShown(4)));
        // play time counted since the last save
        SecureInt[] ints = FriendData.getInstance().savedProperty.ints;
        // The play-time counter is raised by 5 while the report is shown.
        ints[1] = new SecureInt(ints[1].get() + 5);
        int minutes = ints[1].get();
        confirmReports();
        frames(5);
        // Confirming the reports saves without adding to or resetting the counter.
        assertEquals(minutes, FriendData.getInstance().savedProperty.ints[1].get());
        activity = LineupFormTest.restart(activity, server).get();
        waitFor(() -> top() == AppData.getInstance().titleForm);
        openTicketShop();
        frames(30);
        assertTrue(isShown(2));
        // After the restart the redeemed tickets are still 10, so the code was not applied a
        // second time.
        assertEquals(10, AppData.getInstance().tickets.get());
        assertEquals(minutes, FriendData.getInstance().savedProperty.ints[1].get());
    }

    @Test
    public void historyIsEmptyThenListsAnAppliedPurchase() throws Exception {
        boot(true);
        openTicketShop();
        // This point in the shop's layout opens the history, form 6, which starts empty.
        tap(70, 241);
        assertTrue(waitFor(() -> isShown(6)));
        assertEquals(0, MyBilling.getInstance().consumeInfos.size());
        press(BACK);
        // The purchase is added while the history is open; backing out to the root and entering
        // the second chooser entry lets the shop apply it and report.
        bought = buy(20, 1000L);
        press(BACK);
        readTo(() -> top() == AppData.getInstance().rootForm);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        readTo(() -> isShown(4));
        confirmReports();
        tap(70, 241);
        assertTrue(waitFor(() -> isShown(6)));
        assertEquals(1, MyBilling.getInstance().consumeInfos.size());
        // The single record's level is the ticket total the purchase gave.
        assertEquals(MyBilling.getInstance().getItems()[20].getLevel(), MyBilling.getInstance().getTicketTotal());
    }

    @Test
    public void codeWithTheServerOutOfReachShowsTheErrorScreen() throws Exception {
        boot(false);
        menu(SHOP_CODE);
        readTo(() -> isShown(2) && shop().items != null);
        enter("CODE1");
        // With the server stopped at boot, the code cannot be checked and form 1 is shown.
        assertTrue(waitFor(() -> isShown(1)));
    }
}

/*
 * Exercises MyBilling's rules on a program booted offline through Shop.boot(false). The rules
 * covered are the ticket limit, how code lines become ApplyTasks, inventory refresh filtered by
 * order id, enabling and disabling owned items, state and tasks saved with the game, and
 * oldest-first consumption. buy adds purchases to IabHelper's inventory and records them, so
 * tearDown can consume each one before Shop.end. items() replaces the item table with rows built
 * from short key strings.
 */
package system.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.licensing.util.Base64;

import java.lang.reflect.Field;
import java.util.Vector;

import main.AppData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureInt;
import system.KairoService;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.ConsumeInfo;
import system.billing.util.IabHelper;
import system.billing.util.Purchase;

/** The billing rules the shop rests on, on the program as its start brings it up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyBillingTest {

    private MyBilling billing;
    private final Vector<Purchase> bought = new Vector<Purchase>();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh boot, so item tables and tickets set by one test do not
        // carry over.
        Shop.boot(false);
        billing = MyBilling.getInstance();
    }

    @After
    public void tearDown() {
        for (Purchase p : bought) {
            // Errors are swallowed, so every remaining purchase is still tried and Shop.end always
            // runs.
            try {
                new IabHelper(null, "").consume(p);
            } catch (Exception e) {
            }
        }
        Shop.end();
    }

    /**
     * Each key is "flags key title" split on spaces, so titles cannot hold spaces. Ids start at 1.
     * For example, "1100 ticket_6_x Six" becomes {"1", "1100", "ticket_6_x", "Six", "", "0", ""}.
     */
    private void items(String... keys) {
        String[][] defs = new String[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            String[] k = keys[i].split(" ");
            defs[i] = new String[] {String.valueOf(i + 1), k[0], k[1], k[2], "", "0", ""};
        }
        billing.initItems(defs);
    }

    private Purchase buy(int id, String order, long time) {
        // The key of item id becomes the purchase's product; each purchase is recorded for
        // tearDown.
        Purchase p = new Purchase(billing.getItems()[id].getKey(), order, "", "token", time);
        IabHelper.addPurchase(p);
        bought.add(p);
        return p;
    }

    private static String order(int n) {
        // A fixed prefix plus n gives each item a distinct order id in the form refresh accepts.
        return new String(Base64.decode("MTI5OTk3NjMxNjkwNTQ3MDU3NTgu")) + n;
    }

    @Test
    public void ticketPackOverTheLimitIsRefused() {
        items("1100 ticket_6_x Six");
        ApplyTask pack = new ApplyTask(billing.getItems()[1], 0, false);
        AppData.getInstance().tickets = new SecureInt(MyBilling.ticketLimit - 5);
        // The pack is item 1, ticket_6_x. At limit − 5, adding six would pass the limit by one, so
        // applyTask refuses.
        assertFalse(billing.applyTask(pack));
        AppData.getInstance().tickets = new SecureInt(MyBilling.ticketLimit - 6);
        // At limit − 6, the total lands exactly on the limit and the pack is accepted.
        assertTrue(billing.applyTask(pack));
    }

    @Test
    public void codeLinesGiveProductCountAndTheTitleOfTheBestMatch() {
        items("1100 ticket_10_x Ten", "1100 ticket_6_x Six", "1100 medal_1_x Medal");
        // The code line splits into product ticket and count 10; its title comes from the item
        // whose key matches, Ten.
        ApplyTask ten = new ApplyTask("ticket_10_y");
        assertEquals("ticket", ten.productId.getText());
        assertEquals(10, ten.count.get());
        assertEquals("Ten", ten.title.getText());
        // No item has count 3, and the best match still resolves to a ticket item, Six.
        assertEquals("Six", new ApplyTask("ticket_3_y").title.getText());
        assertEquals("Medal", new ApplyTask("medal_on").title.getText());
        // A title after the comma overrides any item title.
        assertEquals("T|x", new ApplyTask("ticket_5_y,T|x").title.getText());
        // A line of number, tab and text becomes an index and a label, not a product.
        ApplyTask label = new ApplyTask("3\tNote");
        assertEquals(3, label.index);
        assertEquals("Note", label.label.getText());
        // Code tasks match on product and count, so counts 10 and 6 differ.
        assertTrue(ten.matches(new ApplyTask("ticket_10_y")));
        assertFalse(ten.matches(new ApplyTask("ticket_6_y")));
        BillingItem item = billing.getItems()[1];
        // Item tasks match whatever the boolean flag is, but not when the second argument differs.
        // A code task never matches an item task.
        assertTrue(new ApplyTask(item, 0, false).matches(new ApplyTask(item, 0, true)));
        assertFalse(new ApplyTask(item, 0, false).matches(new ApplyTask(item, 1, false)));
        assertFalse(ten.matches(new ApplyTask(item, 0, false)));
    }

    @Test
    public void refreshDropsAPurchaseWhoseOrderIdIsNotTheStoresOwn() throws Exception {
        // Items 20 and 30 come from the program's default table, since items() is not called. An
        // order id outside the accepted form leaves state 0 and no purchase.
        buy(20, "GPA.0001", 1L);
        billing.refreshInventory(false);
        assertEquals(0, billing.getItems()[20].getState());
        assertNull(billing.getItems()[20].getPurchase());
        buy(30, order(30), 1L);
        billing.refreshInventory(false);
        assertEquals(1, billing.getItems()[30].getState());
    }

    @Test
    public void ownedItemIsEnabledAndDisabledOnceGoneButKeptItemsWaitForAnUpdate() throws Exception {
        items("0000 plain_on_x Plain", "0100 kept_on_x Kept");
        Purchase plain = buy(1, order(1), 1L);
        buy(2, order(2), 1L);
        billing.refreshInventory(false);
        // the title is in front, so the manager is not updating: the kept item gets no task
        assertTrue(billing.updateItems(false));
        // The first call finds work and returns true; a second call right after has none left.
        assertFalse(billing.updateItems(false));
        billing.processTasks(false);
        assertTrue(billing.getItems()[1].isEnabledNow());
        new IabHelper(null, "").consume(plain);
        // Once the purchase is consumed and the inventory refreshed, processing tasks disables the
        // plain item.
        billing.refreshInventory(false);
        billing.processTasks(false);
        assertFalse(billing.getItems()[1].isEnabledNow());
    }

    @Test
    public void stateTasksAndTicketsComeBackWithTheGame() throws Exception {
        BillingItem item = billing.getItems()[20];
        item.setPurchase(buy(20, order(20), 5000L));
        billing.applyPurchaseTask(new ApplyTask(item, 0, false));
        billing.addTask(new ApplyTask("ticket_10_case0"));
        AppData.getInstance().addTickets(7);
        // Tickets are saved with the game and then zeroed in memory, so only the load can bring
        // the 7 back.
        KairoService.getInstance().save();
        AppData.getInstance().tickets = new SecureInt(0);
        byte[] state = billing.saveState();
        byte[] tasks = billing.saveTasks();
        // setupItems resets the billing items, so the matching bytes after load must come from the
        // save.
        billing.setupItems();
        Field instance = RalrarexBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the base instance through reflection makes KairoService.getInstance() build a
        // new one that reads from storage, as after a restart.
        instance.set(null, null);
        KairoService.getInstance().load();
        assertArrayEquals(state, billing.saveState());
        assertArrayEquals(tasks, billing.saveTasks());
        assertEquals(7, AppData.getInstance().tickets.get());
        ConsumeInfo info = billing.consumeInfos.elementAt(0);
        assertEquals(5000L, info.getTime());
        assertEquals(order(20), info.getOrderId());
        // The consume record keeps the purchase time, the order id and the item level as its
        // count.
        assertEquals(item.getLevel(), info.getCount());
    }

    @Test
    public void consumptionSpendsTheOldestPurchaseFirst() throws Exception {
        items("1100 ticket_2_x Two", "1100 ticket_5_x Five");
        for (int id = 1; id <= 2; id++) {
            BillingItem item = billing.getItems()[id];
            // Item 1 (Two) gets time 300 and item 2 (Five) gets time 200, so the Five purchase is
            // the older one.
            item.setPurchase(buy(id, order(id), 400 - id * 100));
            billing.applyPurchaseTask(new ApplyTask(item, 0, false));
        }
        // A save and restore round trip before spending, so consumption runs on restored state.
        billing.restoreState(billing.saveState());
        assertEquals(7, billing.getTicketTotal());
        // Spending 3 comes from the older Five first: 5 − 3 = 2, and Two keeps 2, so both records
        // show 2. The 0 means nothing was left uncovered.
        assertEquals(0, billing.recordConsumption(3));
        assertEquals(2, billing.consumeInfos.elementAt(0).getCount());
        assertEquals(2, billing.consumeInfos.elementAt(1).getCount());
        // Only 4 remain, so asking for 5 leaves 1 uncovered and empties the total.
        assertEquals(1, billing.recordConsumption(5));
        assertEquals(0, billing.getTicketTotal());
    }
}

package main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import data.Sweets;
import form.FormManager;
import form.GameForm;
import form.TitleForm;
import install.data.Install;
import ralrarex.android.form.FormBase;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.CalendarUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.StreamUtil;
import surface.GameView;
import system.KairoService;
import system.KairoText;
import system.billing.MyBilling;

/**
 * The game's shared data: the root form (index 0 of the form stack), the title form, the
 * tickets, the soft-key commands, the shared sprite set (parts.dat: the cursor, markers, digit
 * fonts, icons and the sound effects) and the drawing helpers the forms share.
 */
public class AppData {

    /** Soft-key label of each command: 3 back, 37 rename, 44 web. */
    public static final String[] softKeys = new String[45];

    static {
        java.util.Arrays.fill(softKeys, "");
        softKeys[3] = "\u623b\u308b";
        softKeys[37] = "\u540d\u524d\u5909\u66f4";
        softKeys[44] = "WEB";
    }

    private static AppData instance;

    /** The shared sprites and sounds. */
    public static ResourceManager parts;

    public GameForm rootForm;
    public TitleForm titleForm;
    public SecureInt tickets = new SecureInt();

    public static AppData getInstance() {
        return instance;
    }

    /** Creates the game data and its forms. */
    public static void init() {
        instance = new AppData();
        parts = new ResourceManager().disableLabels();
        try {
            parts.load("parts.dat");
        } catch (IOException e) {
            Log.error("parts.dat", e);
        }
        backImages = loadSet("back.dat");
        markImages = loadSet("mark.dat");
        shopImages = loadSet("shop.dat");
        coinImages = loadSet("coin.dat");
        instance.rootForm = new GameForm();
        instance.titleForm = new TitleForm();
    }

    /** The most tickets one may hold. */
    public static int getTicketLimit(int limit) {
        return limit;
    }

    public final void addTickets(int count) {
        tickets = new SecureInt(tickets.get() + count);
    }

    public final void save() {
        KairoService.getInstance().save();
    }

    /** Whether the soft key labelled with command cmd was pressed this frame. */
    public static boolean isPressed(int cmd) {
        FormBase top = FormManager.getInstance().getTopForm();
        Canvas keys = Canvas.getInstance();
        String label = softKeys[cmd];
        return top != null && label.length() > 0
                && (keys.isTriggered(Canvas.SOFT1) && label.equals(top.softKeyLeft) || keys.isTriggered(Canvas.SOFT2) && label.equals(top.softKeyRight));
    }

    public static boolean isAnyPressed(int cmd, int key) {
        return isPressed(cmd) || Canvas.getInstance().isTriggered(key);
    }

    public final boolean isFront(FormBase form) {
        return FormManager.getInstance().getTopForm() == form;
    }

    public final Calendar getCalendar(long time) {
        return CalendarUtil.getCalendar(time);
    }

    /**
     * Draws a button with text centred at x, its top at y, and returns its area {x, y, w, h}. A
     * focused button is lit, pulsing with tick; style and decorate are the original art's.
     */
    public final int[] renderButton(Graphics g, String text, int x, int y, boolean focus, int style, boolean decorate, FormBase form, int tick) {
        int w = g.getFont().stringWidth(text) + 24;
        int h = 20;
        int[] area = {x - w / 2, y, w, h};
        g.setColor(focus ? Graphics.rgb(255, 160 + (tick % 8) * 8, 64) : Graphics.rgb(236, 220, 200));
        g.fillRect(area[0], area[1], w, h);
        g.setColor(Graphics.rgb(96, 56, 24));
        g.drawRect(area[0], area[1], w - 1, h - 1);
        g.drawString(text, x, y + h / 2, 2 | 32);
        return area;
    }

    /** A framed panel from (x1, y1) to (x2, y2). */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(Graphics.rgb(255, 250, 236));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(Graphics.rgb(160, 112, 72));
        g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
    }

    /** A title bar w wide over a w by h box centred in the 240 by 240 area, moved by dy. */
    public static void drawTitle(Graphics g, int w, int h, int dy, String title) {
        int x = (240 - w) / 2;
        int y = (240 - h) / 2 + dy;
        g.setColor(Graphics.rgb(120, 72, 40));
        g.fillRect(x, y, w, 20);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(title, x + w / 2, y + 10, 2 | 32);
    }

    /**
     * A vertical scroll bar h high at (x, y) for position pos of 0..max with visible rows shown; a
     * touch on it sets the form's option 0x40000 (the position) to the position touched.
     */
    public static void drawPager(Graphics g, int x, int y, int h, int pos, int max, int visible) {
        GameView.addTouch(g, 12, x - 6, y, 18, h, 0x40000, TouchOption.withValues(new int[] {max + visible, visible}));
        g.setColor(Graphics.rgb(220, 200, 180));
        g.fillRect(x, y, 6, h);
        int thumb = max + visible <= 0 ? h : Math.max(8, h * visible / (max + visible));
        int top = max <= 0 ? 0 : (h - thumb) * pos / max;
        g.setColor(Graphics.rgb(160, 96, 48));
        g.fillRect(x, y + top, 6, thumb);
    }

    /** Plays sound effect id of the shared set. */
    public void playSe(int id) {
        SoundPlayer.getInstance().applyVolume(parts.sounds[id]);
    }

    /** Draws value in the digit font of sprite sprite (frames 0-9, 10 the minus sign) at (x, y). */
    public static void drawNumber(Graphics g, int sprite, long value, int x, int y, int anchor) {
        drawNumber(g, sprite, value, x, y, 0, anchor);
    }

    /** drawNumber with space extra units between the digits. */
    public static void drawNumber(Graphics g, int sprite, long value, int x, int y, int space, int anchor) {
        Seb digits = parts.sebs[sprite];
        String text = Long.toString(value);
        int step = digits.getPart(0, 0)[4] + space;
        int width = step * text.length() - space;
        if ((anchor & 2) != 0) {
            x -= width / 2;
        } else if ((anchor & 4) != 0) {
            x -= width;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            digits.drawFrame(g, x + i * step, y, parts.images, c == '-' ? 10 : c - '0');
        }
    }

    /** The install-bonus entries (install.form.InstallBonusForm). */
    public Install[] installs = new Install[0];
    /** The colour of a focused choice. */
    public static int cursorColor = Graphics.rgb(255, 160, 64);

    /** Set when the forms' shared state must be refreshed; the forms that see it call refresh(). */
    public static boolean refreshRequested;
    /** The game being played under the forms, or null; its b[56] darkens it under the bonus screens. */
    public GameForm activeGame;

    /**
     * A text-only button (a link) in the current colour, centred in the 240 area below its input
     * box, underlined when focused; returns its area {x, y, w, h}.
     */
    public final int[] renderTextButton(Graphics g, String text, boolean focus, boolean decorate, FormBase form, int tick) {
        int w = g.getFont().stringWidth(text);
        int[] area = {120 - w / 2, 140, w, 16};
        g.drawString(text, 120, 140, 2 | 16);
        if (focus) {
            g.drawLine(area[0], 155, area[0] + w, 155);
        }
        return area;
    }

    /** Answers refreshRequested: clears it and has every form drawn again. */
    public final void refresh() {
        refreshRequested = false;
        FormManager.getInstance().requestFullRedraw();
    }

    // The shop and the friends' shops (MatchForm).

    /** Text colours: labels, plain text, a price the medals do not cover. */
    public static int labelColor = Graphics.rgb(123, 51, 0);
    public static int textColor = Graphics.rgb(64, 32, 16);
    public static int shortColor = Graphics.rgb(220, 0, 0);
    /** Backgrounds (image 25), marks (sprite 4), shop fronts (images and sprites 0, 1), coin (sprite 0). */
    public static ResourceManager backImages;
    public static ResourceManager markImages;
    public static ResourceManager shopImages;
    public static ResourceManager coinImages;
    /** The friend id in each of the ten friend slots, 0 for a free slot. */
    private static final int[] slotFriends = new int[10];
    private static final int PRICE_X = 65;

    /** The player's record: values[1] the score (ranking), values[1..3] its numbers, texts[0] the shop name. */
    public final User user = new User();
    public String userTitle = "";
    /** Satisfaction medals: what friends' recipes are bought with; a new shop has 20. */
    public int medals = 20;
    private int floorType, wallType, shelfType, tableType, counterType, doorType, windowType, signType;

    public static final class User {
        public long[] values = new long[4];
        public String[] texts = {""};
    }

    /** A sprite set of the shop screens; one that fails to load stays empty. */
    private static ResourceManager loadSet(String name) {
        ResourceManager set = new ResourceManager().disableLabels();
        try {
            set.load(name);
        } catch (IOException e) {
            Log.error(name, e);
        }
        return set;
    }

    /** Kept for its callers, which call it before a static drawing helper. */
    public static AppData resetDraw() {
        return instance;
    }

    /** The most a score (flavour, appearance, originality) counts. */
    public final int getMaxParam() {
        return 99999;
    }

    public final int getMedals() {
        return medals;
    }

    public final void useMedals(int count) {
        medals -= count;
    }

    public final int getFloorType() {
        return floorType;
    }

    public final int getWallType() {
        return wallType;
    }

    public final int getShelfType() {
        return shelfType;
    }

    public final int getTableType() {
        return tableType;
    }

    public final int getCounterType() {
        return counterType;
    }

    public final int getDoorType() {
        return doorType;
    }

    public final int getWindowType() {
        return windowType;
    }

    public final int getSignType() {
        return signType;
    }

    /** A horizontal rule w long from (x, y). */
    public static void drawDivider(Graphics g, int x, int y, int w) {
        g.setColor(Graphics.rgb(230, 200, 170));
        g.drawLine(x, y, x + w - 1, y);
    }

    /** The sale price with its unit on the price tag under the sweets' picture, at y. */
    public static void drawPrice(Graphics g, int price, int sprite, int y, int anchor) {
        g.setColor(textColor);
        g.drawString(formatMoney(price) + moneyUnit(), PRICE_X, y, anchor);
    }

    /** Money with thousands separators. */
    public static String formatMoney(int money) {
        return String.format(java.util.Locale.US, "%,d", money);
    }

    public static String moneyUnit() {
        return KairoText.get("\u5186");
    }

    /** What the shop's bonus rate adds to money. */
    public static int calcBonus(int money) {
        return (int)(money * (GameForm.getBonusRate() - 1));
    }

    /** The slot 0..9 of a friend: the one it has, else the first free one; -1 when all are taken. */
    public static int slotOf(int friendId) {
        int free = -1;
        for (int i = 0; i < slotFriends.length; i++) {
            if (slotFriends[i] == friendId) {
                return i;
            }
            if (free == -1 && slotFriends[i] == 0) {
                free = i;
            }
        }
        if (free != -1) {
            slotFriends[free] = friendId;
        }
        return free;
    }

    /** Empties the ten friend slots' shops (state -2, no friend). */
    public static void clearFriends() {
        for (int i = 0; i < 10; i++) {
            setFriend(i, "", "", 0, -2, new int[11], new Sweets());
        }
    }

    /**
     * Fills the friend slots from the friends' records (t_user.name, s0 the shop name, d1 the
     * shop; see MatchForm.run). Slots of friends with no record here are freed first. A friend
     * with no d1 yet has no recipe (state -1).
     */
    public final void loadFriends(GameDataRecord[] records) throws IOException {
        for (int i = 0; i < slotFriends.length; i++) {
            boolean found = false;
            for (int j = 0; j < records.length; j++) {
                found |= records[j].getFriendId() == slotFriends[i];
            }
            if (!found) {
                slotFriends[i] = 0;
            }
        }
        for (int i = 0; i < records.length; i++) {
            int slot = slotOf(records[i].getFriendId());
            if (slot == -1) {
                continue;
            }
            String name = records[i].getString("t_user.name");
            String shopName = records[i].getString("s0");
            byte[] d1 = records[i].values.get("d1");
            int[] layout = new int[11];
            Sweets sweets = new Sweets();
            int hallPoint = 0;
            if (d1 != null && d1.length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(d1);
                for (int k = 0; k < 3; k++) {
                    layout[k] = StreamUtil.readShort(in);
                }
                hallPoint = StreamUtil.readInt(in);
                sweets.read(in);
                for (int k = 3; k < layout.length; k++) {
                    layout[k] = StreamUtil.readByte(in);
                }
            }
            setFriend(slot, name == null ? "" : name, shopName == null ? "" : shopName, hallPoint, d1 != null && d1.length > 0 ? 0 : -1, layout, sweets);
        }
    }

    private static void setFriend(int slot, String name, String shopName, int level, int state, int[] layout, Sweets sweets) {
        switch (slot) {
        case 0:
            GameForm.friendName0 = name; GameForm.friendShopName0 = shopName; GameForm.friendLevel0 = level;
            GameForm.friendState0 = state; GameForm.friendLayout0 = layout; GameForm.friendSweets0 = sweets;
            break;
        case 1:
            GameForm.friendName1 = name; GameForm.friendShopName1 = shopName; GameForm.friendLevel1 = level;
            GameForm.friendState1 = state; GameForm.friendLayout1 = layout; GameForm.friendSweets1 = sweets;
            break;
        case 2:
            GameForm.friendName2 = name; GameForm.friendShopName2 = shopName; GameForm.friendLevel2 = level;
            GameForm.friendState2 = state; GameForm.friendLayout2 = layout; GameForm.friendSweets2 = sweets;
            break;
        case 3:
            GameForm.friendName3 = name; GameForm.friendShopName3 = shopName; GameForm.friendLevel3 = level;
            GameForm.friendState3 = state; GameForm.friendLayout3 = layout; GameForm.friendSweets3 = sweets;
            break;
        case 4:
            GameForm.friendName4 = name; GameForm.friendShopName4 = shopName; GameForm.friendLevel4 = level;
            GameForm.friendState4 = state; GameForm.friendLayout4 = layout; GameForm.friendSweets4 = sweets;
            break;
        case 5:
            GameForm.friendName5 = name; GameForm.friendShopName5 = shopName; GameForm.friendLevel5 = level;
            GameForm.friendState5 = state; GameForm.friendLayout5 = layout; GameForm.friendSweets5 = sweets;
            break;
        case 6:
            GameForm.friendName6 = name; GameForm.friendShopName6 = shopName; GameForm.friendLevel6 = level;
            GameForm.friendState6 = state; GameForm.friendLayout6 = layout; GameForm.friendSweets6 = sweets;
            break;
        case 7:
            GameForm.friendName7 = name; GameForm.friendShopName7 = shopName; GameForm.friendLevel7 = level;
            GameForm.friendState7 = state; GameForm.friendLayout7 = layout; GameForm.friendSweets7 = sweets;
            break;
        case 8:
            GameForm.friendName8 = name; GameForm.friendShopName8 = shopName; GameForm.friendLevel8 = level;
            GameForm.friendState8 = state; GameForm.friendLayout8 = layout; GameForm.friendSweets8 = sweets;
            break;
        case 9:
            GameForm.friendName9 = name; GameForm.friendShopName9 = shopName; GameForm.friendLevel9 = level;
            GameForm.friendState9 = state; GameForm.friendLayout9 = layout; GameForm.friendSweets9 = sweets;
            break;
        }
    }

    /** First status counter: the tickets held. */
    public final int getTicketCount() {
        return tickets.get();
    }

    /** Second status counter: the bought tickets not yet spent. */
    public final int getTicketTotal() {
        return MyBilling.getInstance().getTicketTotal();
    }

    /** Now, in ms, by the server's clock once it is known. */
    public final long now() {
        return ClockTime.now();
    }
}

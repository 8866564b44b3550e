package form;

import java.util.Vector;

import data.Sweets;
import game.Human;
import main.AppData;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextLayout;
import surface.GameView;
import system.form.InstallForm;
import system.form.LineupForm;
import system.KairoText;
import system.friend.ui.FriendData;
import system.form.MatchForm;
import system.form.BillingForm;

/**
 * The root form. It fills the screen and shows the menu of the screens that nothing else opens;
 * up/down move the cursor, SELECT (or a tap on an entry) opens it. A hint line with the cursor
 * sprite sits above the soft keys.
 */
public class GameForm extends MyFormBase {

    private static final int UP = 1 << 17;
    private static final int DOWN = 1 << 19;
    private static final int SELECT = 1 << 20;
    private static final String[] MENU = {"\u30d5\u30ec\u30f3\u30c9", "\uff8c\uff9a\uff9d\uff84\uff9e\u306e\u304a\u5e97\u60c5\u5831", "\u30e9\u30f3\u30ad\u30f3\u30b0", "\u30aa\u30b9\u30b9\u30e1\u30a2\u30d7\u30ea\u60c5\u5831", "\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30dc\u30fc\u30ca\u30b9", "\u3069\u3061\u3089\u306b\u5165\u5e97\u3057\u307e\u3059\u304b", "\uff7c\uff6e\uff6f\uff8c\uff9f\uff7a\uff70\uff84\uff9e"};
    private static final String HINT = "<co=E05020>\u4e0a\u4e0b</co>\u3067\u9078\u3093\u3067<co=E05020>\u6c7a\u5b9a</co>\u3067\u958b\u304d\u307e\u3059";

    /** Logical screen size. */
    public static int width;
    public static int height;
    /** Hides the status numbers. */
    public static boolean hideStatus;
    private static int statusMode;

    private int cursor;

    public GameForm() {
        super(0);
        width = screen.getWidth();
        height = screen.getHeight();
    }

    /** Sets the status bar's mode (0 none). */
    public static void setStatusMode(int mode) {
        statusMode = mode;
    }

    /**
     * Draws the status bar behind the status numbers, which its callers draw from the origin at
     * the top right; the mode holds for this one draw, so a form that sets none shows no bar.
     */
    public static void drawOverlay(Graphics g) {
        if (statusMode == 0) {
            return;
        }
        statusMode = 0;
        g.setColor(Graphics.rgb(96, 56, 24));
        g.fillRect(128, 22, 110, 20);
    }

    @Override
    public void draw(Graphics g) {
        int w = screen.getWidth();
        g.setOrigin(0, 0);
        g.setColor(Graphics.rgb(255, 236, 214));
        g.fillRect(0, 0, w, screen.getHeight());
        g.setColor(Graphics.rgb(96, 48, 24));
        g.drawString("\u30e1\u30cb\u30e5\u30fc", w / 2, 16, 2 | 16);
        for (int i = 0; i < MENU.length; i++) {
            int y = 44 + i * 28;
            g.setColor(i == cursor ? Graphics.rgb(240, 128, 64) : Graphics.rgb(255, 250, 240));
            g.fillRect(20, y, w - 40, 24);
            g.setColor(Graphics.rgb(64, 32, 16));
            g.drawString(MENU[i], w / 2, y + 12, 2 | 32);
            GameView.addTouch(g, 3, 20, y, w - 40, 24, 0x20000 | i, TouchOption.create());
        }
        int hintY = screen.getHeight() - 52;
        AppData.parts.drawImageFrame(g, 20, hintY + 2, 6, frameCount / 8);
        TextLayout.drawText(g, KairoText.get(HINT), 36, hintY, w - 56, 16, Graphics.rgb(96, 48, 24), 0, 17);
    }

    @Override
    public boolean tick() {
        if (MENU.length == 0) {
            return true;
        }
        if (keys.isRepeated(UP)) {
            cursor = (cursor + MENU.length - 1) % MENU.length;
        } else if (keys.isRepeated(DOWN)) {
            cursor = (cursor + 1) % MENU.length;
        } else if (keys.isTriggered(SELECT)) {
            open(cursor);
        }
        return true;
    }

    /** Opens menu entry i above this form. */
    private void open(int i) {
        switch (i) {
        case 0:
            openForm(FriendData.getInstance().createForm(null));
            break;
        case 1:
            openForm(new MatchForm((byte)0));
            break;
        case 2:
            MatchForm ranking = new MatchForm();
            ranking.mode = 1;
            openForm(ranking);
            break;
        case 3:
            // The recommended apps sit in front of the title screen.
            forms.addForm(appData.titleForm);
            forms.addForm(new LineupForm());
            break;
        case 4:
            openForm(new InstallForm(0));
            break;
        case 5:
            openForm(new BillingForm(5));
            break;
        case 6:
            // the ticket shop asks for a shop code once its list is loaded
            BillingForm.purchaseRequested = true;
            openForm(new BillingForm(2));
            break;
        }
    }

    @Override
    public void setValue(int id, int value) {
        if ((id & ~0xFFFF) == 0x20000) {
            cursor = value;
        }
    }

    // The game's statics the friend shops (MatchForm) use. Friend slot n (0..9) holds a friend's
    // name, shop name, level (hall points), state (-2 no friend, -1 no recipe yet, 0 shown),
    // shop layout (shelf, table and counter level, then the floor, wall, shelf, table, counter,
    // door, window and sign types) and best sweets; customers and characters 75 + n are theirs.
    public static String friendName0 = "", friendName1 = "", friendName2 = "", friendName3 = "", friendName4 = "",
            friendName5 = "", friendName6 = "", friendName7 = "", friendName8 = "", friendName9 = "";
    public static String friendShopName0 = "", friendShopName1 = "", friendShopName2 = "", friendShopName3 = "", friendShopName4 = "",
            friendShopName5 = "", friendShopName6 = "", friendShopName7 = "", friendShopName8 = "", friendShopName9 = "";
    public static int friendLevel0, friendLevel1, friendLevel2, friendLevel3, friendLevel4,
            friendLevel5, friendLevel6, friendLevel7, friendLevel8, friendLevel9;
    public static int friendState0 = -2, friendState1 = -2, friendState2 = -2, friendState3 = -2, friendState4 = -2,
            friendState5 = -2, friendState6 = -2, friendState7 = -2, friendState8 = -2, friendState9 = -2;
    public static int[] friendLayout0 = new int[11], friendLayout1 = new int[11], friendLayout2 = new int[11], friendLayout3 = new int[11],
            friendLayout4 = new int[11], friendLayout5 = new int[11], friendLayout6 = new int[11], friendLayout7 = new int[11],
            friendLayout8 = new int[11], friendLayout9 = new int[11];
    public static Sweets friendSweets0 = new Sweets(), friendSweets1 = new Sweets(), friendSweets2 = new Sweets(), friendSweets3 = new Sweets(),
            friendSweets4 = new Sweets(), friendSweets5 = new Sweets(), friendSweets6 = new Sweets(), friendSweets7 = new Sweets(),
            friendSweets8 = new Sweets(), friendSweets9 = new Sweets();
    /** The shop's customers (game.Human) and how they look (data.Character). */
    public static Vector humans = new Vector();
    public static Vector characters = new Vector();
    /** One-time flags (156: the friend shop's help was shown). */
    public static boolean[] flags = new boolean[256];
    /** Own shop: furniture levels, hall points and best sweets. */
    public static int shelfLevel = 1, tableLevel = 1, counterLevel = 1, hallPoint;
    public static Sweets bestSweets = new Sweets();
    /** Multiplier of the shop's scores and money. */
    public static double bonusRate = 1;
    /** The recipe box: recipes (data.Sweets), and for each a bought one's {friend, shop} or null. */
    public static Vector recipes = new Vector();
    public static Vector recipeOrigins = new Vector();
    public static int recipeMax = 30;

    static {
        for (int i = 0; i < 85; i++) {
            humans.addElement(new Human());
            characters.addElement(new data.Character());
        }
    }

    public static double getBonusRate() {
        return bonusRate;
    }

    public static int getRecipeCount() {
        return recipes.size();
    }

    public static int getRecipeMax() {
        return recipeMax;
    }

    /** Puts a recipe in the box; a bought one remembers the friend and shop it came from. */
    public static void addRecipe(Sweets sweets, boolean bought, String friendName, String shopName) {
        recipes.addElement(sweets);
        recipeOrigins.addElement(bought ? new String[] {friendName, shopName} : null);
    }

    /** The screen's background behind the 240 by 240 area at the origin. */
    public static void drawBackground(Graphics g) {
        g.setColor(Graphics.rgb(255, 240, 225));
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), width, height);
    }

    /**
     * A friend's shop in the 240 by 240 area: the wall, window, door, sign and floor in the
     * colours of their types, the shelves, tables and counter, the best sweets on the first
     * table. The more furniture levels, the more shelves and tables; with hall points (level)
     * they get a gold trim.
     */
    public static void drawFriendShop(Graphics g, Sweets sweets, int[] layout, int level) {
        g.setColor(typeColor(layout[4], 0));
        g.fillRect(10, 27, 220, 90);
        g.setColor(typeColor(layout[3], 1));
        g.fillRect(10, 117, 220, 92);
        g.setColor(typeColor(layout[9], 2));
        g.fillRect(24, 40, 50, 36);
        g.setColor(typeColor(layout[8], 3));
        g.fillRect(182, 60, 36, 57);
        g.setColor(typeColor(layout[10], 4));
        g.fillRect(90, 30, 60, 14);
        int shelves = Math.max(1, Math.min(layout[0], 3));
        for (int i = 0; i < shelves; i++) {
            drawFurniture(g, 84 + i * 32, 56, 28, 61, typeColor(layout[5], 5), level);
        }
        int tables = Math.max(1, Math.min(layout[1], 3));
        for (int i = 0; i < tables; i++) {
            drawFurniture(g, 24 + i * 64, 150, 44, 24, typeColor(layout[6], 6), level);
        }
        drawFurniture(g, 160, 184, 64, 20, typeColor(layout[7], 7), 0);
        sweets.draw(g, -14, 120);
    }

    private static void drawFurniture(Graphics g, int x, int y, int w, int h, int color, int level) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (level > 0) {
            g.setColor(Graphics.rgb(230, 180, 40));
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** A colour per type, so that types tell apart; base shifts each kind's colours. */
    private static int typeColor(int type, int base) {
        int hue = (type * 47 + base * 29) % 180;
        return Graphics.rgb(150 + hue / 2, 120 + (hue * 3) % 100, 100 + (hue * 7) % 120);
    }

    /** Ingredient type's bar, 31 by 10 at (x, y); type 0 (none) is a grey bar. */
    public static void drawMaterialBar(Graphics g, int x, int y, int type) {
        g.setColor(type <= 0 ? Graphics.rgb(220, 220, 220) : typeColor(type, 8));
        g.fillRect(x, y, 31, 10);
    }

    @Override
    public String toString() {
        return "GameForm";
    }

    /** The game's state values (read by the friend screens: [56]). */
    public final int[] stateValues = new int[57];
}

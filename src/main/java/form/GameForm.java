package form;

import main.AppData;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextLayout;
import surface.GameView;
import system.form.InstallForm;
import system.form.LineupForm;
import system.KairoText;
import system.friend.ui.FriendData;

/**
 * The root form. It fills the screen and shows the menu of the screens that nothing else opens;
 * up/down move the cursor, SELECT (or a tap on an entry) opens it. A hint line with the cursor
 * sprite sits above the soft keys.
 */
public class GameForm extends MyFormBase {

    private static final int UP = 1 << 17;
    private static final int DOWN = 1 << 19;
    private static final int SELECT = 1 << 20;
    private static final String[] MENU = {"\u30d5\u30ec\u30f3\u30c9", "\u30aa\u30b9\u30b9\u30e1\u30a2\u30d7\u30ea\u60c5\u5831", "\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30dc\u30fc\u30ca\u30b9"};
    private static final String HINT = "<co=E05020>\u4e0a\u4e0b</co>\u3067\u9078\u3093\u3067<co=E05020>\u6c7a\u5b9a</co>\u3067\u958b\u304d\u307e\u3059";

    /** Logical screen size. */
    public static int width;
    public static int height;
    /** Hides the status numbers. */
    public static boolean B;
    private static int statusMode;

    private int cursor;

    public GameForm() {
        super(0);
        width = screen.getWidth();
        height = screen.getHeight();
    }

    /** Sets the status bar's mode (0 none). */
    public static void ac(int mode) {
        statusMode = mode;
    }

    /** Draws the status bar behind the status numbers at the top right of the 240 area. */
    public static void drawOverlay(Graphics g) {
        if (statusMode == 0) {
            return;
        }
        int x = g.getTranslateX();
        int y = g.getTranslateY();
        g.setOrigin((width - 240) / 2, (height - 240) / 2);
        g.setColor(Graphics.rgb(96, 56, 24));
        g.fillRect(128, 22, 110, 20);
        g.setOrigin(x, y);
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
            GameView.addTouch(g, 3, 20, y, w - 40, 24, 0x20000 | i, TouchOption.a());
        }
        int hintY = screen.getHeight() - 44;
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
            // The recommended apps sit in front of the title screen.
            forms.addForm(appData.titleForm);
            forms.addForm(new LineupForm());
            break;
        case 2:
            openForm(new InstallForm(0));
            break;
        }
    }

    @Override
    public void setValue(int id, int value) {
        if ((id & ~0xFFFF) == 0x20000) {
            cursor = value;
        }
    }

    @Override
    public String toString() {
        return "GameForm";
    }

    /** The game's state values (read by the friend screens: [56]). */
    public final int[] b = new int[57];
}

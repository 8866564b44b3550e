package form;

import main.AppData;
import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import surface.GameView;

/**
 * Base of the game's forms: the shared objects every form uses and the dialog frame.
 */
public class MyFormBase extends FormBase {

    protected AppData appData = AppData.getInstance();
    protected Canvas keys = Canvas.getInstance();
    protected FormManager forms = FormManager.getInstance();
    protected IApplication screen = IApplication.getInstance();
    protected GameView view = GameView.getInstance();

    public MyFormBase(int type) {
        super(type);
    }

    /**
     * Draws a dialog w by h centred in the 240 by 240 area at the origin, with its title, and
     * returns its areas: [0] top, [1] right, [2] bottom, [3] left, [4] w, [5] h, [6] inner top,
     * [7] inner right, [8] inner bottom, [9] inner left, [10] inner width. The four style numbers
     * name the frame art; the plain frame draws every style alike, but the areas of the shop's frame
     * (9) leave out its taller title plate at the top and a button row at the bottom, and those of
     * the friend list's frame (11) keep an inset of 4 instead of 8, so its five rows and its
     * buttons fit.
     */
    public final int[] drawDialog(Graphics g, int w, int h, String title, int frame, int titleStyle, int body, int margin) {
        int x = (240 - w) / 2;
        int y = (240 - h) / 2;
        g.setColor(Graphics.rgb(120, 72, 40));
        g.fillRect(x, y, w, h);
        g.setColor(Graphics.rgb(255, 250, 236));
        g.fillRect(x + 3, y + 20, w - 6, h - 23);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(title, x + w / 2, y + 10, 2 | 32);
        int plate = frame == 9 ? 16 : 0;
        int buttonRow = frame == 9 ? 28 : 0;
        int inset = frame == 11 ? 4 : 8;
        return new int[] {y + plate, x + w, y + h, x, w, h, y + 16 + inset + plate, x + w - 8, y + h - inset - buttonRow, x + 8, w - 16};
    }

    /** drawDialog with "page/pages" at the right of the title plate. */
    public final int[] drawDialog(Graphics g, int w, int h, String title, int frame, int titleStyle, int body, int page, int pages) {
        int[] area = drawDialog(g, w, h, title, frame, titleStyle, body, 4);
        g.drawString((page + 1) + "/" + pages, area[7], area[0] + 10, 4 | 32);
        return area;
    }

    /** The dialog this form waits on (its result is read once it closes). */
    protected SubForm dialog;

    /** The text with <n> replaced by the n-th of the tab-separated params. */
    public final String replaceTag(String text, String params) {
        String[] parts = StringUtil.split(params, "\t");
        for (int i = 0; i < parts.length; i++) {
            text = StringUtil.replaceAll(text, "<" + i + ">", parts[i]);
        }
        return text;
    }

    /** The text with <0> replaced by the count. */
    public final String formatCount(String text, int count) {
        return StringUtil.fillTemplate(text, String.valueOf(count));
    }

    /**
     * The touch area {x, y, w, h, id} of option value id: InstallBonusForm's two choices, the
     * game's picture with its install line (0x20000) and the claim bar (0x20001).
     */
    public final int[] getHitArea(int id) {
        int[][] areas = {{39, 94, 163, 80, 0x20000}, {39, 210, 163, 20, 0x20001}};
        for (int i = 0; i < areas.length; i++) {
            if (areas[i][4] == id) {
                return areas[i];
            }
        }
        return null;
    }

    /** A button frame over the area, filled when focused; a tap on it chooses its value. */
    public final void drawButton(Graphics g, boolean focus, int[] area) {
        if (focus) {
            g.setColor(Graphics.rgb(230, 122, 103));
            g.fillRect(area[0], area[1], area[2], area[3]);
        }
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawRect(area[0], area[1], area[2] - 1, area[3] - 1);
        GameView.addTouch(g, 3, area[0], area[1], area[2], area[3], area[4]);
    }

    /** A tap on x, y, w, h chooses the area's value. */
    public final void drawHitArea(Graphics g, int x, int y, int w, int h, int[] area) {
        GameView.addTouch(g, 3, x, y, w, h, area[4]);
    }

    /** The left and right arrows beside InstallBonusForm's entry: left/right browse the list. */
    public final void drawSelector(Graphics g) {
        g.setColor(Graphics.rgb(255, 255, 255));
        for (int i = 0; i < 8; i++) {
            g.drawLine(20 + i, 134 - i, 20 + i, 134 + i);
            g.drawLine(219 - i, 134 - i, 219 - i, 134 + i);
        }
    }

    /** The text format of a spec such as "10,,+1" (see TextFormat). */
    public final TextFormat textFormat(String spec) {
        return TextFormat.parse(spec);
    }

    /** Whether message texts are set left-aligned rather than centred: outside Japanese. */
    public final boolean alignsLeft() {
        return !Language.isJapanese();
    }

    /** The y of a dialog's bottom button row from the dialog's inner bottom. */
    public final int buttonRowY(int bottom) {
        return bottom - 19;
    }
}

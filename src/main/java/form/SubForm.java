package form;

import data.Sweets;
import main.AppData;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.TextLayout;
import surface.GameView;
import system.KairoText;

/**
 * A message or choice dialog over the form that opens it (type 4). A message's pages are split by
 * tabs; SELECT or a tap turns the page and closes after the last. A choice dialog keeps the chosen
 * index in result (-1 when it is left with the back key).
 */
public class SubForm extends MyFormBase {

    private static final int UP = 1 << 17;
    private static final int DOWN = 1 << 19;
    private static final int SELECT = 1 << 20;
    private static final int BACK = 3;

    public int result = -1;
    /** The tab (form type) of the form this dialog belongs to, or -1. */
    public int tabMode = -1;
    private final String title;
    private final String speaker;
    private final String[] pages;
    private final String[] choices;
    private int page;
    private int cursor;

    protected SubForm(String title, String text, String speaker, String choices) {
        super(4);
        this.title = title;
        this.speaker = speaker;
        this.pages = text.split("\t");
        this.choices = choices == null ? null : choices.split("\t");
    }

    public static SubForm message(String text) {
        return new SubForm(KairoText.get("\u30e1\u30c3\u30bb\u30fc\u30b8"), KairoText.get(text), "", null);
    }

    public static SubForm errorDialog(String text) {
        return new SubForm(KairoText.get("\u30a8\u30e9\u30fc"), KairoText.get(text), "", null);
    }

    /** A message made from the template with its tags filled by the tab-separated params. */
    public static SubForm dialog(int style, String template, String params) {
        return new SubForm(KairoText.get("\u30e1\u30c3\u30bb\u30fc\u30b8"), KairoText.format(template, params), "", null);
    }

    /** A message spoken by speaker, its tags filled by the tab-separated params. */
    public static SubForm speakerDialog(String text, String params, String speaker) {
        return new SubForm(speaker, KairoText.format(text, params), speaker, null);
    }

    public static SubForm confirmDialog(String question, String choices) {
        return new SubForm(KairoText.get("\u78ba\u8a8d"), KairoText.get(question), "", choices);
    }

    /** Lower forms stay visible under a dialog. */
    public final boolean isTransparent() {
        return true;
    }

    @Override
    public void draw(Graphics g) {
        g.setOrigin((screen.getWidth() - 240) / 2, (screen.getHeight() - 240) / 2);
        int rows = choices == null ? 1 : choices.length;
        int[] area = drawDialog(g, 212, 96 + rows * 22, title, 0, 0, 0, 0);
        TextLayout.drawText(g, pages[page], area[9] + 4, area[6] + 4, area[10] - 8, 64, Graphics.rgb(0, 0, 0), 2, 1 | 16);
        if (choices == null) {
            GameView.setTouchLayer(2);
            return;
        }
        for (int i = 0; i < choices.length; i++) {
            int y = area[8] - (choices.length - i) * 22;
            int[] button = appData.renderButton(g, choices[i], 120, y, i == cursor, 1, true, this, frameCount);
            GameView.addTouch(g, 3, button[0], button[1], button[2], button[3], 0x20000 | i);
        }
    }

    @Override
    public boolean tick() {
        if (choices != null) {
            if (keys.isRepeated(UP) || keys.isRepeated(DOWN)) {
                cursor = (cursor + 1) % choices.length;
            }
            if (keys.isTriggered(SELECT)) {
                result = cursor;
                return close();
            }
            if (appData.isPressed(BACK)) {
                return close();
            }
        } else if (keys.isTriggered(SELECT)) {
            if (++page >= pages.length) {
                return close();
            }
            forms.requestRedraw();
        }
        return true;
    }

    @Override
    public void setValue(int id, int value) {
        if ((id & ~0xFFFF) == 0x20000) {
            cursor = value;
        }
    }

    /** The frame behind a label, 48 by 16 at (x, y). */
    public static void drawLabelFrame(Graphics g, int x, int y) {
        g.setColor(Graphics.rgb(255, 226, 196));
        g.fillRect(x, y, 48, 16);
        g.setColor(Graphics.rgb(200, 150, 110));
        g.drawRect(x, y, 47, 15);
    }

    /**
     * The points the sweets earn for their cost, texture and sweetness, one a row in the left
     * column of the detail rows (21 apart, the first at 89 + dy).
     */
    public static void drawSweetsDetail(Graphics g, Sweets sweets, int dy) {
        int[] points = {sweets.costPoint, sweets.texturePoint, sweets.sweetnessPoint};
        g.setColor(Graphics.rgb(123, 51, 0));
        for (int i = 0; i < points.length; i++) {
            g.drawString("+" + points[i] + "Pt", 110, 89 + dy + i * 21, 4);
        }
    }

    @Override
    public String toString() {
        return "SubForm:" + pages[page];
    }

    /** A message telling of a reward of count tickets; the tickets are credited and saved. */
    public static SubForm createRewardDialog(String text, int count) {
        AppData appData = AppData.getInstance();
        appData.addTickets(count);
        appData.save();
        return message(text);
    }

    /** The install bonus: "count tickets received". */
    public static SubForm createBonusForm(int count) {
        return dialog(0, "\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30dc\u30fc\u30ca\u30b9\uff01<br>\u30c1\u30b1\u30c3\u30c8\u3092<0>\u679a\u3082\u3089\u3044\u307e\u3057\u305f", String.valueOf(count));
    }

    /** Footer of the purchase history: the support button (touch id 2) in a band from y down to h. */
    public static void drawHistoryFooter(Graphics g, int y, int h) {
        drawFooter(g, y, h);
        addFooterButton(g, KairoText.get("\u304a\u554f\u3044\u5408\u308f\u305b"), 120, y + 6, 2);
    }

    /**
     * Footer of the ticket shop: the history (touch id 3) and support (id 2) buttons in a band
     * from y down to h.
     */
    public static void drawShopFooter(Graphics g, int y, int h) {
        drawFooter(g, y, h);
        addFooterButton(g, KairoText.get("\u8cfc\u5165\u5c65\u6b74"), 70, y + 6, 3);
        addFooterButton(g, KairoText.get("\u304a\u554f\u3044\u5408\u308f\u305b"), 170, y + 6, 2);
    }

    /** The footer's band, from y down to screen height h. */
    private static void drawFooter(Graphics g, int y, int h) {
        g.setColor(Graphics.rgb(120, 72, 40));
        g.fillRect(-g.getTranslateX(), y, IApplication.getInstance().getWidth(), h - g.getTranslateY() - y);
    }

    /** A footer button centred at x; its clicks go to the form as touches of kind 4 with this id. */
    private static void addFooterButton(Graphics g, String text, int x, int y, int id) {
        int[] area = AppData.getInstance().renderButton(g, text, x, y, false, 1, true, null, 0);
        GameView.addTouch(g, 4, area[0], area[1], area[2], area[3], id);
    }
}

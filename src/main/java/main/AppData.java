package main;

import java.io.IOException;
import java.util.Calendar;

import form.FormManager;
import form.GameForm;
import form.TitleForm;
import install.data.Install;
import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.CalendarUtil;
import ralrarex.android.util.Log;
import ralrarex.android.util.SecureInt;
import system.KairoService;

/**
 * The game's shared data: the root form (index 0 of the form stack), the title form, the
 * tickets, the soft-key commands, the shared sprite set (parts.dat: the cursor, markers, digit
 * fonts, icons and the sound effects) and the drawing helpers the forms share.
 */
public class AppData {

    private static final int SOFT1 = 1 << 21;
    private static final int SOFT2 = 1 << 22;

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
        parts = new ResourceManager().resetAlpha();
        try {
            parts.load("parts.dat");
        } catch (IOException e) {
            Log.error("parts.dat", e);
        }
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
                && (keys.isTriggered(SOFT1) && label.equals(top.focusX) || keys.isTriggered(SOFT2) && label.equals(top.focusY));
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

    /**
     * A title bar w wide over a w by h box centred in the 240 by 240 area, moved by dy; the origin
     * is left at the box's top left.
     */
    public static void drawTitle(Graphics g, int w, int h, int dy, String title) {
        g.setOrigin(g.getTranslateX() + (240 - w) / 2, g.getTranslateY() + (240 - h) / 2 + dy);
        g.setColor(Graphics.rgb(120, 72, 40));
        g.fillRect(0, 0, w, 20);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(title, w / 2, 10, 2 | 32);
    }

    /** A vertical scroll bar h high at (x, y) for position pos of 0..max with visible rows shown. */
    public static void drawPager(Graphics g, int x, int y, int h, int pos, int max, int visible) {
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

    /** Draws v in the digit font of sprite sprite (frames 0-9, 10 the minus sign) at (x, y). */
    public static void drawNumber(Graphics g, int sprite, long v, int x, int y, int anchor) {
        drawNumber(g, sprite, v, x, y, 0, anchor);
    }

    /** drawNumber with space extra units between the digits. */
    public static void drawNumber(Graphics g, int sprite, long v, int x, int y, int space, int anchor) {
        Seb digits = parts.sebs[sprite];
        String text = Long.toString(v);
        int step = digits.a(0, 0)[4] + space;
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

    /** Saves the game as the recommended-apps screen opens (its entries leave for the browser). */
    public final void f() {
        save();
    }

    /** Saves the game before the browser opens the club app's download page. */
    public final void j() {
        save();
    }
}

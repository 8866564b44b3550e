package surface;

import form.FormManager;
import main.AppData;
import ralrarex.android.form.FormBase;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Seb;

/**
 * The surface of the forms' touch areas. Forms register areas while they draw, at the Graphics
 * origin; an id's high 16 bits name an option of the form and the low bits its value. A click on
 * an area goes to the top form's a(TouchEvent) as action 1 (a press as action 2); then, but for
 * kind 4 (footer buttons the form handles itself), the form's option is set to the value and
 * SELECT is pressed. Kind 1 (an arrow) presses the key whose bit its id names instead; kind 12
 * (a scroll bar with option values {rows, visible}) sets its option to the position touched.
 */
public class GameView extends SurfaceBase {

    public static final int SELECT = 1 << 20;

    private static GameView instance;

    public static GameView getInstance() {
        if (instance == null) {
            instance = new GameView();
        }
        return instance;
    }

    private GameView() {
        IApplication app = IApplication.getInstance();
        setBounds(0, 0, app.getWidth(), app.getHeight());
    }

    public static void addTouch(Graphics g, int kind, int x, int y, int w, int h, int id, TouchOption option) {
        int ox = g.getTranslateX();
        int oy = g.getTranslateY();
        if (option != null && option.rect != null) {
            int[] rect = option.rect;
            option.rect = new int[] {rect[0] + ox, rect[1] + oy, rect[2], rect[3]};
        }
        getInstance().addComponent(kind, ox + x, oy + y, w, h, id, option);
    }

    public static void addTouch(Graphics g, int kind, int x, int y, int w, int h, int id) {
        addTouch(g, kind, x, y, w, h, id, null);
    }

    /** After a "touch to close" message: the whole screen acts as SELECT. */
    public static void setTouchLayer(int kind) {
        addScreenTouch(0, null);
    }

    /** The whole screen as one touch area with this id. */
    public static void addScreenTouch(int id, TouchOption option) {
        GameView view = getInstance();
        view.addComponent(2, 0, 0, view.getWidth(), view.getHeight(), id, option);
    }

    /** Forgets a touch held when a modal panel took over. */
    public final void releaseTouch() {
        pressed = null;
    }

    @Override
    protected void onTouch(TouchEvent e) {
        FormBase form = FormManager.getInstance().getTopForm();
        if (form == null || e.component == null || (e.action != TouchEvent.CLICK && e.action != TouchEvent.DOWN)) {
            return;
        }
        TouchEvent formEvent = new TouchEvent(e.action == TouchEvent.CLICK ? 1 : 2, e.x, e.y);
        formEvent.component = e.component;
        form.onTouch(formEvent);
        if (e.action == TouchEvent.CLICK && e.component.kind == 1) {
            Canvas.getInstance().press(1 << e.component.tag);
        } else if (e.action == TouchEvent.CLICK && e.component.kind == 12 && e.component.option != null && e.component.option.values != null) {
            int[] values = e.component.option.values;
            int positions = Math.max(1, values[0] - values[1] + 1);
            int pos = (e.y - e.component.y) * positions / Math.max(1, e.component.height);
            form.setValue(e.component.tag, Math.max(0, Math.min(pos, positions - 1)));
        } else if (e.action == TouchEvent.CLICK && e.component.kind != 4) {
            int id = e.component.tag;
            form.setValue(id, id & 0xFFFF);
            Canvas.getInstance().press(SELECT);
        }
    }

    /**
     * A paging arrow: the sprite's frame at (x, y), and an area of kind (1) around it that
     * presses key 1 &lt;&lt; keyBit.
     */
    public static void drawArrow(Graphics g, int kind, int x, int y, Seb seb, int frame, int keyBit) {
        seb.drawFrame(g, x, y, AppData.parts.images, frame % seb.getFrameCount());
        addTouch(g, kind, x - 6, y - 6, 28, 28, keyBit);
    }
}

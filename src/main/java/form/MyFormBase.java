package form;

import main.AppData;
import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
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
     * name the frame art; the plain frame draws every style alike.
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
        return new int[] {y, x + w, y + h, x, w, h, y + 24, x + w - 8, y + h - 8, x + 8, w - 16};
    }

    /** drawDialog with "page/pages" at the bottom right. */
    public final int[] drawDialog(Graphics g, int w, int h, String title, int frame, int titleStyle, int body, int page, int pages) {
        int[] area = drawDialog(g, w, h, title, frame, titleStyle, body, 4);
        g.setColor(Graphics.rgb(120, 72, 40));
        g.drawString((page + 1) + "/" + pages, area[7], area[8], 4 | 64);
        return area;
    }
}

/*
 * Paints the title over the whole screen with a prompt that blinks by frame count, and marks the
 * full screen as one touch area; each tick closes the form once SELECT is triggered.
 */
package form;

import ralrarex.android.ui.Graphics;
import surface.GameView;

/**
 * The title screen over the root form; SELECT or a tap anywhere closes it.
 */
public class TitleForm extends MyFormBase {

    private static final int SELECT = 1 << 20;

    public TitleForm() {
        super(1);
    }

    @Override
    public void draw(Graphics g) {
        int w = screen.getWidth();
        int h = screen.getHeight();
        // The origin is reset so the fill and centring use screen coordinates whatever an earlier
        // form left.
        g.setOrigin(0, 0);
        g.setColor(Graphics.rgb(250, 200, 210));
        g.fillRect(0, 0, w, h);
        g.setColor(Graphics.rgb(120, 40, 70));
        g.drawString(screen.getString(net.pelratra.android.okashi_en.R.string.app_name), w / 2, h / 3, 2 | 32);
        // The prompt shows for ten frames, then hides for ten: frames 0-9 shown, 10-19 hidden.
        if (frameCount / 10 % 2 == 0) {
            g.drawString("TOUCH TO START", w / 2, h * 2 / 3, 2 | 32);
        }
        GameView.addTouch(g, 2, 0, 0, w, h, 0);
    }

    @Override
    public boolean tick() {
        if (keys.isTriggered(SELECT)) {
            close();
        }
        return true;
    }

    @Override
    public String toString() {
        return "TitleForm";
    }
}

package data;

import ralrarex.android.ui.Graphics;

/**
 * How a customer looks. The face is a placeholder: one square in the character's colour.
 */
public class Character {

    public int color = Graphics.rgb(250, 210, 180);

    /** The face, 24 square, centred on x with its bottom at y. */
    public void drawFace(Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x - 12, y - 24, 24, 24);
    }
}

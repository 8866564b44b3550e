package install.util;

import android.content.pm.PackageManager;

import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/**
 * Drawing helpers of the install screens and the installed-app check.
 */
public final class Lib {

    private static int savedX;
    private static int savedY;

    private Lib() {

    }

    public static int toColor(int r, int g, int b) {

        return Graphics.rgb(r, g, b);
    }

    /** Fills w by h at (x, y) from color1 at the top to color2 at the bottom. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int color1, int color2) {

        for ( int i=0; i<h; i++ ) {

            int weight=h<=1 ? 0 : i*255/(h-1);
            int red=((color1>>16&255)*(255-weight)+(color2>>16&255)*weight)/255;
            int green=((color1>>8&255)*(255-weight)+(color2>>8&255)*weight)/255;
            int blue=((color1&255)*(255-weight)+(color2&255)*weight)/255;
            g.setColor(Graphics.rgb(red, green, blue));
            g.fillRect(x, y+i, w, 1);
        }
    }

    /** Fills w by h from the origin with color. */
    public static void fillScreen(Graphics g, int color, int w, int h) {

        g.setColor(color);
        g.fillRect(0, 0, w, h);
    }

    /** Puts the origin at the top left of the 240 by 240 area centred on the screen. */
    public static void prepare(Graphics g) {

        IApplication app=IApplication.getInstance();
        g.setOrigin((app.getWidth()-240)/2, (app.getHeight()-240)/2);
    }

    /** Keeps the origin for restoreState. */
    public static void saveState(Graphics g) {

        savedX=g.getTranslateX();
        savedY=g.getTranslateY();
    }

    public static void restoreState(Graphics g) {

        g.setOrigin(savedX, savedY);
    }

    /** Sets the font's size (an index 0-2, else pixels) and draws with it. */
    public static void setFontSize(Graphics g, Font font, int size) {

        font.setSize(size);
        g.setFont(font);
    }

    /** Whether the app with this package name is installed. */
    public static boolean isInstalled(String packageName) {

        try {

            IApplication.getActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch ( PackageManager.NameNotFoundException e ) {

            return false;
        }
    }
}

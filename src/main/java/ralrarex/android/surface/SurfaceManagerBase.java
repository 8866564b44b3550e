package ralrarex.android.surface;

import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

/**
 * Holds the surfaces. Per frame: prepare() clears their touch components, the back layer draws
 * the forms, the front layer draws the surfaces in order. Touches go to the top surface first.
 */
public class SurfaceManagerBase {

    private final Vector<SurfaceBase> surfaces = new Vector<SurfaceBase>();

    public final Vector<SurfaceBase> getSurfaces() {
        return surfaces;
    }

    public final void addSurface(SurfaceBase surface) {
        surfaces.addElement(surface);
    }

    public final void commit() {
    }

    public final void update() {
    }

    public final void sync() {
    }

    public final void prepare() {
        for (int i = 0; i < surfaces.size(); i++) {
            surfaces.elementAt(i).clearComponents();
        }
    }

    public final boolean isBusy() {
        return false;
    }

    public final void releaseBuffers() {
    }

    public final void drawBackground(Graphics g) {
    }

    public final void drawBackLayer(Graphics g) {
        g.setOrigin(0, 0);
        IApplication.getInstance().getFormManager().drawForms(g);
    }

    public final void drawFrontLayer(Graphics g) {
        for (int i = 0; i < surfaces.size(); i++) {
            g.setOrigin(0, 0);
            g.resetClip();
            surfaces.elementAt(i).draw(g);
        }
    }

    public final void drawForeground(Graphics g) {
    }

    public final void dispatch(TouchEvent e) {
        for (int i = surfaces.size() - 1; i >= 0; i--) {
            if (surfaces.elementAt(i).dispatch(e)) {
                return;
            }
        }
    }
}

package ralrarex.android.surface;

import java.util.Vector;

import ralrarex.android.ui.Graphics;

/**
 * A layer drawn above the forms, with touch components registered while it draws (they are
 * cleared before every frame). Coordinates of components are relative to the surface.
 */
public class SurfaceBase {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected final Vector<TouchComponent> components = new Vector<TouchComponent>();
    protected TouchComponent pressed;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public boolean isLost() {
        return false;
    }

    public void restore() {
    }

    public void draw(Graphics g) {
    }

    /** A modal surface takes every touch on it, so surfaces below get none. */
    public boolean isModal() {
        return false;
    }

    public void release() {
    }

    protected void onTouch(TouchEvent e) {
    }

    /** False while a touch on the component with this index is held. */
    public final boolean isIdle(int index) {
        return pressed == null || index >= components.size() || !same(components.elementAt(index), pressed);
    }

    /** Components are registered anew every frame: the same area has the same kind, tag and place. */
    private static boolean same(TouchComponent a, TouchComponent b) {
        return a.kind == b.kind && a.tag == b.tag && a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
    }

    public final void addComponent(int kind, int x, int y, int w, int h, int tag, TouchOption option) {
        components.addElement(new TouchComponent(kind, x, y, w, h, tag, option));
    }

    final void clearComponents() {
        components.removeAllElements();
    }

    /**
     * Hands the event to onTouch with the component hit, and turns a release on the component
     * that was pressed into CLICK. Returns whether the surface took the event.
     */
    final boolean dispatch(TouchEvent e) {
        TouchComponent hit = null;
        for (int i = components.size() - 1; i >= 0; i--) {
            TouchComponent component = components.elementAt(i);
            if (component.contains(e.x - x, e.y - y)) {
                hit = component;
                break;
            }
        }
        if (e.action == TouchEvent.DOWN) {
            pressed = hit;
        } else if (e.action == TouchEvent.UP) {
            // The areas are registered again each frame, so the one pressed frames ago is
            // matched by its kind, tag and place.
            if (hit != null && pressed != null && hit.kind == pressed.kind && hit.tag == pressed.tag && hit.x == pressed.x && hit.y == pressed.y) {
                e.action = TouchEvent.CLICK;
            }
            pressed = null;
        } else if (e.action == TouchEvent.CANCEL) {
            pressed = null;
        }
        boolean inside = e.x >= x && e.x < x + width && e.y >= y && e.y < y + height;
        if (hit == null && !isModal()) {
            return false;
        }
        e.component = hit;
        onTouch(e);
        return hit != null || inside;
    }
}

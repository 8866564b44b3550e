package ralrarex.android.surface;

/**
 * A touch in logical screen coordinates. Surfaces get DOWN, MOVE, UP and CANCEL, and CLICK for a
 * release inside the component that was pressed; component is the component hit, or null.
 */
public class TouchEvent {

    public static final int DOWN = 0;
    public static final int MOVE = 2;
    public static final int UP = 3;
    public static final int CANCEL = 4;
    public static final int CLICK = 5;

    public int action;
    public int x;
    public int y;
    public TouchComponent component;

    public TouchEvent(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}

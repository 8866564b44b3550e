package ralrarex.android.surface;

/**
 * A touch area of a surface: its kind, its rectangle relative to the surface, the tag given at
 * registration and its option.
 */
public class TouchComponent {

    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public int tag;
    public TouchOption option;

    public TouchComponent(int kind, int x, int y, int width, int height, int tag, TouchOption option) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tag = tag;
        this.option = option;
    }

    /** Whether the point, relative to the surface, is inside the area widened by the option. */
    public final boolean contains(int px, int py) {
        int[] r = option == null ? null : option.rect;
        int l = r == null ? x : r[0];
        int t = r == null ? y : r[1];
        int w = r == null ? width : r[2];
        int h = r == null ? height : r[3];
        int[] m = option == null ? new int[4] : option.margins;
        return px >= l - m[0] && px < l + w + m[1] && py >= t - m[2] && py < t + h + m[3];
    }
}

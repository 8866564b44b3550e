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
        int[] rect = option == null ? null : option.rect;
        int left = rect == null ? x : rect[0];
        int top = rect == null ? y : rect[1];
        int w = rect == null ? width : rect[2];
        int h = rect == null ? height : rect[3];
        int[] margins = option == null ? new int[4] : option.margins;
        return px >= left - margins[0] && px < left + w + margins[1] && py >= top - margins[2] && py < top + h + margins[3];
    }
}

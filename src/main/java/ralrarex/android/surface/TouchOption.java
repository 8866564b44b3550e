package ralrarex.android.surface;

/**
 * Options of a touch area: flags, margins widening the hit area (left, right, top, bottom), a
 * separate hit rectangle and values for list areas.
 */
public class TouchOption {

    public int flags;
    public int[] values;
    public int[] margins = new int[4];
    public int[] rect;

    public static TouchOption create(int flags) {
        TouchOption option = new TouchOption();
        option.flags = flags;
        return option;
    }

    public static TouchOption create() {
        return create(0);
    }

    public static TouchOption withValues(int[] values) {
        TouchOption option = create(0);
        option.values = values;
        return option;
    }

    public final TouchOption setMargins(int left, int right, int top, int bottom) {
        margins = new int[] {left, right, top, bottom};
        return this;
    }

    public final TouchOption setRect(int[] rect) {
        this.rect = rect;
        return this;
    }
}

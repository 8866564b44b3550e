package ralrarex.android.graph;

/**
 * Tweens for moving things on screen.
 */
public class Graph {

    private Graph() {
    }

    /**
     * The value at step t of a move from "from" to "to" over the given steps: from until t
     * passes 0, to from t = steps on. curve (-100..100) bends the path: a positive curve starts
     * fast and slows down towards "to", a negative one starts slowly, 0 is linear.
     */
    public static int interpolate(int from, int to, int steps, int t, int curve) {
        if (t <= 0) {
            return from;
        }
        if (t >= steps) {
            return to;
        }
        int percent = t * 100 / steps;
        percent += curve * percent * (100 - percent) / 10000;
        return from + (to - from) * percent / 100;
    }
}

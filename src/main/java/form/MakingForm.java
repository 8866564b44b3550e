package form;

/**
 * The sweets-making screen's ranks: the frame of the rank mark (sprite 100) a score earns.
 */
public class MakingForm {

    /** Lowest score of each rank frame 1.. for flavour, appearance and originality. */
    private static final int[] RANKS = {100, 300, 600, 1000, 2000};
    /** Lowest sum of the six points of each total rank frame 1... */
    private static final int[] TOTAL_RANKS = {60, 120, 240, 480, 960};

    public static int rankFrameOf(int value) {
        return frameOf(RANKS, value);
    }

    public static int totalRankFrameOf(int total) {
        return frameOf(TOTAL_RANKS, total);
    }

    private static int frameOf(int[] ranks, int value) {
        int frame = 0;
        while (frame < ranks.length && value >= ranks[frame]) {
            frame++;
        }
        return frame;
    }
}

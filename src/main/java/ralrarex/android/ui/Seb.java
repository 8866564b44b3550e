package ralrarex.android.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ralrarex.android.util.StreamUtil;

/**
 * An animated sprite ("SEB画像") made of parts cut from a ResourceManager's images. No reader
 * of the original format exists; this one is the project's own. A .seb file, big-endian:
 * <pre>
 * short frameCount
 * frameCount times:
 *   short ticks              advance() calls the frame stays up (1 or more)
 *   short partCount
 *   partCount times 7 shorts: dx, image, sx, sy, w, h, dy
 * </pre>
 * A part draws images[image]'s source rectangle sx,sy,w,h at (x+dx, y+dy); getPart(frame, part)
 * returns its 7 values in that order. The split count ("cN" in seb.inf) cuts frame 0 into N
 * frames of equal width, left to right; the wrap flags ("u", "v") tile a part across the
 * screen horizontally or vertically.
 */
public class Seb {

    public ResourceManager manager;

    private int[][][] frames;
    private int[] ticks;
    private String label = "";
    private boolean wrapX;
    private boolean wrapY;
    private int frame;
    private int tick;

    public Seb(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        frames = new int[StreamUtil.readShort(in)][][];
        ticks = new int[frames.length];
        for (int f = 0; f < frames.length; f++) {
            ticks[f] = StreamUtil.readShort(in);
            frames[f] = new int[StreamUtil.readShort(in)][7];
            for (int p = 0; p < frames[f].length; p++) {
                for (int k = 0; k < 7; k++) {
                    frames[f][p][k] = StreamUtil.readShort(in);
                }
            }
        }
    }

    /** Shares the other's frames, with a position of its own. */
    public Seb(Seb other) {
        frames = other.frames;
        ticks = other.ticks;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setWrap(boolean x, boolean y) {
        wrapX = x;
        wrapY = y;
    }

    public final void setSplitCount(int count) {
        int[][][] split = new int[count][frames[0].length][];
        int[] splitTicks = new int[count];
        for (int f = 0; f < count; f++) {
            for (int p = 0; p < frames[0].length; p++) {
                int[] part = frames[0][p].clone();
                part[4] = frames[0][p][4] / count;
                part[2] += f * part[4];
                split[f][p] = part;
            }
            splitTicks[f] = ticks[0];
        }
        frames = split;
        ticks = splitTicks;
        frame = 0;
        tick = 0;
    }

    public final int getFrameCount() {
        return frames.length;
    }

    /** The part record {dx, image, sx, sy, w, h, dy}. */
    public final int[] getPart(int frame, int part) {
        return frames[frame][part];
    }

    /** One tick of the animation: the frame moves on after its ticks, and loops. */
    public final void advance() {
        if (frames.length > 0 && ++tick >= ticks[frame]) {
            tick = 0;
            frame = (frame + 1) % frames.length;
        }
    }

    public final void draw(Graphics g, float x, float y, Image[] images) {
        drawFrame(g, x, y, images, frame);
    }

    public final void drawFrame(Graphics g, float x, float y, Image[] images, int index) {
        int[][] parts = frames[index];
        for (int p = 0; p < parts.length; p++) {
            int[] part = parts[p];
            float x0 = x + part[0];
            float y0 = y + part[6];
            int columns = 1;
            int rows = 1;
            if (wrapX) {
                x0 = x0 % part[4] - (x0 % part[4] > 0 ? part[4] : 0);
                columns = (int) ((IApplication.getInstance().getWidth() - x0) / part[4]) + 1;
            }
            if (wrapY) {
                y0 = y0 % part[5] - (y0 % part[5] > 0 ? part[5] : 0);
                rows = (int) ((IApplication.getInstance().getHeight() - y0) / part[5]) + 1;
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    g.drawImage(images[part[1]], x0 + c * part[4], y0 + r * part[5], part[4], part[5], part[2], part[3], part[4], part[5]);
                }
            }
        }
    }

    public final void drawFrameAlpha(Graphics g, float x, float y, Image[] images, int index, int alpha) {
        g.setEffect(1, alpha, 255 - alpha);
        drawFrame(g, x, y, images, index);
        g.resetEffect();
    }

    public final void release() {
        frames = new int[0][][];
        ticks = new int[0];
        manager = null;
    }

    @Override
    public String toString() {
        return "[" + label + "] " + super.toString();
    }
}

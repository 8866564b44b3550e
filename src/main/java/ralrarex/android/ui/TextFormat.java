package ralrarex.android.ui;

/**
 * A text format from a spec "size,dx,dy" such as "10,+70,+3". An empty field means none: the size
 * is then -1 and the offset 0. Font and TextLayout apply it outside Japanese only.
 */
public class TextFormat {

    private int size = -1;
    private int offsetX;
    private int offsetY;

    public static TextFormat parse(String spec) {
        TextFormat format = new TextFormat();
        String[] fields = spec.split(",", -1);
        if (fields[0].trim().length() > 0) {
            format.size = Integer.parseInt(fields[0].trim());
        }
        if (fields.length > 1 && fields[1].trim().length() > 0) {
            format.offsetX = Integer.parseInt(fields[1].trim().replace("+", ""));
        }
        if (fields.length > 2 && fields[2].trim().length() > 0) {
            format.offsetY = Integer.parseInt(fields[2].trim().replace("+", ""));
        }
        return format;
    }

    public final int getSize() {
        return size;
    }

    public final float scaleX(float x) {
        return x + offsetX;
    }

    public final float scaleY(float y) {
        return y + offsetY;
    }

    public final int adjustAlignment(int alignment) {
        return alignment;
    }
}

package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A drawing context over an android.graphics.Canvas in logical units (the canvas is scaled by
 * the scale percent once). The origin is a field added to every coordinate, so clip pushes and
 * pops never undo it. setClip intersects and pushes; resetClip pops one level and does nothing
 * when no clip is set. Text is drawn with the current Font's paint; y is the top of the line.
 * Anchors: 1 left, 2 centre, 4 right; 16 top, 32 middle, 64 bottom.
 */
public class Graphics {

    private final android.graphics.Canvas canvas;
    private final Paint paint = new Paint();
    private final float scale;
    private Font font;
    private int color = 0xFF000000;
    private int alpha = 255;
    private int originX;
    private int originY;
    private int clipDepth;

    public Graphics(Image image) {
        this(new android.graphics.Canvas((Bitmap)image.getBitmap()), image.getScale());
    }

    public Graphics(android.graphics.Canvas canvas, float scalePercent) {
        this.canvas = canvas;
        this.scale = scalePercent;
        canvas.scale(scalePercent / 100.0F, scalePercent / 100.0F);
        font = new Font();
        font.setScale(scalePercent);
    }

    public static int rgb(int r, int g, int b) {
        return 0xFF000000 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setRgbColor(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final int getTranslateX() {
        return originX;
    }

    public final int getTranslateY() {
        return originY;
    }

    public final void setClip(float x, float y, float w, float h) {
        canvas.save();
        canvas.clipRect(originX + x, originY + y, originX + x + w, originY + y + h);
        clipDepth++;
    }

    public final void resetClip() {
        if (clipDepth > 0) {
            canvas.restore();
            clipDepth--;
        }
    }

    public final void setEffect(int mode, int src, int dst) {
        alpha = mode == 0 ? 255 : src;
    }

    public final void resetEffect() {
        alpha = 255;
    }

    public final Font getFont() {
        return font;
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public final float getScale() {
        return scale;
    }

    private Paint fill(Paint.Style style) {
        paint.setStyle(style);
        paint.setStrokeWidth(0);
        paint.setAntiAlias(false);
        paint.setColor(color);
        paint.setAlpha(Math.min(alpha, color >>> 24));
        return paint;
    }

    public final void fillRect(float x, float y, float w, float h) {
        canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, fill(Paint.Style.FILL));
    }

    public final void drawRect(float x, float y, float w, float h) {
        canvas.drawRect(originX + x + 0.5F, originY + y + 0.5F, originX + x + w + 0.5F, originY + y + h + 0.5F, fill(Paint.Style.STROKE));
    }

    /** An outline with its corner pixels left out. */
    public final void drawBorder(int x, int y, int w, int h) {
        drawLine(x + 1, y, x + w - 1, y);
        drawLine(x + 1, y + h, x + w - 1, y + h);
        drawLine(x, y + 1, x, y + h - 1);
        drawLine(x + w, y + 1, x + w, y + h - 1);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(originX + x1 + 0.5F, originY + y1 + 0.5F, originX + x2 + 0.5F, originY + y2 + 0.5F, fill(Paint.Style.STROKE));
    }

    private Paint textPaint() {
        Paint p = (Paint)font.getPaint();
        p.setColor(color);
        p.setAlpha(Math.min(alpha, color >>> 24));
        p.setAntiAlias(true);
        return p;
    }

    public final void drawString(String str, float x, float y) {
        if (str == null) {
            return;
        }
        Paint p = textPaint();
        canvas.drawText(str, originX + x, originY + y - p.ascent(), p);
    }

    public final void drawString(String str, float x, float y, int anchor) {
        if (str == null) {
            return;
        }
        if ((anchor & 2) != 0) {
            x -= font.stringWidth(str) / 2;
        } else if ((anchor & 4) != 0) {
            x -= font.stringWidth(str);
        }
        Paint p = textPaint();
        float height = p.descent() - p.ascent();
        if ((anchor & 32) != 0) {
            y -= height / 2;
        } else if ((anchor & 64) != 0) {
            y -= height;
        }
        drawString(str, x, y);
    }

    /** Text in the current colour with a one-pixel outline in borderColor. */
    public final void drawBorderString(String str, float x, float y, int borderColor, int anchor) {
        int textColor = color;
        color = borderColor;
        for (int d = 0; d < 9; d++) {
            if (d != 4) {
                drawString(str, x + d % 3 - 1, y + d / 3 - 1, anchor);
            }
        }
        color = textColor;
        drawString(str, x, y, anchor);
    }

    /** Text in the current colour over a shadow one pixel right and down. */
    public final void drawShadowString(String str, int x, int y, int shadowColor) {
        int textColor = color;
        color = shadowColor;
        drawString(str, x + 1, y + 1);
        color = textColor;
        drawString(str, x, y);
    }

    /** Text with a TextFormat's size and offsets applied (outside Japanese only). */
    public final void drawString(TextFormat format, String str, float x, float y, int anchor) {
        TextLayout.drawText(format, this, str, x, y, color, anchor);
    }

    public final void drawString(TextFormat format, String str, float x, float y) {
        drawString(format, str, x, y, 1 | 16);
    }

    public final void drawImage(Image image, float x, float y) {
        drawImage(image, x, y, image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight());
    }

    /** Draws the source rectangle (in the image's logical units) stretched to the destination. */
    public final void drawImage(Image image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        image.ensureLoaded();
        Bitmap bitmap = (Bitmap)image.getBitmap();
        if (bitmap == null || image.getWidth() == 0 || image.getHeight() == 0) {
            return;
        }
        float kx = (float)bitmap.getWidth() / image.getWidth();
        float ky = (float)bitmap.getHeight() / image.getHeight();
        Rect src = new Rect((int)(sx * kx), (int)(sy * ky), (int)((sx + sw) * kx), (int)((sy + sh) * ky));
        RectF dst = new RectF(originX + dx, originY + dy, originX + dx + dw, originY + dy + dh);
        paint.setAlpha(alpha);
        paint.setFilterBitmap(false);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }
}

/*
 * Breaks text that carries inline tags for colour, size, style, blink and position into runs of
 * characters that share one font, colour and blink period. It wraps the text to an optional box
 * and places each run by its alignment. setText calls layoutText to build the runs, and when
 * autoShrink is on it lowers the font size and lays out again until the height fits.
 * drawWithOffset draws only the first revealCount/1000 characters, and advanceReveal moves that
 * count on and steps blink frames. The static drawText methods reuse layouts from an eight-slot
 * round-robin cache keyed on every parameter that affects layout, and dispose the fonts of the
 * layout they evict.
 */
package ralrarex.android.ui;

import ralrarex.android.util.FastVector;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

public class TextLayout {

    // markup tags: color, size, style, blink and position
    private static final String[] TAGS = new String[]{
        "<co=>", "</co>",
        "<si=>", "</si>",
        "<st=>", "</st>",
        "<bl=>", "</bl>",
        "<po=>"};
    /**
     * Shared by every static drawText call and filled in cacheIndex order, whether or not a slot
     * is still in use.
     */
    private static TextLayout[] CACHE = new TextLayout[8];
    /**
     * Wraps modulo CACHE.length, so the ninth new layout overwrites the slot of the first.
     */
    private static int cacheIndex = 0;
    private TextRun[] runs = new TextRun[0];
    private Font font = new Font();
    private int color = Graphics.rgb(0, 0, 0);
    private String text = "";
    /**
     * setText keeps this in step with text, so a cache lookup can reject most entries on the hash
     * alone.
     */
    private int textHash = this.text.hashCode();
    // number of visible characters, in thousandths
    private int revealCount = 0;
    /**
     * A value of -1 means unbounded: no wrapping and no clipping, and alignment is taken relative
     * to the anchor point instead of the box.
     */
    private float boxWidth = -1.0f;
    private float boxHeight = -1.0f;
    /**
     * Added to revealCount on each advanceReveal call, in thousandths, so 1000 reveals one
     * character per call.
     */
    private int revealStep = 1000;
    private int lineSpacing = 0;
    private float maxLineWidth = 0.0f;
    /**
     * 17 is 16|1, which the masks in layoutText read as top and left.
     */
    private int alignment = 17;
    /**
     * Counts only the characters placed in runs, so tags, line breaks and spaces dropped at a wrap
     * are not included. The reveal limit is charCount*1000.
     */
    private int charCount;
    /**
     * 0 turns off the red warning frame in drawWithOffset, and -1 means the base font's pixel size
     * is used as the limit.
     */
    private int minFontSize;
    /**
     * When true, an ideographic full stop or comma that would overflow the line takes zero width
     * instead of starting a new line.
     */
    private boolean punctuationHang = false;
    private boolean autoShrink;
    /**
     * Kept in step with the Graphics scale: drawWithOffset lays out again whenever the two differ.
     */
    private float scale = IApplication.getInstance().getScale();

    public TextLayout() {
        this(!Language.isJapanese());
    }

    public TextLayout(boolean autoShrink) {
        this.autoShrink = autoShrink;
    }

    public static void drawText(Graphics g, String text, float x, float y, float width, float height, int color, int lineSpacing, int alignment) {
        drawText(null, g, text, x, y, width, height, color, lineSpacing, alignment);
    }

    /**
     * Uses a fixed box height of 25 and alignment 17, which is top-left.
     */
    public static void drawText(Graphics g, String text, float x, float y, float width, int color) {
        drawText(null, g, text, x, y, width, 25.0f, color, 0, 17);
    }

    /**
     * Unbounded box. Alignment 2 centres each line on x, and alignY 0 places the text like top
     * alignment.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color) {
        drawText(null, g, text, x, y, -1.0f, -1.0f, color, 0, 2);
    }

    public static void drawText(TextFormat textFormat, Graphics g, String text, float x, float y, float width, int color, int lineSpacing) {
        // Fixed box height of 12 and top-left alignment.
        drawText(textFormat, g, text, x, y, width, 12.0f, color, lineSpacing, 17);
    }

    public static void drawText(TextFormat textFormat, Graphics g, String text, float x, float y, int color, int alignment) {
        drawText(textFormat, g, text, x, y, -1.0f, -1.0f, color, 0, alignment);
    }

    public static void clearAllCache() {
    }

    public static void drawText(TextFormat textFormat, Graphics g, String text, float x, float y, float width, float height, int color, int lineSpacing, int alignment) {
        Font font = g.getFont();
        float zoom = g.getScale();
        int sizeIndex = -1;
        // The format is ignored for Japanese. Its size is applied to the Graphics font itself, and
        // the previous index is kept in sizeIndex so it can be restored after drawing.
        if (!Language.isJapanese() && textFormat != null) {
            if (textFormat.getSize() != -1) {
                if (textFormat.getSize() != font.getSizeIndex()) {
                    sizeIndex = font.getSizeIndex();
                    font.setSize(textFormat.getSize());
                }
            }
            // The 0.01 stops a scaled value such as 12.996 from truncating to 12. It becomes
            // 13.006, which truncates to 13.
            x = (int) (textFormat.scaleX(x) + 0.01f);
            y = (int) (textFormat.scaleY(y) + 0.01f);
            alignment = textFormat.adjustAlignment(alignment);
        }
        int fontSize = font.getSizeIndex();
        int textHash = text.hashCode();
        TextLayout textLayout = null;
        int i = 0;
        // Linear search. A layout is reused only if the text and every layout parameter match,
        // scale included. Hash and length are compared before equals so mismatches are rejected
        // cheaply.
        while (true) {
            if (i >= CACHE.length) {
                break;
            }
            TextLayout cached = CACHE[i];
            if (cached != null
                    && cached.textHash == textHash
                    && cached.text.length() == text.length()
                    && cached.text.equals(text)
                    && cached.boxWidth == width
                    && cached.boxHeight == height
                    && cached.color == color
                    && cached.lineSpacing == lineSpacing
                    && cached.alignment == alignment
                    && cached.font.getSizeIndex() == fontSize
                    && cached.scale == zoom) {
                textLayout = cached;
                break;
            }
            i++;
        }
        if (textLayout == null) {
            // A miss builds a layout at the current zoom and reveals it fully at once, because
            // static drawing has no reveal animation.
            TextLayout created = new TextLayout(true);
            created.scale = zoom;
            created.setSize(width, height);
            created.font.setSize(font.getSizeIndex());
            created.color = color;
            created.lineSpacing = lineSpacing;
            created.alignment = alignment;
            created.setText(text);
            created.revealAll();
            // The cache owns its layouts. An evicted layout has its runs cleared and its fonts
            // disposed, so it cannot be drawn afterwards.
            if (CACHE[cacheIndex] != null) {
                TextLayout evicted = CACHE[cacheIndex];
                for (int j = evicted.runs.length - 1; j >= 0; j--) {
                    TextRun run = evicted.runs[j];
                    run.font.dispose();
                    run.font = null;
                    run.text = null;
                    evicted.runs[j] = null;
                }
                evicted.font.dispose();
                evicted.font = null;
                evicted.text = "";
            }
            CACHE[cacheIndex] = created;
            cacheIndex = (cacheIndex + 1) % CACHE.length;
            textLayout = created;
        }
        textLayout.draw(g, x, y);
        // Gives back the Graphics font the size it had before the text format changed it.
        if (sizeIndex != -1) {
            font.setSize(sizeIndex);
        }
    }

    /**
     * A stretch of characters on one line that share font, colour and blink period. x and y are
     * relative to the layout origin and are filled in only when the run's line is closed.
     */
    private final class TextRun {
        public float width;
        public int color;
        public int blinkPeriod;
        public int blinkFrame;
        public Font font;
        public float x;
        public float y;
        public String text;

        public TextRun(Font font, int color, int blinkPeriod) {
            // Takes a copy so that later tags, which change layoutText's working font, do not
            // resize runs already built.
            this.font = new Font(font);
            this.color = color;
            this.x = 0.0f;
            this.y = 0.0f;
            this.blinkPeriod = blinkPeriod;
            this.text = "";
        }
    }

    /**
     * Walks the converted text one character at a time. A tag changes the working state and forces
     * a new run. Other characters are appended to the current run until a line closes, at which
     * point that line's runs get x from the horizontal alignment and y from the tallest font on
     * the line. Finally the whole block is shifted by the vertical alignment.
     */
    private void layoutText() {
        if (this.text.length() == 0) {
            this.runs = new TextRun[0];
            return;
        }
        int blinkPeriod = 0;
        int color = this.color;
        // The low three bits hold the horizontal mode (1 left, 2 centre, 4 right), and bits 16, 32
        // and 64 hold the vertical mode (top, middle, bottom).
        int alignX = this.alignment & 7;
        int alignY = this.alignment & 112;
        Font font = new Font(this.font);
        font.setScale(this.scale);
        // Height of the tallest font on the current line, which starts at the base size.
        int maxHeight = this.font.getPixelSize();
        float offsetY = 0.0f;
        float offsetX = 0.0f;
        int lineStart = 0;
        this.maxLineWidth = 0.0f;
        // Tag parsing and the word lookahead both work on this converted string, in which every
        // <br> has already become a newline.
        String text = StringUtil.replaceAll(Language.convert(this.text), "<br>", "\n");
        boolean newRun = true;
        boolean newWord = true;
        TextRun run = null;
        FastVector runCache = new FastVector();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<') {
                int close = text.indexOf(62, i);
                // A '<' with no later '>' is laid out as an ordinary character.
                if (close != -1) {
                    if (close - i > 32) {
                        // an overlong tag drops its '<'
                        continue;
                    }
                    String tag = text.substring(i, close + 1);
                    int tagIndex = -1;
                    for (int t = 0; t < TAGS.length; t++) {
                        // Closing tags must match exactly. Opening tags match on their prefix up
                        // to '=', so "<co=ff0000>" matches "<co=>".
                        if (TAGS[t].compareTo(tag) == 0 || TAGS[t].indexOf('=') != -1 && tag.indexOf('=') != -1 && tag.startsWith(TAGS[t].substring(0, TAGS[t].indexOf('=') + 1))) {
                            tagIndex = t;
                            break;
                        }
                    }
                    // A tag that matches nothing, such as "<b>", falls through and is laid out as
                    // visible text.
                    if (tagIndex != -1) {
                        int decimalValue = 0;
                        int hexValue = 0;
                        String arg = "";
                        if (tag.indexOf('=') != -1) {
                            // Both parses are attempted and a failure leaves its value at 0. For
                            // example "<si=12>" gives a decimalValue of 12 and a hexValue of 18.
                            arg = tag.substring(tag.indexOf('=') + 1, tag.length() - 1);
                            try {
                                decimalValue = Integer.parseInt(arg);
                            } catch (Exception e) {
                            }
                            try {
                                hexValue = Integer.parseInt(arg, 16);
                            } catch (Exception e2) {
                            }
                            // color given as "r,g,b"
                            if (tagIndex == 0 && hexValue == 0 && arg.indexOf(44) != -1) {
                                // A comma makes the hex parse fail, so "255,128,0" gives 0xFF8000
                                // here. A part that fails to parse stops the parts after it but
                                // keeps those already combined.
                                try {
                                    String[] nums = StringUtil.split(arg, ",");
                                    if (nums.length > 0) {
                                        hexValue |= Integer.parseInt(nums[0]) << 16;
                                    }
                                    if (1 < nums.length) {
                                        hexValue |= Integer.parseInt(nums[1]) << 8;
                                    }
                                    if (2 < nums.length) {
                                        hexValue |= Integer.parseInt(nums[2]) << 0;
                                    }
                                } catch (Exception e3) {
                                }
                            }
                        }
                        if (tagIndex == 0) {
                            // Only the low 24 bits are used, so "<co=ff0000>" gives red.
                            color = Graphics.rgb((hexValue >> 16) & 255, (hexValue >> 8) & 255, (hexValue >> 0) & 255);
                        } else if (tagIndex == 1) {
                            color = this.color;
                        } else if (tagIndex == 2) {
                            // The line height only grows inside a line, so a size tag mid-line
                            // makes the whole line taller.
                            font.setSize(decimalValue);
                            if (maxHeight < font.getPixelSize()) {
                                maxHeight = font.getPixelSize();
                            }
                        } else if (tagIndex == 3) {
                            font.setSize(this.font.getSizeIndex());
                            if (maxHeight < font.getPixelSize()) {
                                maxHeight = font.getPixelSize();
                            }
                        } else if (tagIndex == 4) {
                            font.setStyle(decimalValue);
                        } else if (tagIndex == 5) {
                            font.setStyle(this.font.getStyleIndex());
                        } else if (tagIndex == 6) {
                            blinkPeriod = decimalValue;
                        } else if (tagIndex == 7) {
                            blinkPeriod = 0;
                        } else if (tagIndex == 8) {
                            // The letters are checked in this order, so the later one wins:
                            // "<po=lr>" gives right alignment.
                            if (arg.indexOf('l') != -1) {
                                alignX = 1;
                            }
                            if (arg.indexOf('c') != -1) {
                                alignX = 2;
                            }
                            if (arg.indexOf('r') != -1) {
                                alignX = 4;
                            }
                            if (arg.indexOf('t') != -1) {
                                alignY = 16;
                            }
                            if (arg.indexOf('m') != -1) {
                                alignY = 32;
                            }
                            if (arg.indexOf('b') != -1) {
                                alignY = 64;
                            }
                            // Vertical offset restarts at 0, so the lines that follow are stacked
                            // from the top again.
                            offsetY = 0.0f;
                        }
                        // Any recognised tag ends the current run, so the next visible character
                        // starts a new TextRun with the new state. Setting i to close lets the
                        // loop step past the '>'.
                        newRun = true;
                        i = close;
                        continue;
                    }
                }
            }
            float charWidth = 0.0f;
            // Newline and carriage return have zero width and never join a run.
            if (c != '\n' && c != '\r') {
                if (run != null && !newRun) {
                    // The width is taken as the run's width with the character minus its width
                    // without it, so spacing that depends on neighbouring characters is included.
                    // A character that opens a new run (another font after a tag) is measured alone.
                    charWidth = font.measureWidth(run.text + c) - run.width;
                } else {
                    charWidth = font.measureWidth(String.valueOf(c));
                }
            }
            boolean wasNewLine = c == '\n';
            // A single character that would overflow closes the line before it is placed, which
            // also breaks words longer than the box.
            if (!wasNewLine && this.boxWidth != -1.0f && offsetX + charWidth > this.boxWidth - 0.0f) {
                if (this.punctuationHang && (c == 12290 || c == 12289)) {
                    charWidth = 0.0f;
                } else {
                    wasNewLine = true;
                }
            }
            // wrap whole words when the language separates them by spaces
            if (!Language.isJapanese() && newWord && c != ' ') {
                // Looks ahead to the next space or line break to measure the whole word before
                // placing its first character.
                int wordEnd = i;
                while (wordEnd < text.length()) {
                    char nextChar = text.charAt(wordEnd);
                    if (nextChar == ' ' || nextChar == '\n' || text.startsWith("<br>", wordEnd)) {
                        break;
                    }
                    wordEnd++;
                }
                if (wordEnd - i > 0) {
                    float wordWidth = 0.0f;
                    int w = i;
                    while (w < wordEnd) {
                        char ch = text.charAt(w);
                        if (ch != '<' || (!text.startsWith("<co=", w) && !text.startsWith("<si=", w) && !text.startsWith("<st=", w) && !text.startsWith("<po=", w) && !text.startsWith("<bl=", w) && !text.startsWith("</", w) && !text.startsWith("<br>", w))) {
                            // Sums the widths of single characters and skips known tags, so the
                            // result can differ slightly from measuring the characters as one run.
                            wordWidth += font.measureWidth(String.valueOf(ch));
                            w++;
                        } else {
                            int close = text.indexOf(62, w + 1);
                            if (close == -1) {
                                wordWidth += font.measureWidth(String.valueOf(ch));
                                w++;
                            } else {
                                w = close + 1;
                            }
                        }
                    }
                    // A word that does not fit in the space left on the line moves as a whole to
                    // the next line.
                    if (this.boxWidth != -1.0f && offsetX + wordWidth > this.boxWidth - 0.0f) {
                        wasNewLine = true;
                    }
                }
                newWord = false;
            }
            if (!Language.isJapanese() && c == ' ') {
                newWord = true;
                // A space at a wrap point gets zero width, so it opens no run and the new line
                // does not start with a space.
                if (wasNewLine) {
                    charWidth = 0.0f;
                }
            }
            // Closing a line. Example for centring: with a box width of 200 and a line width of
            // 120, lineX = 100 - 60 = 40. When unbounded, lineX = -60, so the line is centred on
            // x.
            if (wasNewLine) {
                float lineX = 0.0f;
                if (alignX == 2) {
                    if (this.boxWidth == -1.0f) {
                        lineX = 0.0f - offsetX / 2.0f;
                    } else {
                        lineX = 0.0f + (this.boxWidth - 0.0f) / 2.0f - offsetX / 2.0f;
                    }
                }
                if (alignX == 4) {
                    if (this.boxWidth == -1.0f) {
                        lineX -= offsetX;
                    } else {
                        lineX = this.boxWidth - offsetX;
                    }
                }
                for (; lineStart < runCache.size(); lineStart++) {
                    TextRun textRun = (TextRun) runCache.get(lineStart);
                    textRun.x = lineX;
                    // Centres each run in the line height using integer division: with maxHeight
                    // 24 and a run font of 16, y = 4 + offsetY.
                    textRun.y = (maxHeight - textRun.font.getPixelSize()) / 2 + offsetY;
                    lineX += textRun.width;
                }
                lineStart = runCache.size();
                // The next line starts lineSpacing plus the tallest font below this one, and its
                // height resets to the current font's size.
                offsetY += this.lineSpacing + maxHeight;
                maxHeight = font.getPixelSize();
                newRun = true;
                offsetX = 0.0f;
            }
            // Zero-width characters never open a run, so no empty runs are created.
            if (charWidth > 0.0f && newRun) {
                run = new TextRun(font, color, blinkPeriod);
                runCache.add(run);
                newRun = false;
            }
            if (charWidth > 0.0f) {
                float width = font.measureWidth(run.text + c) - run.width;
                run.text += c;
                run.width += width;
                offsetX += width;
                if (this.maxLineWidth < offsetX) {
                    this.maxLineWidth = offsetX;
                }
            }
        }
        // The last line is closed here. offsetY gets no lineSpacing added, so it ends up as the
        // total text height.
        if (lineStart < runCache.size()) {
            float lineX = 0.0f;
            if (alignX == 2) {
                if (this.boxWidth == -1.0f) {
                    lineX = 0.0f - offsetX / 2.0f;
                } else {
                    lineX = 0.0f + (this.boxWidth - 0.0f) / 2.0f - offsetX / 2.0f;
                }
            }
            if (alignX == 4) {
                if (this.boxWidth == -1.0f) {
                    lineX -= offsetX;
                } else {
                    lineX = this.boxWidth - offsetX;
                }
            }
            for (; lineStart < runCache.size(); lineStart++) {
                TextRun textRun = (TextRun) runCache.get(lineStart);
                textRun.x = lineX;
                textRun.y = (maxHeight - textRun.font.getPixelSize()) / 2 + offsetY;
                lineX += textRun.width;
            }
            offsetY += maxHeight;
        }
        // Example: middle alignment with a box height of 100 and text height of 60 gives drawY 20.
        // When unbounded, the anchor point becomes the centre or the bottom of the text.
        float drawY = 0.0f;
        if (alignY == 32) {
            if (this.boxHeight == -1.0f) {
                drawY = -offsetY / 2.0f;
            } else {
                drawY = (this.boxHeight - offsetY) / 2.0f;
            }
        } else if (alignY == 64) {
            if (this.boxHeight == -1.0f) {
                drawY = -offsetY;
            } else {
                drawY = this.boxHeight - offsetY;
            }
        }
        // In a box the text never rises above the top, so text that overflows is cut off at the
        // bottom by the clip.
        if (this.boxHeight != -1.0f && drawY < 0.0f) {
            drawY = 0.0f;
        }
        this.runs = new TextRun[runCache.size()];
        for (int i = 0; i < this.runs.length; i++) {
            this.runs[i] = (TextRun) runCache.get(i);
            this.runs[i].y += drawY;
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void setSize(float width, float height) {
        this.boxWidth = width;
        this.boxHeight = height;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * The box size and colour must be set before calling this, because only setText lays out
     * again. It also resets the reveal to nothing shown.
     */
    public final void setText(String text) {
        this.text = text == null ? "" : text;
        this.textHash = this.text.hashCode();
        this.revealCount = 0;
        layoutText();
        // Copied before shrinking and restored at the end, so this.font keeps the original size
        // and only the runs carry the reduced fonts.
        Font oldFont = new Font(this.font);
        if (this.autoShrink && this.boxHeight > 0.0f) {
            // Lowers the size by one pixel and lays out again until the height is within
            // boxHeight+1, stopping at size 3.
            while (this.boxHeight + 1.0f < getTextHeight()) {
                int size = this.font.getPixelSize() - 1;
                this.font.setSize(size);
                layoutText();
                if (size == 3) {
                    break;
                }
            }
            // If the text still does not fit at the smallest size, the box grows to the text
            // height.
            if (this.boxHeight < getTextHeight()) {
                this.boxHeight = getTextHeight();
            }
        }
        this.charCount = 0;
        for (int i = 0; i < this.runs.length; i++) {
            this.charCount += this.runs[i].text.length();
        }
        this.font = oldFont;
    }

    public final void draw(Graphics g, float x, float y) {
        drawWithOffset(g, x, y, 0);
    }

    /**
     * offsetY moves the text up by that many pixels inside the clip, allowing scrolling.
     */
    public final void drawWithOffset(Graphics g, float x, float y, int offsetY) {
        if (g.getScale() != this.scale) {
            this.scale = g.getScale();
            layoutText();
        }
        int shift = 0;
        if (!Language.isJapanese() && 0.0f < this.boxHeight) {
            // For non-Japanese text in a box, the clip is 2 pixels taller than the box.
            shift = 2;
        }
        // Draws a red double frame when the shrinking went below minFontSize, judged by the first
        // run's font compared with the base font.
        if (this.minFontSize != 0 && this.autoShrink && this.boxWidth != -1.0f && this.boxHeight != -1.0f) {
            int minSize = this.minFontSize == -1 ? this.font.getPixelSize() : this.minFontSize;
            int firstRunSize = this.runs.length > 0 ? this.runs[0].font.getPixelSize() : -1;
            if (firstRunSize != -1 && firstRunSize != this.font.getPixelSize() && firstRunSize < minSize) {
                g.setRgbColor(255, 0, 0);
                g.drawRect(x - 2.0f, y - 2.0f, this.boxWidth + 4.0f, this.boxHeight + 4.0f);
                g.drawRect(x - 3.0f, y - 3.0f, this.boxWidth + 6.0f, this.boxHeight + 6.0f);
            }
        }
        if (this.boxWidth != -1.0f) {
            g.setClip(x, y, this.boxWidth, shift + this.boxHeight);
        }
        // Whole characters to show: a revealCount of 4500 gives 4.
        int chars = this.revealCount / 1000;
        int i = 0;
        while (i < this.runs.length && chars > 0) {
            TextRun run = this.runs[i];
            float drawY = y - offsetY;
            float height = this.boxHeight;
            int drawLength = chars > run.text.length() ? run.text.length() : chars;
            // A blinking run is visible in the first half of its 2*period cycle: with a period of
            // 10, frames 0–9 are drawn and 10–19 are hidden. A hidden run still uses up its share
            // of the revealed characters.
            if (run.blinkPeriod <= 0 || run.blinkFrame < run.blinkPeriod) {
                if (chars != 0) {
                    if (height == -1.0f) {
                        g.setColor(run.color);
                        // Only the last partly revealed run is cut short with substring.
                        if (chars >= run.text.length()) {
                            run.font.drawString(g, run.text, x + run.x, drawY + run.y);
                        } else {
                            run.font.drawString(g, run.text.substring(0, chars), x + run.x, drawY + run.y);
                        }
                    } else if (!(run.y + drawY + run.font.getPixelSize() < y)) {
                        if (!(height + y < run.y + drawY)) {
                            g.setColor(run.color);
                            if (chars >= run.text.length()) {
                                run.font.drawString(g, run.text, x + run.x, drawY + run.y);
                            } else {
                                run.font.drawString(g, run.text.substring(0, chars), x + run.x, drawY + run.y);
                            }
                        }
                    }
                }
            }
            chars -= drawLength;
            i++;
        }
        if (this.boxWidth != -1.0f) {
            g.resetClip();
        }
    }

    /**
     * Bottom edge of the lowest non-empty run. Adding 0.9 before truncating rounds 23.2 up to 24
     * but leaves 23.05 at 23.
     */
    public final int getTextHeight() {
        float height = 0.0f;
        for (int i = 0; i < this.runs.length; i++) {
            TextRun run = this.runs[i];
            if (run.text.length() != 0 && run.y + run.font.getPixelSize() > height) {
                height = run.y + run.font.getPixelSize();
            }
        }
        return (int) (0.9f + height);
    }

    public final void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public final void advanceReveal() {
        // The count stops at charCount*1000, so isRevealed becomes true once every placed
        // character is shown.
        this.revealCount += this.revealStep;
        if (this.revealCount > this.charCount * 1000) {
            this.revealCount = this.charCount * 1000;
        }
        for (int i = 0; i < this.runs.length; i++) {
            if (this.runs[i].blinkPeriod > 0) {
                // Cycles through 0 to 2*period-1, which drawWithOffset splits into a visible half
                // and a hidden half.
                this.runs[i].blinkFrame = (this.runs[i].blinkFrame + 1) % (this.runs[i].blinkPeriod * 2);
            }
        }
    }

    public final void setFastRevealSpeed() {
        // Gives 3000, or 4500 for non-Japanese text: three or four and a half characters per call.
        this.revealStep = 3000;
        if (!Language.isJapanese()) {
            this.revealStep = (this.revealStep * 3) / 2;
        }
    }

    public final void setAlignment() {
        // 34 is 32|2, which means middle and centre. It takes effect at the next setText.
        this.alignment = 34;
    }

    public final void revealAll() {
        // Uses charCount, so it must come after setText to reveal the new text.
        this.revealCount = this.charCount * 1000;
    }

    public final boolean isRevealed() {
        // A revealCount of -1 also counts as fully revealed.
        return this.revealCount == -1 || this.revealCount >= this.charCount * 1000;
    }
}

/*
 * Font wraps an Android Paint that it sets up from three small index tables (size, style and
 * face), and it measures text widths for layout. Each instance owns its Paint. The width buffer,
 * the first-built typeface and the kana width probe result are static and shared by every
 * instance. init runs a probe once to check whether the monospace face gives full-width kana 12
 * pixels and half-width glyphs 6 pixels at the base size. The result picks the face that later
 * fonts start with, and whether setSize switches faces by pixel size.
 */
package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import ralrarex.android.util.Language;

public class Font {
	
    /**
     * Pixel sizes by size index; setSize treats any index past the end as a raw pixel size.
     */
    private static final int[] sizes = {12, 24, 30};
    private static final int[] halfSizes = {6, 12, 15};
	
    /**
     * Style index 0, 1 or 2 selects normal, bold or italic.
     */
    private static final int[] styleValues =
    {
        Typeface.NORMAL,
        Typeface.BOLD,
        Typeface.ITALIC 
    };
	
    /**
     * Face index 0 and 1 are monospace and 2 is sans serif; measureWidth snaps glyph widths only
     * for faces other than 2.
     */
    private static final Typeface[] typefaces = 
    {
        Typeface.MONOSPACE,
        Typeface.MONOSPACE,
        Typeface.SANS_SERIF 
    };
	
    /**
     * Scratch array for getTextWidths, shared by all instances and replaced by a larger one when a
     * converted string is longer.
     */
    private static float[] widthBuffer = new float[1024]; 
    private int sizeIndex; 
    private int styleIndex; 
    private int faceIndex; 
    private int pixelSize; 
    private Paint paint; 
    /**
     * Scale factor (percent / 100), read only by the sans serif measuring path to match the
     * pixel-rounded size.
     */
    private float scale = 1.0f; 
    /**
     * Built by the first init and reused by later ones, so the first font's face and style decide
     * the typeface that each init-created font starts with.
     */
    private static Typeface sharedTypeface = null; 
	
    /**
     * -1 until the first monospace init runs the probe; 0 means the widths did not match and fonts
     * use sans serif; 1 means they matched and setSize picks the face by pixel size.
     */
    private static int kanaWidthMode = -1; 
	
    public Font() {
        init();
    }
	
    /**
     * Gets a fresh Paint. setSize runs before style and face are copied, so any face switch it
     * makes uses the default style, and the final setTypeface call replaces it.
     */
    public Font(Font font)
    {
        paint = new Paint();
        paint.setLinearText(true);
        setSize(font.sizeIndex);
        this.styleIndex = font.styleIndex;
        this.faceIndex = font.faceIndex;
        this.paint.setTypeface(Typeface.create(typefaces[this.faceIndex], styleValues[this.styleIndex]));
    }
	
    private float measureWidth(TextFormat format, String text) {
        float result = 0;
  
        if(text != null && this.paint != null)
        {
            // -1 marks that there is no temporary size change to undo.
            int previousSize = -1; 
  	
            // A per-call TextFormat size is honoured only outside Japanese mode and only when it
            // differs from the current index; the old index is restored after measuring.
            if(!Language.isJapanese() 
                    && format != null 
                    && format.getSize() != -1 
                    && format.getSize() != this.sizeIndex)
            {
                previousSize = this.sizeIndex;
                this.setSize(format.getSize());
            }
  
            String converted = null; 
  	
            if(this.faceIndex == 2)
            {
                converted = Language.convert(text);
  	        
                float origSize = this.paint.getTextSize();
                // Rounds the scaled size to whole pixels and converts it back, so the width
                // matches text drawn at that pixel size. For example, scale 1.5 and size 12 give
                // 18 / 1.5 + 0.01 = 12.01.
                this.paint.setTextSize((float)((int)(scale * origSize + 0.5F)) / scale + 0.01F);
                this.paint.setAntiAlias(true);
                result = this.paint.measureText(converted);
                this.paint.setAntiAlias(false);
                this.paint.setTextSize(origSize);
  	    }
            else
            {
  	        converted = Language.convert(text);
  	        if(widthBuffer.length < converted.length())
  	            widthBuffer = new float[converted.length()];
  	        int count = this.paint.getTextWidths(converted, widthBuffer);
  	        // Step in tenths of a pixel equal to half the pixel size, for example 60 at pixelSize
  	        // 12.
  	        int step = (int)((float)((int)((float)(pixelSize / 2.0D) * 10.0F + 0.01F)));
  	        float totalWidth = 0.0F;  
  		
  	        // round each glyph width to a multiple of half the pixel size (in tenths)
  	        for(int index = 0; index < count; ++index)
                {
  	            // Each glyph width in tenths, plus 5, is floored to a multiple of step: a glyph
  	            // 11.7 wide at size 12 gives (117 + 5) / 60 = 2, which is 120 tenths.
  	            totalWidth += (int)((float)((int)((widthBuffer[index] * 10.0F + 5.0F) / step)) * step);
                }
  		
                // Adding 9 tenths before the integer division rounds up to whole pixels, so 120
                // tenths gives 12 and 121 gives 13.
                totalWidth += 9.0F;
                result = (int)totalWidth / 10;
            }
  	
            // Restoring through setSize can also switch the face again when kanaWidthMode is 1.
            if(previousSize != -1)
            {
                this.setSize(previousSize);
            }
        }
  
        return result;
    }
	
    /**
     * Rebuilds the typeface only when the face changes, and keeps the current style.
     */
    private void setFace(int index) {
        if(this.faceIndex != index)
        {
            this.paint.setTypeface(Typeface.create(typefaces[index], styleValues[this.styleIndex]));
        }
  
        this.faceIndex = index;
    }
        
    public final int stringWidth(String str)
    {
        return this.stringWidth(null, str);
    }

    
    /**
     * Returns 0 for null text or after dispose; otherwise the measured width plus 0.01, truncated,
     * so a float just under an integer is not cut one pixel short.
     */
    public final int stringWidth(TextFormat textFormat, String str) {
        return str != null && this.paint != null?(int)(this.measureWidth(textFormat, str) + 0.01F):0;
    }
	
    /**
     * Starts at size index 0 (12 pixels). Japanese mode uses normal style and monospace unless the
     * probe already failed; other languages use bold sans serif.
     */
    protected final void init()
    {
        if(this.paint == null)
        {
            this.paint = new Paint();
        }
  
        this.paint.setLinearText(true);
        this.setSize(0);
        	
        if(Language.isJapanese())
        {
            this.styleIndex = 0;
  	
            if(kanaWidthMode == 0)
            {
                this.faceIndex = 2;
            }
            else
            {
                this.faceIndex = 0;
            }
        }
        else
        {
            this.styleIndex = 1;
            this.faceIndex = 2;
        }
  
        if(sharedTypeface == null)
        {
            sharedTypeface = Typeface.create(typefaces[this.faceIndex], styleValues[this.styleIndex]);
        }
        this.paint.setTypeface(sharedTypeface);
  
        // check once whether the monospace face gives full and half width glyphs their expected widths
        if(this.faceIndex == 0 && kanaWidthMode == -1)
        {
            // The probe runs while kanaWidthMode is still -1, so setSize cannot switch faces and
            // the widths come from the monospace rounding path at size 12.
            boolean mismatch;
            mismatch = true;
  	
            if(this.stringWidth(null, "\u3043") == 12 && this.stringWidth(null, "\u30c8") == 12)
            {
                if(this.stringWidth(null, ".") == 6 && this.stringWidth(null, "\uff72") == 6)
                {
                    mismatch = false;
                }
            }
  	
            if(mismatch)
            {
                kanaWidthMode = 0;
            }
            else
            {
                kanaWidthMode = 1;
            }
  	
            // On a mismatch, this font and the shared typeface move to sans serif, so later inits
            // that read kanaWidthMode 0 also start there.
            if(kanaWidthMode == 0)
            {
                this.faceIndex = 2;
                sharedTypeface = Typeface.create(typefaces[this.faceIndex], styleValues[this.styleIndex]);
                this.paint.setTypeface(sharedTypeface);
            }
        }
    }

    
    /**
     * Takes a percentage, for example 150 for a scale of 1.5.
     */
    public final void setScale(float percent) {
        scale = percent / 100.0f;
        paint.setTextSize(pixelSize * scale / scale);
    }
    
    /**
     * Index 0 to 2 maps through sizes and larger values are pixel sizes: 2 gives 30 and 40 gives
     * 40. With kanaWidthMode 1, sizes under 12 use sans serif and the rest use monospace.
     */
    public final void setSize(int index)
    {
        pixelSize = index;
        sizeIndex = index;
        
        if(sizeIndex < sizes.length)
        {
            pixelSize = sizes[index];
        }
        
        paint.setTextSize(pixelSize);

        if(kanaWidthMode == 1)
        {
	    if(pixelSize < 12)
            {
                this.setFace(2);
  	    }
            else
            {
                this.setFace(0);
            }
        }
    }
    
    /**
     * Copies the indices, the scale and all Paint settings into this font's existing Paint.
     */
    public final void copyFrom(Font font) {
        sizeIndex = font.sizeIndex;
        styleIndex = font.styleIndex;
        faceIndex = font.faceIndex;
        pixelSize = font.pixelSize;
        scale = font.scale;
        paint.set(font.paint);
    }

    /**
     * Draws with this font, then puts the previous font of graphics back.
     */
    public final void drawString(Graphics graphics, String str, float posX, float posY) {
        Font previous = graphics.getFont();
        graphics.setFont(this);
        graphics.drawString(str, posX, posY);
        graphics.setFont(previous);
    }
    
    public final float measureWidth(String str)
    {
        return this.measureWidth(null, str);
    }
        
    public final Object getPaint()
    {
        return this.paint;
    }
	
    /**
     * Rebuilds the typeface only when the style index changes; style must be 0 to 2 to index
     * styleValues.
     */
    public final void setStyle(int style)
    {
        if(this.styleIndex != style)
        {
            this.paint.setTypeface(Typeface.create(typefaces[this.faceIndex], styleValues[style]));
        }
  
        this.styleIndex = style;
    }
	
    public final int getSizeIndex()
    {
        return this.sizeIndex;
    }
	
    public final int getStyleIndex()
    {
        return this.styleIndex;
    }
	
    public final int getFaceIndex()
    {
        return this.faceIndex;
    }
      
    public final int getPixelSize()
    {
        return this.pixelSize;
    }
        
    public final float getHalfSize()
    {
        return this.pixelSize / 2.0F;
    }
	
    /**
     * After this, both width methods return 0; calling init again creates a new Paint.
     */
    public final void dispose()
    {
        this.paint = null;
    }
    
}

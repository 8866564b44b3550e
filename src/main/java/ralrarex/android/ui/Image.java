/*
 * Image holds a bitmap for drawing. When loadFrames is called, it also holds a packed table of
 * seven-value tile parts and a color table read from a binary stream. Bitmaps come from a path, a
 * byte array or a blank scaled allocation. Path and byte images decode lazily in ensureLoaded,
 * join a static cache, and can be unloaded and reloaded when the cache exceeds its count or pixel
 * limits. Each bitmap allocation retries through recoverFromOom, which frees more memory on each
 * attempt before giving up. Several lookups return static buffers created in the static block, so
 * callers must read a result before the next call.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import ralrarex.android.io.Storage;
import ralrarex.android.math.RalrarexMath;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.util.FastVector;
import ralrarex.android.util.StreamUtil;
import ralrarex.common.cfg.Config;

public class Image {
	
    /**
     * Leading byte of the frame stream; -1 selects the cell list form and any other value selects
     * the row and column grid.
     */
    protected byte mode; 
    protected byte flags; 
    public byte[] data; 
    
    /**
     * Four bytes per cell color; a first byte of -1 means the color is in extraColors at the index
     * held in the second byte.
     */
    protected byte[] colorTable; 
    /**
     * Parts whose seven values fit in bytes, stored as seven bytes per part.
     */
    protected byte[] frameData; 
    /**
     * Parts that need shorts, seven shorts per part; indices into this table carry bit 15.
     */
    protected short[] frameShortData; 
    protected short[] extraColors; 
    /**
     * Slot table with cellStride entries per cell and -1 for an empty slot; replaced by compactMap
     * when every index is below 127.
     */
    protected short[] indexMap; 
    protected byte[] compactMap; 
    /**
     * Logical size; for createImage this is the requested size, not the bitmap size.
     */
    protected int width; 
    protected int height; 
    protected int columns; 
    protected int rows; 
    /**
     * Largest part count of any cell, at least 1, which is the number of slots reserved per cell.
     */
    protected int cellStride; 
    public int frameRate; 
    protected String path; 
    protected String label; 
    protected int spare;
    protected Image[] subImages; 
    protected boolean flipped; 
    /**
     * Size of the allocated bitmap after scaling, set by createImage.
     */
    private int originalWidth; 
    private int originalHeight; 
    private int scalePercent;
    /**
     * Set to Config.versionCode when decoded; eviction compares it with the current value.
     */
    protected int lastUsed;
    protected int spareCount; 
    protected String alphaPath; 
    protected Bitmap bitmap; 
    protected Bitmap alphaBitmap; 
    protected int[] pixelMap; 
    /**
     * Sum of width * height over images decoded by ensureLoaded and not yet unloaded.
     */
    protected static int totalPixels; 
    /**
     * Cache limits; a value of zero or less disables that limit.
     */
    protected static int maxCount; 
    protected static int maxPixels; 
    protected static FastVector cache; 
    protected static Vector<Image> allImages; 
    private static boolean oomRecovery;
    
    /**
     * Shared output of getMaskedBitmap, grown as needed and overwritten on each call.
     */
    private static Bitmap scratchBitmap; 
    private static int[] scratchPixels; 
    private static int[] frameInfo; 
    private static int[] colorBuffer; 
    private static int[] tableBuffer; 
    private static int[] sizeBuffer; 
	
    /**
     * Records where to load from; the size stays 240 x 240 until ensureLoaded decodes the file.
     */
    public Image(String imgPath, String alphaImgPath)
    {
    	bitmap = null;
    	frameRate = 0;
    	pixelMap = null;
    	label = "";
    	
    	path = imgPath;
    	width = 240;
    	height = 240;
    	scalePercent = 100;
    	alphaPath = alphaImgPath;
    }
	
    /**
     * Reads the size from the GIF, PNG or JPEG header without decoding; other formats give 0 x 0.
     */
    public Image(byte[] data)
    {
    	bitmap = null;
    	frameRate = 0;
    	pixelMap = null;
    	label = "";
    	
    	int[] dimens = readDimensions(data);
    	this.data = data;
    	width = dimens[0];
    	height = dimens[1];
    	scalePercent = 100;
    }

    /**
     * Used for blank and directly decoded bitmaps, which have no path or data, so unload leaves
     * them alone.
     */
    private Image(Bitmap bitmap)
    {
    	frameRate = 0;
    	pixelMap = null;
    	label = "";
    	
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        scalePercent = 100;
    }
    
    /**
     * Reads either stream form into per-cell slots and sorts each seven-value part into frameData
     * or frameShortData. Parts are never merged, so two equal parts get separate entries.
     */
    private void readFrames(InputStream stream, Image[] subImages) throws IOException
    {
    	this.subImages = subImages;
        colorTable = null;
        Vector byteFrames = new Vector(); 
        Vector shortFrames = new Vector(); 
        mode = StreamUtil.readByte(stream);
        int maxIndex;

        if(mode == -1)
        {
            flags = -1;
            cellStride = 1;
            
            // The cell count and each part count are single bytes.
            byte cellCount = StreamUtil.readByte(stream); 
            short[][] cells = new short[cellCount][]; 
            colorTable = new byte[cellCount * 4];
            Vector wideColors = null; 
  	
            int j, partCount;
            
            for(j = 0; j < cells.length; ++j) {
                partCount = StreamUtil.readByte(stream);
                short[] color = new short[4]; 
                boolean wide = false; 
  		
                int component;
                
                for(component = 0; component < color.length; ++component)
                {
                    color[component] = (short)(StreamUtil.readByte(stream) & 255);
  		    
                    if(color[component] > 255)
                    {
                        wide = true;
                    }
                }
  		
                // Colors whose first component is 255 go to extraColors, because a stored byte of
                // 255 would read back as the -1 redirect marker.
                if(!wide && color[0] != 255)
                {
                    for(component = 0; component < color.length; ++component)
                    {
                        colorTable[j * 4 + component] = (byte)color[component];
                    }
                }
                else
                {
                    // stored separately; the table entry holds -1 and the index into extraColors
                    if(wideColors == null)
                    {
                        wideColors = new Vector();
                    }
  		    
                    wideColors.addElement(color);
                    colorTable[j * 4 + 0] = -1;
                    colorTable[j * 4 + 1] = (byte)(wideColors.size() - 1);
                }
  		
                cells[j] = new short[partCount * 7];
  		
                for(component = 0; component < cells[j].length; ++component)
                {
                    cells[j][component] = StreamUtil.readShort(stream);
                }
  		
                // cellStride grows to the largest part count seen.
                if(cellStride < partCount)
                {
                    cellStride = partCount;
                }
            }
            
            if(wideColors != null) {
                extraColors = new short[wideColors.size() * 4]; 
  		
                for(int k = 0; k < wideColors.size(); ++k)
                {
                    System.arraycopy(wideColors.elementAt(k), 0, extraColors, k * 4, 4);
                }
            }
  	
            indexMap = new short[cells.length * cellStride];
            maxIndex = 0; 
  	
            for(int cell = 0; cell < cells.length; ++cell)
            {
                short[] parts = cells[cell];
                int pos;
  		
                for(pos = 0; pos < cellStride; ++pos)
                {
                    indexMap[cellStride * cell + pos] = -1;
                }
  		
                pos = 0;
  		
                for(int slot = 0; pos < parts.length; pos += 7)
                {
                    // The first value is compared signed (-128 to 127) and the rest unsigned (0 to
                    // 255). For example, the part 3, 10, 20, 300, 0, 0, 0 fails the check, goes to
                    // the short table and gets bit 15 set in its slot.
                    byte[] part = new byte[7];
  			
                    short index; 
                    for(index = 0; index < part.length; ++index)
                    {
                        part[index] = (byte)parts[pos + index];
                    }
  			
                    // parts that fit in bytes go to frameData, the rest to frameShortData (high bit set)
                    if(part[0] == parts[pos + 0]
                    && (part[1] & 255) == parts[pos + 1]
                    && (part[2] & 255) == parts[pos + 2]
                    && (part[3] & 255) == parts[pos + 3]
                    && (part[4] & 255) == parts[pos + 4]
                    && (part[5] & 255) == parts[pos + 5]
                    && (part[6] & 255) == parts[pos + 6])
                    {
                        byteFrames.addElement(part);
                        index = (short)(byteFrames.size() - 1);
  			    
                        // maxIndex is the largest index in either table, and it decides whether
                        // the compact map can hold every slot.
                        if(maxIndex < index)
                        {
                            maxIndex = index;
                        }
                    }
                    else
                    {
                        shortFrames.addElement(Arrays.copyOfRange(parts, pos, pos + 7));
                        index = (short)(shortFrames.size() - 1);
  			    
                        if(maxIndex < index)
                        {
                            maxIndex = index;
                        }
  			    
                        index = (short)(index | Short.MIN_VALUE);
                    }
  			
                    indexMap[cellStride * cell + slot] = index;
                    ++slot;
                }
  		
                cells[cell] = null;
            }
  		
        } else {
        	
            // Grid form: flags, columns and rows bytes, then for each row and column a part count
            // followed by its parts.
            flags = StreamUtil.readByte(stream);
            columns = StreamUtil.readByte(stream);
            rows = StreamUtil.readByte(stream);
            cellStride = 1;
            
            // Builds a rows x columns array of short arrays through reflection.
            short[][][] grid = (short[][][])Array.newInstance(short[].class, new int[]{rows, columns}); 
  	
            int row;
            
            for(row = 0; row < grid.length; ++row)
            {
                for(int column = 0; column < grid[row].length; ++column)
                {
                    byte partCount = StreamUtil.readByte(stream); 
                    grid[row][column] = new short[partCount * 7];
                    short[] parts = grid[row][column];
  		    
                    int k; 
                    for(k = 0; k < parts.length; ++k)
                    {
                        parts[k] = StreamUtil.readShort(stream);
                    }
  		    
                    if(cellStride < partCount)
                    {
                        cellStride = partCount;
                    }
                }
            }
  	
            indexMap = new short[rows * columns * cellStride];
            maxIndex = 0;
  	
            int column;
            
            for(row = 0; row < grid.length; ++row)
            {
                for(column = 0; column < grid[row].length; ++column)
                {
                    short[] parts = grid[row][column];
                    int pos;
  		    
                    for(pos = 0; pos < cellStride; ++pos)
                    {
                        // The slot address is (columns * row + column) * cellStride + slot, the
                        // same formula that getTileInfo uses.
                        indexMap[(columns * row + column) * cellStride + pos] = -1;
                    }
  		    
                    pos = 0;
                    int slot = 0; 
  		    
                    while(pos < parts.length)
                    {
                        byte[] part = new byte[7];
  			
                        short index; 
                        for(index = 0; index < part.length; ++index)
                        {
                            part[index] = (byte)parts[pos + index];
                        }
  			
                        if(part[0] == parts[pos + 0]
                        && (part[1] & 255) == parts[pos + 1]
                        && (part[2] & 255) == parts[pos + 2]
                        && (part[3] & 255) == parts[pos + 3]
                        && (part[4] & 255) == parts[pos + 4]
                        && (part[5] & 255) == parts[pos + 5]
                        && (part[6] & 255) == parts[pos + 6])
                        {
                            byteFrames.addElement(part);
                            index = (short)(byteFrames.size() - 1);
  			    
                            if(maxIndex < index)
                            {
                                maxIndex = index;
                            }
                        }
                        else
                        {
                            shortFrames.addElement(Arrays.copyOfRange(parts, pos, pos + 7));
                            index = (short)(shortFrames.size() - 1);
  			    
                            if(maxIndex < index)
                            {
                                maxIndex = index;
                            }
  			    
                            index = (short)(index | Short.MIN_VALUE);
                        }
  			
                        indexMap[(columns * row + column) * cellStride + slot] = index;
                        pos += 7;
                        ++slot;
                    }
  		    
                    grid[row][column] = null;
                }
            }
        }
  
        // small indices fit in a byte map: low 7 bits index, high bit selects the short table
        if(maxIndex < 127)
        {
            // 127 is excluded because a short-table index of 127 would pack to 0xFF, the empty
            // marker -1. For example, short index 5, stored as 0x8005, becomes the byte 0x85.
            compactMap = new byte[indexMap.length]; 
  	    
            for(int k = 0; k < compactMap.length; ++k)
            {
                if(indexMap[k] == -1)
                {
                    compactMap[k] = -1;
                }
                else
                {
                    compactMap[k] = (byte)(indexMap[k] & 127);
  		    
                    if((indexMap[k] & Short.MIN_VALUE) != 0)
                    {
                        compactMap[k] |= -128;
                    }
                }
            }
  	    
            // Only compactMap is kept after packing; getTileInfo checks it first.
            indexMap = null;
        }
  
        // A table stays null when no part went into it.
        if(byteFrames.size() > 0)
        {
            frameData = new byte[byteFrames.size() * 7];
  	    
            for(int k = 0; k < byteFrames.size(); ++k)
            {
                System.arraycopy(byteFrames.elementAt(k), 0, frameData, k * 7, 7);
            }
        }
  
        if(shortFrames.size() > 0)
        {
            frameShortData = new short[shortFrames.size() * 7];
  	    
            for(int k = 0; k < shortFrames.size(); ++k)
            {
                System.arraycopy(shortFrames.elementAt(k), 0, frameShortData, k * 7, 7);
            }
        }
        
        return;
    }

    /**
     * Blank RGB_565 image scaled by the application's scale percent.
     */
    public static Image createImage(int width, int height) {
        return createImage(width, height, true, Bitmap.Config.RGB_565);
    }
    
    /**
     * The bitmap is width * scale / 100 by height * scale / 100 in whole pixels. For example, 240
     * x 160 at 150 percent allocates 360 x 240; getWidth and getHeight still report 240 and 160,
     * and the original fields hold 360 and 240.
     */
    public static Image createImage(int width, int height, boolean scaled, Bitmap.Config config) {
    	Image image;
        IApplication application = IApplication.getInstance();
        int scale;
        byte fullScale = 100;
        
        if(scaled) {
        	scale = application.getScalePercent();
        } else {
        	scale = fullScale;
        }

        int attempt = 0;
        
        // Each failed allocation calls recoverFromOom with a rising attempt count; the loop ends
        // on success or when that call rethrows.
        while(true) {
            try {
                image = new Image(Bitmap.createBitmap(width * scale / fullScale, height * scale / fullScale, config));
                break;
            } catch (OutOfMemoryError e) {
                recoverFromOom(attempt, e);
                ++attempt;
            }
        }

        image.originalWidth = image.width;
        image.originalHeight = image.height;
        image.scalePercent = scale;
        image.width = width;
        image.height = height;
        return image;
    }
    
    public static Image decodeImage(byte[] bytes) {
        return decodeWithRetry(bytes);
    }

    /**
     * With recovery on, attempt 0 only runs the garbage collector, 1 also releases the surface
     * buffers, 2 recycles every alpha bitmap in allImages and empties it, and 3 or later rethrows.
     * With recovery off, attempts 0 to 2 only collect and 3 rethrows, so an allocation is tried at
     * most four times.
     */
    private static void recoverFromOom(int attempt, OutOfMemoryError error)
    {
        SurfaceManagerBase surfaceManager = Canvas.getInstance().getSurfaceManager();
  
        if(oomRecovery)
        {
            if(attempt != 0) {
            	if(attempt == 1) {
                    surfaceManager.releaseBuffers();
                } else if(attempt == 2) {
                    for(int k = allImages.size() - 1; k >= 0; --k) {
                        Image image = allImages.elementAt(k);
                        
                        if(image.alphaBitmap != null)
                        {
                            image.alphaBitmap.recycle();
                        }
                            
                        image.alphaBitmap = null;
                        allImages.removeElementAt(k);
                    }
                } else if(attempt >= 3) {
                    throw error;
                }
            }
        }
        else if(attempt != 0 && attempt >= 3)
        {
            throw error;
        }
  
        System.gc();
    }
	
    public static void setOomRecovery(boolean enabled)
    {
        oomRecovery = enabled;
    }
	
    /**
     * Overwrites the color table of GIF data in place with RGB triples from palette and returns
     * the same array. Non-GIF data, null input, or a GIF without a color table comes back
     * unchanged.
     */
    public static byte[] applyPalette(byte[] gifData, byte[] palette)
    {
        int[] tableInfo = null;
  
        if(palette != null && gifData != null)
        {
            int start = 0;
            int colorCount = palette.length / 3; 
  	
            if(palette != null && gifData != null)
            {
                // Checks the GIF signature bytes 71, 73, 70.
                if(gifData != null && gifData.length >= 4 && gifData[0] == 71 && gifData[1] == 73 && gifData[2] == 70)
                {
                    int flagsIndex = 10;
                    int pos = 13;
  		    
                    byte packed;
                    
                    // Bit 7 of the packed byte at offset 10 is the global color table flag, and
                    // that table starts at 13, after the header and screen descriptor. The low
                    // three bits n give the entry count through RalrarexMath.powerOfTwo(n + 1).
                    if((gifData[flagsIndex] >> 7 & 1) == 1)
                    {
                        // global color table right after the header
                        packed = gifData[flagsIndex];
                        tableInfo = tableBuffer;
                        tableInfo[0] = pos;
                        tableInfo[1] = RalrarexMath.powerOfTwo((packed & 7) + 1);
                    }
                    else
                    {
                        pos = 13;

                        // skip extension blocks until the first image descriptor
                        while(pos < gifData.length)
                        {
                            // Byte 44 starts an image descriptor, whose packed byte sits 9 bytes
                            // in, with a local table after its 10 bytes. Byte 33 starts an
                            // extension, skipped by its size byte plus 3, then a zero terminator.
                            // Any other byte ends the search.
                            packed = gifData[pos];
  					
                            if(packed == 44)
                            {
                                int descriptorFlags = pos + 9; 
                                
                                if((gifData[descriptorFlags] >> 7 & 1) == 1)
                                {
                                    pos += 10;
                                    tableInfo = tableBuffer;
                                    tableInfo[0] = pos;
                                    tableInfo[1] = RalrarexMath.powerOfTwo((gifData[descriptorFlags] & 7) + 1);
                                }
                                break;
                            } else if(packed != 33) {
  					break;
                            }
  				        
                            pos += gifData[pos + 2] + 3;
  				
                            if(gifData[pos] == 0)
                            {
                                ++pos;
                            }
                        }
                    } 		
                }

            }
  
            if(tableInfo != null)
            {
                // colorCount is clamped to the palette's entries and the table's entries. For
                // example, a 48-byte palette copies 16 colors, 48 bytes, into a 256-entry table at
                // its start.
                if(start + colorCount > palette.length / 3)
                {
                    colorCount = palette.length / 3 + start;
                }
  		
                if(start + colorCount > tableInfo[1])
                {
                    colorCount = tableInfo[1] + start;
                }
  		
                System.arraycopy(palette, start * 3, gifData, tableInfo[0] + start, colorCount * 3);
            }
        }

        return gifData;
    }

    public static Image createUnscaledImage(int width, int height)
    {
        return createImage(width, height, false, Bitmap.Config.RGB_565);
    }
    
    /**
     * Same retry scheme as createImage, wrapped around BitmapFactory.decodeByteArray.
     */
    public static Image decodeWithRetry(byte[] bytes)
    {
        int attempt = 0;
  
        while(true)
        {
            try
            {
                return new Image(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            catch(OutOfMemoryError e)
            {
                recoverFromOom(attempt, e);
                ++attempt;
            }
        }
    }
    
    /**
     * Fills the shared frameInfo with one part's seven values; byte-table values read the first
     * signed and the rest unsigned, matching how readFrames sorted them.
     */
    private int[] getFrameInfo(int table, int cellIndex)
    {
        int[] info = frameInfo; 
        int offset = cellIndex * 7;
  
        if(table == 0)
        {
            info[0] = this.frameData[offset + 0];
            info[1] = this.frameData[offset + 1] & 255;
            info[2] = this.frameData[offset + 2] & 255;
            info[3] = this.frameData[offset + 3] & 255;
            info[4] = this.frameData[offset + 4] & 255;
            info[5] = this.frameData[offset + 5] & 255;
            info[6] = this.frameData[offset + 6] & 255;
        }
        else
        {
            info[0] = this.frameShortData[offset + 0];
            info[1] = this.frameShortData[offset + 1];
            info[2] = this.frameShortData[offset + 2];
            info[3] = this.frameShortData[offset + 3];
            info[4] = this.frameShortData[offset + 4];
            info[5] = this.frameShortData[offset + 5];
            info[6] = this.frameShortData[offset + 6];
        }
  
        return info;
    }
    
    /**
     * Returns width in [0] and height in [1] in the shared sizeBuffer.
     */
    private static int[] readDimensions(byte[] data)
    {
        int pos = 2;
  
        sizeBuffer[1] = 0;
        sizeBuffer[0] = 0;
  
        // GIF
        if(data.length >= 3
        && data[0] == 71
        && data[1] == 73
        && data[2] == 70)
        {
            // GIF logical screen width and height, little-endian at offsets 6 to 9.
            sizeBuffer[0] = (data[6] & 255) << 0 | (data[7] & 255) << 8;
            sizeBuffer[1] = (data[8] & 255) << 0 | (data[9] & 255) << 8;
        } 
                
        // PNG
        else if(data.length >= 8
        && (data[0] & 255) == 137
        && data[1] == 80 
        && data[2] == 78 
        && data[3] == 71 
        && data[4] == 13 
        && data[5] == 10
        && data[6] == 26 
        && data[7] == 10)
        {
            // PNG IHDR width and height, big-endian at offsets 16 to 23, after the signature and
            // the first chunk's length and type.
            sizeBuffer[0] = (data[16] & 255) << 24 | 
                    (data[17] & 255) << 16 | 
                    (data[18] & 255) << 8  | 
                    (data[19] & 255) << 0;
  	    
            sizeBuffer[1] = (data[20] & 255) << 24 | 
                    (data[21] & 255) << 16 | 
                    (data[22] & 255) << 8  | 
                    (data[23] & 255) << 0;
        } 
                
        // JPG: walk the segments until the SOF0 (baseline) or SOF2 (progressive) marker
        else if(data.length >= 2
        && (data[0] & 255) == 255
        && (data[1] & 255) == 216) {
        	
            // pos starts at 2, past the start-of-image marker; each segment length counts its own
            // two bytes, so pos += length lands on the next marker.
            while(true) {
                int marker = (data[pos + 0] & 255) << 8 | (data[pos + 1] & 255); 
                pos += 2;
                int length = (data[pos + 0] & 255) << 8 | (data[pos + 1] & 255); 
  				
                if(marker == 0xFFC0 || marker == 0xFFC2) {
                    // After the length, SOF0 and SOF2 have 1 precision byte, then height and width,
                    // both big-endian.
                    sizeBuffer[1] = (data[pos + 3] & 255) << 8 | (data[pos + 4] & 255);
                    sizeBuffer[0] = (data[pos + 5] & 255) << 8 | (data[pos + 6] & 255);
                    return sizeBuffer;
                }
  				
                pos += length;
            }
        }

        return sizeBuffer;
    }
    
    public final Object getBitmap()
    {
        return this.bitmap;
    }
    
    public final void setLabel(String label)
    {
        this.label = label;
    }
    
    /**
     * Parses data through readFrames and closes the stream even when parsing throws.
     */
    public final void loadFrames(byte[] data, Image[] subImages) throws IOException
    {
        ByteArrayInputStream stream = null; 
  
        try
        {
            stream = new ByteArrayInputStream(data);
            readFrames(stream, subImages);
        }
        finally
        {
            if(stream != null)
            {
                stream.close();
            }
        }
    }
    
    /**
     * Returns the shared colorBuffer; for example, entry bytes -1, 2 read components 8 to 11 of
     * extraColors.
     */
    public final int[] getColorEntry(int index)
    {
        int[] colorData = colorBuffer; 
        int offset = index * 4;
  
        if(colorTable[offset + 0] != -1)
        {
            colorData[0] = colorTable[offset + 0] & 255;
            colorData[1] = colorTable[offset + 1] & 255;
            colorData[2] = colorTable[offset + 2] & 255;
            colorData[3] = colorTable[offset + 3] & 255;
        }
        else
        {
            int extraOffset = colorTable[offset + 1] * 4; 
            colorData[0] = extraColors[extraOffset + 0];
            colorData[1] = extraColors[extraOffset + 1];
            colorData[2] = extraColors[extraOffset + 2];
            colorData[3] = extraColors[extraOffset + 3];
        }
  
        return colorData;
    }
    
    /**
     * Example: columns 4, cellStride 2, row 1, column 2 and frame 1 read slot (4 * 1 + 2) * 2 + 1
     * = 13. Returns null for an empty slot or when no frames were loaded.
     */
    public final int[] getTileInfo(int column, int row, int frameIndex)
    {
        int table; 
        int cellIndex;
        
        if(compactMap != null)
        {
            byte packed = this.compactMap[(this.columns * row + column) * this.cellStride + frameIndex];
  	    
            if(packed != -1)
            {
                if((packed & -128) != 0)
                {
                    table = 1;
                }
                else
                {
                    table = 0;
                }
  		
  		cellIndex = packed & 127;
  		return this.getFrameInfo(table, cellIndex);
            }
        }
        else if(indexMap != null)
        {
            cellIndex = indexMap[(this.columns * row + column) * this.cellStride + frameIndex];
  	    
            if(cellIndex != -1)
            {
                if((cellIndex & Short.MIN_VALUE) != 0)
                {
                    table = 1;
                }
                else
                {
                    table = 0;
                }
  		
  		cellIndex = cellIndex & 32767;
  		return this.getFrameInfo(table, cellIndex);
            }
        }

        return null;
    }
    
    /**
     * Takes an index packed as in indexMap: bit 15 selects the short table and the low 15 bits
     * select the part.
     */
    public final int[] getTileInfo(short index) {
        int table; 
        
        if((index & Short.MIN_VALUE) != 0) {
            table = 1;
        } else {
            table = 0;	
        }
  
        int cellIndex = index & 32767;

        return this.getFrameInfo(table, cellIndex);
    }
    
    /**
     * Copies the pixels into the shared scratch bitmap and clears the alpha of each pixel whose
     * RGB equals the low 24 bits of color, keeping its RGB. The result is reused by the next call
     * and may be larger than this image, with the extra area transparent.
     */
    public final Bitmap getMaskedBitmap(int color)
    {
        Bitmap result = null; 
        
        if(this.bitmap == null)
        {
            result = null;
        }
        else
        {
            int width = this.bitmap.getWidth();
            int height = this.bitmap.getHeight();
  	    
            // A scratch bitmap that is too small in either direction is replaced by one taking the
            // larger size in each direction; for example, 100 x 50 and a 60 x 80 image give 100 x
            // 80.
            if(scratchBitmap != null && (scratchBitmap.getWidth() < this.bitmap.getWidth()
            		|| scratchBitmap.getHeight() < this.bitmap.getHeight()))
            {
                if(width < scratchBitmap.getWidth())
                {
                    width = scratchBitmap.getWidth();
                }
                
                if(height < scratchBitmap.getHeight())
                {
                    height = scratchBitmap.getHeight();
                }
                
                scratchBitmap = null;
                scratchPixels = null;
            }
  	    
            if(scratchBitmap == null)
            {
                scratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                scratchPixels = new int[width * height];
            }
  	    
            scratchBitmap.eraseColor(Color.argb(0, 0, 0, 0));
            int bitmapWidth = this.bitmap.getWidth(); 
            int bitmapHeight = this.bitmap.getHeight();
            this.bitmap.getPixels(scratchPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            int pixelCount = bitmapHeight * bitmapWidth; 
  	    
            int key = color & 16777215; 
            
            // pixels of the key color become fully transparent
            for(int k = 0; k < pixelCount; ++k)
            {
                if((scratchPixels[k] & 16777215) == key)
                {
                    scratchPixels[k] = scratchPixels[k] & 16777215;
                }
            }
  	    
            scratchBitmap.setPixels(scratchPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            result = scratchBitmap;
        }
  
        return result;
    }
    
    /**
     * Decodes only when there is no bitmap, from data or else from path. When alphaPath is set,
     * that file's bytes are first written into the loaded GIF's color table.
     */
    public final void ensureLoaded()
    {
        if(this.bitmap == null && (this.data != null || this.path != null))
        {
            byte[] bytes = this.data;
  	    
            if(this.data == null && this.path != null)
            {
                bytes = Storage.load(this.path);
  		
                if(this.alphaPath != null)
                {
                    applyPalette(bytes, Storage.load(this.alphaPath));
                }
            }
  	    
            if(bytes != null)
            {
                int attempt = 0;
                
                while(true)
  		{
                    try
                    {
                        this.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    catch(OutOfMemoryError e)
                    {
                        recoverFromOom(attempt, e);
                        ++attempt;
                        continue;
                    }
  		    
  		    this.width = this.bitmap.getWidth();
  		    this.height = this.bitmap.getHeight();
  		    // Records the current Config.versionCode for the eviction score.
  		    this.lastUsed = Config.versionCode;
  		    this.scalePercent = 100;
  		    cache.add(this);
  		    totalPixels += this.width * this.height;
  		    int countLimit = maxCount;
  		    int pixelLimit = maxPixels;
  		    
  		    // unload cached images while a limit is exceeded
  		    while(cache.size > 1)
  		    {
  			// Stops once the count and the pixel total are both within their limits, or when only
  			// one cached entry remains.
  			if(countLimit <= 0 || countLimit >= cache.size)
  			{
  			    if(pixelLimit <= 0 || pixelLimit >= totalPixels)
  			    {
  				break;
  			    }
  			}
  			
  			Image victim = null;
  			long bestScore = Long.MIN_VALUE;
  			
  			// The last cache slot is never a candidate, and the highest score wins. With equal
  			// lastUsed, a 100 x 100 image scores -100 and a 200 x 200 one scores -400, so the
  			// smaller one goes first; a gap of one in lastUsed outweighs up to 100000 pixels.
  			for(int k = 0; k < cache.size - 1; ++k)
  			{
  			    Image image = (Image)cache.elements[k];
  			    
  			    // images loaded longer ago score higher, smaller ones slightly higher
  			    long score = (Config.versionCode - image.lastUsed) 
  				    * 1000L - image.width * image.height / 100;
  			    
  			    if(bestScore < score)
  			    {
  				bestScore = score;
  				victim = image;
  			    }
  			}
  			
  			// unload removes the victim from the cache and subtracts its pixels from totalPixels,
  			// so the loop makes progress.
  			victim.unload();
  		    }
  		    
  		    return;
                }
            }
        }
    }
    
    public final void fillColor(int red, int green, int blue)
    {
        if(this.bitmap != null)
        {
            this.bitmap.eraseColor(Graphics.rgb(red, green, blue));
        }
    }
    
    /**
     * Acts only on images that ensureLoaded can rebuild; it recycles both bitmaps and undoes the
     * cache accounting.
     */
    public final void unload()
    {
        if(this.bitmap != null && (this.data != null || this.path != null))
        {
            if(this.bitmap != null)
            {
            	this.bitmap.recycle();
            }
  	    
            this.bitmap = null;
  	    
            if(this.alphaBitmap != null)
            {
                this.alphaBitmap.recycle();
            }
  	    
            this.alphaBitmap = null;
  	    
            allImages.removeElement(this);
            cache.remove(this);
            totalPixels -= this.width * this.height;
        }
    }
    
    /**
     * Returns null until a bitmap exists; lazily loaded images need ensureLoaded first.
     */
    public final Graphics getGraphics()
    {
        return this.bitmap != null?new Graphics(this):null;
    }
    
    public final int getHeight()
    {
        return this.height;
    }
    
    public final int getWidth()
    {
        return this.width;
    }
    
    /**
     * Unloads, then drops every source, so ensureLoaded can no longer reload this image.
     */
    public final void reset()
    {
        this.unload();
        this.subImages = null;
        this.frameData = null;
        this.bitmap = null;
        this.pixelMap = null;
        this.path = null;
        this.data = null;
        this.alphaPath = null;
        this.height = 0;
        this.width = 0;
    }
    
    public final int getOriginalHeight()
    {
        return this.originalHeight;
    }
    
    public final int getOriginalWidth()
    {
        return this.originalWidth;
    }
    
    public final int getScale() {
        return this.scalePercent;
    }
    
    public final void setFrameRate() {
        this.frameRate = 30;
    }
    
    @Override
    public String toString()
    {
        return "[" + this.label + "] " + super.toString();
    }

    /**
     * Sets up the shared result buffers and the cache; recovery stays on until setOomRecovery
     * changes it.
     */
    static
    {
        oomRecovery = true;
        frameInfo = new int[7];
        colorBuffer = new int[4];
        tableBuffer = new int[2];
        sizeBuffer = new int[2];
        cache = new FastVector();
        allImages = new Vector<Image>();
    }
}

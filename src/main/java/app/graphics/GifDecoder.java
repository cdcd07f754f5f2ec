/*
 * Decodes GIF data held in a byte array into MIDP Image frames, moving only forward through the
 * data. The byte-array constructor takes the array as given, while the stream constructor first
 * reads the stream to its end. On its first call getFrame reads the header and the screen
 * descriptor, then walks the blocks: graphic control extensions set the transparent index, and
 * each image descriptor is followed by decodeFrame, which turns the LZW codes into painted rows.
 * Every read goes through readBytes, which copies unsigned bytes into the shared block buffer and
 * advances position. readBits takes its LZW codes from data sub-blocks loaded into that same
 * buffer.
 */
package app.graphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GifDecoder {

    /**
     * Side of the square each source pixel is drawn as; decodeFrame creates the image at width and
     * height times this value and steps columns and rows by it.
     */
    private int pixelScale = 1;
    
    public GifDecoder(byte[] gifData)
    {
        data = gifData;
        dataLength = data.length;
        position = 0;
    }
    
    /**
     * Reads the whole stream in chunks of 1024 bytes, each filled up before the next.
     */
    public GifDecoder(InputStream input)
    {
        // Chunk list starting with 32 slots; each slot gets a fresh 1024-byte array before use,
        // and the list doubles when it is full.
        byte[][] dataList = new byte[32][1];
        int n = 0;
        
        while(true)
        {
            if(n == dataList.length)
            {
                byte[][] grown = new byte[dataList.length * 2][];
                System.arraycopy(dataList, 0, grown, 0, dataList.length);
                dataList = grown;
            }
            dataList[n] = new byte[1024];
            int len;
            
            try {
                // a read may return fewer bytes before the end of the stream
                len = 0;
                // Keeps reading into the current chunk until it holds 1024 bytes or read returns
                // -1; the -1 is never added, so len counts only bytes stored.
                for(int r = 0; len < 1024 && (r = input.read(dataList[n], len, 1024 - len)) >= 0; len += r);
            } catch(Exception e) {
                // A failing read drops the bytes of this chunk, and the earlier full chunks become
                // the whole data.
                len = 0;
            }
            
            // end of stream
            if(len < 0)
                len = 0;
            
            dataLength += len;
            // A short chunk ends the stream, and a stream whose length is a multiple of 1024 ends
            // with an extra chunk of length 0. Example: 2500 bytes give chunks of 1024, 1024 and
            // 452, and dataLength 2500.
            if(len != 1024)
            {
                // last chunk - create the array containing the GIF data
                data = new byte[dataLength];
                position = 0;
                
                int offset = 0;
                for(int i = 0; i <= n; i++)
                {
                    // Every chunk before the last is full, so only the last one copies just len
                    // bytes.
                    int chunkLength = (i == n) ? len : 1024;
                    System.arraycopy(dataList[i], 0, data, offset, chunkLength);
                    offset += chunkLength;
                }
                return;
            }
            
            n++;
        }
    }
    
    
    public boolean hasRemainingData()
    {
        // True while at least 16 unread bytes remain; it looks at position only and does not parse
        // the next block.
        return (dataLength - position >= 16);
    }

    public void nextFrame()
    {
        // Only advances the requested frame number; the decoding happens in getCurrentFrame.
        frame++;
    }
    
    public Image getCurrentFrame()
    {
        // Gives null when frame is not beyond the last decoded frame, so a second call without
        // nextFrame returns null.
        return getFrame(frame);
    }
    

    /**
     * Decodes a frame from the GIF. Note that no frame caching is done!
     */
    public Image getFrame(int frameNum)
    {
        // Frame numbers start at 0: on the first call currentFrame is -1, so getFrame(0) decodes
        // the first image. Frames between the last decoded one and frameNum are decoded and
        // dropped; with currentFrame 0, getFrame(2) decodes images 1 and 2 and returns image 2.
        Image frame = null;

        // we cannot revert a state of the decoder
        if (frameNum <= currentFrame)
            return null;

        // The header and the screen descriptor come once, before any block, so they are read only
        // while nothing has been decoded.
        if (currentFrame < 0)
        {
            // read and check GIF header
            if(!readHeader())
                return null;

            // read screen descriptor
            if(!readScreenDescriptor())
                return null;
        }

        // decode frames until we find the requested one
        while(readBytes(1))
        {
            byte blockType = (byte) block[0];

            // trailer?
            if (blockType == (byte)0x3b)
                return null;

            // 0x21 starts an extension and 0x2c an image descriptor; any other byte falls through,
            // and the loop reads the next one.
            if (blockType == 0x21)
            {
                // extension
                if(readExtension() == false)
                    return null;

                continue;
            }
            
            if (blockType == 0x2c)
            {
                // image descriptor
                if(readImageDescriptor() == false)
                    return null;

                // decode frame
                frame = decodeFrame();

                // currentFrame counts decoded images, so it equals the index of the image just
                // made.
                currentFrame++;

                if (currentFrame < frameNum)
                    continue;

                return frame;
            }
        }
        
        // The data ran out before the requested frame.
        return null;
    }

    public void release()
    {
        // Decoding after this would read the cleared data and block arrays, so call it only once
        // the decoder is done with.
        data = null;
        block = null;
        globalColorTable = null;
        localColorTable = null;
    }


    /** Decode the LZW data of the current image into a new image. */
    private Image decodeFrame()
    {
        int width = imageWidth;
        int height = imageHeight;

        int interlaceState = 0;

        // LZW table: code c stands for the string of code prefix[c] followed by pixel suffix[c];
        // 4096 entries cover every 12-bit code.
        int[] prefix = new int[4096]; // string's prefix
        int[] suffix = new int[4096]; // string's suffix
        // Holds one expanded string in reverse order; pixels are popped one per column, so a
        // string may run on into the next row.
        int[] stack = new int[8192];

        if (readBytes(1) == false) return null;

        // The LZW minimum code size byte that opens the image data.
        int initialCodeSize = block[0];

        // LZW codes are at most 12 bits wide
        if (initialCodeSize < 1 || initialCodeSize > 11)
            return null;

        if (width <= 0 || height <= 0)
            return null;

        // A local table from the image descriptor replaces the global one for this image only.
        int[] colorTable = globalColorTable;

        if(hasLocalColorTable)
            colorTable = localColorTable;

        if (colorTable == null)
            return null;

        Image img;
        try {
            // A new mutable image starts all white, so pixels that are never painted stay white.
            img = Image.createImage(width * pixelScale, height * pixelScale);
        } catch(OutOfMemoryError e) {
            return null;
        }
        Graphics gr = img.getGraphics();

        if(transparentIndex >= 0 && transparentIndex < colorTable.length)
        {
            // a copy, so the frames after this one keep the global table's colour
            int[] frameColors = new int[colorTable.length];
            System.arraycopy(colorTable, 0, frameColors, 0, colorTable.length);
            colorTable = frameColors;
            // Graphics.setColor uses only the low 24 bits, so transparent pixels are painted white
            // on this opaque image.
            colorTable[transparentIndex] = 0x00ffffff;
        }
        
        // initialize LZW decoder
        int clearCode = 1 << initialCodeSize;
        // Example: a code size of 8 gives clear code 256, end code 257, first new code 258 and
        // codes 9 bits wide at the start.
        int endCode = clearCode + 1;
        int codeSize = initialCodeSize + 1;
        int nextCode = clearCode + 2;
        int oldCode = -1;
        int firstChar = -1;

        // Codes below the clear code are roots: each stands for the single pixel whose index
        // equals the code.
        for (int i = 0; i < clearCode; i++)
            suffix[i] = i;

        int stackSize = 0;

        // The code size byte was already read with readBytes, so the bit reader starts at the
        // first data sub-block.
        resetBitReader();

        int rowNum = 0;

        for (int row = 0; row < height; row++)
        {
            int colNum = 0;

            while (colNum < width * pixelScale)
            {
                if (stackSize == 0)
                {
                    int code = readBits(codeSize);

                    // Running out of data, an end code, or a code beyond the next free one ends
                    // decoding and returns the rows drawn so far.
                    if (code < 0) return img;
                    if (code > nextCode || code == endCode) return img;
                    // A clear code resets the code width and the table; the next code is then read
                    // as a root.
                    if (code == clearCode)
                    {
                        codeSize = initialCodeSize + 1;
                        nextCode = clearCode + 2;
                        oldCode = -1;
                        continue;
                    }
                    // First code after a clear: output its pixel and add no table entry yet.
                    if (oldCode == -1)
                    {
                        stack[stackSize++] = suffix[code];
                        oldCode = code;
                        firstChar = code;
                        continue;
                    }

                    int inCode = code;

                    // A code not yet in the table is the previous string plus that string's own
                    // first pixel. That pixel is pushed first, because the stack is reversed, and
                    // then the previous code is expanded.
                    if (code == nextCode)
                    {
                        stack[stackSize++] = firstChar;
                        code = oldCode;
                    }

                    // Walks the prefix chain, pushing each suffix, until a root is reached; that
                    // root is the string's first pixel.
                    while (code > clearCode)
                    {
                        stack[stackSize++] = suffix[code];
                        code = prefix[code];
                    }

                    firstChar = suffix[code];
                    stack[stackSize++] = firstChar;

                    // a full table takes no new codes until the next clear code
                    if (nextCode < 4096)
                    {
                        // New entry: the previous string plus the first pixel of the current one.
                        prefix[nextCode] = oldCode;
                        suffix[nextCode] = firstChar;
                        nextCode++;
                    }

                    // Widens codes once the next free code no longer fits. Example with clear code
                    // 256: when nextCode reaches 512, codes become 10 bits. The width stops at 12
                    // because nextCode is kept below 4096.
                    if (nextCode >= (1 << codeSize) && nextCode < 4096)
                        codeSize++;

                    oldCode = inCode;
                }

                stackSize--;
                int pixel = stack[stackSize];

                // A pixel index outside the color table ends the frame, and the image keeps what
                // was drawn.
                if (pixel < 0 || pixel >= colorTable.length) return img;

                // Runs of one color are drawn as one rectangle; runLength is the width added after
                // the run's first pixel and runStartX its left edge. Example at scale 1 with the
                // row A A B: the A run grows to runLength 1, then B draws fillRect from 0 with
                // width 2, and B, being the last pixel, is filled by itself.
                if (colNum == 0)
                {
                    // start a new run at the beginning of the line
                    runLength = 0;
                    runColor = colorTable[pixel];
                    runStartX = 0;

                    // In a one-pixel-wide image no later column comes to flush the run, so its
                    // pixel is drawn here.
                    if (width == pixelScale)
                    {
                        // the line's only pixel
                        gr.setColor(runColor);
                        gr.fillRect(colNum, rowNum, pixelScale, pixelScale);
                    }
                }
                else if (runColor != colorTable[pixel])
                {
                    // the color has changed - draw the finished run
                    gr.setColor(runColor);
                    gr.fillRect(runStartX, rowNum, runLength + pixelScale, pixelScale);

                    runLength = 0;
                    runColor = colorTable[pixel];
                    runStartX = colNum;

                    // A run starting on the last column would never be flushed, so it is drawn at
                    // once.
                    if (colNum == width - pixelScale)
                    {
                        // last pixel of the line
                        gr.setColor(colorTable[pixel]);
                        gr.fillRect(colNum, rowNum, pixelScale, pixelScale);
                    }
                }
                else
                {
                    // the color has not changed - expand the run
                    runLength += pixelScale;

                    if (colNum == width - pixelScale)
                    {
                        // end of the line - draw the run
                        gr.setColor(runColor);
                        // drawLine includes both end points, so it covers runLength plus one
                        // pixels, the whole run.
                        gr.drawLine(runStartX, rowNum, runStartX + runLength, rowNum);
                    }
                }

                colNum += pixelScale;
            }

            // next line
            if (interlaced)
            {
                // interlaced line order
                rowNum += interlaceYIncrements[interlaceState];

                // When a pass runs past the last row, the next pass begins at its start row; the
                // passes start at rows 0, 4, 2, 1 and step by 8, 8, 4, 2. Example with height 10:
                // rows 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9, after which the state passes 3
                // and the image is returned.
                while (rowNum >= height)
                {
                    if (++interlaceState > 3)
                        return img;

                    rowNum = interlaceStartingPositions[interlaceState];
                }
            }
            else
            {
                rowNum += pixelScale;
            }
        }

        return img;
    }

    /**
     * Codes are packed least significant bit first: each new byte goes above the bits already
     * buffered, and the code is taken from the bottom. Example: with 3 bits left and a 9-bit code,
     * one byte is added, the low 9 of the 11 bits are returned and 2 remain.
     */
    private int readBits(int bitSize)
    {
        while (bitCount < bitSize)
        {
            if (endOfData == true)
                return -1;

            if (blockBytesRemaining == 0)
            {
                // Loads the next data sub-block into block; a size of 0 is the terminator, and -1
                // means the data ran out.
                blockBytesRemaining = readBlockSize();
                blockIndex = 0;

                if (blockBytesRemaining <= 0)
                {
                    endOfData = true;
                    // The bits already buffered are still returned once; the next call finds
                    // endOfData and returns -1.
                    break;
                }
            }

            bitBuffer += (long) (block[blockIndex] << bitCount);
            blockIndex++;

            bitCount += 8;
            blockBytesRemaining--;
        }
        
        int code = (int)bitBuffer & ((1 << bitSize) - 1);
        bitBuffer >>= bitSize;
        bitCount -= bitSize;
        return code;
    }

    private void resetBitReader()
    {
        // initialize bit reader
        bitCount = 0;
        blockBytesRemaining = 0;
        bitBuffer = 0;
        endOfData = false;
        // With blockBytesRemaining at 0, the first readBits loads a sub-block, and that sets
        // blockIndex to 0.
        blockIndex = -1;
    }

    /**
     * Accepts only GIF87a and GIF89a; && binds tighter than ||, so the version byte may be either
     * '7' or '9'.
     */
    private boolean readHeader()
    {
        if(!readBytes(6))
            return false;

        if (block[0] != 'G' || block[1] != 'I' || block[2] != 'F' || block[3] != '8' ||
                block[4] != '7' && block[4] != '9' || block[5] != 'a')
        {
            // bad header
            return false;
        }
        
        return true;
    }

    /**
     * Logical screen descriptor, 7 bytes: width, height, a packed byte, the background index and
     * the aspect ratio.
     */
    private boolean readScreenDescriptor()
    {
        int colorTableBits;
        
        if(!readBytes(7))
            return false;

        // all these multi-byte values are little-endian
        screenWidth = toUnsignedShort(block[0], block[1]);
        screenHeight = toUnsignedShort(block[2], block[3]);

        int x = block[4];
        backgroundIndex = block[5];
        int aspect = block[6];

        colorTableBits = (x & 0x07);

        // Bits 0..2 of the packed byte give 2 to the power bits+1 entries: 0 gives 2 and 7 gives
        // 256.
        colorTableSize = 2 << colorTableBits;

        hasGlobalColorTable = hasFlag(x, 0x80);

        // Cleared first, so an absent or failed table leaves null, which decodeFrame treats as
        // having no colors.
        globalColorTable = null;

        if (hasGlobalColorTable && readColorTable(colorTableSize, true) == false)
            return false;

        return true;
    }

    private boolean readImageDescriptor()
    {
        if(!readBytes(9))
            return false;

        // Image descriptor: left, top, width, height and a packed byte, in which bit 0x80 marks a
        // local color table and bit 0x40 interlacing.
        imageX = toUnsignedShort(block[0], block[1]);
        imageY = toUnsignedShort(block[2], block[3]);
        imageWidth = toUnsignedShort(block[4], block[5]);
        imageHeight = toUnsignedShort(block[6], block[7]);

        int x = block[8];

        hasLocalColorTable = hasFlag(x, 0x80);

        localColorTableSize = (2 << (x & 0x07));

        interlaced = hasFlag(x, 0x40);
        // Cleared for each image, so a local table from an earlier frame is not reused.
        localColorTable = null;

        if (hasLocalColorTable && readColorTable(localColorTableSize, false) == false)
            return false;

        return true;
    }

    private boolean readColorTable(int size, boolean global)
    {
        int[] colorTable = new int[size];
        
        for(int i = 0; i < size; i++)
        {
            // On short data the method returns false before the table is stored.
            if(!readBytes(3))
                return false;

            // Entries become opaque 0xAARRGGBB values; bytes 0x12, 0x34, 0x56 become 0xFF123456.
            colorTable[i] = block[0] << 16 | block[1] << 8 | block[2] | 0xff000000;
        }

        if (global)
            globalColorTable = colorTable;
        else
            localColorTable = colorTable;
        
        return true;
    }

    private boolean readExtension()
    {
        if(!readBytes(1))
            return false;
        
        // The label byte that follows the 0x21 introducer.
        int x = block[0];
        int s;

        switch (x)
        {
            case 0xf9:
                // graphic control extension
                s = readBlockSize();

                // The data ran out; the next read in getFrame fails and ends decoding.
                if (s < 0)
                    return true;

                // Bit 0 of the packed byte is the transparency flag; the index stays in force for
                // the following images until another graphic control extension changes it.
                if ((block[0] & 0x01) != 0)
                    transparentIndex = block[3];
                else
                    transparentIndex = -1;

                break;

            default:
                break;
        }

        // skip the remaining data sub-blocks
        x = 1;
        // Skips sub-blocks until the zero-size terminator or the end of the data; for a graphic
        // control extension its one sub-block is already read, so this reads just the terminator.
        while (x > 0)
        {
            x = readBlockSize();
        }
        
        return true;
    }

    /**
     * Reads a size byte and then that many bytes into block, returning the size; 0 is the
     * terminator, and -1 means too few bytes remain.
     */
    private int readBlockSize()
    {
        if(!readBytes(1))
            return -1;

        int a = block[0];

        if (a == 0)
            return a;

        if(!readBytes(a))
            return -1;

        return a;
    }

    private boolean readBytes(int nBytes)
    {
        // When fewer than nBytes remain, nothing is read and position stays where it is.
        if (position + nBytes > dataLength)
            return false;

        for (int i = 0; i < nBytes; i++)
        {
            int o = data[position + i];
            // Java bytes are signed; -1 becomes 255, so block holds 0..255.
            if (o < 0)
                o += 256;
            block[i] = o;
        }

        position += nBytes;
        
        return true;
    }

    private static final int toUnsignedShort(int b0, int b1)
    {
        // Little-endian: bytes 0x40, 0x01 give 0x0140, which is 320.
        return (b1 << 8) | b0;
    }

    private static final boolean hasFlag(int n, int flag)
    {
        // True only when every bit of flag is set in n.
        return (n & flag) == flag;
    }

    /**
     * Index of the last decoded image; -1 means the header has not been read yet.
     */
    private int currentFrame = -1;
    
    /**
     * Shared read buffer; 0x118 entries hold the longest read, a 255-byte sub-block.
     */
    private int[] block = new int[0x118];
    /**
     * Palette index painted as transparent, or -1 for none.
     */
    private int transparentIndex = -1;
    
    // values from screen descriptor
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int backgroundIndex = 0;
    private int colorTableSize = 0;
    private boolean hasGlobalColorTable = false;
    private int[] globalColorTable = null;

    // image descriptor for current image
    private int imageX = 0;
    private int imageY = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int localColorTableSize = 0;
    private boolean hasLocalColorTable = false;
    private boolean interlaced = false;
    private int[] localColorTable = null;

    // LZW data sub-blocks
    private int blockBytesRemaining = 0;
    /**
     * Set by readBits when a sub-block size is zero or missing.
     */
    private boolean endOfData;
    private int blockIndex;
    /**
     * Buffered bits not yet returned, lowest first; bitCount says how many there are.
     */
    private long bitBuffer;
    private int bitCount = 0;

    // interlacing
    private static final int[] interlaceYIncrements = { 8, 8, 4, 2 };
    private static final int[] interlaceStartingPositions = { 0, 4, 2, 1 };
    
    /**
     * The frame number getCurrentFrame asks for, advanced by nextFrame.
     */
    int frame = 0;
    
    /**
     * Starts at 0 in the stream constructor, which adds each chunk's length to it.
     */
    int dataLength;
    int position;
    byte[] data;
    
    /**
     * Scratch for decodeFrame's run drawing: color, extra width and left edge of the run in
     * progress.
     */
    int runColor;
    int runLength;
    int runStartX;
}

/*
 * Loads a packed little-endian resource of glyph sizes, sprite-frame parts, animations, palettes
 * and per-glyph pixel streams, then turns glyphs into ARGB pixels in the shared static pixelBuffer
 * and draws them from a per-palette Image cache or straight with drawRGB. Drawing is layered: an
 * animation entry picks a sprite frame, a sprite frame lists parts, and each part either recurses
 * into another sprite frame or draws one glyph with combined mirror, flip and rotate flags. The
 * text methods map characters through the static charMap to parts of sprite frame 0, then measure,
 * draw, cut and word-wrap strings that may hold control codes. load must run first and charMap
 * must be set before any text call. The static fields are shared by every instance, including the
 * clip range, text size and pixel buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * For each sprite frame, the number of its first part; the part's 4-byte entry in frames
     * starts at (frameStart + part) * 4.
     */
    public short[] frameStart;
    /**
     * Number of parts in each sprite frame, read unsigned.
     */
    public byte[] partCounts;
    /**
     * Four raw bytes per sprite frame, copied as they are from the stream after the frame headers.
     */
    public byte[] partData;
    /**
     * Four bytes per part: byte 0 is the low 8 bits of the module number, bytes 1 and 2 are signed
     * x and y offsets, and byte 3 holds the transform bits (0x0F), the sprite-frame bit (0x10) and
     * the top two module bits (0xC0). The text code also uses frames[1] as extra advance and
     * frames[2] as a vertical offset.
     */
    public byte[] frames;

    /**
     * Index of each animation's first entry in animFrames; it stays 0 for an animation with no
     * frames.
     */
    public short[] animStart;
    public byte[] animFrameCounts;
    /**
     * Five bytes per entry: byte 0 holds the low bits of the sprite frame, byte 1 the duration in
     * ticks, bytes 2 and 3 signed pivot offsets, and byte 4 the transform bits (low nibble) and
     * the top two sprite-frame bits (0xC0).
     */
    public byte[] animFrames;

    /**
     * Every decode overwrites this single buffer, so a glyph must be drawn or turned into an Image
     * before the next decode, and width times height must not exceed its length.
     */
    public static int[] pixelBuffer = new int[17408];
    /**
     * Mask for the palette-index bits of a format -1 byte, computed in load from the palette size.
     */
    public int pixelMask;
    /**
     * Cleared at the start of each decode and set when any decoded pixel has alpha below 0xFF;
     * passed on to createRGBImage and drawRGB.
     */
    public static boolean processAlpha;

    /**
     * Two unsigned bytes per glyph, width then height, so the glyph count is length / 2.
     */
    public byte[] glyphSizes;
    public byte[] pixelData;
    /**
     * Chooses the decoder in decodeGlyph; it is read right after the palettes.
     */
    public short pixelFormat;
    public int paletteCount;
    /**
     * Palette row used by decodeGlyph and image-cache row read by drawGlyph; drawString and
     * buildImages change it and put it back.
     */
    private int paletteIndex;
    /**
     * -1 means glyph numbers are used as given; any other value picks the indexMaps row that
     * drawGlyph uses to translate them.
     */
    private int remapIndex;
    /**
     * Always allocated with 32 rows; rows at or past paletteCount stay null.
     */
    public int[][] palettes;
    public int[][] indexMaps;
    public short[] dataOffsets; // 16-bit offsets of each glyph into pixelData

    /**
     * Counts the Images made by createGlyph across all instances.
     */
    public static int imageCount = 0;
    public Image[][] imageCache; // First index refers to palette
    
    /**
     * Current frame and elapsed ticks for each animation; drawAnimated allocates both arrays on
     * its first call.
     */
    public int []animFrame = null,
                animTick = null;
    
    public boolean enabled = false;
    public boolean ready = false;
    

    /**
     * Size of the pixels last decoded; width and height are swapped when the rotate flag was
     * applied.
     */
    public int decodedWidth;
    public int decodedHeight;
    /**
     * Results of the last measureWidth call (drawMultiline also sets textHeight); callers read
     * them right after the call.
     */
    public static int textWidth;
    public static int textHeight;
    /**
     * Extra pixels added to the height of glyph 0 to give the distance between lines.
     */
    private int lineGap = 0;
    public int spacing = 1;
    /**
     * Half-open character range [clipStart, clipEnd) that the text methods work on; -1 means the
     * start or end of the string. It is static, so it applies to every instance until reset.
     */
    public static int clipStart = -1;
    public static int clipEnd = -1;

    /**
     * Indexed by the low byte of a character; the value is a part number in sprite frame 0.
     */
    public static char charMap[];
    /**
     * drawMultiline stores each newline position plus the string end here, so one string can have
     * at most 31 newlines.
     */
    public static int lineBreaks[] = new int[32];
    public static int lineCount = 0;

    /**
     * Little-endian 16-bit read with a signed result: bytes 0x34, 0x12 give 0x1234, and bytes
     * 0xFF, 0xFF give -1.
     */
    public static short readShort( byte[] array, int pos )
    {
        return (short)( ( array[ pos++ ] & 0xFF ) | ( array[ pos++ ] & 0xFF ) << 8 );
    }

    /**
     * Little-endian 32-bit read: bytes 0x01, 0x00, 0x00, 0x01 give 0x01000001.
     */
    public static int readInt( byte[] array, int pos )
    {
        return ( array[ pos++ ] & 0xFF ) | ( array[ pos++ ] & 0xFF ) << 8 | ( array[ pos++ ] & 0xFF ) << 16 | ( array[ pos++ ] & 0xFF ) << 24;
    }

    public String name;
    
    public BitmapFont(String name)
    {
        this.name = new String(name);
    }

    public BitmapFont()
    {
    }

    /**
     * Reads the sections in a fixed order, each a 16-bit count followed by its records; a count of
     * zero or less skips the section. Any exception, for example from input that ends too early,
     * is swallowed and leaves the fields partly set. With no glyphs it returns after the
     * animations; palettes and pixel data are read only when flag bit 0x01000000 is set.
     */
    public void load( byte[] bytes, int pos )
    {
        try
        {
            int backup, dataSize, filesize;
            short count, count2, count3, glyphCount;

            filesize = 0;
            System.gc();

            // skip version
            readShort(bytes,pos);
            // The version is read and ignored; only the position moves on.
            pos += 2;

            // read font flags
            filesize = readInt( bytes, pos );
            pos += 4;

            count = readShort( bytes, pos );
            pos += 2;
            glyphCount = count;

            if ( count > 0 )
            {
                glyphSizes = new byte[ count << 1 ];
                System.arraycopy(bytes, pos, glyphSizes, 0, glyphSizes.length);
                pos += glyphSizes.length;
            }

            count = readShort( bytes, pos );
            pos += 2;

            if ( count > 0 )
            {
                frames = new byte[ count << 2 ];
                System.arraycopy(bytes, pos, frames, 0, frames.length );
                pos += frames.length;
            }

            count = readShort( bytes, pos );
            pos += 2;

            if ( count > 0 )
            {
                partCounts = new byte[ count ];
                // Each sprite-frame header is 4 bytes: the part count, one skipped byte, then a
                // 16-bit start part.
                frameStart = new short[ count ];

                for ( int i = 0 ; i < count ; i++ )
                {
                    partCounts[i] = bytes[pos++];

                    pos++; // pad reserved

                    frameStart[i] = readShort( bytes, pos );
                    pos += 2;
                }

                // After the headers come four more bytes per sprite frame, which go into partData.
                dataSize = (int)count << 2;
                partData = new byte[ dataSize ];

                for ( int i = 0 ; i < dataSize ; i++ )
                {
                    partData[ i ] = bytes[pos++];
                }
            }

///////////////////////////////////////////////////////////////////////////////
            count = readShort( bytes, pos );
            pos += 2;

            if ( count > 0 )
            {
                // 5 bytes per animation frame
                animFrames = new byte[ count*5 ];
                System.arraycopy(bytes, pos, animFrames, 0, animFrames.length );
                pos += animFrames.length;
            }


            count = readShort( bytes, pos );
            pos += 2;

            if( count > 0 )
            {
                animFrameCounts = new byte[ count ];
                animStart = new short[ count ];
                for( int i=0 ; i < count ; i++ )
                {
                    animFrameCounts[i] = bytes[pos++];

                    // An animation with zero frames has no start offset in the stream, so only its
                    // count byte is consumed.
                    if ( animFrameCounts[i] != 0 )
                    {
                        animStart[i] = readShort( bytes, pos );
                        pos += 2;
                    }
                }
            }
///////////////////////////////////////////////////////////////////////////////


            if ( glyphCount <= 0 )
            {
                System.gc();
                return;
            }

            // Allocated before the image-data check, so loadIndexMap also works on a font without
            // pixel data.
            indexMaps = new int[ 32 ][];
            remapIndex = -1;

            if ( (filesize & 0x01000000) == 0 )
            {
                // no image data (empty font bitmap)
                return;
            }

            // read palettes:
            count = readShort( bytes, pos );
            pos += 2;

            paletteCount = bytes[ pos++ ] & 0xFF;

            count3 = (short)( bytes[ pos++ ] & 0xFF );

            palettes = new int[ 32 ][];

            for ( int i = 0 ; i < paletteCount ; i++ )
            {
                palettes[ i ] = new int[ count3 ];

                // With any other format code the row stays all zeros and no palette bytes are
                // consumed.
                switch ( count )
                {
                    // 32-bit ARGB entries
                    case (short)0x8888:
                        // count is a short, so the constant is cast to short to match the negative
                        // value that 0x8888 becomes after the read.
                        for ( count2 = 0 ; count2 < count3 ; count2++ )
                        {
                            palettes[ i ][ count2 ] = readInt( bytes, pos );
                            pos += 4;
                        }
                        break;

                    // 16-bit ARGB 4:4:4:4 entries, each nibble doubled to 8 bits
                    case 0x4444:
                        for ( count2 = 0 ; count2 < count3 ; count2++ )
                        {
                        	short color = readShort(bytes,pos);
                            pos += 2;

                            // Each 4-bit channel is copied into both nibbles of its byte. The
                            // masks drop the sign extension of the short. For example 0xF0A3
                            // becomes 0xFF00AA33.
                            palettes[ i ][ count2 ] = ( color & 0xF000 ) << 16
                                                      | ( color & 0xF000 ) << 12
                                                      | ( color & 0x0F00 ) << 12
                                                      | ( color & 0x0F00 ) << 8
                                                      | ( color & 0x00F0 ) << 8
                                                      | ( color & 0x00F0 ) << 4
                                                      | ( color & 0x000F ) << 4
                                                      | ( color & 0x000F );
                        }
                        break;
                }
            }


            pixelFormat = readShort( bytes, pos );
            pos += 2;

            // The mask is the next power of two at or above the palette size, minus one. With 5
            // colours: 4, then the shifts give 8, then 8 - 1 = 7. With 4 colours the mask is 3,
            // and with 1 colour it is 0.
            if ( pixelFormat == -1 )
            {
                pixelMask = 1;
                count3--;

                // mask covering the palette index bits
                while ( count3 != 0 )
                {
                    count3 = (short)( count3 >> 1 );
                    pixelMask <<= 1;
                }

                pixelMask--;
            }

            if ( glyphCount > 0 )
            {
                // Two passes over the same length-prefixed glyph records: the first sums the
                // lengths to size pixelData and note each offset, the second copies the bytes.
                backup = pos;

                dataOffsets = new short[ glyphCount ];
                dataSize = 0;
                pos = backup;
                for ( int i = 0 ; i < dataOffsets.length ; i++ )
                {
                    count2 = readShort( bytes, pos );
                    pos += 2;

                    // Offsets are stored as 16 bits and read back unsigned, so they can reach at
                    // most 65535 bytes into pixelData.
                    dataOffsets[ i ] = (short)dataSize;
                    pos += (int)count2;
                    dataSize += (int)count2;
                }

                pos = backup;
                pixelData = new byte[ dataSize ];

                for ( int i = 0 ; i < dataOffsets.length ; i++ )
                {
                    count = readShort( bytes, pos );
                    pos += 2;

                    System.arraycopy(bytes, pos, pixelData, dataOffsets[ i ] & 0xFFFF, (int)count );
                    pos += (int)count;
                }
            }

            // indexMaps is allocated again and the remap cleared once the pixel data is read.
            indexMaps = new int[ 32 ][];
            remapIndex = -1;

            System.gc();
        }
        catch( Exception e )
        {
        }
    }

    /**
     * Returns null for a glyph of zero width or height, or when decoding fails. Otherwise it
     * decodes with no transform using the current paletteIndex and wraps pixelBuffer in a new
     * Image, using the alpha flag from that same decode.
     */
    public Image createGlyph( int i )
    {
        if ( ( glyphSizes[ i << 1 ] & 0xFF ) > 0 && ( glyphSizes[ (i<<1)+1 ] & 0xFF ) > 0 )
        {
            // Decode the pixel data
            if ( !decodeGlyph( i, 0 ) )
            {
                return null;
            }

            imageCount++;
            return Image.createRGBImage( pixelBuffer, glyphSizes[ i<<1 ]&0xff, glyphSizes[ (i<<1)+1 ]&0xff, processAlpha );
        }
        else
        {
            return null;
        }
    }

    /**
     * Fills imageCache[dstimg] for glyphs from to to, both included; to == -1 means up to the last
     * glyph. When srcimg >= 0 it shares the Image references of that row, which must already
     * exist. Otherwise it decodes every glyph with palette dstimg and restores paletteIndex
     * afterwards. The cache has paletteCount rows, so dstimg must be below that.
     */
    public void buildImages( int dstimg, int from, int to, int srcimg )
    {
        int i;

        if ( glyphSizes == null )
        {
            return;
        }

        if ( to == -1 )
        {
            to = ( glyphSizes.length >> 1 ) - 1;
        }

        if ( imageCache == null )
        {
            imageCache = new Image[ paletteCount ][];
        }

        if ( imageCache[ dstimg ] == null )
        {
            imageCache[ dstimg ] = new Image[ glyphSizes.length >> 1 ];
        }

        if ( srcimg >= 0 )
        {
            for( i = from; i <= to; i++ )
            {
                imageCache[ dstimg ][ i ] = imageCache[ srcimg ][ i ];
            }
        }
        else
        {
            int backup = paletteIndex;

            paletteIndex = dstimg;

            System.gc();

            for( i = from; i <= to; i++ )
            {
                imageCache[ dstimg ][ i ] = createGlyph( i );
            }

            paletteIndex = backup;
        }
    }

    /**
     * Compares the packed pixel bytes with 2 bytes per pixel for every glyph; glyphs of 8x10 and
     * 6x10 give a full size of 2 * (80 + 60) = 280.
     */
    public String toString(  )
    {
        String s = new String();
        int fullSize = 0;

        for ( int i = 0 ; i < glyphSizes.length / 2 ; i++ )
        {
            fullSize += 2 * ( glyphSizes[ 2 * i ] & 0xFF ) * ( glyphSizes[ 2 * i + 1 ] & 0xFF );
        }

        return "raw/full: " + pixelData.length + "/" + fullSize;
    }

    /**
     * The first call for row i builds an identity map over all glyphs. map is then read as
     * little-endian 16-bit (key, value) pairs that overwrite entries; bytes 05 00 09 00 make glyph
     * 5 draw as glyph 9 while remapIndex is i. load must already have allocated indexMaps, which
     * has 32 rows.
     */
    public void loadIndexMap( int i, byte[] map )
    {
        int pos, key, index;

        if ( indexMaps[ i ] == null )
        {
            index = glyphSizes.length >> 1;

            indexMaps[ i ] = new int[ index ];

            for ( int j = 0 ; j < index ; j++ )
            {
                indexMaps[ i ][ j ] = j;
            }
        }

        if ( map == null )
        {
            return;
        }

        pos = 0;
        while ( pos < map.length )
        {
            key = (int)readShort( map, pos );
            pos += 2;

            index = (int)readShort( map, pos );
            pos += 2;

            indexMaps[ i ][ key ] = index;
        }
    }

    // Returns how many ticks the given animation frame lasts
    public int getFrameField( int anim, int frame )
    {
        return animFrames[(animStart[anim] + frame)*5+1]&0xFF;
    }

    public int getFrameCount( int anim )
    {
        return ( animFrameCounts[anim] & 0xFF );
    }



    public int getPartCount( int i )
    {
        return ( partCounts[i] & 0xFF );
    }

    public int getGlyphWidth( int i )
    {
        return ( glyphSizes[ i << 1 ] & 0xFF );
    }

    public int getGlyphHeight( int i )
    {
        return ( glyphSizes[ ( i << 1 ) + 1 ] & 0xFF );
    }

     /**
      * The sprite frame number has 10 bits: byte 0 plus the top two bits of byte 4 moved to bits 8
      * and 9, so 0x05 with 0x40 gives 261. Flag 0x20 turns on the pivot offsets, which are added
      * on a mirrored axis and subtracted otherwise. The frame is drawn at x - pivx, y - pivy.
      * Because & binds tighter than ^, only the entry's low nibble is XORed into flags, and bit
      * 0x20 passes through.
      */
     public void drawAnimFrame( Graphics g, int index, int frame, int x, int y, int flags, int pivx, int pivy )
    {
        int sprite;

        int idx = ( animStart[index] + frame ) * 5;

        sprite = ( animFrames[idx] & 0xFF ) | ( animFrames[idx+4] & 0xC0 ) << 2;

        if ( ( flags & 0x20 ) != 0 )
        {
            if ( ( flags & 1 ) != 0 )
            {
                pivx += animFrames[idx+2];
            }
            else
            {
                pivx -= animFrames[idx+2];
            }

            if ( ( flags & 2 ) != 0 )
            {
                pivy += animFrames[idx+3];
            }
            else
            {
                pivy -= animFrames[idx+3];
            }
        }

        drawSpriteFrame( g, sprite, x-pivx, y-pivy, ( flags ^ ( animFrames[idx+4] ) & 0x0F ), pivx, pivy );
    }

    /**
     * Sprite-frame numbers past the table are ignored. Parts are drawn in stored order, so later
     * parts cover earlier ones.
     */
    public void drawSpriteFrame( Graphics g, int index, int x, int y, int flags, int pivx, int pivy )
    {
        if ( index < partCounts.length )
        {
            int sprite = ( partCounts[index] & 0xFF );
            for ( int i = 0 ; i < sprite ; i++ )
            {
                drawPart( g, index, i, x, y, flags, pivx, pivy );
            }
        }
    }


    /**
     * The module number joins byte 0 with the top two bits of byte 3, as in drawAnimFrame. Offsets
     * are negated on a mirrored axis, and flags combine by XOR, so a mirrored call on a part that
     * is itself mirrored draws it unmirrored.
     */
    public void drawPart( Graphics g, int index, int part, int x, int y, int flags, int pivx, int pivy )
    {
        int sprite, module, tmpx, tmpy, i;

        i = ( frameStart[index] + part ) << 2;
        sprite = frames[ i + 3 ]&0xFF;

        module = ( frames[ i + 0 ] & 0xFF ) | ( sprite & 0xC0 ) << 2;

        if ( ( flags & 1 ) != 0 )
        {
            tmpx = x - (int)frames[ i + 1 ];
        }
        else
        {
            tmpx = x + (int)frames[ i + 1 ];
        }

        if ( ( flags & 2 ) != 0 )
        {
            tmpy = y - frames[ i + 2 ];
        }
        else
        {
            tmpy = y + frames[ i + 2 ];
        }

        if ( ( sprite & 0x10 ) != 0 )
        {
            // draw sprite
            drawSpriteFrame( g, module, tmpx, tmpy, flags ^ ( sprite & 0x0F ), pivx, pivy );
        }
        else
        {
            // draw glyph
            if ( ( flags & 1 ) != 0 )
            {
                // On a mirrored axis the glyph is moved back by its own size so that it ends at
                // the offset. With x=100, offset 4 and width 10, the normal span 104..113 becomes
                // 86..95, its mirror image about x=100.
                tmpx -= glyphSizes[ module << 1 ] & 0xFF;
            }

            if ( ( flags & 2 ) != 0 )
            {
                tmpy -= glyphSizes[ ( module << 1 ) + 1 ] & 0xFF;
            }

            drawGlyph( g, module, tmpx, tmpy, ( flags ^ ( sprite & 0x0F ) ) );
        }
    }

    /**
     * Applies the remap, skips glyphs of zero size, and turns the flag bits (1 mirror, 2 vertical
     * flip, 4 rotate) into the transform codes that Graphics.drawRegion takes from the MIDP Sprite
     * constants: 1 gives TRANS_MIRROR, 2 TRANS_MIRROR_ROT180, 3 TRANS_ROT180, 4 TRANS_ROT90, 5
     * TRANS_MIRROR_ROT270, 6 TRANS_MIRROR_ROT90 and 7 TRANS_ROT270. Other flag values draw with no
     * transform.
     */
    public void drawGlyph( Graphics g, int glyph, int x, int y, int flags )
    {
        int w, h, transFlag;
        Image glyphimg;

        if ( remapIndex >= 0 )
        {
            glyph = indexMaps[ remapIndex ][ glyph ];
        }

        w = glyphSizes[ ( glyph << 1 ) + 0 ] & 0xFF;
        h = glyphSizes[ ( glyph << 1 ) + 1 ] & 0xFF;

        if ( ( w <= 0 ) || ( h <= 0 ) || ( glyph >= ( glyphSizes.length >> 1 ) ) )
        {
            return;
        }

        // Translate flags to image transforms
        transFlag = 0;

        // Bit 0x20 only asks for the pivot offsets in drawAnimFrame; it is removed so the switch
        // sees the transform bits alone.
        if ( (flags&0x20) == 0x20 )
        {
            flags -= 0x20;
        }

        switch ( flags )
        {
            case 1:
                transFlag = 2;
                break;

            case 2:
                transFlag = 1;
                break;

            case 3:
                transFlag = 3;
                break;

            case 4:
                transFlag = 5;
                break;

            case 5:
                transFlag = 4;
                break;

            case 6:
                // x moves by w - h, so w=8 and h=12 move it 4 to the left. For the decode path the
                // flags become 5, which means mirror and rotate without the vertical flip.
                x += w - h;
                transFlag = 7;
                flags = 5;
                break;

            case 7:
                transFlag = 6;
                break;
        }

        // The cache is used only if the current palette row exists; otherwise the glyph is decoded
        // each time it is drawn.
        glyphimg = ( ( imageCache == null ) ||
                     ( paletteIndex >= imageCache.length ) ||
                     ( imageCache[paletteIndex] == null ) ? null : imageCache[paletteIndex][glyph] );

        // Draw the image.
        if ( glyphimg != null )
        {
            // Access image cache
            g.drawRegion( glyphimg, 0, 0, w, h, transFlag, x, y, 0 );
        }
        else
        {
            // Decode the pixel data
            if ( !decodeGlyph( glyph, flags ) )
            {
                return;
            }

            // If not cached, draw without storing.
            w = decodedWidth;
            h = decodedHeight;
            // Clipped here as a phone would: the host's drawRGB throws past the target's edge.
            int cx = Math.max( x, g.getClipX() ), cy = Math.max( y, g.getClipY() );
            int cw = Math.min( x + w, g.getClipX() + g.getClipWidth() ) - cx;
            int ch = Math.min( y + h, g.getClipY() + g.getClipHeight() ) - cy;
            if ( ( cw > 0 ) && ( ch > 0 ) )
            {
                // The offset skips the clipped top rows and left columns of the decoded buffer
                // while the stride stays w. With x=-3, clip x 0 and w=10, the offset is 3 and cw
                // is 7.
                g.drawRGB( pixelBuffer, ( cy - y ) * w + ( cx - x ), w, cx, cy, cw, ch, processAlpha );
            }
        }
    }


    /**
     * Does nothing until drawAnimated has allocated the arrays.
     */
    public void resetAnimation(int animIndex)
    {
        if(this.animFrame != null )
        {
            this.animFrame[animIndex] = 0;
            this.animTick[animIndex] = 0;
        }
    }
    
    /**
     * Each call is one tick: it draws the current frame, then advances. A tick must exceed the
     * frame's duration to move on, so a duration of 2 shows the frame for 3 calls. When the frame
     * number reaches the frame count it is wrapped to 0 at the start of the next call. The arrays
     * are sized by animFrameCounts, so animations must have been loaded.
     */
    public void drawAnimated(Graphics g, int animIndex, int x, int y)
    {
    	
        if (animIndex < 0) return;
        
        if(this.animFrame == null)
        {
            this.animFrame = new int[this.animFrameCounts.length];
            this.animTick = new int[this.animFrameCounts.length];
        }
        
        if(this.animFrame[animIndex] >= getFrameCount(animIndex))
        {
            this.animFrame[animIndex] = 0;
        }
        drawAnimFrame(g, animIndex, this.animFrame[animIndex], x, y, 0, 0, 0);
        this.animTick[animIndex]++;
        if(this.animTick[animIndex] > getFrameField(animIndex,this.animFrame[animIndex]) )
        {
            this.animFrame[animIndex]++;
            this.animTick[animIndex] = 0;
        }
    }
    

    /**
     * Writes w*h ARGB pixels row by row into pixelBuffer, then applies mirror, then vertical flip,
     * then rotation, in that order. It returns false only when there is no pixel data or the
     * current palette row is null. An unknown format leaves the buffer as the last decode left it.
     */
    public boolean decodeGlyph( int glyph, int flags )
    {
        int w, h;
        int pixelCount, index, color;
        int[] buffer, palette;

        if ( pixelData == null || dataOffsets == null )
            return false;

        w = glyphSizes[ ( glyph << 1 ) + 0 ]&0xff;
        h = glyphSizes[ ( glyph << 1 ) + 1 ]&0xff;

        decodedWidth = w;
        decodedHeight = h;

        buffer = pixelBuffer;
        palette = palettes[ paletteIndex ];
        if ( palette == null )
            return false;

        processAlpha = false;

        Loop:
        {
            byte[] pd = pixelData;
            int doff = dataOffsets[ glyph ] & 0xFFFF;
            int run, off;
            pixelCount = 0;

            index = w * h;
            switch ( pixelFormat )
            {
                // Shared palette, indices up to 4 bits
                case 0x1600:
                    // Two pixels per byte, high nibble first, and the stream runs on across rows.
                    // Byte 0x3A gives palette[3] then palette[10]. An odd pixel count writes one
                    // extra entry past w*h.
                    while ( pixelCount < index  )
                    {
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 4 ) & 0x0F ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] & 0x0F ) ];
                        doff++;
                    }
                    break;

                // Shared palette, indices up to 2 bits
                case 0x0400:
                    while ( pixelCount < index )
                    {
                        // Four pixels per byte, most significant pair first.
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 6 ) & 0x03 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 4 ) & 0x03 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 2 ) & 0x03 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] & 0x03 ) ];
                        doff++;
                    }
                    break;

                // Shared palette, indices of 1 bit
                case 0x0200:
                    while ( pixelCount < index )
                    {
                        // Eight pixels per byte, most significant bit first.
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 7 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 6 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 5 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 4 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 3 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 2 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] >> 1 ) & 0x01 ];
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff ] & 0x01 ) ];
                        doff++;
                    }
                    break;


                // Palette index in the low bits, run length in the high bits
                case -1:
                {
                    int shift;

                    shift = 0;
                    // shift is the number of bits in pixelMask, so the run count starts just above
                    // the index bits.
                    while ( ( pixelMask & ( 1 << shift ) ) != 0 )
                    {
                        shift++;
                    }

                    while ( pixelCount < index )
                    {
                        // Each byte holds the palette index in its low bits and the run minus one
                        // in the high bits. With mask 7, byte 0x2D gives index 5 and off = 5, and
                        // the loop below writes 6 pixels. A mask of 0 makes every byte a run of
                        // the first colour.
                        off = pd[ doff++ ] & 0xFF;
                        color = palette[ off & pixelMask ];
                        off >>= shift;
                        while( off-- >= 0 )
                        {
                            buffer[ pixelCount++ ] = color;
                        }

                        if ( ( color & 0xFF000000 ) != 0xFF000000 )
                        {
                            processAlpha = true;
                        }
                    }
                    break;
                }

                // Run-length compressed image
                case 0x27F1:
                    while ( pixelCount < index )
                    {
                        run = ( 0xFF & ( (int)pd[ doff++ ] ) );

                        // A byte above 0x7F gives a run of (byte - 0x80) pixels in the colour
                        // named by the next byte: 0x83 0x02 gives 3 pixels of palette[2]. A
                        // smaller byte is itself the palette index of a single pixel.
                        if ( run > 0x7F )
                        {
                            // Run of one colour
                            run -= 0x80;
                            color = palette[ ( (int)pd[ doff++ ] & 0xFF ) ];

                            while ( run-- > 0 )
                            {
                                buffer[ pixelCount++ ] = color;
                            }
                        }
                        else
                        {
                            color = palette[ run ];
                            buffer[ pixelCount++ ] = color;
                        }

                        // Check if colour data is transparent
                        if ( ( color & 0xFF000000 ) != 0xFF000000 )
                        {
                            processAlpha = true;
                        }
                    }
                    break;

                // Shared palette, indices of 8 bits
                case 0x5602:
                    while ( pixelCount < index  )
                    {
                        // One palette index per byte.
                        buffer[ pixelCount++ ] = palette[ ( (int)pd[ doff++ ] & 0xFF ) ];
                    }
                    break;

                default:
                    break;
            }

        }

        // mirror image
        if ( ( flags&1 ) != 0 )
        {
            int half, mid, val, leftbeg, left, rightbeg, right;

            leftbeg = 0;
            half = w >> 1;
            rightbeg = w - 1;

            while ( leftbeg < index )
            {
                left = leftbeg;
                right = rightbeg;

                for ( mid = 0 ; mid < half; mid++ )
                {
                    val = buffer[ left ];
                    buffer[ left++ ] = buffer[ right ];
                    buffer[ right-- ] = val;
                }
                leftbeg += w;
                rightbeg += w;
            }
        }


        // flip vertical
        if ( ( flags & 2 ) != 0 )
        {
            int i, buf, temp;
            int top = 0;
            int bottom = w * ( h - 1 );

            for ( i = 0 ; i < ( h >> 1 ); i++ )
            {
                for ( buf = 0 ; buf < w ; buf++ )
                {
                    temp = buffer[ top + buf ];
                    buffer[ top + buf ] = buffer[ bottom + buf ];
                    buffer[ bottom + buf ] = temp;
                }
                top += w;
                bottom -= w;
            }
        }

        // rotate image by 90 degrees
        if ( ( flags & 4 ) != 0 )
        {
            // Rotates clockwise through a newly allocated array. Pixel (row r, column x) moves to
            // x*h + h-1-r. For rows [a b c] and [d e f] the result is [d a], [e b], [f c], with
            // width h and height w.
            int size = h * w;
            int stride = w;
            int[] temp = new int[size];

            for( index = 0; index < size ; index += w )
            {
                for( int x = 0; x < w ; x++ )
                {
                    temp[x * h + h - 1 - index / stride ] = buffer[ index + x ];
                }
            }

            for ( index = 0 ; index < size ; index++ )
            {
                buffer[index] = temp[ index ];
            }

            // Set new dimensions
            decodedWidth = h;
            decodedHeight = w;
        }

        // Formats that do not track alpha while decoding scan the pixels.
        if ( pixelFormat != 0x27F1 && pixelFormat != -1 )
        {
            // The scan stops at the first pixel with alpha below 0xFF.
            index = w * h;
            for ( int i = 0 ; i < index ; i++ )
            {
                if ( ( buffer[ i ] & 0xFF000000 ) != 0xFF000000 )
                {
                    processAlpha = true;
                    break;
                }
            }
        }

        return true;
    }

    /**
     * -1 turns the remap off; any other row must first be built by loadIndexMap.
     */
    public void setRemapIndex( int index )
    {
        remapIndex = index;
    }

    public void setPaletteIndex( int index )
    {
        paletteIndex = index;
    }

    public int getPaletteIndex()
    {
        return paletteIndex;
    }


    /**
     * Stores one pixel more than asked for. With setLineGap(2) and glyph 0 of height 10, lines are
     * 13 pixels apart.
     */
    public void setLineGap( int gap )
    {
        lineGap = gap + 1;
    }

    /**
     * Half the height of glyph 0, rounded down; a height of 11 gives 5.
     */
    public void computeLineGap(  )
    {
        lineGap = ( glyphSizes[ 1 ]&0xFF ) >> 1;
    }

    public void setSpacing( int s )
    {
        spacing = s;
    }

    /**
     * The range is static and shared by all instances; drawMultiline sets it per line and resets
     * it to -1 at the end.
     */
    public void setClip( int start, int end )
    {
        clipStart = start;
        clipEnd = end;
    }

    /**
     * Adds up character advances per line and keeps the widest line; textHeight starts at glyph
     * 0's height and grows by one line pitch per newline. A space advances by glyph 0's width plus
     * frames[1]. Any other character advances by its glyph width minus its part x offset plus
     * frames[1] plus spacing. One final frames[1] + spacing is removed. With width 5, offset 0,
     * frames[1]=0 and spacing 1, "AA" measures 12 - 1 = 11.
     */
    public int measureWidth( String s )
    {
        int c, char_index, charWidth, start, end;

        textWidth = 0;
        charWidth = 0;
        textHeight = glyphSizes[ 1 ] & 0xFF;

        start = clipStart >= 0 ? clipStart : 0;
        end = clipEnd >= 0 ? clipEnd : s.length( );

        for ( int i = start ; i < end ; i++ )
        {
            // Check for single-letter control codes
            c = s.charAt( i );

            if ( c > 0x20 )
            {
                char_index = charIndex( c );

            }
            else if ( c == 0x20 )
            {
                charWidth += ( glyphSizes[ 0 ] & 0xFF ) + frames[ 1 ];
                continue;
            }
            else if ( c == 0x0A )
            {
                if ( charWidth > textWidth )
                {
                    textWidth = charWidth;
                }
                charWidth = 0;
                textHeight += lineGap + ( glyphSizes[ 1 ] & 0xFF );
                continue;
            }
            else if ( c < 0x20 )
            {
                // Code 0x01 skips the following character (a palette number) and adds no width.
                // Code 0x02 uses the low byte of the next character as the part number without
                // going through charMap. Other control codes add nothing.
                if ( c == 0x01 )
                {
                    // Skip palette index
                    ++i;

                    continue;
                }
                else if ( c == 0x02 )
                {
                    // Double-byte prefix
                    ++i;
                    c = s.charAt( i ) & 0xFF;
                    char_index = c;
                }
                else
                {
                    continue;
                }
            }
            else
            {
                char_index = charIndex( c );
            }

            // A part number past sprite frame 0's part count falls back to part 0.
            if ( char_index >= getPartCount( 0 ) )
            {
                char_index = 0;
            }

            // The part entry is read at part * 4 with no frameStart added, so it matches what
            // drawPart draws only when sprite frame 0 starts at entry 0. Only byte 0, the low 8
            // module bits, picks the glyph.
            start = ( frames[ ( char_index ) << 2 ] & 0xFF ) << 1;
            if ( start >= glyphSizes.length )
            {
                start = char_index = 0;
            }

            charWidth += ( glyphSizes[ start ] & 0xFF ) - frames[ ( char_index << 2 ) + 1 ] + frames[ 1 ] + spacing;
        }

        if ( charWidth > textWidth )
        {
            textWidth = charWidth;
        }

        if ( textWidth > 0 )
        {
            textWidth -= ( frames[ 1 ] + spacing );
        }

        return textWidth;
    }

    /**
     * The anchor is handled only when it asks for RIGHT, BOTTOM, HCENTER or VCENTER, which calls
     * measureWidth. With HCENTER, textWidth 40 and x=120, drawing starts at x=100. Each character
     * is drawn as part char_index of sprite frame 0, so the part's own offset applies. A palette
     * chosen by code 0x01 lasts until the end of the string. Exceptions are printed and stop the
     * drawing.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        try
        {
            int c, char_index, startx, starty, start, end;

            starty = y;
            starty -= frames[ 2 ]; // Shift by the font's vertical offset

            // Compute the anchor
            if ( ( anchor & ( Graphics.RIGHT | Graphics.BOTTOM | Graphics.HCENTER | Graphics.VCENTER ) ) != 0 )
            {
                measureWidth( s );

                if ( ( anchor & Graphics.RIGHT ) != 0 )
                {
                    x -= textWidth;
                }
                else if ( ( anchor & Graphics.HCENTER ) != 0 )
                {
                    x -= ( textWidth >> 1 );
                }

                if ( ( anchor & Graphics.BOTTOM ) != 0 )
                {
                    starty -= textHeight;
                }
                else if ( ( anchor & Graphics.VCENTER ) != 0 )
                {
                    starty -= ( textHeight >> 1 );
                }
            }

            startx = x;

            int backup = paletteIndex;

            start = clipStart >= 0 ? clipStart : 0;
            end = clipEnd >= 0 ? clipEnd : s.length( );

            for ( int i = start ; i < end ; i++ )
            {
                // Check for single-letter control codes
                c = s.charAt( i );

                if ( c > 0x20 )
                {
                    char_index = charIndex( c );
                }
                else if ( c == 0x20 )
                {
                    x += ( glyphSizes[ 0 ] & 0xFF ) + frames[ 1 ];
                    continue;
                }
                else if ( c == 0x0A || c == 0x0A )
                {
                    x = startx;

                    // Offset to the next line.
                    starty += lineGap + ( glyphSizes[ 1 ] & 0xFF );
                    continue;
                }
                else if ( c < 0x20 )
                {
                    if ( c == 0x01 )
                    {
                        // Set palette index
                        ++i;
                        // The palette is the next character's code minus one, so a code of 3
                        // selects palette 2.
                        paletteIndex = s.charAt( i ) - 1;
                        continue;
                    }
                    else if ( c == 0x02 )
                    {
                        // Double-byte prefix
                        ++i;
                        c = s.charAt( i ) & 0xFF;
                        char_index = c;
                    }
                    else
                    {
                        continue;
                    }
                }
                else
                {
                    char_index = charIndex( c );
                }

                // draw this module
                if ( ( char_index ) >= getPartCount( 0 ) )
                {
                    System.out.println( "Character module not available: c =" + char_index );
                    char_index = 0;
                }

                if ( ( char_index << 2 ) >= frames.length )
                {
                    System.out.println( "Character module not available: c =" + char_index );
                }

                start = ( frames[ ( char_index ) << 2 ] & 0xFF ) << 1;
                if ( start >= glyphSizes.length )
                {
                    System.out.println( "Character module not available: c =" + char_index + ", m=" + ( start >> 1 ) );
                    start = char_index = 0;
                }

                // The advance below uses the same formula as measureWidth, so the measured width
                // and the drawn width agree.
                drawPart( g, 0, char_index, x, starty, 0, 0, 0 );

                x += ( glyphSizes[ start ] & 0xFF ) - frames[ ( char_index << 2 ) + 1 ] + frames[ 1 ] + spacing;
            }

            paletteIndex = backup;

        } catch( Exception e ) { System.out.println("DrawString EXCEPTION :"+e ); }

    }

    /**
     * Only the low byte of the character is used, so characters 256 apart map to the same part,
     * and the result is limited to 0..255.
     */
    public static int charIndex( int c )
    {
        // Maps a character to its part index in the character map.
        return ((int)charMap[ c & 0xFF ]) & 0xFF;
    }

    /**
     * Cuts the string at newlines and draws each line through drawString, using the clip range and
     * a line pitch of lineGap plus glyph 0's height. The vertical anchor moves the whole block
     * here. drawString then applies the anchor again to each one-line slice, so horizontal anchors
     * align each line on its own. With 3 lines, a pitch of 12 and BOTTOM, y moves up 24 here.
     */
    public void drawMultiline(Graphics g, String s, int x, int y, int anchor)
    {

        int lines = 0, length, lineGapLocal;

        length = s.length();

        // Get positions of line breaks
        for( int i = 0; i < length; i++ )
        {
            if ( s.charAt( i ) == '\n' )
            {
                lineBreaks[ lines++ ] = i;
            }
        }

        // Mark beginning of last line to end of string.
        lineBreaks[ lines++ ] = length;

        // Compute vertical anchors
        lineGapLocal = lineGap + ( glyphSizes[1]&0xff );

        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            y -= lineGapLocal * (lines-1);
        }
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            y -= ( lineGapLocal * (lines-1) ) >> 1;
        }

        // Draw the lines
        for( int i = 0; i < lines; i++ )
        {
            // Each slice starts just after the previous newline and stops before the next one, so
            // no newline is ever drawn.
            clipStart = i > 0 ? lineBreaks[ i-1 ] + 1 : 0;
            clipEnd = lineBreaks[ i ];

            drawString( g, s, x, y + i * lineGapLocal, anchor );
        }

        textHeight = lineGapLocal * lines;

        // reset clip
        clipStart = -1;
        clipEnd = -1;

    }

    /**
     * Returns the longest prefix, within the clip range, whose summed advances stay at or below
     * border. A newline resets the running width, but newlines and control codes are never copied
     * into the result. For 0x02 only the following character is copied. A 0x01 code changes
     * paletteIndex and leaves it changed. Unlike measureWidth, the spacing after the last
     * character counts. With border 10 and advances of 6, one character fits.
     */
    public String fitPrefix( String s, int border )
    {
        int charWidth, c, index, i, start, end;

        start = clipStart >= 0 ? clipStart : 0;
        end = clipEnd >= 0 ? clipEnd : s.length( );

        String sub = "";
        int subLen = 0;

        for ( i = start ; i < end ; i++ )
        {
            // Check for single-letter control codes
            c = s.charAt( i );

            if ( c > 0x20 )
            {
                index = charIndex( c );
            }
            else if ( c == 0x20 )
            {
                charWidth = ( glyphSizes[ 0 ] & 0xFF ) + frames[ 1 ];
                subLen += charWidth;
                if( subLen > border )
                {
                    return( sub );
                }
                sub += s.charAt( i );
                continue;
            }
            else if ( c == 0x0A || c == 0x0A )
            {
                subLen = 0;
                continue;
            }
            else if ( c < 0x20 )
            {
                if ( c == 0x01 )
                {
                    // Set palette index
                    i++;
                    paletteIndex = s.charAt( i ) - 1;
                    continue;
                }
                else if ( c == 0x02 )
                {
                    // Double-byte prefix
                    i++;
                    index = s.charAt( i );
                }
                else
                {
                    continue;
                }
            }
            else
            {
                index = charIndex( c );
            }

            // fall back to the first module
            if ( ( index ) >= getPartCount( 0 ) )
            {
                index = 0;
            }

            start = ( frames[ ( index ) << 2 ] & 0xFF ) << 1;
            if ( start >= glyphSizes.length )
            {
                start = index = 0;
            }

            charWidth = ( glyphSizes[ start ] & 0xFF ) - frames[ ( index << 2 ) + 1 ] + frames[ 1 ] + spacing;

            subLen += charWidth;
            if( subLen > border )
            {
                return( sub );
            }
            sub += s.charAt( i );
        }

        return sub;
    }

    /**
     * Greedy word wrap at spaces: pos is the line start, pos2 the current word start and next its
     * end. When pos..next is too wide, pos..pos2 is written with its trailing space, followed by
     * gaps newlines, so gaps must be at least 1 for lines to break. lineCount counts lines and
     * inserted newlines. "aa bb cc" with room for "aa bb" and gaps 1 gives "aa bb " + newline +
     * "cc", and lineCount 3. measureWidth follows the static clip range, so it should be -1 here.
     */
    public String wrapText( String text, int border, int gaps )
    {
        String temp = "";
        int next = 0;
        lineCount = 0;

        String orig = text;
        if( orig == null )
        {
            return null;
        }

		// Text that already fits is returned unchanged and lineCount stays 0.
		if( measureWidth( text ) <= border )
		{
  			return(text);
        }

        temp = "";
        int pos, pos2 = 0;
        pos = 0;
        String word;
        int wordsWidth;
        pos2 = 0;

        do
        {
            // find out extra space position
            next = text.indexOf( ' ', pos2 );

            // this is last word
            if(next == -1)
            {
                next = text.length();
            }

            // get width of the text from the line start to this word's end
            word = text.substring( pos, next );
            wordsWidth = measureWidth( word );

            // too wide or last word => emit a line
            if( ( wordsWidth > border )
                || ( next == text.length() ) )
            {
                if( wordsWidth > border )
                {
                    // Leave the current word for the next line
                    word = text.substring( pos, pos2 );
                }

                temp+=word;
                lineCount++;

                for ( int i = 0; i < gaps; i++ )
                {
                    temp+= "\n";
                    lineCount++;
                }

                // At the end, append the word that did not fit.
                if ( ( next == text.length() ) && ( wordsWidth > border ) )
                {
                    temp += text.substring( pos2, next );
                    lineCount++;
                }

                // next line starts at the current word
                pos = pos2;
            }

            // search for next word
            pos2 = next + 1;

        } while( pos2 < text.length() );

        return temp;
    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes palette-indexed frames into RGB images and caches them per cache id, keeping at most
 * cacheSize images in a ring.
 */
public final class SpriteFrameCache
{

	public final void drawFrame(Graphics g, int index, int x, int y, int trans, int anchor)
	{
		loadFrameSize(index);
		// A frame with a zero dimension has nothing to draw, and createRGBImage refuses it.
		if (frameWidth == 0 || frameHeight == 0)
		{
			return;
		}
		
		// Each palette owns a block of frameCount entries inside this sprite's range. For example,
		// frameCount 10, palette 2, slotOffset 40 and index 3 give 63.
		final int cacheIndex = index + frameBase + slotOffset;
				
		if (imageCache[slot][cacheIndex] == null)
		{

			// This is the ring entry to reuse. A value of -1 means it is empty; otherwise it holds
			// the cache index whose image is dropped here.
			final int ringEntry = cacheNext[slot];
			final short oldCacheIndex = cacheSlots[slot][ringEntry];
			
			if (oldCacheIndex >= 0)
			{
				imageCache[slot][oldCacheIndex] = null;				
			}
			
			cacheSlots[slot][cacheNext[slot]] = (short)cacheIndex;
			
			cacheNext[slot] = (cacheNext[slot] + 1) % cacheSize[slot];			

			// Relies on loadFrameSize having just set frameWidth and frameHeight for this index.
			decodePixels(index, frameWidth * frameHeight);
			
			imageCache[slot][cacheIndex] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
		}

		g.drawRegion(imageCache[slot][cacheIndex], 0, 0, frameWidth, frameHeight, trans, x, y, anchor);	
		
		pixelBuffer = null;
	}

	
	public final Image[] buildFrames(int start, int end)
	{
		// With end 0, every frame of palette start is decoded at once. Frames with a zero
		// dimension stay null, and only the first frameCount entries are filled.
		if (end == 0)
		{
		
			final Image[] images = new Image[palettes.length  * frameCount];
			// Clearing curPalette first makes setPalette accept start even if it was already
			// selected.
			curPalette = -1;		
			setPalette(start);
		
			// Loop through all frames
			for (int i = 0; i < frameCount; i++)
			{
				loadFrameSize(i);		
	
				if (frameWidth > 0 && frameHeight > 0)
				{
					decodePixels(i, frameWidth * frameHeight);
					images[i] = Image.createRGBImage(pixelBuffer, frameWidth, frameHeight, true);
				}
			}
			return images;
		}
		else
		{
		
			// Reserve cache slots for this animation
			if (end < 0)
			{
				end = 100*palettes.length; // means entire anim for all palettes
			}

			// Reserves palettes.length * frameCount cache indices for this sprite. This must run
			// before resetCache sizes imageCache from cacheStart.
			slotOffset = cacheStart[slot];
			cacheStart[slot] += (palettes.length * frameCount);	
			// end is a percentage of frameCount to keep cached. For example, frameCount 8 and end
			// 50 add 4 ring entries.
			cacheSize[slot] += (end * frameCount)/100;

		}
		
		return null;
			
	}
		
	public final void loadFrameSize(int index)
	{
		// Flag 0x0400 means all frames share one size. Otherwise each frame has two unsigned
		// bytes, so each dimension is 0–255.
		if ((m_flags & 0x0400) != 0)
		{
			frameWidth = uniformWidth;
			frameHeight = uniformHeight;
		}
		else
		{
			frameWidth = frameSizes[(index << 1)] & 0xFF;
			frameHeight = frameSizes[(index << 1) + 1]  & 0xFF;
		}
	}
			
	// load everything
	public final void load()
	{
		try
		{
			m_flags = GameCanvas.readInt();

			readHeader();

			if ((m_flags & 0x80000) != 0)
			{
				frameCount = GameCanvas.readShort();
				frameSizes = new byte[2 * frameCount];
				GameCanvas.readFully(frameSizes);
			}
		
			// Offsets are running sums of per-frame byte lengths. Uniform frames take one byte per
			// pixel.
			m_frameOffsets = new int[frameCount];
		
			// Loop through all frames
			int offset = 0;
			for (int i = 0; i < frameCount; i++)
			{
				m_frameOffsets[i] = offset;
				if((m_flags & 0x0400) != 0)
				{
					offset += uniformWidth * uniformHeight;
				} 
				else
				{
					// Lengths are an unsigned byte unless flag 0x200000 selects an unsigned short.
					if(0 == (m_flags & 0x200000))
					{
						offset += GameCanvas.readByte() & 0xFF;
					}
					else
					{
						offset += GameCanvas.readShort() & 0xFFFF;
					}
				}
			}

			// curPalette starts at -1, so this selects palette 0 when one exists.
			setPalette(0);
				
		}
		catch ( Exception exception ) {}

		System.gc();
	}

	// decode a frame's pixels
	private void decodePixels(int index, int pixcount)
	{
		// Init vars
		if (pixcount > SHARED_BUFFER_SIZE)
		{
			// Frames above SHARED_BUFFER_SIZE pixels get their own array. Smaller ones reuse the
			// static buffer, so each result must become an Image before the next decode.
			pixelBuffer = new int[pixcount];
		}
		else
		{
			pixelBuffer = sharedPixels;
		}

		final int[] palette = palettes[curPalette];
		int srcOffset = m_frameOffsets[index]; // Offset (in bytes) of start of pixel data
		int dstOffset = 0;	// Offset of pixelBuffer index to draw the next pixel to
		int pixelReps;
		// Decode next frame's pixels
		if((m_flags & 0x0400) != 0)
		{
			// Pre-decremented so the pre-increments below start at 0. Uniform frames store one
			// palette index per byte.
			dstOffset--;
			srcOffset--;
			while (++dstOffset < pixcount)
			{
				pixelBuffer[dstOffset] = palette[m_compressedData[++srcOffset] & 0xFF];
			}
		}
		else
		{
			while (dstOffset < pixcount)
			{
				// Each RLE byte holds the run length minus one above m_shiftBits and a palette
				// index below it. For example, shift 5 and byte 0x65 give 4 pixels of colour 5.
				pixelReps = ((m_compressedData[srcOffset] & 0xFF) >> m_shiftBits) + 1;
				int clr = palette[m_compressedData[srcOffset++] & m_indexMask];
				
				while(--pixelReps >= 0)
					pixelBuffer[dstOffset++] = clr;
			}

		}		
	}

	// read image data
	private void readHeader()
	{
		try
		{
			int colour = 0;
			if((m_flags & 0x0400) != 0)
			{
				uniformWidth = GameCanvas.readByte() & 0xFF;
				uniformHeight = GameCanvas.readByte() & 0xFF;
				frameCount = GameCanvas.readShort();
			}
			else
			{
				m_shiftBits = GameCanvas.readByte() & 0xFF;
				// For example, m_shiftBits 5 gives mask 0x1F.
				m_indexMask = 0xFF >> (8 - m_shiftBits);
			}
			m_dataSize = GameCanvas.readInt();
			// Get the number of palettes
			int paletteCount = GameCanvas.readByte();
			
			// Create the palette array
			palettes = new int[paletteCount][];

			// Get the number of colours per palette
			int colourCount = GameCanvas.readByte() & 0xFF;
				
			// Create each palette and read it in
			for (int k = 0; k < paletteCount; k++)
			{
				palettes[k] = new int[colourCount];
				// loop through each colour in the palette
				for (int l = 0; l < colourCount; l++)
				{
					// Flag 0x400000 stores full 32-bit ARGB colours.
					if(0 != (m_flags & 0x400000))
					{
						palettes[k][l] = GameCanvas.readInt();
					} 
					else
					{
						// expand 4-bit ARGB channels to 8 bits each
						colour = GameCanvas.readShort() & 0xFFFF;
						// Multiplying by 17 maps 0x0–0xF onto 0–255. For example, 0xF80C becomes
						// alpha 255, red 136, green 0, blue 204.
						palettes[k][l] = 
							((colour & 0xF000) >>> 12) * 17 << 24 & 0xFF000000 // alpha
							| ((colour & 0x0F00) >>> 8) * 17 << 16 & 0x00FF0000 // Red
							| ((colour & 0x00F0) >>> 4) * 17 << 8 & 0x0000FF00 // green
							| (colour & 0x000F) * 17; // blue
					}
				}
			}
				
			// Create the array that will store the actual frame data
			m_compressedData = new byte[m_dataSize];
			GameCanvas.readFully(m_compressedData);
		}
		catch ( Exception _ex )
		{
		}
		System.gc();
	}
	public final boolean setPalette(int id)
	{

		// Set the active palette and starting frame
		// Check the selected palette actually exists
		if (id < palettes.length && curPalette != id)
		{
			// Update which palette/frame set is current
			curPalette = id;
			frameBase = frameCount * curPalette;

			return true;
		}
		// Returns false for an unknown palette or the one already selected, leaving frameBase
		// unchanged.
		return false;
	}


	// shared pixel buffers
	private static int[] sharedPixels = new int[SpriteFrameCache.SHARED_BUFFER_SIZE];
	/**
	 * Static scratch shared by all instances. drawFrame relies on loadFrameSize and decodePixels
	 * filling these just before use.
	 */
	static int[] pixelBuffer;
	/**
	 * Frames built once and shared; set to null to free them when a level is unloaded.
	 */
	static Image[] sharedFrames;

	static int frameWidth;
	static int frameHeight;

	// cache
	static Image[][] imageCache = new Image[5][];
	/**
	 * Ring of cache indices per cache id, where -1 marks an unused entry.
	 */
	static short[][] cacheSlots = new short[5][];
	/**
	 * Total cache indices reserved by buildFrames, which also becomes the length of imageCache.
	 */
	static int[] cacheStart = new int[5];
	static int[] cacheNext = new int[5];
	static int[] cacheSize = new int[5];
	static public final void resetCache(int cacheId, int animCacheSize)
	{
		// A size of 0 releases the cache id and forgets all reservations.
		if (animCacheSize == 0)
		{
			imageCache[cacheId] = null;
			cacheSlots[cacheId] = null;
			cacheStart[cacheId] = 0;
			cacheNext[cacheId] = 0;
			cacheSize[cacheId] = 0;
			return;
		}
		
		// -1 keeps the size accumulated by buildFrames. The arrays are rebuilt only when missing
		// or resized.
		if (imageCache[cacheId] == null || cacheSlots[cacheId] == null || (cacheSize[cacheId] != animCacheSize && animCacheSize != -1) )
		{
			if(animCacheSize > 0)
				cacheSize[cacheId] = animCacheSize;
			cacheSlots[cacheId] = new short[cacheSize[cacheId]];	
			imageCache[cacheId] = new Image[cacheStart[cacheId]];	
		}
		
		// clear cached images and mark every slot as empty
		for (int j = 0; j < imageCache[cacheId].length; j++)	
		{
			imageCache[cacheId][j] = null;
		}

		for (int j = 0; j < cacheSlots[cacheId].length; j++)
		{
			cacheSlots[cacheId][j] = -1;
		}

	}
	
	// instance

	// Frame data
	int m_flags;
	int uniformWidth; // if uniform-sized frames
	int uniformHeight; // "
	int m_dataSize;
	byte[] frameSizes;
	int frameCount;
	int[] m_frameOffsets;

	// Palette data
	int[][] palettes;
	int curPalette = -1; // index into palette array
	int frameBase; // base frame index for current palette

	// RLE data
	byte[] m_compressedData;
	int m_shiftBits;
	int m_indexMask;

	int slotOffset;
	int slot;
	
	private static final int SHARED_BUFFER_SIZE = 36000;
}

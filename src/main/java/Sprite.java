/*
 * Loads a sprite's part-based animation tables from GameCanvas's input stream and draws frames by
 * blitting regions of one image. load reads source rectangles, frame layout, six-byte part
 * records, per-frame part counts, boxes, groups and anchors in that order, then derives
 * frameStarts from the counts. drawParts walks one frame's part records, offsets each from the
 * draw point, mirrors when flipped, and draws parts overlapping the 352x416 area. A pending clip
 * in the shared static fields is applied to one draw and then reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public final void drawParts(int framenum, int drawx, int drawy, boolean flip)
	{
		// The clip bounds are static, so they are shared by every sprite. A pending clip is
		// clamped to x 0..352 and y 0..381, used for this draw only, then reset to unbounded. For
		// example, clipLeft -10 and clipRight 400 give a clip spanning x 0 to 352.
		if(clipDirty){
			final int clipx0 = 0 > clipLeft ? 0 : clipLeft;
			final int clipy0 = 0 > clipTop ? 0 : clipTop;
			final int clipx1 = 352 < clipRight ? 352 : clipRight;
			final int clipy1 = 381 < clipBottom ? 381 : clipBottom;
			clipLeft = Integer.MIN_VALUE;
			clipTop = Integer.MIN_VALUE;
			clipRight = Integer.MAX_VALUE;
			clipBottom = Integer.MAX_VALUE;
			GameCanvas.currentGraphics.setClip(clipx0,clipy0,clipx1-clipx0,clipy1-clipy0);
			GameCanvas.currentGraphics.clipRect(clipx0,clipy0,clipx1-clipx0,clipy1-clipy0);
			clipDirty = false;
		}
		else
		{
			GameCanvas.currentGraphics.setClip(0,0,352,416);
		}
	

			
		
		{
			// frameStarts counts parts, so multiplying by 6 gives the byte offset of the frame's
			// first record. Counts are read unsigned, up to 255 parts.
			final int f = frameStarts[framenum] * 6;
			final int end = f + (frameCounts[framenum] & 0xff) * 6;
			for(int p=f; p<end; p+=6) {
				// Each source rectangle is four shorts (x, y, w, h), so part 3 starts at element
				// 12. Masking with 0xffff reads the values as unsigned.
				final int partnum = 4*(partData[p]&0xff);
				int partflags = partData[p+1];
				final int partx = sourceRects[partnum]&0xffff;
				final int party = sourceRects[partnum+1]&0xffff;
				final int partw = sourceRects[partnum+2]&0xffff;
				final int parth = sourceRects[partnum+3]&0xffff;
				int partdx = drawx, partdy = drawy;
				if(flip) {
					// Offsets are big-endian signed 16-bit values: the high byte keeps its sign
					// and the low byte is masked, so 0xFF,0xF6 gives -10. Flipping negates the x
					// offset and toggles transform bit 2, the horizontal mirror passed to
					// drawRegion.
					partdx -= (partData[p+2] << 8) | (partData[p+3] & 0xff);
					partflags ^= 2;			
				} else {
					partdx += (partData[p+2] << 8) | (partData[p+3] & 0xff);					
				}
				partdy += (partData[p+4] << 8) | (partData[p+5] & 0xff);

				// mirrored parts are positioned from their opposite edge
				if ((partflags & 2) != 0)
					partdx -= partw;
				if ((partflags & 1) != 0)
					partdy -= parth;
					
	
				// Parts lying wholly outside the 352x416 area are skipped.
				if (partdx + partw > 0 && partdx < 352 && partdy + parth > 0 && partdy < 416)
				{
					if(image != null){
						GameCanvas.currentGraphics.drawRegion(image,partx,party,partw,parth,partflags,partdx,partdy,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}
	}



	public final void load() throws Exception
	{
		imageId = GameCanvas.readShort();
		image = GameCanvas.frameImages[imageId][0];
		frameSet = GameCanvas.animationSheets[imageId];
		
		
		// read "parts" (frames)
		int partShorts = GameCanvas.readShort() * 4;
		sourceRects = new short[partShorts];
		for (int i = 0; i < partShorts; i++)
			sourceRects[i] = GameCanvas.readShort();
	
		short numFrames = GameCanvas.readShort();
		frameLayout = new byte[numFrames * 2];
		GameCanvas.readFully(frameLayout);
	
	
		// read "part data"
		partData = new byte[(GameCanvas.readShort()&0xffff)*6];
	
		frameCounts = new byte[numFrames];
		frameStarts = new short[numFrames];
	
		GameCanvas.readFully(partData);
		GameCanvas.readFully(frameCounts);
		frameStarts[0] = 0;
	
		for (int f = 0; f < numFrames - 1; f++)
		{
			// Each start is the previous start plus the previous count, so counts 3,2,4 give
			// starts 0,3,5.
			frameStarts[f + 1] = frameStarts[f];
			frameStarts[f + 1] += (frameCounts[f] & 0xff);
		}
	
		// read collision box info
		int rectShorts = GameCanvas.readShort() * 4;
		rects = new short[rectShorts];
		for (int i = 0; i < rectShorts; i++)
			rects[i] = GameCanvas.readShort();
	

		// read hit boxes info
		int boxShorts = GameCanvas.readShort() * 4;
		boxes = new short[boxShorts*4];
		for (int i = 0; i < boxShorts; i++)
			boxes[i] = GameCanvas.readShort();
	

		// read group data
		short groupCount = GameCanvas.readShort();
		groupSizes = new byte[groupCount];
		groupParts = new short[groupCount][];
		groupFlags = new byte[groupCount];
		for (int g = 0; g < groupCount; g++)
		{
			// A group record is an unsigned count byte, that many shorts, then one flag byte.
			int size = (GameCanvas.readByte()&0xff);
			groupSizes[g] = (byte) size;
			groupParts[g] = new short[size];
			for (int i = 0; i < size; i++)
				groupParts[g][i] = GameCanvas.readShort();
			groupFlags[g] = (byte)GameCanvas.readByte();
		}
	

		// read follow anchor data
		byte anchorCount = GameCanvas.readByte();
		anchors = new short[anchorCount * 4];
		for (int i = 0; i < anchorCount * 4; i++)
		{
			anchors[i] = GameCanvas.readShort();
		}
					
		// Clearing the pending-clip flag gives the first draw the full 352x416 clip.
		clipDirty = false;
	}

	public SpriteFrameCache frameSet;
	static int clipLeft = Integer.MIN_VALUE;
	static int clipRight = Integer.MAX_VALUE;
	static int clipTop = Integer.MIN_VALUE;
	static int clipBottom = Integer.MAX_VALUE;
	static boolean clipDirty;
	public int imageId = -1;
	public short[] rects;				// collision rects for this anim
	public short[] sourceRects;
	public byte[] frameLayout;
	public byte[] partData;
	public short[] frameStarts;
	public byte[] frameCounts;
	public byte[] groupSizes;
	public short[][] groupParts;
	public byte[] groupFlags;
	public short[] boxes;				// hit rects for this anim
	public short[] anchors;

	public Image image;
}

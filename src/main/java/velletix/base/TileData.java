package velletix.base;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileData
{
	private byte imageCount;
	private Image[] images;
	private byte[] data;
	private int animCount;
	private int reserved;
	private int[][] frameRects;
	private int spriteCount;
	private int[] animFrameCounts;
	private int[] animStarts;
	private int poseCount;
	private int[] poseFrameCounts;
	private int[] poseStarts;
	private int[][] poseParts;
	private int poseIndex;
	private int animIndex;
	private int frameGroupCount;
	private int[] frameDurations;
	private int[] frameIndices;
	private int[] partStarts;
	private int[][] groupParts;
	private int currentFrame;
	private int frameOffset;
	private int[] groupFrameStarts;
	private int hitboxCount;
	private int[][] hitboxes;
	private int[] hitboxSizes;
	private int[] hitboxTypes;
	private int[] hitboxColors;
	private byte[] colorIndices;
	private int rectX;
	private int[] rectWidths;
	private int[] rectHeights;
	private byte[] groupLengths;
	private byte[] groupStarts;
	private byte[] groupX;
	private byte[] groupY;
	private byte[][] sequences;
	private int anchorCount;
	private int[][] anchors;
	private int regionCount;
	private int[][] regions;
	public int groupCount;
	private int solidCount;
	private int[][] solidRects;
	private int triggerCount;
	private int[][] triggerRects;
	private String resourceName;

	// mode 2: images and groups only; mode 0: sprite data with hitboxes; mode 1: sprite data with regions
	public TileData(String path, int mode) {
		groupCount = 0;
		resourceName = path;

		if(mode == 2) {
			loadSprites(path);
		} else {
			int dataOffset = loadSpriteData(path);
			if(mode == 0) {
				parseHitboxes(dataOffset);
			}

			if(mode == 1) {
				parseRegions(dataOffset);
			}
		}

		// Raw file bytes are only needed while parsing; dropping them frees memory once the tables
		// are built.
		data = null;
		System.gc();
	}

	public void loadSprites(String dataFile) {
		int offset = 0;
		this.readDataFile(dataFile);
		// Counts are signed bytes, so a count byte of 128 or more becomes negative and array
		// creation throws.
		imageCount = data[offset++];
		String[] imageNames = new String[imageCount];

		for(int index = 0; index < imageCount; ++index) {
			// Each image name is exactly two bytes, loaded as "/<name>.png".
			byte[] nameBytes = new byte[]{data[offset++], data[offset++]};
			imageNames[index] = new String(nameBytes);
		}

		this.parseGroups(offset);
		colorIndices = new byte[groupCount];

		for(int index = 0; index < groupCount; ++index) {
			colorIndices[index] = (byte)index;
		}

		images = new Image[imageCount];

		for(int index = 0; index < imageCount; ++index) {
			this.loadImage(imageNames[index], index);
		}

	}

	public int loadSpriteData(String dataFile) {
		int offset = 0;
		this.readDataFile(dataFile);
		imageCount = data[offset++];

		String[] imageNames = new String[imageCount];
		for(int index = 0; index < imageCount; ++index) {
			byte[] nameBytes = new byte[]{data[offset++], data[offset++]};
			imageNames[index] = new String(nameBytes);
		}

		animCount = data[offset++];
		animStarts = new int[animCount];
		animFrameCounts = new int[animCount];
		int totalAnimFrames = 0;

		int frameIndex;
		for(frameIndex = 0; frameIndex < animCount; ++frameIndex) {
			// Start offsets are running sums: frame counts 2,3 give starts 0,2 and five frame
			// rects.
			animStarts[frameIndex] = totalAnimFrames;
			animFrameCounts[frameIndex] = data[offset++];
			totalAnimFrames += animFrameCounts[frameIndex];
		}

		frameRects = new int[totalAnimFrames][4];

		int rectIndex;
		for(frameIndex = 0; frameIndex < totalAnimFrames; ++frameIndex) {
			for(rectIndex = 0; rectIndex < 4; ++rectIndex) {
				// Masking with 255 reads rect fields as 0 to 255 rather than signed bytes.
				frameRects[frameIndex][rectIndex] = data[offset++] & 255;
			}
		}

		poseCount = data[offset++];
		poseStarts = new int[poseCount];
		poseFrameCounts = new int[poseCount];
		frameIndex = 0;

		int i;
		int j;
		for(rectIndex = 0; rectIndex < poseCount; ++rectIndex) {
			poseStarts[rectIndex] = frameIndex;
			poseFrameCounts[rectIndex] = data[offset++];
			frameIndex += poseFrameCounts[rectIndex];
		}

		poseParts = new int[frameIndex][4];

		for(rectIndex = 0; rectIndex < frameIndex; ++rectIndex) {
			for(i = 0; i < 4; ++i) {
				poseParts[rectIndex][i] = data[offset++] & 255;
			}
		}

		frameGroupCount = data[offset++];
		frameDurations = new int[frameGroupCount];
		groupFrameStarts = new int[frameGroupCount];
		rectIndex = 0;

		for(i = 0; i < frameGroupCount; ++i) {
			groupFrameStarts[i] = rectIndex;
			frameDurations[i] = data[offset++];
			rectIndex += frameDurations[i];
		}

		// Each frame group's duration byte counts its frames; each frame's byte counts its parts,
		// giving two levels of running sums.
		frameIndices = new int[rectIndex];
		partStarts = new int[rectIndex];
		i = 0;

		for(j = 0; j < rectIndex; ++j) {
			partStarts[j] = i;
			frameIndices[j] = data[offset++];
			i += frameIndices[j];
		}

		groupParts = new int[i][4];

		for(j = 0; j < i; ++j) {
			for(int k = 0; k < 4; ++k) {
				groupParts[j][k] = data[offset++] & 255;
			}
		}

		images = new Image[imageCount];

		for(j = 0; j < imageCount; ++j) {
			this.loadImage(imageNames[j], j);
		}

		return offset;
	}

	public void parseHitboxes(int offset) {
		hitboxCount = data[offset++];
		hitboxes = new int[hitboxCount][9];
		hitboxSizes = new int[hitboxCount];
		hitboxTypes = new int[hitboxCount];
		hitboxColors = new int[hitboxCount];
		colorIndices = new byte[hitboxCount];

		for(int index = 0; index < hitboxCount; ++index) {
			for(int field = 0; field < 9; ++field) {
				// Hitbox fields are stored offset by 4, so byte 0 reads as -4 and 255 as 251.
				hitboxes[index][field] = (data[offset++] & 255) - 4;
			}

			// Stored size is scaled by ten: byte 7 gives 70.
			hitboxSizes[index] = data[offset++] * 10;
			hitboxTypes[index] = data[offset++];
			int r = data[offset++] & 255;
			int g = data[offset++] & 255;
			int b = data[offset++] & 255;
			// Packs to 0xRRGGBB; r=1,g=2,b=3 gives 0x010203.
			hitboxColors[index] = r << 16 | g << 8 | b;
			colorIndices[index] = data[offset++];
		}

		this.parseGroups(offset);
	}

	private void parseGroups(int offset) {
		rectX = data[offset++];
		byte rectCount = data[offset++];
		rectWidths = new int[rectCount];
		rectHeights = new int[rectCount];

		int rectIndex;
		for(rectIndex = 0; rectIndex < rectCount; ++rectIndex) {
			int high = data[offset++] & 255;
			int low = data[offset++] & 255;
			// Combines with a factor of 255, not 256: high 1, low 0 gives 255, and high 1, low 255
			// gives 510.
			rectWidths[rectIndex] = high * 255 + low;
			rectHeights[rectIndex] = data[offset++];
		}

		groupCount = data[offset++];
		groupLengths = new byte[groupCount];
		groupStarts = new byte[groupCount];
		groupX = new byte[groupCount];
		groupY = new byte[groupCount];
		rectIndex = 0;

		for(rectCount = 0; rectCount < groupCount; ++rectCount) {
			// Group starts are stored in bytes, so totals past 255 wrap; getSequence masks with
			// 255 to read them back as 0 to 255.
			groupStarts[rectCount] = (byte)rectIndex;
			groupLengths[rectCount] = data[offset++];
			rectIndex += groupLengths[rectCount];
			groupX[rectCount] = data[offset++];
			groupY[rectCount] = data[offset++];
		}

		sequences = new byte[rectIndex][];

		for(int seqIndex = 0; seqIndex < rectIndex; ++seqIndex) {
			byte b0 = data[offset++];
			byte b1 = data[offset++];
			// A stored length byte counts only the tail; the two leading bytes are added, so 3
			// gives a 5-byte sequence.
			int length = (data[offset++] & 255) + 2;
			byte[] seq = new byte[length];
			seq[0] = b0;
			seq[1] = b1;

			for(int index = 2; index < seq.length; ++index) {
				seq[index] = data[offset++];
			}

			sequences[seqIndex] = seq;
		}

	}

	public void parseRegions(int offset) {
		anchorCount = data[offset++];
		anchors = new int[anchorCount][4];

		int index;
		int high;
		int low;
		for(index = 0; index < anchorCount; ++index) {
			anchors[index][0] = data[offset++] & 255;
			high = data[offset++] & 255;
			low = data[offset++] & 255;
			anchors[index][1] = high * 255 + low;
			high = data[offset++] & 255;
			low = data[offset++] & 255;
			anchors[index][2] = high * 255 + low;
			anchors[index][3] = data[offset++] & 255;
		}

		regionCount = data[offset++];
		regions = new int[regionCount][];

		for(index = 0; index < regionCount; ++index) {
			byte length = data[offset++];
			regions[index] = new int[length];

			for(low = 0; low < length; ++low) {
				regions[index][low] = data[offset++];
			}
		}

		solidCount = data[offset++];
		triggerCount = data[offset++];
		solidRects = new int[solidCount][4];
		triggerRects = new int[triggerCount][5];
		index = 0;
		high = 0;

		int solidIndex;
		int triggerIndex = 0;
		// entries with a zero id are solid rects, the rest are triggers
		for(solidIndex = 0; solidIndex < solidCount + triggerCount; ++solidIndex) {
			int[] rect = new int[5];
			low = data[offset++];
			// The high byte is signed here, so negative coordinates are possible: high -1, low 10
			// gives -245.
			rect[0] = low * 255 + (data[offset++] & 255);
			low = data[offset++];
			rect[1] = low * 255 + (data[offset++] & 255);
			rect[2] = data[offset++] & 255;
			rect[3] = data[offset++] & 255;
			rect[4] = data[offset++] & 255;
			// The fifth byte is the trigger id; solidCount and triggerCount must match the number
			// of zero and nonzero ids, or an index runs past its array.
			if(rect[4] == 0) {
				for(triggerIndex = 0; triggerIndex < 4; ++triggerIndex) {
					solidRects[index][triggerIndex] = rect[triggerIndex];
				}

				++index;
			} else {
				for(triggerIndex = 0; triggerIndex < 5; ++triggerIndex) {
					triggerRects[high][triggerIndex] = rect[triggerIndex];
				}

				++high;
			}
		}

	}

	private void readDataFile(String filePath) {
		InputStream inputStream = null;

		try {
			inputStream = this.getClass().getResourceAsStream("/" + filePath);
			// Files larger than 6096 bytes are truncated; reads go on until the buffer is full or
			// the file ends.
			data = new byte[6096];
			int length = 0;
			int count;
			while (length < data.length && (count = inputStream.read(data, length, data.length - length)) > 0) {
				length += count;
			}
		} catch (Exception e) {
		} finally {
			try {
				if(inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}

	}

	private void loadImage(String name, int index) {
		try {
			// A failed load leaves a null image at that index.
			images[index] = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}

	}

	public Image getImage(int index) {
		return images[index];
	}

	public void setPose(int index) {
		poseIndex = index;
	}

	public void setAnimation(int index) {
		animIndex = index;
	}

	public int getPoseFrameCount() {
		return poseFrameCounts[poseIndex];
	}

	public int[] getPoseFrame(int index) {
		int[] pose = poseParts[poseStarts[poseIndex] + index];
		// The part's frame number is relative to the current animation's first frame rect.
		int[] frameRect = frameRects[pose[2] + animStarts[animIndex]];
		return new int[]{pose[0], pose[1], 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	public int[] getAnimFrame(int index) {
		int[] frameRect = frameRects[animStarts[animIndex] + index];
		return new int[]{0, 0, 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	public void setFrame(int frameIndex, int offset) {
		currentFrame = frameIndex;
		frameOffset = offset;
	}

	public int getDuration() {
		// With no frame groups this returns 0 instead of indexing an empty array.
		return frameGroupCount == 0 ? 0 : frameDurations[currentFrame];
	}

	public int getAnchorDuration(int anchorIndex) {
		int[] anchor = getAnchor(anchorIndex);
		return frameDurations[anchor[0]];
	}

	public int getFrameIndex() {
		return frameIndices[groupFrameStarts[currentFrame] + frameOffset];
	}

	public int[] getPartFrame(int partIndex) {
		// Finds the current frame within its group, then the partIndex-th part of that frame.
		int[] part = groupParts[partStarts[groupFrameStarts[currentFrame] + frameOffset] + partIndex];
		int[] frameRect = frameRects[part[2] + animStarts[animIndex]];
		return new int[]{part[0], part[1], 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	public int getHitbox(int index, int coord) {
		return hitboxes[index][coord];
	}

	public int getHitboxSize(int index) {
		return hitboxSizes[index];
	}

	public int getHitboxType(int index) {
		return hitboxTypes[index];
	}

	public int getHitboxColor(int index) {
		return hitboxColors[index];
	}

	public int getColorIndex(int index) {
		return colorIndices[index];
	}

	public byte[] getGroupInfo(int groupIndex) {
		return new byte[]{groupLengths[groupIndex], groupX[groupIndex], 
				groupY[groupIndex]};
	}

	public byte[] getSequence(int groupIndex, int entryIndex) {
		// Masking undoes the byte sign so starts from 128 to 255 index correctly.
		int index = (groupStarts[groupIndex] + entryIndex) & 255;
		return sequences[index];
	}

	public int[] getRect(int index) {
		// Returns a drawClipped rect of the form {x, y, srcX, srcY, w, h}: width sits in the
		// source X slot, height in width, rectX in height.
		return new int[]{0, 0, rectWidths[index], 0, rectHeights[index], rectX};
	}

	public int getGroupCount() {
		return groupCount;
	}

	public int getRegionCount(int index) {
		return regionCount;
	}

	public int[] getRegion(int index) {
		return regions[index];
	}

	public int getAnchorCount() {
		return anchorCount;
	}

	public int[] getAnchor(int index) {
		return anchors[index];
	}

	public String getName() {
		return resourceName;
	}

	public int getSolidCount() {
		return solidCount;
	}

	public int[] getSolidRect(int index) {
		return solidRects[index];
	}

	public int[] findTrigger(int index) {
		for(int i = 0; i < triggerCount; ++i) {
			if(triggerRects[i][4] == index) {
				return triggerRects[i];
			}
		}

		return null;
	}

	public int[] getTriggersHitting(int[] bounds) {
		// Holds up to ten hits; more overlapping triggers overflow this array.
		int[] triggerIds = new int[10];
		int count = 0;

		for(int i = 0; i < triggerCount; ++i) {
			if(overlaps(triggerRects[i], bounds)) {
				triggerIds[count++] = triggerRects[i][4];
			}
		}

		if(count == 0) {
			return null;
		} else {
			int[] result = new int[count];

			for(int i = 0; i < count; ++i) {
				result[i] = triggerIds[i];
			}

			return result;
		}
	}

	/**
	 * The player may move there only when all four corners lie in solid (walk) rects, not
	 * necessarily the same one; with the flag set the last solid rect is ignored.
	 */
	public boolean canMoveTo(int[] bounds, boolean checkOnlySquare) {
		boolean topLeft = false;
		boolean topRight = false;
		boolean bottomLeft = false;
		boolean bottomRight = false;
		int i = solidCount;
		if(checkOnlySquare) {
			--i;
		}

		for(int s = 0; s < i; ++s) {
			if(containsPoint(bounds[0], bounds[1], solidRects[s])) {
				topLeft = true;
			}

			if(containsPoint(bounds[0] + bounds[2], bounds[1], 
					solidRects[s])) {
				topRight = true;
			}

			if(containsPoint(bounds[0], bounds[1] + bounds[3], 
					solidRects[s])) {
				bottomLeft = true;
			}

			if(containsPoint(bounds[0] + bounds[2], bounds[1] + bounds[3], 
					solidRects[s])) {
				bottomRight = true;
			}
		}

		return topLeft & topRight & bottomLeft & bottomRight;
	}

	private boolean containsPoint(int x, int y, int[] rect) {
		// Edges are inclusive, so a point on the rect border counts as inside.
		return x >= rect[0] && x <= rect[0] + rect[2] && 
				y >= rect[1] && y <= rect[1] + rect[3];
	}

	private boolean overlaps(int[] a, int[] b) {
		// Compares centre distance with half-size sums using integer halves; touching edges do not
		// overlap.
		int xDist = a[0] + a[2] / 2 - (b[0] + b[2] / 2);
		if(xDist < 0) {
			xDist *= -1;
		}

		if(a[2] / 2 + b[2] / 2 <= xDist) {
			return false;
		} else {
			int yDist = a[1] + a[3] / 2 - (b[1] + b[3] / 2);
			if(yDist < 0) {
				yDist *= -1;
			}

			if(a[3] / 2 + b[3] / 2 <= yDist) {
				return false;
			} else {
				return true;
			}
		}
	}
}

/*
 * Parses one packed binary resource into lookup tables for images, sprite sheet rects, maps,
 * animation frames, text lines and glyphs, and, depending on mode, screens or regions. The
 * constructor reads the file into the shared data buffer. Each parser advances an offset:
 * loadSpriteData returns where it stopped, and parseScreens or parseRegions continues from there.
 * The buffer is dropped afterwards. Accessors resolve rects through selection state set by setMap,
 * setSheet and setFrame, so those must be called before getMapPart, getSheetRect, getFramePart and
 * the frame getters.
 */
package velletix.base;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileData
{
	private byte imageCount;
	private Image[] images;
	private byte[] data;
	private int sheetCount;
	private int reserved;
	private int[][] sheetRects;
	private int spriteCount;
	private int[] sheetRectCounts;
	private int[] sheetStarts;
	private int mapCount;
	private int[] mapPartCounts;
	private int[] mapStarts;
	private int[][] mapParts;
	/**
	 * Selected map for getMapPartCount and getMapPart; starts at 0.
	 */
	private int mapIndex;
	/**
	 * Selected sheet; every rect lookup adds this sheet's start to a part's rect number.
	 */
	private int sheetIndex;
	private int animCount;
	private int[] animDurations;
	private int[] framePartCounts;
	private int[] partStarts;
	private int[][] frameParts;
	/**
	 * Animation and frame picked by setFrame; the frame number is relative to the animation.
	 */
	private int currentAnim;
	private int currentFrame;
	private int[] animFrameStarts;
	private int screenCount;
	private int[][] screenLinks;
	private int[] screenDurations;
	private int[] screenAnims;
	private int[] screenColors;
	private byte[] textIds;
	private int glyphHeight;
	private int[] glyphXs;
	private int[] glyphWidths;
	private byte[] textLineCounts;
	private byte[] textLineStarts;
	private byte[] letterSpacings;
	private byte[] spaceWidths;
	private byte[][] lines;
	private int anchorCount;
	private int[][] anchors;
	private int sceneCount;
	private int[][] scenes;
	public int textCount;
	private int walkCount;
	private int[][] walkRects;
	private int triggerCount;
	private int[][] triggerRects;
	private String resourceName;

	// mode 2: images and texts only; mode 0: sprite data with screens; mode 1: sprite data with entries, scenes and rects
	public TileData(String path, int mode) {
		// Mode 1 never parses texts, so the count stays 0 there.
		textCount = 0;
		resourceName = path;

		if(mode == 2) {
			loadSprites(path);
		} else {
			int dataOffset = loadSpriteData(path);
			if(mode == 0) {
				parseScreens(dataOffset);
			}

			if(mode == 1) {
				parseRegions(dataOffset);
			}
		}

		// Only parsing reads data; after this, calling parseScreens or parseRegions directly
		// throws NullPointerException, while loadSprites and loadSpriteData reread the file
		// themselves.
		data = null;
		System.gc();
	}

	public void loadSprites(String dataFile) {
		int offset = 0;
		this.readDataFile(dataFile);
		// Counts are read as signed bytes, so a byte above 127 gives a negative count.
		imageCount = data[offset++];
		String[] imageNames = new String[imageCount];

		for(int index = 0; index < imageCount; ++index) {
			// Each image name is two bytes decoded with the default encoding; the name "ab" later
			// loads "/ab.png".
			byte[] nameBytes = new byte[]{data[offset++], data[offset++]};
			imageNames[index] = new String(nameBytes);
		}

		this.parseTexts(offset);
		// In mode 2 each text is its own id, so getTextId(3) returns 3.
		textIds = new byte[textCount];

		for(int index = 0; index < textCount; ++index) {
			textIds[index] = (byte)index;
		}

		images = new Image[imageCount];

		for(int index = 0; index < imageCount; ++index) {
			this.loadImage(imageNames[index], index);
		}

	}

	/**
	 * Returns the offset just past the last frame part, where the screen or region section begins.
	 */
	public int loadSpriteData(String dataFile) {
		int offset = 0;
		this.readDataFile(dataFile);
		imageCount = data[offset++];

		String[] imageNames = new String[imageCount];
		for(int index = 0; index < imageCount; ++index) {
			byte[] nameBytes = new byte[]{data[offset++], data[offset++]};
			imageNames[index] = new String(nameBytes);
		}

		sheetCount = data[offset++];
		sheetStarts = new int[sheetCount];
		sheetRectCounts = new int[sheetCount];
		int totalRects = 0;

		for(int sheet = 0; sheet < sheetCount; ++sheet) {
			// Start offsets are running sums: rect counts 2,3 give starts 0,2 and five rects.
			sheetStarts[sheet] = totalRects;
			sheetRectCounts[sheet] = data[offset++];
			totalRects += sheetRectCounts[sheet];
		}

		sheetRects = new int[totalRects][4];

		for(int rect = 0; rect < totalRects; ++rect) {
			for(int field = 0; field < 4; ++field) {
				// Masking reads each field as 0 to 255; getMapPart and getFramePart return the
				// four fields in order after the part's position.
				sheetRects[rect][field] = data[offset++] & 255;
			}
		}

		mapCount = data[offset++];
		mapStarts = new int[mapCount];
		mapPartCounts = new int[mapCount];
		int totalMapParts = 0;

		for(int map = 0; map < mapCount; ++map) {
			mapStarts[map] = totalMapParts;
			mapPartCounts[map] = data[offset++];
			totalMapParts += mapPartCounts[map];
		}

		mapParts = new int[totalMapParts][4];

		for(int part = 0; part < totalMapParts; ++part) {
			for(int field = 0; field < 4; ++field) {
				// The first three fields are x, y and a rect number; getMapPart never reads the
				// fourth.
				mapParts[part][field] = data[offset++] & 255;
			}
		}

		animCount = data[offset++];
		animDurations = new int[animCount];
		animFrameStarts = new int[animCount];
		int totalFrames = 0;

		for(int anim = 0; anim < animCount; ++anim) {
			animFrameStarts[anim] = totalFrames;
			// This byte is a frame count; getDuration reports it as the animation's length.
			animDurations[anim] = data[offset++];
			totalFrames += animDurations[anim];
		}

		// Each animation's duration byte counts its frames; each frame's byte counts its parts,
		// giving two levels of running sums.
		framePartCounts = new int[totalFrames];
		partStarts = new int[totalFrames];
		int totalFrameParts = 0;

		for(int frame = 0; frame < totalFrames; ++frame) {
			partStarts[frame] = totalFrameParts;
			framePartCounts[frame] = data[offset++];
			totalFrameParts += framePartCounts[frame];
		}

		frameParts = new int[totalFrameParts][4];

		for(int part = 0; part < totalFrameParts; ++part) {
			for(int field = 0; field < 4; ++field) {
				// Frame parts use the same four-byte layout as map parts.
				frameParts[part][field] = data[offset++] & 255;
			}
		}

		images = new Image[imageCount];

		// Images load after all tables; a failed load leaves that slot null.
		for(int index = 0; index < imageCount; ++index) {
			this.loadImage(imageNames[index], index);
		}

		// Images are read before this offset is returned, so the screen and region data that
		// follow never shift.
		return offset;
	}

	/**
	 * Each screen takes fifteen bytes: nine links, duration, animation, red, green, blue and a
	 * text id. The text section follows right after.
	 */
	public void parseScreens(int offset) {
		screenCount = data[offset++];
		screenLinks = new int[screenCount][9];
		screenDurations = new int[screenCount];
		screenAnims = new int[screenCount];
		screenColors = new int[screenCount];
		textIds = new byte[screenCount];

		for(int index = 0; index < screenCount; ++index) {
			for(int field = 0; field < 9; ++field) {
				// Links are stored offset by 4, so byte 0 reads as -4 and 255 as 251.
				screenLinks[index][field] = (data[offset++] & 255) - 4;
			}

			// Stored duration is scaled by ten: byte 7 gives 70.
			screenDurations[index] = data[offset++] * 10;
			screenAnims[index] = data[offset++];
			int r = data[offset++] & 255;
			int g = data[offset++] & 255;
			int b = data[offset++] & 255;
			// Red 255, green 128 and blue 0 pack to 0xFF8000.
			screenColors[index] = r << 16 | g << 8 | b;
			textIds[index] = data[offset++];
		}

		this.parseTexts(offset);
	}

	/**
	 * Reads the glyph strip, then per-text headers, then every line in text order.
	 */
	private void parseTexts(int offset) {
		glyphHeight = data[offset++];
		byte glyphCount = data[offset++];
		glyphXs = new int[glyphCount];
		glyphWidths = new int[glyphCount];

		for(int glyph = 0; glyph < glyphCount; ++glyph) {
			int high = data[offset++] & 255;
			int low = data[offset++] & 255;
			// The x position is the high byte times 255 plus the low byte: high 1 and low 4 give
			// 259.
			glyphXs[glyph] = high * 255 + low;
			// Width is a signed byte, so widths above 127 read as negative.
			glyphWidths[glyph] = data[offset++];
		}

		textCount = data[offset++];
		textLineCounts = new byte[textCount];
		textLineStarts = new byte[textCount];
		letterSpacings = new byte[textCount];
		spaceWidths = new byte[textCount];
		int totalLines = 0;

		for(int text = 0; text < textCount; ++text) {
			// Line starts are stored in bytes, so totals past 255 wrap; getLine masks with
			// 255 to read them back as 0 to 255.
			textLineStarts[text] = (byte)totalLines;
			textLineCounts[text] = data[offset++];
			// Each text's lines are contiguous; text A with 2 lines and text B with 3 give starts
			// 0 and 2.
			totalLines += textLineCounts[text];
			letterSpacings[text] = data[offset++];
			spaceWidths[text] = data[offset++];
		}

		lines = new byte[totalLines][];

		for(int line = 0; line < totalLines; ++line) {
			byte b0 = data[offset++];
			byte b1 = data[offset++];
			// A stored length byte counts only the tail; the two leading bytes are added, so 3
			// gives a 5-byte line.
			int length = (data[offset++] & 255) + 2;
			lines[line] = new byte[length];
			lines[line][0] = b0;
			lines[line][1] = b1;

			for(int index = 2; index < length; ++index) {
				lines[line][index] = data[offset++];
			}
		}

	}

	/**
	 * Anchors take six bytes: an animation number, two 2-byte values built as high times 255 plus
	 * low, and a final byte.
	 */
	public void parseRegions(int offset) {
		anchorCount = data[offset++];
		anchors = new int[anchorCount][4];

		int high;
		int low;
		for(int index = 0; index < anchorCount; ++index) {
			anchors[index][0] = data[offset++] & 255;
			high = data[offset++] & 255;
			low = data[offset++] & 255;
			anchors[index][1] = high * 255 + low;
			high = data[offset++] & 255;
			low = data[offset++] & 255;
			anchors[index][2] = high * 255 + low;
			anchors[index][3] = data[offset++] & 255;
		}

		sceneCount = data[offset++];
		scenes = new int[sceneCount][];

		for(int scene = 0; scene < sceneCount; ++scene) {
			// Lengths and entries are signed bytes, so a byte above 127 gives a negative length
			// and NegativeArraySizeException.
			byte length = data[offset++];
			scenes[scene] = new int[length];

			for(int entry = 0; entry < length; ++entry) {
				scenes[scene][entry] = data[offset++];
			}
		}

		walkCount = data[offset++];
		triggerCount = data[offset++];
		walkRects = new int[walkCount][4];
		triggerRects = new int[triggerCount][5];
		int walkIndex = 0;
		int triggerIndex = 0;
		// rects with a zero id are walk rects, the rest are triggers
		for(int index = 0; index < walkCount + triggerCount; ++index) {
			int[] rect = new int[5];
			// The high byte is not masked here, so byte 255 reads as -1; with low 10 the
			// coordinate is -255 + 10 = -245, which allows negative positions.
			high = data[offset++];
			rect[0] = high * 255 + (data[offset++] & 255);
			high = data[offset++];
			rect[1] = high * 255 + (data[offset++] & 255);
			rect[2] = data[offset++] & 255;
			rect[3] = data[offset++] & 255;
			rect[4] = data[offset++] & 255;
			// The fifth byte is the trigger id; walkCount and triggerCount must match the number
			// of zero and nonzero ids, or an index runs past its array.
			if(rect[4] == 0) {
				for(int field = 0; field < 4; ++field) {
					walkRects[walkIndex][field] = rect[field];
				}

				++walkIndex;
			} else {
				for(int field = 0; field < 5; ++field) {
					triggerRects[triggerIndex][field] = rect[field];
				}

				++triggerIndex;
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

	/**
	 * Any load failure is swallowed and the slot stays null, so getImage can return null.
	 */
	private void loadImage(String name, int index) {
		try {
			images[index] = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}

	}

	public Image getImage(int index) {
		return images[index];
	}

	public void setMap(int index) {
		mapIndex = index;
	}

	public void setSheet(int index) {
		sheetIndex = index;
	}

	public int getMapPartCount() {
		return mapPartCounts[mapIndex];
	}

	/**
	 * Returns {x, y, srcX, srcY, w, h}, the layout drawClipped takes.
	 */
	public int[] getMapPart(int index) {
		int[] part = mapParts[mapStarts[mapIndex] + index];
		// The part's rect number is relative to the current sheet's first rect.
		int[] frameRect = sheetRects[part[2] + sheetStarts[sheetIndex]];
		return new int[]{part[0], part[1], 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	/**
	 * Places the sheet rect at the origin, for drawing it alone.
	 */
	public int[] getSheetRect(int index) {
		int[] frameRect = sheetRects[sheetStarts[sheetIndex] + index];
		return new int[]{0, 0, 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	public void setFrame(int anim, int frame) {
		currentAnim = anim;
		currentFrame = frame;
	}

	public int getDuration() {
		// With no animations this returns 0 instead of indexing an empty array.
		return animCount == 0 ? 0 : animDurations[currentAnim];
	}

	public int getAnchorDuration(int anchorIndex) {
		int[] anchor = getAnchor(anchorIndex);
		// An anchor's first field names an animation; the result is that animation's frame count.
		return animDurations[anchor[0]];
	}

	public int getFramePartCount() {
		// animFrameStarts turns the relative frame into a global frame index.
		return framePartCounts[animFrameStarts[currentAnim] + currentFrame];
	}

	public int[] getFramePart(int partIndex) {
		// Finds the current frame within its animation, then the partIndex-th part of that frame.
		int[] part = frameParts[partStarts[animFrameStarts[currentAnim] + currentFrame] + partIndex];
		int[] frameRect = sheetRects[part[2] + sheetStarts[sheetIndex]];
		return new int[]{part[0], part[1], 
				frameRect[0], frameRect[1], frameRect[2], frameRect[3]};
	}

	public int getScreenLink(int index, int slot) {
		return screenLinks[index][slot];
	}

	public int getScreenDuration(int index) {
		return screenDurations[index];
	}

	public int getScreenAnim(int index) {
		return screenAnims[index];
	}

	public int getScreenColor(int index) {
		return screenColors[index];
	}

	public int getTextId(int index) {
		return textIds[index];
	}

	public byte[] getTextInfo(int textIndex) {
		return new byte[]{textLineCounts[textIndex], letterSpacings[textIndex], 
				spaceWidths[textIndex]};
	}

	public byte[] getLine(int textIndex, int lineIndex) {
		int index = (textLineStarts[textIndex] + lineIndex) & 255;
		return lines[index];
	}

	public int[] getGlyph(int index) {
		// Returns a drawClipped rect of the form {x, y, srcX, srcY, w, h}.
		return new int[]{0, 0, glyphXs[index], 0, glyphWidths[index], glyphHeight};
	}

	public int getTextCount() {
		return textCount;
	}

	/**
	 * Ignores index and returns the total scene count.
	 */
	public int getSceneCount(int index) {
		return sceneCount;
	}

	public int[] getScene(int index) {
		return scenes[index];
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

	public int getWalkCount() {
		return walkCount;
	}

	public int[] getWalkRect(int index) {
		return walkRects[index];
	}

	/**
	 * Returns the first trigger rect whose id matches, or null. The array returned is the stored
	 * one, so changing it changes the table.
	 */
	public int[] findTrigger(int index) {
		for(int i = 0; i < triggerCount; ++i) {
			if(triggerRects[i][4] == index) {
				return triggerRects[i];
			}
		}

		return null;
	}

	public int[] getTriggersHitting(int[] bounds) {
		// Room for ten ids; an eleventh overlapping trigger throws ArrayIndexOutOfBoundsException.
		int[] triggerIds = new int[10];
		int count = 0;

		for(int i = 0; i < triggerCount; ++i) {
			if(overlaps(triggerRects[i], bounds)) {
				triggerIds[count++] = triggerRects[i][4];
			}
		}

		// Null, not an empty array, means no trigger was hit.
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
	 * The player may move there only when all four corners lie in walk rects, not
	 * necessarily the same one; with the flag set the last walk rect is ignored.
	 */
	public boolean canMoveTo(int[] bounds, boolean skipLastWalkRect) {
		boolean topLeft = false;
		boolean topRight = false;
		boolean bottomLeft = false;
		boolean bottomRight = false;
		int i = walkCount;
		// With walkCount 0 and the flag set, the bound becomes -1, the loop never runs, and the
		// move is refused.
		if(skipLastWalkRect) {
			--i;
		}

		for(int s = 0; s < i; ++s) {
			if(containsPoint(bounds[0], bounds[1], walkRects[s])) {
				topLeft = true;
			}

			if(containsPoint(bounds[0] + bounds[2], bounds[1], 
					walkRects[s])) {
				topRight = true;
			}

			if(containsPoint(bounds[0], bounds[1] + bounds[3], 
					walkRects[s])) {
				bottomLeft = true;
			}

			if(containsPoint(bounds[0] + bounds[2], bounds[1] + bounds[3], 
					walkRects[s])) {
				bottomRight = true;
			}
		}

		return topLeft & topRight & bottomLeft & bottomRight;
	}

	/**
	 * Edges are inclusive: a rect at x 10 with width 5 contains x from 10 through 15.
	 */
	private boolean containsPoint(int x, int y, int[] rect) {
		return x >= rect[0] && x <= rect[0] + rect[2] && 
				y >= rect[1] && y <= rect[1] + rect[3];
	}

	/**
	 * Compares center distances against half-size sums using integer halves. Touching edges do not
	 * count: a at x 0 width 10 and b at x 10 width 10 have centers 5 and 15, distance 10, and 10
	 * <= 10 returns false.
	 */
	private boolean overlaps(int[] a, int[] b) {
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

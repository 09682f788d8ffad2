/*
 * Caches up to 32 graphics in a slot pool reached through resourceTable. There, the entry at
 * resIndex holds the slot number, or -1 while unloaded, and the following entries hold file and
 * offset data. load builds an Image from a file, or from resource bytes with a palette copied in.
 * loadFrames reads a frame table and 4444 ARGB pixels, raw or run-length packed, into one short
 * array. drawFrame anchors and culls one frame and then draws it with DirectGraphics; drawRegion,
 * drawAnchored and draw blit parts of an Image through a clip.
 */
package Renvalor;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

public class Sprite {

	public static short[] resourceTable;
	public static Sprite[] pool = new Sprite[32];
	public static int allocated = 0;

	/**
	 * Anchor bits are combined by OR; LEFT and TOP are 0, so they apply whenever no other bit in
	 * their axis is set.
	 */
	public static byte ANCHOR_LEFT = 0;
	public static byte ANCHOR_TOP = 0;
	public static byte ANCHOR_RIGHT = 1;
	public static byte ANCHOR_BOTTOM = 2;
	public static byte ANCHOR_HCENTER = 4;
	public static byte ANCHOR_VCENTER = 8;
	public static byte ANCHOR_CENTER = (byte)(ANCHOR_HCENTER | ANCHOR_VCENTER);

	public Image image;
	public short[] pixels;
	public int width;
	public int height;

	public byte[][] frames;
	public short[] frameOffsets;
	public boolean transparent;

	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Sprite();
		}
	}

	public static short[] sharedBuffer = new short[256];
	public static short[] dummyBuffer = new short[1];

	/**
	 * A slot is free when it holds neither an Image nor a pixel array.
	 */
	private static int allocSlot() {
		int i;
		for (i = 0; i < pool.length; i++) {
			if (pool[i].image == null && pool[i].pixels == null) break;
		}
		if (i == pool.length) {
			GameCanvas2.releaseResources();
			// The game ends; the last slot is handed out so that this frame still finishes.
			i--;
		}
		allocated++;
		return i;
	}

	// Load direct image resource
	public static Sprite load(int resIndex, int paletteIndex) {
		// Any value other than -1 is the slot of a sprite that is already loaded, which is
		// returned without reloading.
		if (resourceTable[resIndex] != -1) {
			return pool[resourceTable[resIndex]];
		}
		int slot = allocSlot();
		Sprite sprite = pool[slot];
		try {
			if (paletteIndex == 0) {
				sprite.image = Image.createImage(
					new StringBuffer().append("/data/main.").append(resourceTable[resIndex + 1]).toString());
			} else {
				int hdrOffset = resourceTable[resIndex + 3];
				int hdrSize = resourceTable[resIndex + 4];
				byte[] hdr = ScriptEngine.readData(resIndex);
				byte[] palette = ScriptEngine.readData(paletteIndex);
				// Before decoding, the palette's bytes overwrite hdrSize*3 bytes (three per color)
				// at hdrOffset in the image data.
				System.arraycopy(palette, 0, hdr, hdrOffset, hdrSize * 3);
				sprite.image = Image.createImage(hdr, 0, 0);
			}
			sprite.width = sprite.image.getWidth();
			sprite.height = sprite.image.getHeight();
			sprite.pixels = null;
			// The slot number is stored only after the image has loaded without an exception.
			resourceTable[resIndex] = (short)slot;
		} catch (Exception ignored) {}
		return sprite;
	}

	// Load a palette of shorts into the shared buffer
	private static boolean readShorts(int paletteIndex) {
		// An index of 0 or less means no external palette, and the caller then reads the sprite's
		// own palette.
		if (paletteIndex <= 0) return false;
		// The size entry counts bytes, so halving it gives a count of shorts.
		int count = resourceTable[paletteIndex + 1] / 2;
		ScriptEngine.openDataFile(resourceTable[paletteIndex]);
		for (int i = 0; i < count; i++) {
			sharedBuffer[i] = (short)ScriptEngine.readShort();
		}
		ScriptEngine.closeData();
		return true;
	}

	public static void loadFrames(int resIndex, int paletteIndex) {
		if (resourceTable[resIndex] != -1) return;

		int slot = allocSlot();
		Sprite sprite = pool[slot];
		resourceTable[resIndex] = (short)slot;
		sprite.pixels = null;
		sprite.image = null;
		sprite.frames = null;
		sprite.frameOffsets = null;

		readShorts(paletteIndex);

		ScriptEngine.openDataFile(resourceTable[resIndex + 1]);
		// The header holds five ints: palette size, an unused value, frame table start and end,
		// and a compression flag; records are 8 bytes, so offsets 40 and 120 give 10 frames.
		int paletteSize = ScriptEngine.readInt();
		ScriptEngine.readInt();
		int framesStart = ScriptEngine.readInt();
		int framesEnd = ScriptEngine.readInt();
		int compressed = ScriptEngine.readInt();
		int frameCount = (framesEnd - framesStart) / 8;

		int palLen = paletteSize;
		// At most 256 palette entries fit in the shared buffer.
		if (palLen > sharedBuffer.length) {
			palLen = sharedBuffer.length;
		}

		if (paletteIndex <= 0) {
			for (int i = 0; i < palLen; i++) {
				sharedBuffer[i] = (short)ScriptEngine.readShort();
			}
		} else {
			// With an external palette the sprite's own entries are skipped, keeping what
			// readShorts loaded.
			ScriptEngine.skipBytes(palLen * 2);
		}

		// A zero first palette entry turns on transparency for drawPixels.
		sprite.transparent = (sharedBuffer[0] == 0);
		sprite.frames = new byte[frameCount][8];
		sprite.frameOffsets = new short[frameCount];

		int totalPixels = 0;
		for (int i = 0; i < frameCount; i++) {
			ScriptEngine.readFully(sprite.frames[i]);
			// Frames are stored back to back, and record bytes 2 and 3 are width and height; e.g.
			// frames of 10x20 and 8x8 get offsets 0 and 200, for 264 pixels in all.
			sprite.frameOffsets[i] = (short)(totalPixels & 0xFFFF);
			totalPixels += (sprite.frames[i][2] & 0xFF) * (sprite.frames[i][3] & 0xFF);
		}

		sprite.pixels = new short[totalPixels];

		if (compressed == 0) {
			for (int i = 0; i < totalPixels; i++) {
				// Uncompressed data holds one palette index byte per pixel.
				sprite.pixels[i] = sharedBuffer[ScriptEngine.readByte()];
			}
		} else {
			try {
				// With 16 colors or fewer, literal runs pack two pixels per byte.
				unpack(sprite.pixels, sharedBuffer, palLen <= 16);
			} catch (Exception ignored) {}
		}

		ScriptEngine.closeStream();
	}

	public static Sprite get(int resIndex) {
		return pool[resourceTable[resIndex]];
	}

	public static void release(int resIndex) {}

	// RLE unpacking
	public static void unpack(short[] pixels, short[] palette, boolean fourBit) {
		int pos = 0;
		int end = pixels.length;

		while (pos < end) {
			int cmd = ScriptEngine.readByte();

			// With the high bit set, the low 7 bits plus 1 count literal pixels; e.g. 0x83 copies
			// 4.
			if ((cmd & 0x80) != 0) {
				// Copy mode
				if (fourBit) {
					int count = (cmd & 0x7F) + 1;
					while (count > 1) {
						count -= 2;
						int pair = ScriptEngine.readByte();
						pixels[pos++] = palette[pair & 0x0F];
						// The low nibble is drawn first; an odd count ends with one whole byte
						// used as an index.
						pixels[pos++] = palette[pair / 16];
					}
					if (count == 1) {
						pixels[pos++] = palette[ScriptEngine.readByte()];
					}
				} else {
					int count = (cmd & 0x7F) + 1;
					while (count-- > 0) {
						pixels[pos++] = palette[ScriptEngine.readByte()];
					}
				}
			} else {
				// Run-length mode
				int count = cmd & 0x3F;
				// Bit 6 makes the low 6 bits the high byte of a count whose low byte follows; e.g.
				// 0x41 then 0x05 fills 262 pixels with one color.
				if ((cmd & 0x40) != 0) {
					count = count << 8 | ScriptEngine.readByte();
				}
				count++;

				short val = palette[ScriptEngine.readByte()];
				while (count-- > 0) {
					pixels[pos++] = val;
				}
			}
		}
	}

	// Draw single frame
	public void drawFrame(int frameIdx, int x, int y, boolean flipX, int anchor) {
		byte[] frame = frames[frameIdx];
		int w = frame[2] & 0xFF;
		int h = frame[3] & 0xFF;
		// frame[0] is a signed horizontal offset that is mirrored when flipped; frame[1] is a
		// vertical offset.
		int ox = flipX ? frame[0] : -frame[0];

		// HCENTER is checked before RIGHT; e.g. width 20 with offset 3, unflipped, moves x left by
		// 7.
		if ((anchor & ANCHOR_HCENTER) != 0) x -= w / 2 + ox;
		else if ((anchor & ANCHOR_RIGHT) != 0) x -= w + ox;

		if ((anchor & ANCHOR_VCENTER) != 0) y += frame[1] - h / 2;
		else if ((anchor & ANCHOR_BOTTOM) != 0) y += frame[1] - h;

		// Frames wholly outside the 176x208 screen are skipped.
		if (x >= 176 || x + w <= 0 || y >= 208 || y + h <= 0) return;

		int flip = flipX ? DirectGraphics.FLIP_HORIZONTAL : 0;
		// The offset is read as unsigned, so pixel offsets up to 65535 work.
		GameCanvas2.directGraphics.drawPixels(pixels, transparent,
			frameOffsets[frameIdx] & 0xFFFF, w, x, y, w, h, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	// Draw region
	public void drawRegion(int x, int y, int srcX, int srcY, int w, int h) {
		// The clip is left set after drawing; the image shift puts (srcX, srcY) at (x, y).
		GameCanvas2.graphics.setClip(x, y, w, h);
		GameCanvas2.graphics.drawImage(image, x - srcX, y - srcY, 0);
	}

	public void drawAnchored(int x, int y, int srcX, int srcY, int w, int h, int anchor) {
		// Here RIGHT is checked before HCENTER, the reverse of drawFrame.
		if ((anchor & ANCHOR_RIGHT) != 0) x -= w;
		else if ((anchor & ANCHOR_HCENTER) != 0) x -= w / 2;

		if ((anchor & ANCHOR_BOTTOM) != 0) y -= h;
		else if ((anchor & ANCHOR_VCENTER) != 0) y -= h / 2;

		if (x >= 176 || x + w <= 0 || y >= 208 || y + h <= 0) return;
		drawRegion(x, y, srcX, srcY, w, h);
	}

	public void draw(int x, int y, int anchor) {
		// Draws the whole image, anchored.
		drawAnchored(x, y, 0, 0, width, height, anchor);
	}

	public int getFrameWidth(int frameIdx) {
		return frames[frameIdx][2] & 0xFF;
	}
}

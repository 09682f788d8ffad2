/*
 * Keeps a fixed pool of 72 game objects. Each one either draws one animated sprite frame or, once
 * a tile map is loaded into its cells, a tile layer. allocate hands out the first free entry, and
 * clear resets the whole pool plus the shared camera statics. update steps the frame through
 * packed animation bytes in mapData and adds velocity to fixed-point positions. render and drawMap
 * turn those positions into screen pixels by dividing by 100 and subtracting the camera, and both
 * fetch graphics through Sprite.get(spriteId), so that sprite must already be loaded.
 */
package Renvalor;

public class Actor {

	// Fields
	public byte frameDelay;
	public byte animMode;
	public byte frame;
	public byte state;
	public byte frameIndex;
	public byte delayLeft;
	public byte frameCount;
	public byte waitTime;
	public byte type;

	public byte tilesPerRow;
	public byte tileRows;
	public byte cellWidth;
	public byte cellHeight;
	public byte anchorFlags;

	public boolean active;
	public boolean animating;
	public boolean moving;
	public boolean solid;
	public boolean visible;
	public boolean inUse;
	public boolean flipped;

	public int spriteId;
	public int dataOffset;
	public int[] velocity;
	public byte[] cells;

	public byte cellMask;
	public int fixedX;
	public int fixedY;
	public int mapWidth;
	public int mapHeight;

	public static short[] mapData;

	/**
	 * Fixed capacity; the static block below creates each entry once and later calls reuse it.
	 */
	public static Actor[] pool = new Actor[72];
	public static int cameraX;
	public static int cameraY;
	public static int scrollX;
	public static int tickCount;

	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Actor();
			pool[i].reset();
		}
	}

	public static void resetCamera() {
		cameraX = 0;
		cameraY = 0;
		scrollX = 0;
		tickCount = 0;
	}

	public void reset() {
		frameDelay = 0;
		animMode = 0;
		frame = 0;
		state = 0;
		frameIndex = 0;
		delayLeft = 0;
		frameCount = 0;
		waitTime = 0;
		type = 0;
		spriteId = 0;
		dataOffset = 0;

		fixedX = 0;
		fixedY = 0;
		mapWidth = 0;
		mapHeight = 0;
		cellWidth = 0;
		cellHeight = 0;
		tilesPerRow = 0;
		tileRows = 0;

		velocity = null;
		cells = null;
		// A mask of -1 keeps all eight bits when drawMap ANDs it with each cell byte.
		cellMask = -1;

		flipped = false;
		solid = false;
		animating = false;
		active = true;
		visible = true;
		moving = false;
		// With this default anchor, fixedX and fixedY mark the bottom center of the drawn frame.
		anchorFlags = (byte)(Sprite.ANCHOR_HCENTER | Sprite.ANCHOR_BOTTOM);
		inUse = false;
	}

	public static Actor allocate() {
		int i;
		for (i = 0; i < pool.length; i++) {
			if (!pool[i].inUse) break;
		}
		// With all 72 slots in use, releaseResources is called and null is returned, so callers
		// must handle null.
		if (i == pool.length) {
			GameCanvas2.releaseResources();
			return null;
		}
		// reset clears inUse, so it must run before inUse is set.
		pool[i].reset();
		pool[i].inUse = true;
		return pool[i];
	}

	public static void clear() {
		for (int i = 0; i < pool.length; i++) {
			pool[i].reset();
		}
		resetCamera();
		GameCanvas2.collectGarbage();
	}

	// Read byte from the packed short data
	public byte readByte(int index) {
		// Two bytes are packed per short: an even index reads the low byte and an odd index the
		// high byte; e.g. index 3 reads the high byte of mapData[dataOffset + 1].
		int halfShort = mapData[dataOffset + index / 2];
		return (byte)((index & 1) == 0 ? halfShort : halfShort >> 8);
	}

	public void update() {
		if (animating) {
			// A new frame starts when delayLeft reaches 0; frameIndex runs 1..frameCount and then
			// wraps to 1.
			if (delayLeft == 0) {
				if (frameIndex == frameCount) {
					frameIndex = 1;
				} else {
					frameIndex++;
				}
				switch (animMode) {
					// In mode 0 every frame waits frameDelay ticks, and data byte i is frame i.
					case 0:
						delayLeft = frameDelay;
						frame = readByte(frameIndex);
						break;
					// In mode 1 the data holds frame and delay pairs; e.g. frameIndex 2 reads its
					// frame from byte 3 and its delay from byte 4.
					case 1:
						frame = readByte(frameIndex * 2 - 1);
						delayLeft = readByte(frameIndex * 2);
						break;
				}
			}
			// The decrement also runs on the tick a delay is loaded, so a delay of d shows the
			// frame for exactly d ticks.
			delayLeft--;
		}

		if (moving) {
			// velocity holds x speed, y speed, x acceleration and y acceleration; acceleration is
			// added first, and x speed is mirrored when flipped.
			velocity[0] += velocity[2];
			velocity[1] += velocity[3];
			fixedX += flipped ? -velocity[0] : velocity[0];
			fixedY += velocity[1];
		}
	}

	public void render() {
		if (cells != null || !visible) return;
		// Positions are in hundredths of a pixel; e.g. fixedX 12345 with cameraX 20 draws at x
		// 103.
		int screenX = fixedX / 100 - cameraX;
		int screenY = fixedY / 100 - cameraY;
		Sprite.get(spriteId).drawFrame(frame, screenX, screenY, flipped, anchorFlags);
	}

	public void loadMap(int dataIndex) {
		// mapData holds width, height and a data file id; the old cells are dropped and garbage
		// collected before the width*height buffer is allocated.
		mapWidth = mapData[dataIndex];
		mapHeight = mapData[dataIndex + 1];
		cells = null;
		GameCanvas2.collectGarbage();
		cells = new byte[mapWidth * mapHeight];
		ScriptEngine.openDataFile(mapData[dataIndex + 2]);
		ScriptEngine.readFully(cells);
		ScriptEngine.closeData();
	}

	public int cellAt(int x, int y) {
		// Off-map coordinates give -1; cells inside the map give 0..255.
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return -1;
		return cells[y * mapWidth + x] & 0xFF;
	}

	public void drawMap(int layer) {
		Sprite sprite = Sprite.get(spriteId);
		int skipTile = 0; // tile index that is left empty

		// Calculate screen position
		int startX = fixedX / 100 - cameraX;
		int startY = fixedY / 100 - cameraY;

		// Clip Y start
		int rowStart = 0;
		int pixelY = startY;
		// Rows above the screen are skipped whole; e.g. startY -50 with 16-pixel cells skips 3
		// rows and starts drawing at pixelY -2.
		if (pixelY < 0) {
			rowStart = -pixelY / cellHeight;
			pixelY += rowStart * cellHeight;
		}

		// Y end is computed but rows are drawn down to the map height
		int rowEnd = rowStart + 208 / cellHeight + 1;
		if (rowEnd > mapHeight) rowEnd = mapHeight;

		// Clip X start
		int colStart = 0;
		int pixelX = startX;
		if (pixelX < 0) {
			colStart = -pixelX / cellWidth;
			pixelX += colStart * cellWidth;
		}

		// Clip X end
		int colEnd = colStart + 176 / cellWidth + 1;
		// The 176-pixel screen width with 16-pixel cells gives 12 columns from colStart, capped at
		// the map width.
		if (colEnd > mapWidth) colEnd = mapWidth;

		// Draw tiles
		for (int r = rowStart; r < mapHeight; r++) {
			int px = pixelX;
			for (int c = colStart; c < colEnd; c++) {
				// Tile index 0 is left undrawn.
				int tileIdx = cells[r * mapWidth + c] & cellMask & 0xFF;
				if (tileIdx != skipTile) {
					// The clip covers one cell and the whole tileset image is shifted so the
					// chosen tile lands in it; e.g. with 8 tiles per row, tile 10 comes from sheet
					// column 2, row 1.
					GameCanvas2.graphics.setClip(px, pixelY, cellWidth, cellHeight);
					GameCanvas2.graphics.drawImage(sprite.image,
						px - tileIdx % tilesPerRow * cellWidth,
						pixelY - tileIdx / tilesPerRow * cellHeight, 0);
				}
				px += cellWidth;
			}
			pixelY += cellHeight;
		}

		// Reset clip
		GameCanvas2.graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Returns the width of the current frame.
	 */
	public int getOffsetX() {
		return Sprite.get(spriteId).getFrameWidth(frame);
	}

	// Set boolean flag by ID
	public void setFlag(int flag, boolean value) {
		// Ids 0..4 select the flag; any other id changes nothing.
		switch (flag) {
			case 0: active = value; break;
			case 1: animating = value; break;
			case 2: moving = value; break;
			case 3: solid = value; break;
			case 4: visible = value; break;
		}
	}

	public Actor() {
	}
}

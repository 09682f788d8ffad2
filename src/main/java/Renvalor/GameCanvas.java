package Renvalor;

import java.util.Random;

public class GameCanvas extends GameCanvas2 implements SlotVisitor {
	public static boolean gameStarted = false; // has the game already started ?

	// global state
	public static int screen = 0;
	public static boolean[] screenVisited = new boolean[16];
	public final static int palette[] = { 0xffffff00, 0xff00ff00, 0xff0000ff,
			0xffff0000, 0xffff00ff, 0xff00ffff, 0xff990099, 0xff009900,
			0xff440099, 0x55002233, 0xff886600, 0xff777711 };
	public static int fadeLevel, transition, transitionTimer = 0;
	final static int SCR_SPLASH = 1, SCR_INFO = 2, SCR_MENU = 3,
			SCR_QUEST = 4, SCR_FAIL = 5, SCR_FINISH = 7, SCR_GAME = 9, SCR_OPT = 8;

	// our random engine - uses system clock as seed
	public static Random random = new Random(System.currentTimeMillis());

	// more global state
	public final static byte[] fontCodes = { 0x20, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46,
			0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x4f, 0x50, 0x51,
			0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, (byte) 0xc7,
			(byte) 0xd0, (byte) 0xdd, (byte) 0xd6, (byte) 0xde, (byte) 0xdc,
			0x24, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
			0x2e, 0x2c, 0x3a, 0x3b, 0x21, 0x3f, 0x28, 0x29, 0x3c, 0x3e, 0x2f,
			0x2a, 0x2d, 0x2b, 0x5c, 0x5f, 0x27, 0x22 };
	public static Sprite fontSprites;

	// actors/items/triggers/player state
	public static ScriptEngine player;
	public static ScriptEngine[] doorEntities = new ScriptEngine[2];
	public static ScriptEngine dialog = null;

	public static Actor playerState, map;
	public static byte levelType, collectibleCount;
	public static byte[] collectibleIds = new byte[4];
	public static byte[] collectibleNeeded = new byte[4];
	public final static byte[] collectibleFrames = { 4, 6, 8, 14 };
	public static String message = "";
	public static int messageTimer, heartCount, goldCollected, goldTotal, level,
			lives, scrollSpeed;
	public static Sprite spritesImage, portraits, hud;
	public static int effectTimer = 0;
	public static boolean questDone;
	public static int endTimer;
	public static boolean scrollingLevel, scrolling;
	public static final byte[] solidTiles = { 0x5, 0x8, 0x9, 0xa, 0xd, 0xe, 0x11,
			0x14, 0x15, 0x20, 0x27, 0x28, 0x29, 0x2b, 0x39, 0x3b, 0x3e, 0x44,
			0x48, 0x49, 0x4a, 0x4d, 0x51, 0x54, 0x55, 0x56, 0x57, 0x58 };

	// dialog-specific state
	public static int dialogLines = 4, phase, lineStart, lineEnd, charIndex, speakerFrame;
	public static boolean lineDone;
	public static int dialogId;
	public static boolean moveRight, moveLeft;

	public final static byte[] fallLimit = { 0, 0, 0, 1, 2, 2, 2, 2, 2, 2 };

	// Splash screen
	public static int splashTimer = 16;

	// Main menu screen
	public static int menuSelection = 0;

	public void showIntro() {
		ScriptEngine.spawn("intro");
		screenVisited[SCR_SPLASH] = true;
	}

	public void updateSplash() {
		if (!screenVisited[SCR_SPLASH])
			showIntro();

		ScriptEngine.render();

		// The splash lasts 17 frames, since the timer runs from 16 down to -1.
		if (--splashTimer < 0) {
			setScreen(SCR_MENU, true);
		}
	}

	// Info dialog screen
	public void showHelp() {
		setDialog(ScriptEngine.resourceId("txtHelp"), 0);
		portraits = null;
		spritesImage = null;
		screenVisited[SCR_INFO] = true;
		startTransition(1);
	}

	public void drawHelp() {
		if (!screenVisited[SCR_INFO])
			showHelp();

		fillBox(0, 0, 175, 207, 0x000000);
		// drawRect covers w + 1 by h + 1 pixels, so 175 x 207 outlines the full 176 x 208 screen.
		drawBox(0, 0, 175, 207, 0xffffffff);
		drawText("YARDIM", 88, 2, 1, 4);

		drawDialog(4, 20, 18);
		if (dialogId == 0)
			setScreen(SCR_MENU, true);
	}

	// Main menu screen
	public void showMainMenu() {
		screenVisited[SCR_MENU] = true;

		ScriptEngine.loadScript("mainMenu");

		startTransition(1);
	}

	public void updateMainMenu() {
		if (!screenVisited[SCR_MENU])
			showMainMenu();

		// each menu item shows its own icon; item 1 shows frame 5 while sound
		// is off
		Actor menu = ScriptEngine.slots[0].actor;
		// The cells are rebuilt every frame because the sound and blink overrides below replace
		// entries. mapHeight is the item count.
		for (int i = 0; i < menu.mapHeight; i++)
			menu.cells[i] = (byte) (i + 1);

		if (GameCanvas2.soundFlags[0] == 0)
			menu.cells[1] = 0x05;

		// blink the selected item
		if (GameCanvas2.blink)
			menu.cells[menuSelection] = 0;

		ScriptEngine.render();

		// fade in/out
		if (transitionTimer > 0) {
			transitionTimer--;
			GameCanvas2.clearKeys();
			return;
		} else if (transition > 0) {
			setScreen(transition, true);
			return;
		}

		// 0 -> start, 1 -> sound on/off, 2 -> help, 3 -> exit
		if (GameCanvas2.isUp()) {
			GameCanvas2.clearKeys();
			if (--menuSelection < 0)
				menuSelection = menu.mapHeight - 1;
		} else if (GameCanvas2.isDown()) {
			GameCanvas2.clearKeys();
			if (++menuSelection >= menu.mapHeight)
				menuSelection = 0;
		} else if (GameCanvas2.isFire()) {
			GameCanvas2.clearKeys();
			switch (menuSelection) {
			case 0:
				level = 0;
				lives = 2;
				startTransitionTo(SCR_QUEST);
				break;

			// sound toggle
			case 1:
				GameCanvas2.toggleSound();
				break;

			// help
			case 2:
				startTransitionTo(SCR_INFO);
				break;

			// exit game
			case 3:
				exitGame();
				break;
			}
		}
	}

	// Quest / gameover screen
	public void showQuest() {
		String key = "";
		ScriptEngine.loadScript("questScreen");

		// quest texts: txtLvl[level], txtFail on game over, txtFinish at the
		// end of the game
		Actor questScreen = ScriptEngine.slots[0].actor;

		screenVisited[screen] = true;
		portraits = null;

		spritesImage = Sprite.get(questScreen.spriteId);
		hud = Sprite.get(ScriptEngine.resourceId("hud"));
		if (level >= 5) {
			screen = SCR_FINISH;
		}

		switch (screen) {
		case SCR_QUEST:
			key = "txtLvl" + (level + 1);
			break;
		case SCR_FAIL:
			key = "txtFail";
			break;
		case SCR_FINISH:
			key = "txtFinish";
			break;
		}

		setDialog(ScriptEngine.resourceId(key), 0);
		startTransition(1);
	}

	public void updateQuest() {
		String text = "";
		byte[] questIcons = { 1, 0, 2, 0, 3 };

		if (!screenVisited[screen]) {
			showQuest();
		}

		ScriptEngine.render();

		// Only SCR_QUEST indexes questIcons. showQuest moves level 5 and up to SCR_FINISH, so
		// level stays in 0..4 here.
		if (screen == SCR_QUEST)
		{
			text = "BÖLÜM " + (level + 1);
			spritesImage.drawFrame(questIcons[level], 88, 20, false,
					Sprite.ANCHOR_CENTER);
		} else if (screen == SCR_FAIL) {
			text = "VAZGEÇMEYİN!";
			hud.drawFrame((levelType == 0 ? 1 : 4), 88, 20, false,
					Sprite.ANCHOR_CENTER);
		} else if (screen == SCR_FINISH) {
			text = "TEBRİKLER!!!";
			hud.drawFrame(2, 88, 20, false, Sprite.ANCHOR_CENTER);
		}

		drawText(text, 88, 4, 1, 4);

		// fade in/out
		if (transitionTimer > 0) {
			transitionTimer--;
			GameCanvas2.clearKeys();
			return;
		} else if (transition > 0) {
			// Both flags are reset so the next game screen runs initLevel for the new level and
			// the menu reloads its script.
			screenVisited[SCR_GAME] = false;
			screenVisited[SCR_MENU] = false;
			setScreen(transition, true);
			return;
		}

		drawDialog(4, 94, 8);

		if (dialogId == 0) // the dialog has been read to its end
		{
			if (screen == SCR_QUEST) {
				startTransitionTo(SCR_GAME);
			} else if (screen == SCR_FAIL || screen == SCR_FINISH) {
				startTransitionTo(SCR_MENU);
			} else
			{
				if (level == 4) {
					startTransitionTo(SCR_FINISH);
				} else {
					startTransitionTo(SCR_QUEST);
				}
			}
		}
	}

	// Options menu screen
	public void updateOptions() {
		int y = 60;

		fillBox(0, 52, 175, 52, 0);
		drawBox(0, 52, 175, 52, 0xffffffff);

		if (GameCanvas2.soundFlags[0] == 0) {
			// All labels are padded to 11 characters so the centred menu keeps a constant width.
			optionLabels[1] = "SES KAPALI ";
		} else {
			optionLabels[1] = "SES AÇIK   ";
		}

		for (int i = 0; i < optionLabels.length; i++) // draw the menu
		{
			drawText(((optionIndex == i) ? "> " : "  ") + optionLabels[i], 88,
					y, 0, 4);
			y += 8;
		}

		if (GameCanvas2.isUp()) // adjust the menu pointer
		{
			if (--optionIndex < 0)
				optionIndex = optionLabels.length - 1;
			GameCanvas2.clearKeys();
		} else if (GameCanvas2.isDown()) {
			if (++optionIndex >= optionLabels.length)
				optionIndex = 0;
			GameCanvas2.clearKeys();
		} else if (GameCanvas2.isLeftSoftKey() || GameCanvas2.isRightSoftKey()) // soft key: back to game
		{
			GameCanvas2.clearKeys();
			setScreen(SCR_GAME, true); // back to game
		} else if (GameCanvas2.isFire()) {
			GameCanvas2.clearKeys();
			switch (optionIndex) {
			case 0: // resume
				setScreen(SCR_GAME, true);
				break;

			case 1: // toggle sound
				GameCanvas2.toggleSound();
				break;

			case 2: // quit game
				// Both flags are cleared so the menu reloads and a new game starts with initLevel.
				screenVisited[SCR_GAME] = false;
				screenVisited[SCR_MENU] = false;
				setScreen(SCR_MENU, true);
				break;
			}
		}
	}

	public static String[] optionLabels = { "DEVAM ET   ", null, "OYUNDAN ÇIK" };
	public static int optionIndex, mark = 0;

	public static void exitGame() {
		// paused is set first, so update() returns immediately from then on.
		GameCanvas2.paused = true;
		ScriptEngine.releaseSounds();
		ScriptEngine.clear();
		GameCanvas2.releaseResources();
	}

	public void startGame() {
		gameStarted = true;
		GameCanvas2.clearKeys();
	}

	// the phone hides the game: drop the held keys and silence it
	public void onPause() {
		GameCanvas2.clearKeys();
		ScriptEngine.stopAllSounds();
	}

	public void initGame() {
		ScriptEngine.initialize();
		ScriptEngine.loadScript("initGame");
		fontSprites = Sprite.get(ScriptEngine.resourceId("fonts"));
		screen = SCR_SPLASH;
	}

	public void update() {
		if (GameCanvas2.paused)
			return;

		// entering a new screen: clear the engine state
		if (!screenVisited[screen]) {
			ScriptEngine.clear();
			Actor.clear();
		}

		// shake the seed
		random.nextInt();

		// which screen are we now ?
		switch (screen) {
		case SCR_SPLASH:
			updateSplash();
			break;

		case SCR_INFO:
			drawHelp();
			break;

		case SCR_MENU:
			updateMainMenu();
			break;

		case SCR_QUEST:
		case SCR_FAIL:
		case 6:
		case SCR_FINISH:
			updateQuest();
			break;

		case SCR_OPT:
			updateOptions();
			break;

		case SCR_GAME:
			updateGame();
			break;

		default:
			break;
		}

		// fade bars drawn over the finished frame
		if (transition != 0) {
			for (int i = 0; i < 176; i += 8)
				fillBox(i, 0, fadeLevel, 208, 0);

			if (transition > 0) {
				fadeLevel += 4;
				if (fadeLevel > 8)
					fadeLevel = 8;
			} else {
				fadeLevel -= 4;
				if (fadeLevel < 0)
					transition = 0;
			}

		}
	}

	// common utilities
	public static void startTransition(int delay) {
		fadeLevel = 8;

		// negative: fade in
		transition = -delay;

		// keys are ignored while this runs down
		transitionTimer = 5;
	}

	/**
	 * The screen handlers switch to scrId only after the 5 frames of transitionTimer have run out.
	 */
	public static void startTransitionTo(int scrId) {
		fadeLevel = 0;
		transition = scrId;
		transitionTimer = 5;
	}

	public static void setScreen(int id, boolean restart) {
		// do we restart this screen ?
		if (restart) {
			// Clearing the flag of the screen being left makes re-entry run that screen's setup
			// again.
			screenVisited[screen] = false;
		}
		screen = id;
	}

	public static void fillBox(int x, int y, int w, int h, int clr) {
		GameCanvas2.graphics.setColor(clr);
		GameCanvas2.graphics.fillRect(x, y, w, h);
	}

	public static void drawBox(int x, int y, int w, int h, int clr) {
		GameCanvas2.graphics.setColor(clr);
		GameCanvas2.graphics.drawRect(x, y, w, h);
	}

	public static void drawSpriteText(byte[] text, int x, int y, int clr, int alignment) {
		int len = 0;
		// The text must contain a 0 byte. Without one, the scan runs past the array and throws.
		while (text[len] != 0) // find the string
			len++;

		clr *= 8; // colour selects the glyph row

		if ((alignment & 1) > 0) // do text anchor
			x -= len * 7;
		else if ((alignment & 4) > 0)
			x -= (len * 7) / 2;

		if ((alignment & 2) > 0)
			y -= 8;
		else if ((alignment & 8) > 0)
			y -= 4;

		int frame = 0;

		// the first byte is skipped
		for (int i = 1; i < len; i++) {
			// what frame is this ?
			byte ch = text[i];
			// The order of fontCodes must follow the glyph order in fontSprites. Entry n draws the
			// glyph at column (n - 1) * 8. Entry 0 and codes not in the table draw nothing but
			// still advance 7 px.
			for (frame = 0; frame < fontCodes.length && fontCodes[frame] != ch; frame++)
				;

			if (frame > 0 && frame < fontCodes.length) {
				fontSprites.drawAnchored(x, y, clr, (frame - 1) * 8, 8, 8, 0);
			}

			x += 7;
		}

		GameCanvas2.graphics.setClip(0, 0, 176, 208);
	}

	public static void drawText(String text, int x, int y, int clr, int alignment) {
		int textWidth = text.length();
		clr *= 8; // colour selects the glyph row

		// Alignment bit 1 right-aligns, bit 4 centres, bit 2 anchors the bottom and bit 8 the
		// vertical middle. "YARDIM" centred at 88 starts at 88 - 6*7/2 = 67.
		if ((alignment & 1) > 0) // do text anchor
			x -= textWidth * 7;
		else if ((alignment & 4) > 0)
			x -= (textWidth * 7) / 2;

		if ((alignment & 2) > 0)
			y -= 8;
		else if ((alignment & 8) > 0)
			y -= 4;

		int frame = 0;

		// the space has no glyph
		text = text.toUpperCase();
		// Index 0 (space) and characters not found (-1) draw nothing. For example, 'B' is index 2
		// and uses glyph column 8.
		for (int i = 0; i < textWidth; i++) {
			// what frame is this ?
			frame = " ABCDEFGHIJKLMNOPQRSTUVWXYZÇĞİÖŞÜ$0123456789.,:;!?()<>/*-+\\_'\""
					.indexOf(text.charAt(i));
			if (frame > 0) {
				fontSprites.drawAnchored(x, y, clr, (frame - 1) * 8, 8, 8, 0);
			}

			// Glyphs are 8 px wide but advance 7, so neighbours overlap by one column.
			x += 7;
		}

		GameCanvas2.graphics.setClip(0, 0, 176, 208);
	}

	public static void markTiles(byte[] constraints) {
		byte[] cells = map.cells;
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < constraints.length; j++) {
				if (cells[i] == constraints[j]) {
					// Every listed value is below 0x80, so a marked cell never matches again and
					// repeated calls change nothing. isSolid reads this bit.
					cells[i] |= 0x80;
					break;
				}
			}
		}
	}

	public static byte[] getLine(int id) {
		ScriptEngine.readLine(dialogId, id);
		return ScriptEngine.nameBuffer;
	}

	public static void setDialog(int newDialogId, int trigger) {
		lineEnd = lineStart = 0;
		// Byte 0 of every line is skipped by drawSpriteText, so typing starts at index 1.
		charIndex = 1;
		dialogId = newDialogId;
		lineDone = false;

		// portrait frame of the speaker
		speakerFrame = trigger - 20 + 3;

		// an empty first record redirects to another dialog
		int gotoDialog = ScriptEngine.readString(dialogId);
		if (ScriptEngine.recordLength == 0) {
			phase = 0;
			dialogId = gotoDialog;
		} else {
			phase = 1;
		}
	}

	public static void drawDialog(int x, int y, int maxLines) {
		if (dialogId == 0)
			return;

		if (lineDone) {
			// we have completed the current dialog page,
			// and we are waiting for user to continue
			if (GameCanvas2.isFire()) {
				GameCanvas2.keyState = 0;
				lineDone = false;
				charIndex = 1;
				lineEnd++;

				// One empty record ends a speaker block and flips the portrait side. Two empty
				// records in a row end the dialog.
				getLine(lineEnd);
				if (ScriptEngine.recordLength == 0) {
					lineEnd++;
					getLine(lineEnd);
					if (ScriptEngine.recordLength == 0) {
						dialog = null;
						dialogId = 0;
						return;
					}

					phase ^= 1;
				}

				// start a new page
				lineStart = lineEnd;
			}
		} else {
			// Fire while the text is still typing ends the whole dialog.
			if (GameCanvas2.isFire()) {
				dialogId = 0;
				return;
			}
		}

		// draw portrait & box
		if (portraits != null) {
			fillBox(0, 32, 176, 50, 0);

			if (phase == 0) {
				x += portraits.getFrameWidth(levelType);
				portraits.drawFrame(levelType, 2, 36, false, 0);
			} else {
				portraits.drawFrame(speakerFrame - 1, 174, 36, false,
						Sprite.ANCHOR_RIGHT);
			}
		}

		int offset = 0;
		for (offset = lineStart; offset < lineEnd; offset++) {
			drawSpriteText(getLine(offset), x, y, 0, 0);
			y += 9;
		}

		// getLine returns the engine's shared nameBuffer. The terminator written here truncates
		// only this copy, and the next getLine reloads the line. The cursor needs two spare bytes
		// past charIndex.
		byte[] str = getLine(offset);
		if (lineDone && GameCanvas2.blink) {
			str[charIndex + 1] = (byte) '_';
			str[charIndex + 2] = 0;
		} else {
			str[charIndex + 1] = 0;
		}

		// draw the current dialog
		drawSpriteText(str, x, y, 0, 0);

		if (lineDone) // the page is complete, wait for a key
		{
			return;
		} else {
			charIndex++;

			// are we at line end ?
			if (charIndex >= ScriptEngine.recordLength) {
				lineEnd++;

				// do we have too many lines ?
				getLine(lineEnd);
				// The page stops at maxLines or at an empty record. lineEnd is moved back so it
				// points at the last drawn line.
				if ((lineEnd - lineStart) >= maxLines || ScriptEngine.recordLength == 0) {
					lineEnd--;
					lineDone = true;
				} else {
					charIndex = 1;
				}
			}
		}
	}

	public static void initLevel() {
		ScriptEngine.loadScript("map" + level);

		if ((player = ScriptEngine.findByType(1)) == null) // find the player visual entity
			player = ScriptEngine.findByType(2);

		if (player == null)
		{
			exitGame();
			return;
		}

		playerState = player.actor;

		// the level type comes from the player's entity type
		levelType = (byte) (playerState.type - 1);
		spritesImage = Sprite.get(ScriptEngine.resourceId("sprites"));
		hud = Sprite.get(ScriptEngine.resourceId("hud"));
		map = ScriptEngine.findByType(120).actor; // collision map

		collectibleCount = 0;
		questDone = false;
		endTimer = 0;
		// Types 14..17 map to ids 0..3. At most 4 fit, which matches the 4-entry arrays.
		for (int x = 14; x < 18; x++) {
			int count = ScriptEngine.findEntities(x, null, 0);
			if (count > 0) {
				collectibleIds[collectibleCount] = (byte) (x - 14);
				collectibleNeeded[collectibleCount] = (byte) count;
				collectibleCount++;
			}
		}

		int delay = 0;
		goldTotal = 0;
		goldCollected = 0;

		// Slot 0 is skipped. Enemies of type 5 and 6 get waitTime 0, 10, 20, 30, then 8, since
		// 40 & 31 = 8.
		for (int i = 1; i < 72; i++) {
			ScriptEngine eng = ScriptEngine.slots[i];
			Actor actor = eng.actor;
			if (actor != null && actor.inUse) {
				switch (actor.type) {
				case 5:
				case 6:
					actor.waitTime = (byte) (delay & 31);
					delay += 10;
					break;

				// gold
				case 11:
				case 12:
					goldTotal++;
					break;

				default:
					break;
				}
			}
		}

		Actor.resetCamera();

		// level type 1 is the auto-scrolling kind
		scrollingLevel = (levelType == 1);
		scrolling = scrollingLevel;

		if (!scrollingLevel) {
			markTiles(solidTiles);
		}

		scrollSpeed = 110;
		dialog = null;
		screenVisited[SCR_GAME] = true;
		messageTimer = 0;
		GameCanvas2.clearKeys();

		startTransition(1);
	}

	public static boolean isSolid(int x, int y) {
		return (map.cellAt(x, y) & 0x80) != 0;
	}

	public static boolean isWall(int x, int y) {
		// This is true only when the cell and the cell above it are both marked solid.
		return (map.cellAt(x, y) & map.cellAt(x, y - 1) & 0x80) != 0;
	}

	public static void movePlayer() {
		// what is the player heading towards ?
		int moveDirection = 0;
		// A positive velocity while flipped gives -1. Step-backs move against this direction.
		if ((playerState.velocity[0] >= 0) == playerState.flipped) {
			moveDirection = -1;
		} else {
			moveDirection = 1;
		}

		boolean horzMoved = false;

		// walked into a wall: step back
		if (isWall(playerState.mapWidth, playerState.mapHeight)) {
			horzMoved = true;
			playerState.mapWidth -= moveDirection;
		}

		int mapW = playerState.mapWidth;
		int mapH = playerState.mapHeight;

		int belowTile = map.cellAt(mapW, mapH);
		int aboveTile = map.cellAt(mapW, mapH - 1);

		boolean isOnLadder = aboveTile == 0x3a;
		boolean isLadderBelow = belowTile == 0x3a;
		boolean isOnSolidGround = ((belowTile & 0x80) > 0)
				|| (isLadderBelow && !isOnLadder);

		boolean isSolidLeft = isWall(mapW - 1, mapH);
		boolean isSolidRight = isWall(mapW + 1, mapH);
		boolean doubleLedge = ((map.cellAt(mapW, mapH - 2) & map.cellAt(mapW,
				mapH - 3)) & 0x80) == 0;

		// cap the fall speed
		if (playerState.velocity[1] > (map.cellHeight * 60)) {
			playerState.velocity[1] = map.cellHeight * 60;
		}

		// animation system
		if (playerState.state < 7 && (isOnLadder && GameCanvas2.isUp())) {
			player.setState(8);
		} else if (playerState.state < 7 && (isLadderBelow && !isOnLadder && GameCanvas2
				.isDown())) {
			player.setState(8);
		} else if (playerState.state == 8) {
			// fixedX is in 1/100 px. With cellWidth 8 and column 3, this gives 8 * 350 = 2800,
			// i.e. 28 px, the centre of that cell.
			playerState.fixedX = map.cellWidth * (mapW * 100 + 50);

			// are we finishing a ladder animation ?
			if ((isLadderBelow && !isOnLadder && GameCanvas2.isUp())
					|| (!isLadderBelow && isOnLadder && GameCanvas2.isDown())) {
				playerState.fixedY = map.cellHeight * mapH * 100;
				player.setState(3);
			} else if (GameCanvas2.isUp()) {
				playerState.animating = true;
				playerState.velocity[1] = -playerState.velocity[4];
			} else if (GameCanvas2.isDown()) {
				playerState.animating = true;
				playerState.velocity[1] = playerState.velocity[4];
			} else {
				playerState.animating = false;
				playerState.velocity[1] = 0;
			}
		} else if (playerState.state < 5) {
			if (!isOnSolidGround) {
				// fall anim
				player.setState(6);
			} else {
				if (GameCanvas2.isKey1() && doubleLedge) {
					moveRight = true;
					moveLeft = false;
					player.setState(5);
					// Clearing these key bits stops a held key from starting the jump again on the
					// next frame.
					GameCanvas2.keyState &= ~0x404;
				} else if (GameCanvas2.isKey3() && doubleLedge) {
					moveLeft = true;
					moveRight = false;
					player.setState(5);
					GameCanvas2.keyState &= ~0x1004;
				} else if (GameCanvas2.isUp() && doubleLedge) {
					player.setState(5);
					GameCanvas2.keyState &= ~0x804;
				} else if (GameCanvas2.isLeft()) {
					if (!playerState.flipped || playerState.state == 3) {
						playerState.flipped = true;
						player.setState(4);
					}
				} else if (GameCanvas2.isRight()) {
					if (playerState.flipped || playerState.state == 3) {
						playerState.flipped = false;
						player.setState(4);
					}
				} else if (playerState.state != 3) {
					player.setState(3);
				}
			}
		} else if (playerState.state <= 7) {
			if (isOnSolidGround && playerState.velocity[1] > 0) {
				if (mapH > 0 && isSolid(mapW, mapH - 1)) {
					mapH--;
				}

				playerState.mapHeight = mapH;

				// die anim
				if (playerState.velocity[10] <= 0) {
					player.setState(9);
					playerState.velocity[11] = 0;
				} else {
					if (playerState.state == 7) {
						playerState.velocity[11] = 24;
					}
					player.setState(3);
				}

				playerState.fixedY = mapH * map.cellHeight * 100;
				moveRight = moveLeft = false;
			} else if (playerState.state < 7) {
				playerState.velocity[0] = playerState.velocity[4];
				if (GameCanvas2.isLeft()) {
					playerState.flipped = true;
				} else if (GameCanvas2.isRight()) {
					playerState.flipped = false;
				} else if (moveRight) {
					playerState.flipped = true;
				} else if (moveLeft) {
					playerState.flipped = false;
				} else {
					playerState.velocity[0] = 0;
				}
			}
		}

		if (horzMoved || (isSolidLeft && moveDirection < 0)
				|| (isSolidRight && moveDirection > 0)) {
			playerState.fixedX = map.cellWidth * (playerState.mapWidth * 100 + 50);
		}

		// finally manage player state as flashing, after we get hurt
		if (playerState.velocity[11] > 0) {
			if (--playerState.velocity[11] == 0) {
				playerState.visible = true;
			} else {
				playerState.visible = GameCanvas2.blink;
			}
		}
	}

	public static void updateEnemy(ScriptEngine eng) {
		Actor actor = eng.actor;

		// look at the player and see if we should hurt him
		if (actor.solid && playerState.velocity[11] == 0
				&& Math.abs(actor.mapWidth - playerState.mapWidth) < 1
				&& Math.abs(actor.mapHeight - playerState.mapHeight) < fallLimit[actor.type]
				&& (playerState.state < 7 || playerState.state == 8)) {
			playerState.velocity[10]--;
			player.setState(7);
			playerState.flipped = (playerState.fixedX < actor.fixedX);
		}

		if (actor.type == 5 && actor.state == 3
				&& Math.abs(playerState.mapWidth - actor.mapWidth) < 2) {
			eng.setState(4);
		}

		// Only type 3 and below go on to patrol. Type 3 walks, turns at walls or ledges, and
		// picks a random move.
		if (actor.type > 3) {
			return;
		}

		if (actor.state == 4) {
			boolean leftSolid = isSolid(actor.mapWidth - 1, actor.mapHeight - 1);
			boolean rightSolid = isSolid(actor.mapWidth + 1,
					actor.mapHeight - 1);
			if ((leftSolid && actor.flipped) || (rightSolid && !actor.flipped)
					|| !isSolid(actor.mapWidth, actor.mapHeight)) {
				actor.flipped = !actor.flipped;
			}
		}

		// randomly turn or walk
		if (actor.velocity[31] > 0) {
			actor.velocity[31]--;
			return;
		}

		// Value 3 leaves the state unchanged, so one draw in four does nothing.
		switch (random.nextInt() & 3) {
		case 0:
			actor.flipped = false;
			eng.setState(4);
			break;

		case 1:
			actor.flipped = true;
			eng.setState(4);
			break;

		case 2:
			eng.setState(3);
			break;

		default:
			break;
		}

		// rate limit how frequently we turn
		actor.velocity[31] = 12;
	}
	
	public static void movePlayerScrolling() {
		// what is the player heading towards ?
		int moveDirection = 0;
		if ((playerState.velocity[0] >= 0) == playerState.flipped) {
			moveDirection = -1;
		} else {
			moveDirection = 1;
		}

		boolean horzMoved = false;
		boolean hitCeiling = false;

		// blocked above: bump the head while rising, else step back
		if ((map
				.cellAt(playerState.mapWidth, playerState.mapHeight - 1) & 0x40) > 0) {
			if (playerState.velocity[1] < 0) {
				hitCeiling = true;
			} else {
				horzMoved = true;
				playerState.mapWidth -= moveDirection;
			}
		}

		int mapW = playerState.mapWidth;
		int mapH = playerState.mapHeight;

		int belowTile = map.cellAt(mapW, mapH);
		int cellType = belowTile & map.cellMask;
		// The top two bits of a cell give its class, 0..3. Bit 0x40 alone also blocks upward
		// movement.
		int bottomBelow = belowTile >> 6;

		// hazard tiles
		boolean isOnHazard = cellType == 0x06 || cellType == 0x0d;
		boolean isOnSolidGround = bottomBelow != 0;

		int rightEdge = (map.cellAt(mapW + 1, mapH - 1) >> 6);
		int leftEdge = (map.cellAt(mapW - 1, mapH - 1) >> 6);
		boolean isSolidLeft = leftEdge == 1 || (leftEdge == 2 && bottomBelow == 2);
		boolean isSolidRight = rightEdge == 1 || (rightEdge == 2 && bottomBelow == 2);

		if (playerState.velocity[1] > (map.cellHeight * 60)) {
			playerState.velocity[1] = map.cellHeight * 60;
		}

		// animation system
		if (playerState.state < 5) {
			if (isOnHazard && playerState.velocity[11] == 0) {
				// hurt anim
				player.setState(7);
				playerState.velocity[10]--;
			} else {
				if (!isOnSolidGround) {
					// fall anim
					player.setState(6);
				} else {
					if (GameCanvas2.isKey1()) {
						moveRight = true;
						moveLeft = false;
						player.setState(5);
						GameCanvas2.keyState &= ~0x404;
					} else if (GameCanvas2.isKey3()) {
						moveLeft = true;
						moveRight = false;
						player.setState(5);
						GameCanvas2.keyState &= ~0x1004;
					} else if (GameCanvas2.isUp()) {
						player.setState(5);
						GameCanvas2.keyState &= ~4;
					} else if (GameCanvas2.isLeft()) {
						if (!playerState.flipped
								|| playerState.state == 3) {
							playerState.flipped = true;
							player.setState(4);
						}
					} else if (GameCanvas2.isRight()) {
						if (playerState.flipped
								|| playerState.state == 3) {
							playerState.flipped = false;
							player.setState(4);
						}
					} else if (playerState.state != 3) {
						player.setState(3);
					}
				}
			}
		} else if (playerState.state <= 7) {
			if (hitCeiling && playerState.velocity[1] < 0) {
				// Hitting the ceiling reverses the rise at half speed.
				playerState.velocity[1] = -playerState.velocity[1] / 2;
			} else if (isOnSolidGround && playerState.velocity[1] > 0) {
				// On landing, the player is lifted out of any cells whose top two bits are set.
				while (mapH > 0
						&& (map.cellAt(mapW, mapH - 1) & 0xc0) != 0) {
					mapH--;
				}

				// die anim
				if (playerState.velocity[10] <= 0) {
					player.setState(9);
					playerState.velocity[11] = 0;
				} else {
					if (playerState.state == 7) {
						playerState.velocity[11] = 24;
					}
					player.setState(3);
				}

				playerState.fixedY = mapH * map.cellHeight * 100;
				moveRight = moveLeft = false;
			} else if (playerState.state < 7) {
				playerState.velocity[0] = playerState.velocity[4];
				if (GameCanvas2.isLeft()) {
					playerState.flipped = true;
				} else if (GameCanvas2.isRight()) {
					playerState.flipped = false;
				} else if (moveRight) {
					playerState.flipped = true;
				} else if (moveLeft) {
					playerState.flipped = false;
				} else {
					playerState.velocity[0] = 0;
				}
			}
		}

		if (horzMoved
				|| (isSolidLeft && playerState.flipped)
				|| (isSolidRight && !playerState.flipped)) {
			playerState.fixedX = map.cellWidth * (playerState.mapWidth * 100 + 50);
		}
		
		// finally manage player state as flashing, after we get hurt
		if (playerState.velocity[11] > 0) {
			if (--playerState.velocity[11] == 0) {
				playerState.visible = true;
			} else {
				playerState.visible = GameCanvas2.blink;
			}
		}
	}

	public void visit(ScriptEngine eng) {
		Actor actor = eng.actor;
		if (actor.cells == null) {
			// fixedX 2800 with cellWidth 8 gives column 2800 / 800 = 3.
			actor.mapWidth = actor.fixedX / (map.cellWidth * 100);
			actor.mapHeight = actor.fixedY / (map.cellHeight * 100);
		}

		switch (actor.type) {
		case 0: // deactivated
			break;

		case 1: // player
		case 2:
			if (dialog != null) {
				return;
			}

			if (scrollingLevel) {
				movePlayerScrolling();
			} else {
				movePlayer();
			}
			break;

		// dialog triggers
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// velocity[27] holds the dialog id, and 0 retires the trigger. It fires once the
			// player is within one column to its left or anywhere past it.
			if (actor.velocity[27] == 0) {
				actor.type = 0;
				break;
			}

			// wait until the player reaches the trigger
			if (playerState.mapWidth < actor.mapWidth - 1) {
				break;
			}

			dialog = ScriptEngine.spawn("dialog");
			dialog.setState(0);
			portraits = Sprite.get(ScriptEngine.resourceId("portraits"));
			setDialog(actor.velocity[27], actor.type);

			// disappear and force a dialog
			actor.type = 0;
			break;

		// enemies
		case 3:
		case 4:
		case 5:
		case 6:
			updateEnemy(eng);
			break;

		default:
			// items act when the player stands on them
			if (actor.mapWidth == playerState.mapWidth
					&& actor.mapHeight == playerState.mapHeight) {
				switch (actor.type) {
				// gold
				case 11:
				case 12:
					effectTimer = 4;
					eng.setState(3);
					// Collecting the last gold adds a life.
					if (++goldCollected >= goldTotal) {
						message = "HAK KAZANDINIZ!";
						messageTimer = 20;
						lives++;
					} else {
						message = (goldTotal - goldCollected) + " ALTIN KALDI!";
						messageTimer = 10;
					}
					break;

				// slows the scrolling down
				case 13:
					eng.setState(3);
					scrollSpeed /= 2;
					message = "YAVAŞLAT!";
					messageTimer = 10;
					break;

					// quest collectibles
					case 14:
					case 15:
					case 16:
					case 17:
					eng.setState(3);
					// Collectible types 14..17 count into velocity[21..24]. The HUD reads these
					// with collectibleIds.
					playerState.velocity[21 + actor.type - 14]++;
					effectTimer = 16;
					
					message = "HARİKA!";
					messageTimer = 16;					
					break;				

					// health
					case 10:
					eng.setState(3);
					playerState.velocity[10]++;
					effectTimer = 8;
					break;				

				// doors
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
					if (!GameCanvas2.isUp() || playerState.state != 3) {
						break;
					}

					// find both doors of this pair
					ScriptEngine.findEntities(actor.type, doorEntities, 0);
					// A solid door teleports the player to the other door of its pair, 50
					// hundredths of a cell to the right. A non-solid door opens both doors only if
					// the key bit is set.
					if (actor.solid) {
						ScriptEngine portal = (eng == doorEntities[0] ? doorEntities[1]
								: doorEntities[0]);
						playerState.fixedX = portal.actor.fixedX + (map.cellWidth * 50);
						playerState.fixedY = portal.actor.fixedY;
					} else if ((playerState.velocity[12] & (1 << (actor.type - 30))) > 0) {
						for (int i = 0; i < doorEntities.length; i++) {
							doorEntities[i].setState(3);
						}
					} else {
						message = "ANAHTARIM YOK!";
						messageTimer = 16;
					}

					// ignore multiple presses
					GameCanvas2.keyState &= ~4;
					break;

				// keys to open up doors
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
					eng.setState(3);
					// Key type 35 + n sets bit n, which opens door type 30 + n. For example, key
					// 37 opens door 32.
					playerState.velocity[12] |= (1 << (actor.type - 35));
					break;

				default:
					break;
				}
			}
			break;
		}

	}

	// main game screen
	public void updateGame() {
		// load the level on first entry
		if (!screenVisited[SCR_GAME]) {
			initLevel();
		}

		// soft keys open the options menu
		if (GameCanvas2.isLeftSoftKey() || GameCanvas2.isRightSoftKey()) {
			GameCanvas2.clearKeys();
			// Only the options flag is set, so update() does not clear the engine. Returning with
			// setScreen(SCR_GAME, true) clears just the options flag, and the level resumes
			// without initLevel.
			screen = SCR_OPT;
			optionIndex = 0;
			screenVisited[SCR_OPT] = true;
			return;
		}

		// run our script engine
		ScriptEngine.visitAll(this);

		// show the active dialog
		if (dialog != null && transitionTimer == 0) {
			dialog.actor.fixedX = Actor.cameraX * 100;
			drawDialog(4, 36, dialogLines);
			if (dialogId == 0) {
				GameCanvas2.clearKeys();
				dialog = null;
				ScriptEngine.remove("dialog");
				if (playerState.state == 9) {
					endTimer = 4;
				}
			}
			return;
		} else if (dialog == null) // HUD only when no dialog is shown
		{
			int hudOffset = 0;

			// HUD face: hurt or dead
			if (levelType == 0) {
				if (effectTimer > 0) {
					hudOffset = 2;
					effectTimer--;
				} else if (playerState.state == 7
						|| playerState.state == 9) {
					hudOffset = 1;
				} else {
					hudOffset = 0;
				}
			} else if (playerState.state == 7
					|| playerState.state == 9) {
				hudOffset = 4;
			} else {
				hudOffset = 3;
			}

			int hudX = 40;
			int hudY = 20;
			int health = playerState.velocity[10];

			// draw all full hearts
			while (health > 1) {
				health -= 2;
				hud.drawFrame(6, hudX, hudY, false, 0);
				hudX += hud.getFrameWidth(6) + 1;
			}

			// half heart
			if (health == 1) {
				hud.drawFrame(5, hudX, hudY, false, 0);
			}

			// render the appropriate player state in the top left
			hud.drawFrame(hudOffset, 4, 4, false, 0);

			// render the number of lives
			drawText("X " + lives, 36, 6, 0, 0);

			if (collectibleCount > 0) {
				questDone = true;

				int totalItemY = 8;
				for (int i = 0; i < collectibleCount; i++) {
					int id = collectibleIds[i];
					int count = playerState.velocity[21 + id];
					int maxAllowed = collectibleNeeded[i];

					if (count < maxAllowed) {
						questDone = false;
					}

					spritesImage.drawFrame(collectibleFrames[id], 130, totalItemY, false, 0);
					drawText(" = " + count + "/" + maxAllowed, 168, totalItemY, 0, 1);

					totalItemY += 16;
				}
			} else if (playerState.mapWidth > (map.mapWidth - 4)) {
				questDone = true;
			}

			// level complete
			if (questDone && endTimer == 0) {
				endTimer = 40;
				message = "TEBRİKLER!!!";
				// A message timer of -1 keeps counting down below zero, so it never reaches 0 in
				// practice.
				messageTimer = -1;
				scrolling = false;
				effectTimer = -1;
			}

			// timed message; -1 keeps it on screen
			if (messageTimer != 0) {
				messageTimer--;
				drawText(message, 88, 104, 0, 12);
			}
		}

		if (scrolling) // auto-scrolling game
		{
			// the player fell behind the scrolling edge
			if (playerState.fixedX < Actor.scrollX) {
				// A player who is hurt, dead or on a ladder is pulled back into view. A player in
				// any other state is hurt instead.
				if (!(playerState.state < 7 && playerState.velocity[11] == 0)) {
					playerState.fixedX = Actor.scrollX + playerState.getOffsetX() * 100;
				} else {
					playerState.flipped = false;
					player.setState(7);
					playerState.velocity[10]--;
				}
			}

			// advance the scroll while the player is active
			if (playerState.velocity[11] <= 0 && playerState.state < 7) {
				// slowly speed up
				if (scrollSpeed < 430 && GameCanvas2.evenFrame) {
					scrollSpeed++;
				}

				// In scrolling levels Actor.scrollX is the left scroll edge in 1/100 px, and
				// cameraX is derived from it. The other camera branch stores plain pixels in the
				// same field, so its units depend on the branch.
				Actor.scrollX += scrollSpeed;
			}

			Actor.cameraX = Actor.scrollX / 100;
			Actor.cameraY = -32;

			// keep the player within the visible area
			if (playerState.fixedX > Actor.scrollX + 14080) {
				playerState.fixedX = Actor.scrollX + 14080;
			}

			// clamp to the map's right edge
			int maxScrollX = (map.mapWidth * map.cellWidth) - 176;
			if (Actor.cameraX > maxScrollX) {
				Actor.cameraX = maxScrollX;
			}
		} else // very basic camera system
		{
			// target the player space (100x scale)
			Actor.scrollX = (playerState.fixedX / 100)
					- (176 / 2);
			if (Actor.scrollX < 0) // limit camera space
			{
				Actor.scrollX = 0;
			} else
			{
				int maxScrollX = (map.mapWidth * map.cellWidth) - 176; // limit camera space

				if (Actor.scrollX > maxScrollX)
					Actor.scrollX = maxScrollX;
			}

			// target camera to scrollX, travel at half velocity
			Actor.tickCount = 0;
			Actor.cameraY = -32;
			// The camera eases half the remaining distance each frame. A gap of 40 px becomes 20,
			// then 10, then 5.
			Actor.cameraX += (Actor.scrollX - Actor.cameraX) / 2;
		}

		// handle transitions
		if (transitionTimer > 0) {
			transitionTimer--;
			GameCanvas2.clearKeys();
			return;
		} else if (transition > 0) {
			setScreen(transition, true);
			return;
		} else if (endTimer > 0 && --endTimer == 0) {
			if (playerState.state == 9) // have we died ?
			{
				lives--;
				if (lives == 0) {
					startTransitionTo(SCR_FAIL);
				} else {
					startTransitionTo(SCR_GAME);
				}
			} else // moving onto the next level
			{
				level++;
				startTransitionTo(SCR_QUEST);
			}

			heartCount = playerState.velocity[10] / 2;
		}

	}
}

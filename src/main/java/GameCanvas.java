/*
 * Runs the game on one thread: resources load under a logo screen, then a loop makes fixed 100 ms
 * logic steps, each chosen by gameState, and repaints between them. Key events arrive on the UI
 * thread into the next* masks under the canvas lock. Each step starts by moving those masks into
 * pressedKeys and releasedKeys, so a step sees one stable snapshot. paint also branches on
 * gameState, and the static helpers share a cached clip rectangle. Seven MIDI players are loaded
 * once, and currentMusic tracks which of them is playing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * PlayerListener is registered on every player that loadMusic creates.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables, PlayerListener {

	private final MTMMidlet midlet;
	
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Values used here: 100 logo, 0 to 3 menu screens, 4 loading, 9 level intro, 5 play, 11 hint,
	 * 6 pause, 7 final screen, 8 score, 99 exit loop.
	 */
	public static byte gameState;
	/**
	 * A byte, so it wraps from 127 to -128. State 9 waits for it to reach 20, which is two seconds
	 * of 100 ms steps after a reset.
	 */
	public static byte frameCounter;
	/**
	 * The loop runs only while this equals its own thread, so stop nulling it ends the loop at the
	 * next check.
	 */
	public volatile Thread gameThread;
	
	/**
	 * Stops paint from running again while a paint is still in progress.
	 */
	private static boolean painting;
	
	private Image logoImage;

    private long currentTime;
    private long nextFrameTime;
	
	/**
	 * Last rectangle given to Graphics.setClip by setClip. Right and bottom are exclusive, and run
	 * sets all four to the full screen.
	 */
	static int clipX;
    static int clipY; 
    static int clipRight;
    static int clipBottom;
	
	/**
	 * Valid for one logic step only. heldKeys keeps each bit from press to release.
	 */
	public static int pressedKeys;
	public static int heldKeys;
	public static int releasedKeys;
	// The last press and release since the current step began, handed on at the next step.
	public static int nextPressedKeys;
	public static int nextReleasedKeys;
	
	/**
	 * Set by menu action 13 so that, after any score screen, the loop exits through state 99.
	 */
	private boolean quitRequested;
	
	/**
	 * Indexed 0 to 6 in the order loadMusic opens the files.
	 */
	private static Player[] players;
	/**
	 * -1 means no track is current.
	 */
	public static byte currentMusic;
	
	public static VolumeControl[] volumeControls;
	/**
	 * run treats -1 as unset, replaces it with 20 and saves the settings.
	 */
	public static byte volumeLevel;

	/**
	 * Both arrays have seven slots, matching loadMusic indices 0 to 6.
	 */
	public GameCanvas(MTMMidlet app) {
		
		this.midlet = app;
		
		super.setFullScreenMode(true);
		
		painting = false;
		
		players = new Player[7];
		volumeControls = new VolumeControl[7];
	}

	/**
	 * The thread is created only when none exists, so a repeated call just shows the canvas again.
	 */
	final void start() {
		if (this.midlet != null) {
			Display.getDisplay(this.midlet).setCurrent(this);
			if (this.gameThread == null) {
				this.gameThread = new Thread(this);
				this.gameThread.start();
			}
		}
	}

	/**
	 * The loop sees the null thread at its next check; the players are closed at once.
	 */
	final void stop() {
		this.gameThread = null;
		releaseMusic();
	}

	/**
	 * Hiding the canvas during play turns it into pause state 6. Clearing the menu flag makes
	 * showNotify build the pause screen again.
	 */
	protected final void hideNotify() {
		if (gameState == 5) {
			gameState = 6;
			MenuScreen.initialized = false;
		}
	}

	protected final void showNotify() {
		if (gameState == 6) {
			clearKeys();
			MenuScreen.initScreen();
		}
	}

	/**
	 * Loads all resources under the logo screen (state 100), then runs the fixed-step loop until
	 * state 99 or until stop replaces the thread. Any exception ends the thread without calling
	 * quit.
	 */
	public final void run() {
		
		// Kept for the loop condition, so a newer thread set by start ends this one.
		Thread currentThread = Thread.currentThread();
		
		try {
			
			this.quitRequested = false;
			// The screen size is fixed at 128 by 128 here, not read from the canvas.
			screenWidth = 128;
			screenHeight = 128;
			clipX = 0;
			clipY = 0;
			clipRight = screenWidth;
			clipBottom = screenHeight;
			// Loaded before state 100 is painted so the logo shows during the rest of loading.
			logoImage = Resources.loadImage("/res/logo");
			long startTime = System.currentTimeMillis();
			
			gameState = 100;
			
			flushScreen();
			
			Resources.initTexts();
			Resources.initFonts();
			Resources.initFrames();
			
			// Each track loads on its own; a failure leaves that slot without a control.
			loadMusic((byte) 0);
			loadMusic((byte) 1);
			loadMusic((byte) 2);
			loadMusic((byte) 3);
			loadMusic((byte) 4);
			loadMusic((byte) 5);
			loadMusic((byte) 6);
			currentMusic = -1;
			
			// keep the logo on screen for at least two seconds
			waitFrame(startTime, 2000);
			
			// The logo is only drawn in state 100, so it is dropped before that state ends.
			logoImage = null;
			System.gc();
			
			Resources.releaseTexts();
			
			if (volumeLevel == -1) {
				volumeLevel = 20;
				Resources.saveSettings();
			}
			// A track that failed to load has no control and is skipped.
			for (int i = 0; i < volumeControls.length; i++) {
				if (volumeControls[i] != null) {
					volumeControls[i].setLevel(volumeLevel);
				}
			}

			// State 0 is used when MenuScreen.textLength is 0, state 1 otherwise.
			if (MenuScreen.textLength == 0) {
				gameState = 0;
			} else {
				gameState = 1;
			}
			MenuScreen.initScreen();
			frameCounter = 0;
			
			// fixed 100 ms logic steps, rendering as often as possible
			nextFrameTime = System.currentTimeMillis();
			// gameThread is volatile, so a change made by stop on another thread is seen here.
			while (currentThread == gameThread && gameState != 99) {
				currentTime = System.currentTimeMillis();
				// Catch-up loop. If a frame is 350 ms late, due times t, t+100, t+200 and t+300
				// all pass, so four steps run back to back before the next paint.
				while (nextFrameTime <= currentTime) {
					// Same lock as keyPressed and keyReleased, so a key event can't land between
					// the copy and the clear and be lost.
					synchronized (this) {
						pressedKeys = nextPressedKeys;
						releasedKeys = nextReleasedKeys;
						nextPressedKeys = 0;
						nextReleasedKeys = 0;
					}
					updateState(++frameCounter);
					// Cleared after the step so a press is handled by exactly one step, even
					// during catch-up.
					pressedKeys = 0;
					releasedKeys = 0;
					nextFrameTime += 100L;
				}
				flushScreen();
				try {
					// Short sleep so the UI thread gets time to deliver key events.
					Thread.sleep(10L);
				} catch (Exception e) {
				}
				Thread.yield();
			}
			// Reached only when state 99 is set or the thread is replaced; an exception returns
			// without calling quit.
			this.midlet.quit();
			return;

		} catch (Exception e) {
			return;
		}
	}

	public final void paint(Graphics g) {
		
		// Returns at once if a paint is already running.
		if (painting) {
			return;
		}
		painting = true;
		
		if (gameState == 5) {
			TileMap.paint(g);
			
		} else if (gameState == 9) {
			TileMap.paint(g);
			
			int centerX = screenWidth >> 1;
			int centerY = screenHeight >> 1;
			// Level intro: the map with the level label above the centre and text 43 below it.
			Resources.drawString(g, TileMap.label, centerX, centerY - 5, 33, 2);
			Resources.drawText(g, 43, centerX, centerY + 5, 17, 2);
			
		} else if (gameState == 100) {
			fillColorRect(g, 0, 0, screenWidth, screenHeight, 0xffffff);
			if (this.logoImage != null) {
				// Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
				g.drawImage(this.logoImage , screenWidth >> 1 , screenHeight >> 1, 3);
			}
		} else {
			// Every other state, including loading state 4, is drawn by MenuScreen.
			MenuScreen.paint(g);
		}
		
		painting = false;
	}

	private void flushScreen() {
		repaint();
        // serviceRepaints blocks until paint finishes, so progress shows during loading even
        // though the loop is not running.
        serviceRepaints();
	}
	
	/**
	 * Clamps the area to the screen and returns false when nothing is left. With cache set, a
	 * larger clip already covering the area is kept, so Graphics may clip less than asked.
	 * Example: x = -10, w = 30 becomes x = 0, w = 20.
	 */
	public static boolean setClip(Graphics g, int x, int y, int w, int h, boolean cache) {
		if (x >= screenWidth || y >= screenHeight) {
			return false;
		}
		// A width or height of 0 means the full screen size.
		if (w == 0) {
			w = screenWidth;
		}
		if (h == 0) {
			h = screenHeight;
		}
		if (x < 0) {
			w += x;
			if (w <= 0) {
				return false;
			}
			x = 0;
		}
		if (y < 0) {
			h += y;
			if (h <= 0) {
				return false;
			}
			y = 0;
		}
		if (x + w > screenWidth) {
			w = screenWidth - x;
		}
		if (y + h > screenHeight) {
			h = screenHeight - y;
		}
		// only touch the graphics clip when the cached one does not cover the area
		if (x < clipX || x + w > clipRight || y < clipY || y + h > clipBottom || !cache) {
			g.setClip(x, y, w, h);
			clipX = x;
			clipY = y;
			clipRight = x + w;
			clipBottom = y + h;
		}
		return true;
	}
	
	/**
	 * Fills with the unclamped rectangle and relies on the Graphics clip to cut off-screen parts.
	 */
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		if (setClip(g, x, y, w, h, true)) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
	}
	
	public static void drawColorRect(Graphics g, int x, int y, int w, int h, int color) {
		// drawRect covers w + 1 by h + 1 pixels.
		if (setClip(g, x, y, w + 1, h + 1, true)) {
			g.setColor(color);
			g.drawRect(x, y, w, h);
		}
	}
	
	/**
	 * Returns false on a bad index or any read error; the stream is closed and gc runs on every
	 * path.
	 */
	private boolean loadLevel(int level) {
		
		DataInputStream input = null;
		// Seeds the random generator with the step count at load time, so it depends on how long
		// the player spent before loading.
		TileMap.random.setSeed(frameCounter);
		frameCounter = 0;
		TileMap.phaseTimer = 0;
		
		try {
			
			TileMap.label = Resources.getText(19) + " " + (level + 1);
			
			// Layout: int level count, one int per level giving that level's absolute byte
			// position, then the level records.
			input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("/res/levels.m2l"));
			
			int offset = 4;
			TileMap.levelCount = input.readInt();
			
			if (level < 0 || level >= TileMap.levelCount) {
				input.close();
				return false;
			}
			
			// the header holds one offset per level
			int section = 0;
			// offset counts the bytes read so far. For level 1 with a record at 100: 4 + 8 = 12
			// bytes read, so 88 are skipped.
			for (int i = 0; i <= level; i++) {
				section = input.readInt();
				offset += 4;
			}
			input.skipBytes(section - offset);
			
			TileMap.timeLimit = TileMap.countdown = input.readShort();
			TileMap.startX = input.readShort();
			TileMap.startY = input.readShort();
			byte cols = input.readByte();
			byte rows = input.readByte();
			TileMap.mapWidth = cols * TileSet.tileSize;
			TileMap.mapHeight = rows * TileSet.tileSize;
			
			// Tiles are stored column by column, rows inner, matching the loop order below.
			TileMap.tileGrid = new byte[cols][rows];
			TileMap.collectedCount = 0;
			TileMap.requiredCount = 0;
			
			for (int col = 0; col < cols; col++) {
				for (int row = 0; row < rows; row++) {
					
					byte tileType = input.readByte();
					TileMap.tileGrid[col][row] = tileType;
					// Counts even tile types from 22 to 104; for example 22 counts, 23 and 106
					// don't.
					if (tileType < 106 && tileType > 21 && (tileType & 1) == 0) {
						TileMap.requiredCount++;
					}
				}
			}
			
			flushScreen();
			
			byte effectCount;
			// When a count is 0 or negative, no new array is made for that group here.
			if ((effectCount = input.readByte()) > 0) {
				TileMap.effects = new Actor[effectCount];
				byte effectType;
				short posX, posY;
				
				for (int i = 0; i < effectCount; i++) {
					TileMap.effects[i] = new Actor();
					effectType = input.readByte();
					posX = input.readShort();
					posY = input.readShort();
					// Effect types are shifted by 24. No stream is passed, so effects read no
					// extra bytes.
					TileMap.effects[i].load(i, 24 + effectType, posX, posY, null, this);
				}
			}
			
			flushScreen();
			
			byte spriteCount;
			
			if ((spriteCount = input.readByte()) > 0) {
				TileMap.sprites = new Actor[spriteCount];
				byte spriteType;
				short posX; 
				short posY;
				
				for (int i = 0; i < spriteCount; i++) {
					spriteType = input.readByte();
					posX = input.readShort();
					posY = input.readShort();
					TileMap.sprites[i] = new Actor();
					// Actor.load gets the stream, so a sprite record may hold more bytes than type
					// and position.
					TileMap.sprites[i].load(i, spriteType, posX, posY, input, this);
				}
			}
			
			flushScreen();
			
			byte particleCount;
			if ((particleCount = input.readByte()) > 0) {
				
				TileMap.particles = new Element[particleCount];
				int[] nodes; 
				short posX;
				short posY;
				
				for (int i = 0; i < particleCount; i++) {
					byte particleType = input.readByte();
					posX = input.readShort();
					posY = input.readShort();
					
					switch (particleType) {
						case 16: {
							int colRange; 
							short minCol;
							short maxCol;
							// findRunBounds packs the range with the minimum in the high 16 bits
							// and the maximum in the low 16. On -1 the range shrinks to posX.
							if ((colRange = TileMap.findRunBounds(posX, posY, (byte) 1)) != -1) {
								minCol = (short) (colRange >> 16 & 0xffff);
								maxCol = (short) (colRange & 0xffff);
							} else {
								minCol = posX;
								maxCol = posX;
							}
							TileMap.particles[i] = new Pickup(posX, posY, minCol, maxCol);
							break;
						}
						case 18: {
							int rowRange;
							short minRow;
							short maxRow;
							if ((rowRange = TileMap.findRunBounds(posX, posY, (byte) 0)) != -1) {
								minRow = (short) (rowRange >> 16 & 0xffff);
								maxRow = (short) (rowRange & 0xffff);
							} else {
								minRow = posX;
								maxRow = posX;
							}
							TileMap.particles[i] = new Enemy(posX, posY, minRow, maxRow);
							break;
						}
						case 17: {
							nodes = new int[input.readByte()];
							// each node packs two shorts into one int
							for (int j = 0; j < nodes.length; j++) {
								// First short goes into the high half, second into the low half: 3
								// and -1 give 0x0003FFFF.
								nodes[j] = (input.readShort() << 16) & 0xffff0000
										| input.readShort() & 0x0000ffff;
							}
							TileMap.particles[i] = new Path(posX, posY, nodes);
							System.gc();
							break;
						}
					}
				}
			}
			
			flushScreen();
			
			// The camera starts at the level's start position.
			TileMap.cameraX = TileMap.startX;
			TileMap.cameraY = TileMap.startY;
			
			PlayerController.resetGame();
			TileMap.buildCache();
			
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
		
		return true;
	}
	
	private void updateState(byte step) {
		
		switch (gameState) {
			case 0: {
				
				// Menu action 29 moves state 0 on to state 1.
				if (MenuScreen.handleInput() == 29) {
					clearKeys();
					MenuScreen.releaseResources();
					gameState = 1;
					MenuScreen.initScreen();
					break;
				}
				break;
			}
			case 1: {
				
				int action;
				// Action 22 turns sound on and starts track 5; action 23 turns sound off. Both go
				// to state 2.
				if ((action = MenuScreen.handleInput()) == 22 || action == 23) {
					clearKeys();
					MenuScreen.releaseResources();
					gameState = 2;
					MenuScreen.initScreen();
					if (action == 22) {
						MenuScreen.setSoundEnabled(true);
						playMusic((byte) 5);
					} else {
						MenuScreen.setSoundEnabled(false);
					}
				}
				break;
			}
			case 2: {
				
				if (MenuScreen.isDelayElapsed()) {
					MenuScreen.releaseResources();
					gameState = 3;
					MenuScreen.initScreen();
					break;
				}
				break;
			}
			case 3:
			case 6: {
				
				int action = MenuScreen.handleInput();
				clearKeys();
				
				switch (action) {
					// Action 1 falls through into action 0. The action != 1 test keeps the
					// cursor's level for 1 and uses level 0 otherwise.
					case 1:
						PlayerController.levelIndex = MenuScreen.cursorIndex;
					case 0:
						if (action != 1) {
							PlayerController.levelIndex = 0;
						}
						
						PlayerController.resetCounters();
						MenuScreen.releaseResources();
						TileMap.releaseCache();
						gameState = 4;
						MenuScreen.initScreen();
						// State 4 is painted before the blocking load so the loading screen shows.
						// If loading fails, gameState stays 4.
						flushScreen();
						
						if (loadLevel(PlayerController.levelIndex)) {
							frameCounter = 0;
							gameState = 9;
							MenuScreen.releaseResources();
							playMusic((byte) 4);
							
                            // Only hintLevels[0] is read here. State 9 shows the hint while
                            // levelIndex is at most this value, then sets it to -1 so it shows
                            // once.
                            TileMap.hintLevels[0] = 0;
                            TileMap.hintLevels[1] = 3;
                            TileMap.hintLevels[2] = 2;
                            TileMap.hintLevels[3] = 12;
                            TileMap.hintLevels[4] = 5;
                            TileMap.hintLevels[5] = 10;
                            TileMap.hintLevels[6] = 13;
						}
						break;
					case 13:
						// Action 13 falls through into 12. The flag sends the game to state 99,
						// either directly or after the score screen.
						this.quitRequested = true;
					case 12:
						TileMap.unload();
						MenuScreen.releaseResources();
						
						if (PlayerController.score > 0) {
							gameState = 8;
							break;
						}
						if (this.quitRequested) {
							gameState = 99;
							break;
						} 
						gameState = 3;
						MenuScreen.initScreen();
						break;
					case 8: {
						gameState = 99;
						break;
					}
					// Action 11 resumes play from the pause screen.
					case 11:
						MenuScreen.releaseResources();
						gameState = 5;
						break;
					default:
						break;
				}
				break;
			}
			case 5: {
				
				int state;
				handleInput();
				// Results 1 and 256 restart the level while health is at least 0, otherwise end
				// the game. Result 257 moves to the next level.
				if ((state = TileMap.update(step)) == 1 || state == 256) {
					clearKeys();
					if (PlayerController.health >= 0) {
						TileMap.countdown = TileMap.timeLimit;
						
						if (TileMap.sprites != null) {
							for (int i = 0; i < TileMap.sprites.length; i++) {
								// Type 9 sprites with param -1 or -2 get their toggle set on each
								// restart.
								if (TileMap.sprites[i].type == 9 && (TileMap.sprites[i].param == -2 || TileMap.sprites[i].param == -1)) {
									TileMap.sprites[i].toggle = true;
								}
							}
						}
						
						PlayerController.resetGame();
						TileMap.cameraX = PlayerController.playerX;
						TileMap.cameraY = PlayerController.playerY;
						TileMap.buildCache();
						frameCounter = 0;
						gameState = 9;
					} else {
						TileMap.unload();
						if (PlayerController.score > 0) {
							gameState = 8;
						} else {
							gameState = 3;
							MenuScreen.initScreen();
						}
					}
				}
				if (state == 257) {
					clearKeys();
					TileMap.unload();
					PlayerController.levelIndex++;
					
					if (PlayerController.levelIndex >= TileMap.levelCount) {
						gameState = 7;
						MenuScreen.initScreen();
					} else {
						// Unlocks a level only when the highest unlocked one was just finished.
						// With unlockedLevel 2, clearing level 2 gives levelIndex 3, 3 - 1 == 2,
						// so it becomes 3 and is saved.
						if (PlayerController.levelIndex - 1 == PlayerController.unlockedLevel) {
							PlayerController.unlockedLevel++;
							Resources.saveSettings();
						}
						gameState = 4;
						MenuScreen.initScreen();
						flushScreen();
						TileMap.releaseCache();
						if (loadLevel(PlayerController.levelIndex)) {
							frameCounter = 0;
							gameState = 9;
						}
					}
				}
				// 131072 is the mask keyToMask gives key code -6; it pauses play and stops the
				// music.
				if (isKeyPressed(131072)) {
					clearKeys();
					stopMusic(currentMusic);
					gameState = 6;
					MenuScreen.initScreen();
				}
				break;
			}
			case 7: {
				
				if (MenuScreen.handleInput() == 29) {
					clearKeys();
					MenuScreen.releaseResources();
					
					if (PlayerController.score > 0) {
						gameState = 8;
						break;
					}
					gameState = 3;
					MenuScreen.initScreen();
				}
				break;
			}
			case 8: {
				
				// Shows the score, then quits if quit was requested, otherwise returns to menu
				// state 3.
				Resources.showScore(PlayerController.score);
				if (this.quitRequested) {
					gameState = 99;
					break;
				}
				clearKeys();
				MenuScreen.releaseResources();
				gameState = 3;
				MenuScreen.initScreen();
				break;
			}
			case 9: {
				
				if (TileMap.effects != null) {
					for (int i = 0; i < TileMap.effects.length; i++) {
						TileMap.effects[i].update();
					}
				}
				
				// After 20 steps of intro, play starts, or the hint screen opens first when hints
				// are on.
				if (frameCounter == 20) {
					if (MenuScreen.areHintsEnabled() && PlayerController.levelIndex <= TileMap.hintLevels[0]) {
						TileMap.hintLevels[0] = -1;
						clearKeys();
						MenuScreen.setTextLines(45, true);
						gameState = 11;
						MenuScreen.initScreen();
						break;
					}
					gameState = 5;
				}
				break;
			}
			case 11: {
				
				// Effects keep animating while the hint is shown.
				if (TileMap.effects != null) {
					for (int i = 0; i < TileMap.effects.length; i++) {
						TileMap.effects[i].update();
					}
				}
				if (MenuScreen.handleInput() == 29) {
					clearKeys();
					MenuScreen.releaseResources();
					gameState = 5;
				}
				break;
			}
		}
	}
	
	/**
	 * Each test pairs a number key with a device key: 129 is 128|1, 8194 is 8192|2, 520 is 512|8,
	 * 2052 is 2048|4 and 1040 is 1024|16. The first match wins, so one action per step. The 1040
	 * action needs a fresh press, not a held key.
	 */
	private static void handleInput() {
		
		if (isKeyPressed(129) || isKeyHeld(129)) {
			PlayerController.onUpPress();
		} else if (isKeyPressed(8194) || isKeyHeld(8194)) {
			PlayerController.onDownPress();
		} else if (isKeyPressed(64) || isKeyHeld(64)) {
			PlayerController.applyJump(true, false);
		} else if (isKeyPressed(256) || isKeyHeld(256)) {
			PlayerController.applyJump(false, true);
		} else if (isKeyPressed(520) || isKeyHeld(520)) {
			PlayerController.onLeftPress();
		} else if (isKeyPressed(2052) || isKeyHeld(2052)) {
			PlayerController.onRightPress();
		} else if (isKeyPressed(1040)) {
			PlayerController.checkBlockInteraction();
		} else {
			PlayerController.standStill();
		}
	}
	
	/**
	 * Replaces rather than adds to nextPressedKeys, so only the last press before a step counts as
	 * pressed.
	 */
	public final synchronized void keyPressed(int keyCode) {
		nextPressedKeys = keyToMask(keyCode);
		heldKeys |= nextPressedKeys;
	}

	public final synchronized void keyReleased(int keyCode) {
		// A press and release in the same step still leave the press bit for that step, so a quick
		// tap is not lost.
		nextReleasedKeys = keyToMask(keyCode);
		heldKeys &= ~nextReleasedKeys;
	}

	// maps a device key code to a bit mask; the sign bit is always set
	private static int keyToMask(int keyCode) {
		
		// A key code not listed keeps mask 0, so only the sign bit is returned and none of the
		// tested masks match.
		int mask = 0;
		switch (keyCode) {
			case KEY_NUM0: {
				mask = 32;
				break;
			}
			case KEY_NUM1: {
				mask = 64;
				break;
			}
			case KEY_NUM2: {
				mask = 128;
				break;
			}
			case KEY_NUM3: {
				mask = 256;
				break;
			}
			case KEY_NUM4: {
				mask = 512;
				break;
			}
			case KEY_NUM5: {
				mask = 1024;
				break;
			}
			case KEY_NUM6: {
				mask = 2048;
				break;
			}
			case KEY_NUM7: {
				mask = 4096;
				break;
			}
			case KEY_NUM8: {
				mask = 8192;
				break;
			}
			case KEY_NUM9: {
				mask = 16384;
				break;
			}
			case KEY_STAR: {
				mask = 32768;
				break;
			}
			case KEY_POUND: {
				mask = 65536;
				break;
			}
			case -1: {
				mask = 1;
				break;
			}
			case -2: {
				mask = 2;
				break;
			}
			case -4: {
				mask = 4;
				break;
			}
			case -3: {
				mask = 8;
				break;
			}
			case -5: {
				mask = 16;
				break;
			}
			case -6: {
				mask = 131072;
				break;
			}
			case -7: {
				mask = 262144;
				break;
			}
		}
		
		return mask | Integer.MIN_VALUE;
	}

	/**
	 * True if any bit of the given mask is held, so one combined mask covers both keys.
	 */
	public static boolean isKeyHeld(int key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(int key) {
		if ((pressedKeys & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Called on screen changes so a key down across a change only counts after it is pressed
	 * again.
	 */
	public static void clearKeys() {
		pressedKeys = 0;
		heldKeys = 0;
		releasedKeys = 0;
		nextPressedKeys = 0;
		nextReleasedKeys = 0;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		
		// After the current track ends its player is deallocated. In MenuScreen mode 7 the same
		// track is started again. The end of a track that is no longer current changes nothing.
		if (event == PlayerListener.END_OF_MEDIA && currentMusic != -1 && player == players[currentMusic]) {
			
            try {
				players[currentMusic].deallocate();
			} catch (Exception ex) {}
            
            // currentMusic is reset before replaying because playMusic returns early for the
            // current index.
            byte finishedMusic = currentMusic;
            currentMusic = -1;
            
            if (MenuScreen.mode == 7) {
            	playMusic(finishedMusic);
            }
		}
	}

	/**
	 * Maps player states to codes 1 to 5. An out-of-range index, a null player, another state or
	 * an exception gives 0.
	 */
	private static byte getPlayerState(byte index) {
		
        if (-1 < index && index < players.length) {
        	
            try {
                if (players[index] == null) {
                    return 0;
                }
                switch (players[index].getState()) {
	                case Player.PREFETCHED:
	                    return 1;
	                case Player.STARTED:
	                    return 2;
	                case Player.CLOSED:
	                    return 3;
	                case Player.REALIZED:
	                    return 4;
	                case Player.UNREALIZED:
	                    return 5;
                }
                return 0;
            } catch (Exception e) {}
        }
        return 0;
    }
	
	private void loadMusic(byte index) {
		
		if (index < 0 || index >= players.length) {
			return;
		}
		
		DataInputStream input = null;
		
		try {
			
			switch (index) {
				case 0:
					// The seven files are opened in fixed order, and this index is what playMusic
					// and stopMusic take.
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/bonus.mid"));
					break;
				case 1:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/die.mid"));
					break;
				case 2:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/kill.mid"));
					break;
				case 3:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/lvl_clear.mid"));
					break;
				case 4:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/new_life.mid"));
					break;
				case 5:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/theme.mid"));
					break;
				case 6:
					input = new DataInputStream(MTMMidlet.resourceClass.getResourceAsStream("res/timewarning.mid"));
					break;
			}
			
			// Any exception is caught without a rethrow, so a failed track leaves the other slots
			// to load.
			players[index] = Manager.createPlayer(input, "audio/midi");
			players[index].realize();
			volumeControls[index] = (VolumeControl)((Controllable) players[index]).getControl("VolumeControl");
			players[index].addPlayerListener(this);
			
		} catch (Exception e) {
		} finally {
			try {
				// If no stream was opened, close throws and the exception is caught.
				input.close();
			} catch (Exception e) {
			}
			System.gc();
		}
	}
	
	private static void releaseMusic() {
		
		for (int i = 0; i < players.length; i++) {
			
			if (players[i] != null) {
				
				// Closes each loaded player, then clears its slot and its control.
				players[i].close();
				players[i] = null;
				volumeControls[i] = null;
			}
			
		}
		System.gc();
		currentMusic = -1;
	}
	
	public static void playMusic(byte index) {
		
		// Does nothing when sound is off or the track is already current.
		if (!MenuScreen.isSoundEnabled() || index == currentMusic) {
			return;
		}
		
		stopMusic(currentMusic);
		
		try {
			// A player already prefetched is deallocated before it is prefetched and started.
			if (getPlayerState(index) == 1) {
				players[index].deallocate();
			}
			players[index].prefetch();
			players[index].start();
		} catch (Exception e) {
		}
		currentMusic = index;
	}

	public static void stopMusic(byte index) {
		
		// Only a started player is stopped; index -1 gives state 0, so no track being current is a
		// no-op.
		if (getPlayerState(index) != 2) {
			return;
		}
		
		try {
			// Moves to the end of the media before stopping; currentMusic is cleared only if both
			// calls succeed.
			players[index].setMediaTime(Long.MAX_VALUE);
		    players[index].stop();
		    currentMusic = -1;
		} catch (Exception e) {
		}
		
		try {
			players[index].deallocate();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sleeps for what is left of the duration: 500 ms after start with 2000 wanted sleeps 1500 ms.
	 * If the time has already passed, it returns at once.
	 */
	private void waitFrame(long startTime, int duration) {
		
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - startTime) < duration) {
			try {
				Thread.sleep(duration - elapsed);
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Holds one level's tile grid and its actor arrays in static state, and runs that level's per-step
 * update, collision queries and drawing. update moves the camera to the player with a decaying
 * shake, drives the countdown and end-of-level phases, then updates effects, sprites and
 * particles. paint draws the level through an off-screen tile cache that it scrolls by whole tiles
 * as the view moves. buildCache must run after tileGrid, the map size and the camera are set, and
 * before paint; traceTileMove with applyChanges also draws into that cache. The grid is indexed
 * [column][row], each byte indexes TileSet.tiles, and every query returns a fixed fallback value
 * for points off the grid.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
		public static Random random = new Random();

		/**
		 * Indexed [column][row]: tileGrid.length is the column count and tileGrid[0].length the
		 * row count.
		 */
		public static byte[][] tileGrid;
		public static Actor[] effects;
		public static Actor[] sprites;

		public static Element[] particles;

		public static int startX;

		public static int startY;

		public static int cameraX;

		public static int cameraY;

		public static int mapWidth;

		public static int mapHeight;

		/**
		 * Tile-aligned off-screen copy of the map region around the view; cacheOriginX/Y give its
		 * top-left corner in map pixels, and cacheWidth/cacheHeight its size.
		 */
		private static Image cacheImage;

		private static Graphics cacheGraphics;

		private static int cacheOriginX;

		private static int cacheOriginY;

		private static int cacheWidth;

		private static int cacheHeight;

		/**
		 * The level ends once collectedCount reaches this value; traceTileMove raises
		 * collectedCount each time it converts a tile.
		 */
		public static int requiredCount;

		public static int collectedCount;

		/**
		 * Zero while the level is being played; a positive value counts down the end phase in
		 * update and ends it when it reaches 1.
		 */
		public static int phaseTimer;

		/**
		 * Remaining time: update lowers it once every 16 steps while playing, and during the end
		 * phase moves it into the score one unit per step.
		 */
		public static int countdown;

		public static int timeLimit;

		public static int levelCount;

		static {
			TileMap.cameraX = 0;
			TileMap.cameraY = 0;
			TileMap.cacheImage = null;
			TileMap.cacheGraphics = null;
			TileMap.requiredCount = 0;
			TileMap.collectedCount = 0;
			TileMap.phaseTimer = 0;
			TileMap.countdown = 0;
			TileMap.timeLimit = 0;
			TileMap.levelCount = 0;
			TileMap.hintLevels = new byte[7];
			TileMap.shakeAmplitudeX = 0;
			TileMap.shakeAmplitudeY = 0;
			// Shake indices start at 10 so that no shake runs until an index is set below 10;
			// update then reads one table entry per step until the index is back at 10.
			TileMap.shakeIndexX = 10;
			TileMap.shakeIndexY = 10;
			TileMap.shakeTable = new long[10];
			// Fixed-point decay curve used to offset the camera while shaking
			for (int idx = 0; idx < 10; idx++) {
				// t = idx/10; the entry combines t(1-t), scaled by toFixed(0), and 10(1-t)^2, then
				// divides by 10, so idx 0 gives the largest offset and the offsets fall toward idx
				// 9.
				long quotient = MathUtil.fixedDiv(MathUtil.toFixed(idx),
						MathUtil.toFixed(10));
				long remainder = MathUtil.toFixed(1) - quotient;
				TileMap.shakeTable[idx] = MathUtil
						.fixedDiv(MathUtil.fixedMul(MathUtil.toFixed(2),
								MathUtil.fixedMul(MathUtil.toFixed(0),
												MathUtil.fixedMul(quotient,
																remainder)))
								+ MathUtil.fixedMul(MathUtil.toFixed(10),
										MathUtil.fixedMul(remainder,
														remainder)),
								MathUtil.toFixed(10));
			}
			gravity = MathUtil.fixedDiv(25L, 18L);
		}

		public static String label;

		public static byte[] hintLevels;

		public static int shakeAmplitudeX;

		public static int shakeAmplitudeY;

		public static int shakeIndexX;

		public static int shakeIndexY;

		private static long[] shakeTable;

		public static final long gravity;

		/**
		 * Drops the level arrays so that they can be collected; any method that reads them will
		 * fail until a new level is loaded.
		 */
		public static void unload() {
			tileGrid = null;
			particles = null;
			effects = null;
			sprites = null;
			System.gc();
		}

		/**
		 * Steps forward from start, wrapping to 0 after the last sprite, until it finds a sprite
		 * of type 3; after a full circle it returns start itself, whatever its type. Example with
		 * 5 sprites and start 3: it checks 4, then 0, 1, 2, and stops at 3.
		 */
		public static int findNextTeleport(int start) {
			int index = start;
			do {
				if (index < sprites.length - 1) {
					index++;
				} else {
					index = 0;
				}
				if (index == start) {
					break;
				}
			} while (sprites[index].type != 3);
			if (index < 0 || index >= sprites.length) {
				return -1;
			}
			return index;
		}

		/**
		 * Tests the given box against each sprite and returns the last non-zero result from
		 * PlayerController.tryInteract; the loop stops early only on result 1, so a 2 set for type
		 * 0 lets later sprites still be tested.
		 */
		public static int interactSprites(int left, int top, int right, int bottom, boolean stopOnHit,
				boolean fromEnd, boolean fromAbove) {
			int result = 0;
			if (sprites == null) {
				return 0;
			}
			for (int idx = 0; idx < sprites.length && result != 1; idx++) {
				switch (sprites[idx].type) {
				case 0:
					// Only the bottom one-pixel strip of the box counts here, so these sprites
					// react to what stands on them rather than to side contact.
					if (sprites[idx].overlaps(left, bottom - 1, right, bottom)) {
						result = PlayerController.tryInteract(idx, fromAbove);
						if (stopOnHit && fromAbove && PlayerController.playerY <= sprites[idx].posY) {
							result = 2;
						}
					}
					break;
				case 1:
					if (sprites[idx].overlaps(left, top, right, bottom)) {
						result = PlayerController.tryInteract(idx, fromAbove);
					} else if (PlayerController.onCarrier && PlayerController.targetIndex == idx) {
						if (sprites[idx].state == 2) {
							sprites[idx].state = 3;
							sprites[idx].sprite.stop();
						} else if (sprites[idx].state == 1) {
							sprites[idx].state = 3;
						}
						PlayerController.onCarrier = false;
						PlayerController.onGround = false;
						int bounce;
						// Quarter of velY capped at 8: velY 20 gives 5, velY 40 gives 10 and is
						// cut to 8.
						if ((bounce = sprites[idx].velY / 4) > 8) {
							bounce = 8;
						}
						PlayerController.jumpCounter = (int) MathUtil.toFixed(bounce);
						PlayerController.jumpMode = 8;
					}
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 23:
					if (sprites[idx].overlaps(left, bottom - 1, right, bottom)) {
						result = PlayerController.tryInteract(idx, fromAbove);
					}
					break;
				case 9:
					// Type 9 reacts only while its toggle is set, and its tryInteract result is
					// ignored, so it never ends the loop.
					if (sprites[idx].toggle && sprites[idx].overlaps(left, top, right, bottom)) {
						PlayerController.tryInteract(idx, fromAbove);
					}
					break;
				case 20:
				case 21:
				case 22:
					if (sprites[idx].overlaps(left, top, right, bottom)) {
						result = PlayerController.tryInteract(idx, fromAbove);
					} else if (PlayerController.onPlatform && PlayerController.targetIndex == idx) {
						PlayerController.onPlatform = false;
						PlayerController.onGround = false;
						// A moving platform passes its motion on: jumpMode gets 2 or 1 for
						// horizontal direction and OR-ed 8 or 4 for vertical direction; a platform
						// in state 0 drops the player without a launch.
						if (sprites[idx].state != 0) {
							PlayerController.jumpCounter = (int) MathUtil.toFixed(3);
							PlayerController.jumpMode = 0;
							if (sprites[idx].velX > 0) {
								PlayerController.jumpMode = 2;
							} else if (sprites[idx].velX < 0) {
								PlayerController.jumpMode = 1;
							}
							if (sprites[idx].velY > 0) {
								PlayerController.jumpMode |= 8;
							} else if (sprites[idx].velY < 0) {
								PlayerController.jumpMode |= 4;
							}
						}
					}
					break;
				}
			}
			return result;
		}

		// Returns -252645136 when the move is blocked by a solid tile
		public static int traceTileMove(int startX, int startY, int endX, int endY, boolean scanRow,
				boolean fromEnd, boolean useBottomRow, boolean applyChanges) {
			if (startX < 0 || startY < 0) {
				return 0;
			}
			int tileX1 = startX / TileSet.tileSize;
			int tileX2 = endX / TileSet.tileSize;
			int tileY1 = startY / TileSet.tileSize;
			int tileY2 = endY / TileSet.tileSize;
			if (tileX2 >= tileGrid.length || tileY2 >= tileGrid[0].length) {
				return 0;
			}
			// edgeY is the end point's pixel offset inside its tile row plus one, compared against
			// the tile's surface heights.
			int edgeY = 1 + endY - tileY2 * TileSet.tileSize;
			// Horizontal offsets inside the tile are in heightStep units, the index into
			// TileInfo.heights.
			int offsetX1 = (startX - tileX1 * TileSet.tileSize) / TileSet.heightStep;
			int offsetX2 = (endX - tileX2 * TileSet.tileSize) / TileSet.heightStep;
			// Row mode scans every column from tileX1 to tileX2 in one row (bottom row when
			// useBottomRow, else top row) and returns 0 or the blocked value; column mode walks
			// one column upward and can return a small step offset.
			if (scanRow) {
				boolean clear = true;
				for (int tx = tileX1; tx <= tileX2; tx++) {
					byte tile;
					if (useBottomRow) {
						tile = tileGrid[tx][tileY2];
					} else {
						if (startY == 0) {
							return -252645136;
						}
						tile = tileGrid[tx][tileY1];
					}
					TileInfo info;
					// Flag 1 marks a solid tile; without flag 2 it blocks outright, with flag 2
					// its heights table describes a surface that is tested only in the bottom row.
					if (((info = TileSet.tiles[tile]).flags & 1) != 0) {
						if ((info.flags & 2) == 0) {
							return -252645136;
						}
						if (useBottomRow) {
							int probe;
							// The probe picks the column of the tile to test: when heights[0] is
							// above the last height the end side is used, otherwise the start
							// side; columns in the middle of a multi-tile span fall back to the
							// last index or 0.
							if (tileX1 == tileX2) {
								if (info.heights[0] > info.heights[info.heights.length - 1]) {
									probe = offsetX2;
								} else {
									probe = offsetX1;
								}
							} else if (tx == tileX1) {
								if (info.heights[0] > info.heights[info.heights.length - 1]) {
									probe = info.heights.length - 1;
								} else {
									probe = offsetX1;
								}
							} else if (info.heights[0] > info.heights[info.heights.length - 1]) {
								probe = offsetX2;
							} else {
								probe = 0;
							}
							// A contact counts only when the surface at the probe is at most one
							// pixel above edgeY; for example height 10 with edgeY 11 matches, but
							// height 10 with edgeY 12 does not.
							if (classifyTile(info.frame, false) != 173
									&& info.heights[probe] <= edgeY && edgeY - info.heights[probe] <= 1) {
								if (applyChanges) {
									// Even ids from 22 to 104 are turned into the next odd id, so
									// each tile is counted once; it scores 15 and is redrawn into
									// the cache at its cache-relative position.
									if (tile < 106 && tile > 21 && (tile & 1) == 0) {
										tileGrid[tx][tileY2] = (byte) (tile + 1);
										collectedCount++;
										PlayerController.score += 15;
										int px = tx * TileSet.tileSize - cacheOriginX;
										int py = tileY2 * TileSet.tileSize - cacheOriginY;
										FrameInfo frame = Atlas.frames[TileSet.tiles[tileGrid[tx][tileY2]].frame];
										cacheGraphics.setClip(px, py, frame.width, frame.height);
										cacheGraphics.drawImage(Atlas.images[frame.image],
												px - frame.offsetX, py - frame.offsetY, 20);
									}
									int nextRow;
									byte nextTile;
									// The tile directly below is converted as well when it
									// qualifies, adding to collectedCount but not to the score.
									if ((nextRow = tileY2 + 1) < tileGrid[0].length
											&& (nextTile = tileGrid[tx][nextRow]) < 106 && nextTile > 21
											&& classifyTile(TileSet.tiles[nextTile].frame, false) == 173
											&& (nextTile & 1) == 0) {
										tileGrid[tx][nextRow] = (byte) (nextTile + 1);
										collectedCount++;
										int nx = tx * TileSet.tileSize - cacheOriginX;
										int ny = nextRow * TileSet.tileSize - cacheOriginY;
										FrameInfo frame = Atlas.frames[TileSet.tiles[tileGrid[tx][nextRow]].frame];
										cacheGraphics.setClip(nx, ny, frame.width, frame.height);
										cacheGraphics.drawImage(Atlas.images[frame.image],
												nx - frame.offsetX, ny - frame.offsetY, 20);
									}
								}
								// Any contact in the scanned row makes the whole call return the
								// blocked value.
								clear = false;
							}
						}
					}
				}
				if (clear) {
					return 0;
				}
				return -252645136;
			} else {
				// Walks up from the end row; the column is the start or, with fromEnd, the end
				// column.
				for (int row = tileY2; row >= tileY1; row--) {
					int col = tileX1;
					int off = offsetX1;
					if (fromEnd) {
						col = tileX2;
						off = offsetX2;
					}
					byte tile = tileGrid[col][row];
					TileInfo info;
					if (((info = TileSet.tiles[tile]).flags & 1) != 0) {
						if ((info.flags & 2) == 0) {
							return -252645136;
						}
						// Only a non-flat surface in the end row within two pixels of edgeY
						// counts; the return is the surface minus edgeY, from -2 to 0. Example:
						// height 10 and edgeY 12 give -2.
						if (info.heights[off] <= edgeY && edgeY - info.heights[off] <= 2
								&& row == tileY2 && info.heights[0] != info.heights[info.heights.length - 1]) {
							return info.heights[off] - edgeY;
						}
					}
				}
			}
			return 0;
		}

		public static int update(byte step) {
			// The camera follows the player, and each running shake adds amplitude times one table
			// entry per step.
			cameraX = PlayerController.playerX;
			cameraY = PlayerController.playerY;
			if (shakeIndexX < 10) {
				cameraX += MathUtil.toInt(shakeAmplitudeX * shakeTable[shakeIndexX]);
				shakeIndexX++;
			}
			if (shakeIndexY < 10) {
				cameraY += MathUtil.toInt(shakeAmplitudeY * shakeTable[shakeIndexY]);
				shakeIndexY++;
			}
			int result = 0;
			if (phaseTimer == 0) {
				if (countdown > 0) {
					// The countdown drops only when the low four bits of step are zero, once per 16
					// steps.
					if ((step & 0xF) == 0) {
						countdown--;
						if (countdown == 9) {
							PlayerController.timeRunningOut = true;
						}
						if (countdown == 3) {
							GameCanvas.playMusic((byte) 6);
						}
					}
					result = PlayerController.update(step);
					// Finishing the level keeps at least 30 phase steps; with countdown 50 the
					// phase lasts 50 steps, and in those steps the remaining countdown is moved
					// into the score.
					if (collectedCount >= requiredCount) {
						phaseTimer = countdown;
						if (phaseTimer < 30) {
							phaseTimer = 30;
						}
						PlayerController.standStill();
						PlayerController.addScore((byte) 10);
						PlayerController.stateUnlocked = false;
						PlayerController.invulnTimer = phaseTimer + 1;
						PlayerController.blinkTimer = 0;
						PlayerController.finished = true;
						GameCanvas.playMusic((byte) 3);
						MenuScreen.setTextLines(20, false);
					}
				} else {
					// Time ran out: the player dies and the same 30-step phase runs before update
					// reports the end.
					PlayerController.triggerDeath(9);
					phaseTimer = 30;
				}
			}
			// This branch also runs in the same call that started the phase. Each step moves one
			// unit of countdown into the score, so both values fall together.
			if (phaseTimer > 1) {
				PlayerController.update(step);
				phaseTimer--;
				if (countdown > 0) {
					PlayerController.score++;
					countdown--;
				}
			} else if (phaseTimer == 1) {
				phaseTimer = 0;
				if (countdown >= 1) {
					PlayerController.score += countdown;
				}
				if (PlayerController.blinkTimer == 0) {
					return 257;
				}
				return 256;
			}
			// Effects, then sprites, then particles are updated; each array may be null when the
			// level has none.
			if (effects != null) {
				for (int idx = 0; idx < effects.length; idx++) {
					effects[idx].update();
				}
			}
			if (sprites != null) {
				for (int idx = 0; idx < sprites.length; idx++) {
					sprites[idx].update();
				}
			}
			if (particles != null) {
				for (int idx = 0; idx < particles.length; idx++) {
					particles[idx].update();
				}
			}
			return result;
		}

		/**
		 * Horizontal extents here come from GameCanvas.screenHeight and vertical ones from
		 * screenWidth, the same pairing buildCache uses to size the cache.
		 */
		public static void paint(Graphics graphics) {
			int halfHeight = GameCanvas.screenHeight >> 1;
			int halfWidth = GameCanvas.screenWidth >> 1;
			int viewX = cameraX - halfHeight;
			int viewY = cameraY - halfWidth;
			int viewRight;
			// The view is centred on the camera and clamped to the map edges.
			if (viewX < 0) {
				viewX = 0;
				viewRight = GameCanvas.screenHeight;
			} else if ((viewRight = viewX + GameCanvas.screenHeight) >= mapWidth) {
				viewX = (viewRight = mapWidth - 1) - GameCanvas.screenHeight;
			}
			int viewBottom;
			if (viewY < 0) {
				viewY = 0;
				viewBottom = GameCanvas.screenWidth;
			} else if ((viewBottom = viewY + GameCanvas.screenWidth) >= mapHeight) {
				viewY = (viewBottom = mapHeight - 1) - GameCanvas.screenWidth;
			}
			boolean hFill = false;
			boolean vFill = false;
			int destX = 0;
			int destY = 0;
			int tileCount = 0;
			int tileStart = 0;
			// Scroll the cached background and redraw the uncovered tile columns
			if (viewX < cacheOriginX) {
				int strip = (tileCount = (cacheOriginX - viewX) / TileSet.tileSize + 1) * TileSet.tileSize;
				cacheOriginX -= strip;
				// At the left map edge the strip shrinks by the overshoot, so no columns before 0
				// are drawn.
				if (cacheOriginX < 0) {
					strip += cacheOriginX;
					cacheOriginX = 0;
					tileCount = strip / TileSet.tileSize;
				}
				// The cache is drawn onto itself offset by the strip, band by band from the right,
				// so each band reads pixels not yet overwritten; the columns this frees are
				// redrawn below.
				for (int sx = cacheWidth - strip; sx >= 0; sx -= strip) {
					cacheGraphics.setClip(sx, 0, strip, cacheHeight);
					cacheGraphics.drawImage(cacheImage, strip, 0, 20);
				}
				destX = 0;
				tileStart = cacheOriginX / TileSet.tileSize;
				hFill = true;
			} else if (viewRight > cacheOriginX + cacheWidth) {
				int strip = (tileCount = (viewRight
						- (cacheOriginX + cacheWidth)) / TileSet.tileSize + 1)
						* TileSet.tileSize;
				cacheOriginX += strip;
				if (cacheOriginX + cacheWidth > mapWidth) {
					strip -= mapWidth - (cacheOriginX + cacheWidth);
					cacheOriginX = mapWidth - cacheWidth;
					tileCount = strip / TileSet.tileSize;
				}
				for (int sx = 0; sx < cacheWidth; sx += strip) {
					cacheGraphics.setClip(sx, 0, strip, cacheHeight);
					cacheGraphics.drawImage(cacheImage, -strip, 0, 20);
				}
				destX = cacheWidth - strip;
				tileStart = (cacheOriginX + cacheWidth - 1) / TileSet.tileSize - tileCount + 1;
				hFill = true;
			}
			// Draws tileCount new columns from tileStart at destX, covering every cached row; tile
			// ids outside the tile table are left undrawn.
			if (hFill) {
				int rowStart = cacheOriginY / TileSet.tileSize;
				int rowEnd = (cacheOriginY + cacheHeight) / TileSet.tileSize;
				for (int col = tileStart; col < tileStart + tileCount; col++) {
					destY = 0;
					for (int row = rowStart; row < rowEnd; row++) {
						byte tile;
						if ((tile = tileGrid[col][row]) >= 0
								&& tile < TileSet.tiles.length) {
							FrameInfo frame = Atlas.frames[TileSet.tiles[tile].frame];
							// Each tile frame is clipped to its own size and drawn at its offset;
							// anchor 20 is Graphics.TOP | Graphics.LEFT.
							cacheGraphics.setClip(destX, destY, frame.width, frame.height);
							cacheGraphics.drawImage(Atlas.images[frame.image], destX
									- frame.offsetX, destY - frame.offsetY, 20);
						}
						destY += TileSet.tileSize;
					}
					destX += TileSet.tileSize;
				}
			}
			vFill = false;
			// Same for the uncovered tile rows
			if (viewY < cacheOriginY) {
				int stripH = (tileCount = (cacheOriginY - viewY) / TileSet.tileSize + 1) * TileSet.tileSize;
				cacheOriginY -= stripH;
				if (cacheOriginY < 0) {
					stripH += cacheOriginY;
					cacheOriginY = 0;
					tileCount = stripH / TileSet.tileSize;
				}
				for (int sy = cacheHeight - stripH; sy >= 0; sy -= stripH) {
					cacheGraphics.setClip(0, sy, cacheWidth, stripH);
					cacheGraphics.drawImage(cacheImage, 0, stripH, 20);
				}
				destY = 0;
				tileStart = cacheOriginY / TileSet.tileSize;
				vFill = true;
			} else if (viewBottom > cacheOriginY + cacheHeight) {
				int stripH = (tileCount = (viewBottom
						- (cacheOriginY + cacheHeight)) / TileSet.tileSize + 1)
						* TileSet.tileSize;
				cacheOriginY += stripH;
				if (cacheOriginY + cacheHeight > mapHeight) {
					stripH -= mapHeight - (cacheOriginY + cacheHeight);
					cacheOriginY = mapHeight - cacheHeight;
					tileCount = stripH / TileSet.tileSize;
				}
				for (int sy = 0; sy < cacheHeight; sy += stripH) {
					cacheGraphics.setClip(0, sy, cacheWidth, stripH);
					cacheGraphics.drawImage(cacheImage, 0, -stripH, 20);
				}
				destY = cacheHeight - stripH;
				tileStart = (cacheOriginY + cacheHeight - 1) / TileSet.tileSize - tileCount + 1;
				vFill = true;
			}
			if (vFill) {
				int colStart = cacheOriginX / TileSet.tileSize;
				int colEnd = (cacheOriginX + cacheWidth) / TileSet.tileSize;
				for (int row = tileStart; row < tileStart + tileCount; row++) {
					int destX2 = 0;
					for (int col = colStart; col < colEnd; col++) {
						byte tile;
						if ((tile = tileGrid[col][row]) >= 0
								&& tile < TileSet.tiles.length) {
							FrameInfo frame = Atlas.frames[TileSet.tiles[tile].frame];
							cacheGraphics.setClip(destX2, destY, frame.width, frame.height);
							cacheGraphics.drawImage(Atlas.images[frame.image], destX2
									- frame.offsetX, destY - frame.offsetY, 20);
						}
						destX2 += TileSet.tileSize;
					}
					destY += TileSet.tileSize;
				}
			}
			// Draw order sets the layering: cached tiles, effects, sprites, the player, then
			// particles, with the HUD on top.
			graphics.setClip(0, 0, GameCanvas.screenHeight, GameCanvas.screenWidth);
			graphics.drawImage(cacheImage, cacheOriginX - viewX, cacheOriginY
					- viewY, 20);
			if (effects != null) {
				for (int idx = 0; idx < effects.length; idx++) {
					effects[idx].paint(graphics, viewX, viewY);
				}
			}
			// Reset before sprites paint, so it counts only this frame's sprite draws.
			Actor.drawCount = 0;
			if (sprites != null) {
				for (int idx = 0; idx < sprites.length; idx++) {
					sprites[idx].paint(graphics, viewX, viewY);
				}
			}
			PlayerController.paint(graphics, viewX, viewY);
			if (particles != null) {
				for (int idx = 0; idx < particles.length; idx++) {
					particles[idx].paint(graphics, viewX, viewY);
				}
			}
			int hudX = Atlas.frameWidth(149);
			int hudY = Atlas.frameHeight(149);
			// The red badge appears once the countdown has reached 9, because update sets
			// timeRunningOut at that point.
			if (PlayerController.timeRunningOut) {
				int badgeW = hudX + Resources.stringWidth("000", 1);
				if (GameCanvas.setClip(graphics, 3, 1, badgeW + 10, hudY + 4, true)) {
					graphics.setColor(16711680);
					graphics.fillRoundRect(3, 1, badgeW + 9, hudY + 3, 9, 9);
					graphics.setColor(16777215);
					graphics.drawRoundRect(3, 1, badgeW + 9, hudY + 3, 9, 9);
				}
			}
			// Text is centred vertically against the HUD icon frame 149, and the countdown is
			// drawn just right of it.
			int textY = 3 + (hudY - Resources.fontHeight(1) >> 1);
			int textX = 10 + hudX;
			Atlas.drawFrame(graphics, 8, 3, 149, 20);
			Resources.drawNumber(graphics, textX, textY, countdown, true, 20);
			// Anchor 24 is TOP | RIGHT, so the score is right-aligned 5 pixels from the screen
			// edge.
			Resources.drawNumber(graphics, GameCanvas.screenHeight - 5, textY,
					PlayerController.score, false, 24);
			int iconX = 1;
			int iconY = GameCanvas.screenWidth - Atlas.frameHeight(192) - 1;
			int iconStep = Atlas.frameWidth(192) + 1;
			int iconIndex = 0;
			// One icon per health point along the bottom edge; no icons are drawn when health is
			// zero or below.
			while (iconIndex < PlayerController.health) {
				Atlas.drawFrame(graphics, iconX, iconY, 192, 20);
				iconIndex++;
				iconX += iconStep;
			}
			// During the end phase, text 21 shows while blinkTimer is positive, otherwise the
			// lines set through MenuScreen.setTextLines(20) in update.
			if (phaseTimer > 0) {
				if (PlayerController.blinkTimer > 0) {
					Resources.drawText(graphics, 21, halfHeight, halfWidth
							- 20, 17, 2);
					return;
				}
				MenuScreen.drawTextLines(graphics, halfHeight, halfWidth, 3);
				return;
			}
			if (PlayerController.invulnTimer > 0
					&& PlayerController.health < 0) {
				Resources.drawText(graphics, 53, halfHeight, halfWidth, 17, 2);
			}
		}

		/**
		 * After this, paint and traceTileMove with applyChanges need buildCache again before they
		 * draw.
		 */
		public static void releaseCache() {
			cacheImage = null;
			cacheGraphics = null;
			System.gc();
		}

		/**
		 * Sizes the cache to the screen plus two tiles on each axis, capped at the map size; e.g.
		 * tileSize 16 and an extent of 176 give 13 tiles, 208 pixels.
		 */
		public static void buildCache() {
			cacheWidth = (GameCanvas.screenHeight / TileSet.tileSize + 2) * TileSet.tileSize;
			if (cacheWidth > mapWidth) {
				cacheWidth = mapWidth;
			}
			cacheHeight = (GameCanvas.screenWidth / TileSet.tileSize + 2) * TileSet.tileSize;
			if (cacheHeight > mapHeight) {
				cacheHeight = mapHeight;
			}
			// Integer division aligns the origin to whole tiles; negative values are then clamped
			// to 0, and origins that would run past the map are pulled back to end at its edge.
			cacheOriginX = (cameraX - (GameCanvas.screenHeight >> 1))
					/ TileSet.tileSize * TileSet.tileSize;
			cacheOriginY = (cameraY - (GameCanvas.screenWidth >> 1))
					/ TileSet.tileSize * TileSet.tileSize;
			int endX;
			if (cacheOriginX < 0) {
				cacheOriginX = 0;
				endX = cacheWidth;
			} else if ((endX = cacheOriginX + cacheWidth) >= mapWidth) {
				cacheOriginX = (endX = mapWidth) - cacheWidth;
			}
			int endY;
			if (cacheOriginY < 0) {
				cacheOriginY = 0;
				endY = cacheHeight;
			} else if ((endY = cacheOriginY + cacheHeight) >= mapHeight) {
				cacheOriginY = (endY = mapHeight) - cacheHeight;
			}
			int startCol = cacheOriginX / TileSet.tileSize;
			int endCol = endX / TileSet.tileSize;
			int startRow = cacheOriginY / TileSet.tileSize;
			int endRow = endY / TileSet.tileSize;
			// The old image is released and collected before allocating the new one, so two full
			// caches are not held at once.
			cacheImage = null;
			cacheGraphics = null;
			System.gc();
			cacheImage = Image.createImage(cacheWidth, cacheHeight);
			cacheGraphics = cacheImage.getGraphics();
			// Fills the whole cache with tiles column by column; this is the only full redraw, and
			// paint later redraws just the strips it scrolls in.
			int col = startCol;
			int x = 0;
			while (col < endCol) {
				int row = startRow;
				int y = 0;
				while (row < endRow) {
					byte tile;
					if ((tile = tileGrid[col][row]) >= 0
							&& tile < TileSet.tiles.length) {
						FrameInfo frame = Atlas.frames[TileSet.tiles[tile].frame];
						cacheGraphics.setClip(x, y, frame.width, frame.height);
						cacheGraphics.drawImage(Atlas.images[frame.image], x
								- frame.offsetX, y - frame.offsetY, 20);
					}
					row++;
					y += TileSet.tileSize;
				}
				col++;
				x += TileSet.tileSize;
			}
		}

		/**
		 * Fall-through chain: unflagged, every listed frame gives 206; flagged, the first group
		 * gives 175, the second 206 and the third 173. Unlisted frames always give 173, e.g. frame
		 * 40 gives 206 either way.
		 */
		private static int classifyTile(int type, boolean flagged) {
			switch (type) {
				case 22:
				case 23:
				case 26:
				case 27:
				case 30:
				case 31:
				case 50:
				case 51:
				case 54:
				case 55:
				case 58:
				case 59:
				case 78:
				case 79:
				case 82:
				case 83:
				case 86:
				case 87:
					if (flagged) {
						return 175;
					}
				case 40:
				case 41:
				case 44:
				case 45:
				case 48:
				case 49:
				case 68:
				case 69:
				case 72:
				case 73:
				case 76:
				case 77:
				case 96:
				case 97:
				case 100:
				case 101:
				case 104:
				case 105:
					if (flagged) {
						return 206;
					}
				case 32:
				case 33:
				case 34:
				case 35:
				case 38:
				case 39:
				case 60:
				case 61:
				case 62:
				case 63:
				case 66:
				case 67:
				case 88:
				case 89:
				case 90:
				case 91:
				case 94:
				case 95:
					if (flagged) {
						return 173;
					}
					return 206;
				default:
					return 173;
			}
		}

		/**
		 * Checks only the top tile row of the box, from left to right column, and returns the
		 * first classification other than 173; off-grid boxes give 173, and bottom serves only for
		 * the bounds test.
		 */
		public static int findBlockingTile(int left, int top, int right, int bottom, boolean flagged) {
			if (left < 0 || top < 0) {
				return 173;
			}
			int colStart = left / TileSet.tileSize;
			int colEnd = right / TileSet.tileSize;
			int rowIdx = top / TileSet.tileSize;
			int rowEnd = bottom / TileSet.tileSize;
			if (colEnd >= tileGrid.length || rowEnd >= tileGrid[0].length) {
				return 173;
			}
			for (int probe = colStart; probe <= colEnd; probe++) {
				byte tile = tileGrid[probe][rowIdx];
				int tileResult;
				if ((tileResult = classifyTile(TileSet.tiles[tile].frame, flagged)) != 173) {
					return tileResult;
				}
			}
			return 173;
		}

		// Walks the tile line between both points (Bresenham) and fails on a group-4 tile
		public static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
			if (x1 < 0 || y1 < 0) {
				return true;
			}
			int curX = x1 / TileSet.tileSize;
			int curY = y1 / TileSet.tileSize;
			int endX = x2 / TileSet.tileSize;
			int endY = y2 / TileSet.tileSize;
			if (endX >= tileGrid.length || endY >= tileGrid[0].length
					|| curX >= tileGrid.length || curY >= tileGrid[0].length) {
				return true;
			}
			boolean steep = false;
			int signX = 0;
			int major;
			if ((major = endX - curX) < 0) {
				major = -major;
				signX--;
			} else if (major > 0) {
				signX++;
			}
			int signY = 0;
			int minor;
			if ((minor = endY - curY) < 0) {
				minor = -minor;
				signY--;
			} else if (minor > 0) {
				signY++;
			}
			int steps = major;
			int origDy = minor;
			// For steep lines the axes swap so that the loop always steps along the longer axis,
			// one tile per step.
			if (major < minor) {
				major = origDy;
				minor = steps;
				steps = origDy;
				steep = true;
			}
			int twiceMinor;
			int err = (twiceMinor = minor << 1) - major;
			int twiceMajor = major << 1;
			if (curX > -1 && curX < tileGrid.length && curY > -1
					&& curY < tileGrid[curX].length
					&& tileGroup(TileSet.tiles[tileGrid[curX][curY]].frame) == 4) {
				return false;
			}
			while (--steps >= 0) {
				// err decides when the minor axis also steps; e.g. from (0,0) to (4,2) the tiles
				// visited are (1,0) or (1,1), then (2,1), (3,1) or (3,2), and (4,2).
				if (err >= 0) {
					if (steep) {
						curX += signX;
					} else {
						curY += signY;
					}
					err -= twiceMajor;
				}
				if (steep) {
					curY += signY;
				} else {
					curX += signX;
				}
				err += twiceMinor;
				if (curX > -1 && curX < tileGrid.length && curY > -1
						&& curY < tileGrid[curX].length
						&& tileGroup(TileSet.tiles[tileGrid[curX][curY]].frame) == 4) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Maps a frame to a group id: six frames each form groups 32, 34, 36 and 38 (ids 28
		 * apart), frames 4 to 11 form group 4, frames 0 to 3 and 12 to 14 form group 12, and all
		 * others give -1.
		 */
		public static int tileGroup(int type) {
			switch (type) {
			case 32:
			case 33:
			case 60:
			case 61:
			case 88:
			case 89:
				return 32;
			case 34:
			case 35:
			case 62:
			case 63:
			case 90:
			case 91:
				return 34;
			case 36:
			case 37:
			case 64:
			case 65:
			case 92:
			case 93:
				return 36;
			case 38:
			case 39:
			case 66:
			case 67:
			case 94:
			case 95:
				return 38;
			default:
				if (type >= 4 && type <= 11) {
					return 4;
				}
				if ((type >= 0 && type <= 3) || (type >= 13 && type <= 14)
						|| type == 12) {
					return 12;
				}
				return -1;
			}
		}

		/**
		 * Decides whether the tile at (col,row) continues a run of the given group and returns the
		 * run's group afterward, or -1 to stop. A group-4 tile may join a group-32 run when dir is
		 * 0 or a group-34 run when dir is 1, and the run can switch back the same way.
		 */
		private static int extendRun(int col, int row, int group, byte dir) {
			byte tile = tileGrid[col][row];
			int tileGroupId;
			if ((tileGroupId = tileGroup(TileSet.tiles[tile].frame)) != group) {
				if (tileGroupId == 4) {
					if ((dir == 0 && group == 32) || (dir == 1 && group == 34)) {
						group = 4;
					} else {
						return -1;
					}
				} else {
					if (group != 4) {
						return -1;
					}
					if (dir == 0 && tileGroupId == 32) {
						group = 32;
					} else if (dir == 1 && tileGroupId == 34) {
						group = 34;
					} else {
						return -1;
					}
				}
			}
			int neighborGroup;
			// The tile above (dir 0) or below (dir 1) must not be group 4; a neighbour off the
			// grid counts as group 12 and passes.
			if (dir == 0 && row - 1 >= 0) {
				byte neighbor = tileGrid[col][row - 1];
				neighborGroup = tileGroup(TileSet.tiles[neighbor].frame);
			} else if (dir == 1 && row + 1 < tileGrid[0].length) {
				byte neighbor = tileGrid[col][row + 1];
				neighborGroup = tileGroup(TileSet.tiles[neighbor].frame);
			} else {
				neighborGroup = 12;
			}
			if (neighborGroup == 4) {
				return -1;
			}
			return group;
		}

		// Packs the run's left pixel edge in the high 16 bits and its right edge in the low 16 bits
		public static int findRunBounds(short startX, short startY, byte dir) {
			if (startX < 0 || startY < 0) {
				return -1;
			}
			int col = startX / TileSet.tileSize;
			int row;
			if (dir == 0) {
				row = startY / TileSet.tileSize;
			} else {
				row = (startY - 1) / TileSet.tileSize;
			}
			if (col >= tileGrid.length || row >= tileGrid[0].length) {
				return -1;
			}
			int minCol = col;
			int maxCol = col;
			byte tile = tileGrid[col][row];
			int group;
			if ((group = tileGroup(TileSet.tiles[tile].frame)) == -1 || group == 12) {
				return -1;
			}
			// The left scan carries the group forward as extendRun changes it; the right scan
			// starts again from the start tile's own group.
			for (int c = col - 1; c >= 0
					&& (group = extendRun(c, row, group, dir)) != -1; c--) {
				minCol = c;
			}
			byte tile2 = tileGrid[col][row];
			int group2 = tileGroup(TileSet.tiles[tile2].frame);
			for (int c2 = col + 1; c2 < tileGrid.length
					&& (group2 = extendRun(c2, row, group2, dir)) != -1; c2++) {
				maxCol = c2;
			}
			// Example with tileSize 16, minCol 3 and maxCol 5: (48 << 16) | 96, the right edge
			// being the end of the last tile.
			return (minCol * TileSet.tileSize << 16) & 0xFFFF0000
					| (maxCol * TileSet.tileSize + TileSet.tileSize) & 0xFFFF;
		}

		/**
		 * Returns the pixel y of the first solid surface below y's tile row in x's column, or the
		 * map bottom when none is found or the point is off the grid.
		 */
		public static short findGroundBelow(int x, int y) {
			if (x < 0 || y < 0) {
				return (short) (tileGrid[0].length * TileSet.tileSize);
			}
			int tileX = x / TileSet.tileSize;
			int startRow = y / TileSet.tileSize + 1;
			if (tileX >= tileGrid.length || startRow >= tileGrid[0].length) {
				return (short) (tileGrid[0].length * TileSet.tileSize);
			}
			for (int row = startRow; row < tileGrid[0].length; row++) {
				TileInfo info;
				if (((info = TileSet.tiles[tileGrid[tileX][row]]).flags & 1) != 0) {
					// A solid tile without flag 2 gives its top edge; with flag 2 its height at
					// x's offset is added, e.g. row 5, tileSize 16 and height 6 give 86.
					if ((info.flags & 2) == 0) {
						return (short) (row * TileSet.tileSize);
					}
					int offsetX = (x - tileX * TileSet.tileSize) / TileSet.heightStep;
					return (short) (row * TileSet.tileSize + info.heights[offsetX]);
				}
			}
			return (short) (tileGrid[0].length * TileSet.tileSize);
		}
}

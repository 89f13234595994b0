import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RulesTileMapTest {

	static final int BLOCKED = -252645136;

	/**
	 * 10 x 8 tiles: ceiling (35) along row 1, floor (33) along row 5 with a rock (4) inside it at
	 * column 3, rocks above the floor at columns 1 and 6, rocks below the ceiling at columns 3
	 * and 8, a slope (27) at column 9 row 3 and a gem (22) at column 7 row 3.
	 */
	@Before
	public void scene() {
		GameDriver.start();
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return TileSet.tiles != null && Atlas.frames != null && GameCanvas.gameState != 100;
			}
		}, 15000));
		byte[][] g = new byte[10][8];
		for (int c = 0; c < 10; c++) {
			g[c][1] = 35;
			g[c][5] = 33;
		}
		g[3][5] = 4;
		g[1][4] = 4;
		g[6][4] = 4;
		g[3][2] = 4;
		g[8][2] = 4;
		g[9][3] = 27;
		g[7][3] = 22;
		TileMap.tileGrid = g;
	}

	@After
	public void clear() {
		TileMap.tileGrid = null;
		TileMap.sprites = null;
	}

	@Test
	public void runsStopUnderOrOverRockAndCrossRockInTheirRow() {
		// floor from column 4: crosses the rock at column 3, ends before the rocks above 1 and 6
		assertEquals(32 << 16 | 96, TileMap.findRunBounds((short) 70, (short) 80, (byte) 0));
		assertEquals(-1, TileMap.findRunBounds((short) 70, (short) 50, (byte) 0));
		// ceiling underside at y 32, from column 5: ends before the rocks below 3 and 8
		assertEquals(64 << 16 | 128, TileMap.findRunBounds((short) 90, (short) 32, (byte) 1));
	}

	@Test
	public void onlyRockBlocksSight() {
		assertTrue(TileMap.hasLineOfSight(8, 56, 150, 56));
		assertFalse(TileMap.hasLineOfSight(40, 72, 150, 72));
		// straight down through the ceiling, which is solid but not rock
		assertTrue(TileMap.hasLineOfSight(40, 8, 40, 56));
	}

	@Test
	public void groundBelowIsTileTopSlopeProfileOrMapBottom() {
		assertEquals(80, TileMap.findGroundBelow(40, 40));
		// column 9 offset 5: profile entry 2 is 12
		assertEquals(48 + 12, TileMap.findGroundBelow(149, 20));
		assertEquals(128, TileMap.findGroundBelow(40, 90));
	}

	@Test
	public void nextTeleportWrapsAroundAndFallsBackToStart() {
		TileMap.sprites = new Actor[3];
		for (int i = 0; i < 3; i++) {
			TileMap.sprites[i] = new Actor();
		}
		TileMap.sprites[0].type = 3;
		TileMap.sprites[2].type = 3;
		assertEquals(2, TileMap.findNextTeleport(0));
		assertEquals(0, TileMap.findNextTeleport(2));
		TileMap.sprites[2].type = 0;
		assertEquals(0, TileMap.findNextTeleport(0));
	}

	@Test
	public void landingOnAGemCollectsItOnce() {
		TileMap.mapWidth = 160;
		TileMap.mapHeight = 128;
		TileMap.cameraX = 80;
		TileMap.cameraY = 64;
		TileMap.buildCache();
		int count = TileMap.collectedCount;
		int score = PlayerController.score;
		int x = 120, y = 48;
		assertEquals(BLOCKED, TileMap.traceTileMove(x - 3, y - 30, x + 3, y, true, false, true, true));
		assertEquals(23, TileMap.tileGrid[7][3]);
		assertEquals(count + 1, TileMap.collectedCount);
		assertEquals(score + 15, PlayerController.score);
		// the cached background shows the bare platform in the gem's own cell
		int[] shown = new int[1], platform = new int[1];
		Image cache = (Image) GameDriver.read(TileMap.class, "cacheImage");
		cache.getRGB(shown, 0, 1, 7 * 16 + 8, 3 * 16 + 8, 1, 1);
		Atlas.images[Atlas.frames[TileSet.tiles[23].frame].image].getRGB(platform, 0, 1, 8, 8, 1, 1);
		assertEquals(platform[0], shown[0]);
		// the bare platform still carries the player but counts nothing
		assertEquals(BLOCKED, TileMap.traceTileMove(x - 3, y - 30, x + 3, y, true, false, true, true));
		assertEquals(count + 1, TileMap.collectedCount);
		assertEquals(score + 15, PlayerController.score);
		TileMap.releaseCache();
	}
}

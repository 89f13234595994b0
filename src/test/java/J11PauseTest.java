/*
 * Starts a run, pauses with the left soft key into state 6 and resumes with the right into state
 * 5. It then ends the run and checks state 3 with the tile grid cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J11PauseTest {

	@Test
	public void leftSoftPausesRightSoftResumesMainMenuEndsTheRun() {
		assertTrue(GameDriver.waitForState(3, 10000));
		GameDriver.choose(0);
		assertTrue(GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 5;
			}
		}, 60));
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(6, GameCanvas.gameState);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(5, GameCanvas.gameState);
		GameDriver.endRun();
		assertEquals(3, GameCanvas.gameState);
		// A null tileGrid shows that ending the run drops the level's tiles.
		assertNull(TileMap.tileGrid);
	}
}

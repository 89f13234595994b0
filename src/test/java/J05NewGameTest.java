/*
 * Starts a new game from menu item 0 and checks that level 1 loads in state 9 with 3 health and 5
 * required. It then checks that hint state 11 closes to play state 5 on the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J05NewGameTest {

	@Test
	public void newGameLoadsLevelOneShowsItsIntroAndHintThenPlays() {
		assertTrue(GameDriver.waitForState(3, 10000));
		GameDriver.choose(0);
		assertTrue(GameDriver.waitForState(9, 3000));
		assertEquals("Level 1", TileMap.label);
		assertEquals(3, PlayerController.health);
		assertEquals(5, TileMap.requiredCount);
		// the intro lasts 20 steps, then hint 45 while hints are on
		assertTrue(GameDriver.waitForState(11, 4000));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.waitForState(5, 1000));
	}
}

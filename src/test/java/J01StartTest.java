/*
 * Starts the game and checks it passes state 100, then reaches state 0 with the menu initialized.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J01StartTest {

	@Test
	public void firstStartShowsTheLogoThenAsksForAName() {
		GameDriver.start();
		assertTrue(GameDriver.waitForState(100, 5000));
		assertTrue(GameDriver.waitForState(0, 10000));
		assertTrue(MenuScreen.initialized);
	}
}

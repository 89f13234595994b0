/*
 * Presses the right soft key at the main menu and waits up to three seconds for the game thread
 * field to become null.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

	@Test
	public void rightSoftAtTheMainMenuEndsTheMidlet() {
		GameDriver.waitForState(3, 10000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.canvas.gameThread == null;
			}
		}, 3000));
	}
}

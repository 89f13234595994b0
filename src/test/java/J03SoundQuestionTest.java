import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J03SoundQuestionTest {

	@Test
	public void yesTurnsSoundOnPlaysTheThemeThenSplashAndMenu() {
		assertTrue(GameDriver.waitForState(1, 10000));
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(MenuScreen.isSoundEnabled());
		assertEquals(5, GameCanvas.currentMusic);
		assertEquals(2, GameCanvas.gameState);
		// 40 steps of splash
		GameDriver.sleep(3000);
		assertEquals(2, GameCanvas.gameState);
		assertTrue(GameDriver.waitForState(3, 3000));
	}
}

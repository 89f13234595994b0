import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J10LevelCompleteTest {

	static final GameDriver.Condition ALL_GEMS = new GameDriver.Condition() {
		public boolean holds() {
			return TileMap.collectedCount >= TileMap.requiredCount;
		}
	};

	@Test
	public void theLastGemFinishesTheLevelPaysTheTimeAndUnlocksTheNext() {
		assertTrue(GameDriver.waitForState(5, 10000));
		GameDriver.endRun();
		assertTrue(GameDriver.waitForState(3, 5000));
		// as on a first run, before level 2 is unlocked
		PlayerController.unlockedLevel = 0;
		GameDriver.choose(0);
		assertTrue(GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 5;
			}
		}, 60));
		// every gem but the first one, which lies a few steps to the right
		TileMap.collectedCount = TileMap.requiredCount - 1;
		int score = PlayerController.score;
		for (int i = 0; i < 20 && !ALL_GEMS.holds(); i++) {
			GameDriver.play(54, 1);
		}
		assertTrue(ALL_GEMS.holds());
		int timeLeft = TileMap.countdown;
		assertTrue(GameDriver.waitForState(9, 20000));
		assertEquals("Level 2", TileMap.label);
		assertEquals(1, PlayerController.unlockedLevel);
		assertTrue(PlayerController.score >= score + 15 + timeLeft - 1);

		// after the last level: the end text, then the score entry and the main menu
		assertTrue(GameDriver.waitForState(5, 5000));
		TileMap.collectedCount = TileMap.requiredCount;
		assertTrue(GameDriver.waitForState(7, 30000));
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.waitForState(3, 2000));
	}
}

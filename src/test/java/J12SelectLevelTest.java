/*
 * Opens level selection with levels 0 and 1 unlocked. Two presses of down must leave the cursor at
 * 1, and fire must start level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J12SelectLevelTest {

	@Test
	public void anUnlockedLevelStartsFromTheList() {
		assertTrue(GameDriver.waitForState(3, 10000));
		// Level 2 must already have been unlocked by an earlier finished level.
		assertEquals(1, PlayerController.unlockedLevel);
		GameDriver.choose(1);
		assertEquals(2, MenuScreen.mode);
		// the list ends at the highest unlocked level
		GameDriver.press(GameDriver.KEY_DOWN, 2);
		assertEquals(1, MenuScreen.cursorIndex);
		GameDriver.press(GameDriver.KEY_FIRE);
		assertTrue(GameDriver.waitForState(9, 3000));
		assertEquals("Level 2", TileMap.label);
		assertTrue(GameDriver.waitForState(5, 5000));
		GameDriver.endRun();
	}
}

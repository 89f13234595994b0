/*
 * From state 3, opens each main-menu item in turn and checks the menu state it reaches. The right
 * soft key must then return to menu state 1 with the same item still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J04MainMenuTest {

	/**
	 * Reads the private currentState field by reflection as a Byte and widens it to int.
	 */
	static int menuState() {
		return ((Byte) GameDriver.read(MenuScreen.class, "currentState")).intValue();
	}

	@Test
	public void itemsOpenTheirScreensAndBackReturnsToTheItem() {
		assertTrue(GameDriver.waitForState(3, 10000));
		// item index -> the menu state it opens: select level, high scores, settings, help, about
		int[][] items = {{1, 4}, {2, 2}, {3, 5}, {4, 6}, {5, 9}};
		for (int i = 0; i < items.length; i++) {
			GameDriver.choose(items[i][0]);
			assertEquals(items[i][1], menuState());
			GameDriver.press(GameDriver.SOFT_RIGHT);
			assertEquals(1, menuState());
			// Back must restore selectedIndex to the opened item, not reset it to the top.
			assertEquals(items[i][0], ((Integer) GameDriver.read(MenuScreen.class, "selectedIndex")).intValue());
		}
		assertEquals(3, GameCanvas.gameState);
	}
}

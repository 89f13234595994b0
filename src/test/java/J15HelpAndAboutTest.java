/*
 * Visits help topics 0 and 1 and the about screen, checking menu mode 1 and menu states 7, 8 and
 * 9. On each, one press down must scroll by one only when there are more lines than fit, and up
 * must scroll back to 0. Backing out must end at menu mode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J15HelpAndAboutTest {

	static int scroll() {
		return ((Integer) GameDriver.read(MenuScreen.class, "scrollOffset")).intValue();
	}

	@Test
	public void helpTopicsAndAboutShowScrollingText() {
		assertTrue(GameDriver.waitForState(3, 10000));
		// help: topic 4 and topic 6, then about
		int[][] screens = {{4, 0, 7}, {4, 1, 8}, {5, -1, 9}};
		for (int i = 0; i < screens.length; i++) {
			GameDriver.choose(screens[i][0]);
			if (screens[i][1] >= 0) {
				GameDriver.choose(screens[i][1]);
			}
			assertEquals(1, MenuScreen.mode);
			assertEquals(screens[i][2], ((Byte) GameDriver.read(MenuScreen.class, "currentState")).intValue());
			// scrolling stops once the last line shows
			GameDriver.press(GameDriver.KEY_DOWN);
			int lines = ((Integer) GameDriver.read(MenuScreen.class, "lineCount")).intValue();
			int shown = ((Integer) GameDriver.read(MenuScreen.class, "visibleCount")).intValue();
			// For example, 12 lines with 8 visible give offset 1, while 5 lines with 8 visible
			// stay at 0.
			assertEquals(lines > shown ? 1 : 0, scroll());
			// Two presses up from offset 0 or 1 check that the offset never drops below 0.
			GameDriver.press(GameDriver.KEY_UP, 2);
			assertEquals(0, scroll());
			GameDriver.press(GameDriver.SOFT_RIGHT);
			if (screens[i][1] >= 0) {
				GameDriver.press(GameDriver.SOFT_RIGHT);
			}
		}
		assertEquals(0, MenuScreen.mode);
	}
}

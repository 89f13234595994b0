/*
 * Opens the high-score list and checks at least two rows, the first named ab, with the first two
 * scores in descending order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class J13HighScoresTest {

	@Test
	public void finishedRunsAreListedWithTheName() {
		assertTrue(GameDriver.waitForState(3, 10000));
		GameDriver.choose(2);
		assertEquals(5, MenuScreen.mode);
		Vector lines = (Vector) GameDriver.read(MenuScreen.class, "textLines");
		// names first, then as many scores, best first
		int rows = lines.size() / 2;
		assertTrue(rows >= 2);
		assertEquals("ab", lines.elementAt(0));
		assertTrue(Integer.parseInt((String) lines.elementAt(rows)) >= Integer.parseInt((String) lines.elementAt(rows + 1)));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, MenuScreen.mode);
	}
}

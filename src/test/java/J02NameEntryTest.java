import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J02NameEntryTest {

	@Test
	public void lettersByMultiTapDeleteAndConfirm() {
		GameDriver.start();
		assertTrue(GameDriver.waitForState(0, 10000));
		// two quick presses of 2 give b; the right soft key deletes it
		GameDriver.press(50, 2);
		assertEquals("b", MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, MenuScreen.textLength);
		// an empty confirm shows text 25 (menu mode 4); back returns to the entry (mode 3)
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(4, MenuScreen.mode);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, MenuScreen.mode);
		assertEquals(0, GameDriver.canvas.gameState);
		GameDriver.press(50);
		GameDriver.sleep(800);
		GameDriver.press(50, 2);
		assertEquals("ab", MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength));
		GameDriver.press(GameDriver.KEY_FIRE);
		assertTrue(GameDriver.waitForState(1, 1000));
	}
}

/*
 * Saves the name, unlocked level and volume, zeroes them in memory and reloads through
 * Resources.initFrames. It then checks that each comes back with the values left by earlier runs.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class J17KeptAcrossStartsTest {

	@Test
	public void nameUnlockedLevelAndVolumeComeBackFromTheRecordStore() {
		GameDriver.waitForState(3, 10000);
		String name = MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength);
		int unlocked = PlayerController.unlockedLevel;
		int volume = GameCanvas.volumeLevel;
		// Clearing the in-memory values first means the equalities can hold only if the reload
		// restored them.
		MenuScreen.textLength = 0;
		PlayerController.unlockedLevel = 0;
		GameCanvas.volumeLevel = 0;
		Resources.initFrames();
		assertEquals("ab", name);
		assertEquals(name, MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength));
		assertEquals(1, unlocked);
		assertEquals(unlocked, PlayerController.unlockedLevel);
		assertEquals(volume, GameCanvas.volumeLevel);
	}
}

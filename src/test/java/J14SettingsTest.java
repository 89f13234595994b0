/*
 * Toggles sound and hints in settings and checks volume steps of 5 on keys 54 and 52, capped at
 * 100. It then checks that Resources.initFrames reloads the stored volume. One volume control is
 * removed during the volume screen and put back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class J14SettingsTest {

	@Test
	public void soundAndHintsToggleAndTheVolumeStepsWithinItsRangeAndIsStored() {
		assertTrue(GameDriver.waitForState(3, 10000));
		GameDriver.choose(3);
		GameDriver.choose(0);
		// Sound and hints are off here, so a fire press on each turns it on.
		assertFalse(MenuScreen.isSoundEnabled());
		GameDriver.press(GameDriver.KEY_FIRE);
		assertTrue(MenuScreen.isSoundEnabled());
		GameDriver.choose(2);
		assertFalse(MenuScreen.areHintsEnabled());
		GameDriver.press(GameDriver.KEY_FIRE);
		assertTrue(MenuScreen.areHintsEnabled());

		// a track whose control failed to load is left out of the volume
		VolumeControl control = GameCanvas.volumeControls[0];
		GameCanvas.volumeControls[0] = null;
		GameDriver.choose(1);
		assertEquals(7, MenuScreen.mode);
		// Opening the volume screen makes track 5 current.
		assertEquals(5, GameCanvas.currentMusic);
		int volume = GameCanvas.volumeLevel;
		GameDriver.press(54);
		assertEquals(volume + 5, GameCanvas.volumeLevel);
		GameDriver.press(52, 2);
		assertEquals(volume - 5, GameCanvas.volumeLevel);
		// From volume - 5, 21 steps of 5 add 105 and reach at least 100 for any starting volume of
		// 0 or more. Landing exactly on 100 therefore shows the cap.
		GameDriver.press(54, 21);
		assertEquals(100, GameCanvas.volumeLevel);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(0, MenuScreen.mode);
		GameCanvas.volumeControls[0] = control;
		// Zeroing the field before initFrames means the 100 read back must come from the value
		// kept when the left soft key closed the screen.
		GameCanvas.volumeLevel = 0;
		Resources.initFrames();
		assertEquals(100, GameCanvas.volumeLevel);
		// Leaves settings back at the main menu for later tests.
		GameDriver.press(GameDriver.SOFT_RIGHT);
	}
}

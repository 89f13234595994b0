/*
 * Checks that all seven music tracks have a player and a volume control after start, and that
 * playMusic(0) makes track 0 current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class J16MusicTest {

	@Test
	public void everyTrackHasAPlayerAndAVolumeControl() {
		GameDriver.start();
		Player[] players = (Player[]) GameDriver.read(GameCanvas.class, "players");
		assertEquals(7, players.length);
		for (int i = 0; i < players.length; i++) {
			assertNotNull(players[i]);
			assertNotNull(GameCanvas.volumeControls[i]);
		}
		GameCanvas.playMusic((byte) 0);
		assertEquals(0, GameCanvas.currentMusic);
	}
}

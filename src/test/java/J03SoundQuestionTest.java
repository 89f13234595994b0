/*
 * Answers yes to the sound question at state 1, which it waits for instead of starting the game.
 * It then checks that sound is on and track 5 is current or has ended. Finally it checks that
 * state 2 lasts beyond a three-second wait before state 3 follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class J03SoundQuestionTest {

	@Test
	public void yesTurnsSoundOnPlaysTheThemeThenSplashAndMenu() {
		assertTrue(GameDriver.waitForState(1, 10000));
		// A one-element array lets the anonymous listener set the flag. It is attached before the
		// key press, so an immediate end of track 5 is still seen.
		final boolean[] ended = {false};
		((Player[]) GameDriver.read(GameCanvas.class, "players"))[5].addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				ended[0] |= event == PlayerListener.END_OF_MEDIA;
			}
		});
		// The left soft key answers yes to the sound question.
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(MenuScreen.isSoundEnabled());
		// without a sound device the host may end a track at once: then the theme has played
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.currentMusic == 5 || ended[0];
			}
		}, 1000));
		assertEquals(2, GameCanvas.gameState);
		// 40 steps of splash
		GameDriver.sleep(3000);
		// Still being in state 2 after 3000 ms shows the splash outlasts that wait. The next wait
		// allows up to 3000 ms more for state 3.
		assertEquals(2, GameCanvas.gameState);
		assertTrue(GameDriver.waitForState(3, 3000));
	}
}

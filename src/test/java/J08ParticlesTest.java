/*
 * Uses the walker particle at index 2 of level 2 twice. Unshielded, touching it hurts with state 7
 * and the level restarts through state 9. After the shield item is picked up, touching it destroys
 * the walker for 150 points, uses up the shield and leaves health at 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J08ParticlesTest {

	@Test
	public void aTouchCostsHealthAndWithTheShieldDestroysTheParticleForPoints() {
		assertTrue(GameDriver.waitForPlay());
		// Health starts at 3, so the one loss from the unshielded touch leaves the 2 checked at
		// the end. The shielded touch costs no health.
		PlayerController.health = 3;
		final Element walker = TileMap.particles[2];
		GameDriver.place(walker.x, 159);
		assertTrue(GameDriver.playUntilHurt(10));
		assertEquals(7, PlayerController.state);
		assertTrue(GameDriver.playUntilState(9, 60));
		assertTrue(GameDriver.waitForState(5, 5000));

		// the shield item of level 2, then the walker again
		GameDriver.place(440, 159);
		assertTrue(GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return PlayerController.shieldActive;
			}
		}, 10));
		int score = PlayerController.score;
		GameDriver.place(walker.x, 159);
		assertTrue(GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return !walker.alive;
			}
		}, 10));
		// The 150 points come only from the destroyed walker, because the score is read after the
		// shield pickup.
		assertEquals(score + 150, PlayerController.score);
		assertFalse(PlayerController.shieldActive);
		assertEquals(2, PlayerController.health);
	}
}

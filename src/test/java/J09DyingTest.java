/*
 * Sets the countdown to 1 and checks that running out hurts with state 9. The restarted level must
 * have countdown 200 and player x 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J09DyingTest {

	@Test
	public void theCountdownReachingZeroCostsOneHealthAndRestartsTheLevel() {
		assertTrue(GameDriver.waitForPlay());
		// A countdown of 1 runs out within the next few steps.
		TileMap.countdown = 1;
		assertTrue(GameDriver.playUntilHurt(30));
		assertEquals(9, PlayerController.state);
		assertTrue(GameDriver.playUntilState(9, 60));
		assertEquals(200, TileMap.countdown);
		assertEquals(40, PlayerController.playerX);
		assertTrue(GameDriver.waitForState(5, 5000));
	}
}

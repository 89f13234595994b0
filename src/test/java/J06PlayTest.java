/*
 * Walks right and left, jumps, and climbs the level 1 ladder. It reads the player's position from
 * PlayerController between key plays, with smaller y meaning higher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class J06PlayTest {

	@Test
	public void walkJumpAndClimbALadder() {
		assertTrue(GameDriver.waitForState(5, 10000));
		int x = PlayerController.playerX;
		int ground = PlayerController.playerY;
		GameDriver.play(54, 4);
		// After play(54, 4) the player must have moved at least 12 to the right.
		assertTrue(PlayerController.playerX >= x + 12);
		x = PlayerController.playerX;
		GameDriver.play(52, 2);
		assertTrue(PlayerController.playerX < x);

		GameDriver.press(50);
		// Jump height is the smallest y sampled every 100 ms over about a second. The jump must
		// rise at least 16 above the ground y.
		int top = ground;
		for (int i = 0; i < 10; i++) {
			GameDriver.sleep(100);
			top = Math.min(top, PlayerController.playerY);
		}
		assertTrue("rose to " + top, top <= ground - 16);
		GameDriver.sleep(2000);
		// Two more seconds must bring the player back to exactly the starting ground y.
		assertEquals(ground, PlayerController.playerY);
		assertTrue(PlayerController.onGround);

		// the ladder of level 1 stands at x 88 from the ground up to the ledge at y 48
		while (PlayerController.playerX < 84) {
			GameDriver.play(54, 1);
		}
		// Key 50 held for 35 steps must lift the player to y 50 or higher, near the ledge.
		GameDriver.play(50, 35);
		assertTrue("climbed to " + PlayerController.playerY, PlayerController.playerY <= 50);
	}
}

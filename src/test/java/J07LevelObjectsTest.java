import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J07LevelObjectsTest {

	// the highest point the player reaches in some steps, closing hints meanwhile
	static int lowest(int steps) {
		int top = PlayerController.playerY;
		for (int i = 0; i < steps; i++) {
			GameDriver.play(48, 1);
			top = Math.min(top, PlayerController.playerY);
		}
		return top;
	}

	@Test
	public void a_levelOnePickupTeleportBouncerAndPlatform() {
		assertTrue(GameDriver.waitForState(5, 10000));
		// the 50 points on the ladder's ledge
		int score = PlayerController.score;
		GameDriver.place(60, 46);
		GameDriver.play(52, 8);
		assertEquals(score + 50, PlayerController.score);

		// the teleport hint opens while hints are on; 5 sends the player to the partner ledge
		GameDriver.place(152, 127);
		assertTrue(GameDriver.waitForState(11, 2000));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(GameDriver.waitForState(5, 1000));
		GameDriver.press(53);
		GameDriver.sleep(1500);
		assertEquals(152, PlayerController.playerX);
		assertTrue("teleported to " + PlayerController.playerY, PlayerController.playerY < 50);

		// landing on the bouncer throws the player up
		GameDriver.place(328, 110);
		assertTrue(lowest(30) < 100);

		// the moving platform carries the player once its wait is over
		GameDriver.sleep(2000);
		GameDriver.place(232, 96);
		GameDriver.sleep(500);
		assertTrue(PlayerController.onPlatform);
		GameDriver.sleep(6000);
		assertTrue(PlayerController.playerX > 240);
	}

	@Test
	public void b_levelTwoBlockChuteCarrierAndCrusher() {
		// finishing level 1 loads level 2
		TileMap.collectedCount = TileMap.requiredCount;
		assertTrue(GameDriver.waitForState(9, 20000));
		assertTrue(GameDriver.waitForState(5, 5000));
		assertEquals("Level 2", TileMap.label);

		// the block: 5 uses it, 2 climbs in, 5 aims, 5 throws
		GameDriver.place(136, 159);
		GameDriver.sleep(300);
		GameDriver.press(53);
		assertEquals(2, PlayerController.phase);
		GameDriver.press(50);
		GameDriver.sleep(1000);
		GameDriver.press(53);
		GameDriver.press(53);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return PlayerController.phase == 3;
			}
		}, 3000);
		assertTrue(lowest(5) < 140);
		GameDriver.sleep(3000);

		// the chute's handle takes the player down to its bottom end
		GameDriver.place(150, 79);
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return PlayerController.phase == 7;
			}
		}, 1000));
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return PlayerController.phase == 0;
			}
		}, 5000));
		assertTrue(PlayerController.playerX > 170 && PlayerController.playerY > 140);

		// the carrier sinks under the player
		GameDriver.place(336, 157);
		assertTrue(GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return PlayerController.onCarrier;
			}
		}, 20));
		GameDriver.sleep(300);
		assertTrue(GameDriver.sprite(1).moveY > 160);
		// staying on it takes the player below the map, and the level starts again
		assertTrue(GameDriver.playUntilState(9, 80));

		// landing on the crusher while it pounds kills
		final Actor crusher = GameDriver.sprite(6);
		GameDriver.playUntil(new GameDriver.Condition() {
			public boolean holds() {
				return crusher.toggle && PlayerController.invulnTimer == 0 && GameCanvas.gameState == 5;
			}
		}, 100);
		GameDriver.place(280, 150);
		assertTrue(GameDriver.playUntilHurt(20));
		assertEquals(8, PlayerController.state);
		assertTrue(GameDriver.waitForState(5, 8000));
	}
}

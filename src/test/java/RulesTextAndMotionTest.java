/*
 * Checks three helpers. Resources.wrapText must split text 30 into lines no wider than 100 that
 * rejoin with single spaces to the original. The TileMap shake table must start at fixed-point 1
 * and fall to a quarter at index 5. Animation must set end flag 8, keep hold flag 4 across
 * restart, and play a once animation to its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RulesTextAndMotionTest {

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidth() {
		// Only this first test starts the game, and it waits for the state to leave 100 before
		// reading any text.
		GameDriver.start();
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameCanvas.gameState != 100;
			}
		}, 10000);
		Vector lines = new Vector();
		String text = Resources.getText(30);
		Resources.wrapText(lines, text, 0, 100);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			assertTrue(line, Resources.stringWidth(line, 0) <= 100);
			joined.append(i > 0 ? " " : "").append(line);
		}
		assertTrue(lines.size() > 1);
		// Rejoining with one space must give back the exact text, so breaks fall only on single
		// spaces and nothing is dropped.
		assertEquals(text, joined.toString());
	}

	@Test
	public void shakeTableDecaysFromOneToAQuarterAtIndexFive() {
		long[] table = (long[]) GameDriver.read(TileMap.class, "shakeTable");
		assertEquals(MathUtil.toFixed(1), table[0]);
		assertEquals(MathUtil.toFixed(1) / 4, table[5]);
		// Scaling the fixed-point entries by 8 and converting back gives 8 for entry 0 and 2 for
		// entry 5.
		assertEquals(8, MathUtil.toInt(8 * table[0]));
		assertEquals(2, MathUtil.toInt(8 * table[5]));
	}

	@Test
	public void animationEndFlagHoldAndRewinds() {
		// the bouncer: three frames of one tick
		Animation bouncer = new Animation(14);
		bouncer.tick();
		bouncer.tick();
		assertEquals(0, bouncer.flags & 8);
		bouncer.tick();
		// The end flag appears only on the third tick, after three one-tick frames.
		assertEquals(8, bouncer.flags & 8);
		assertEquals(0, bouncer.direction);
		bouncer.reset();
		assertEquals(0, bouncer.flags & 8);
		// With hold flag 4 set after reset, a tick leaves direction at 0.
		bouncer.flags |= 4;
		bouncer.tick();
		assertEquals(0, bouncer.direction);
		// restart keeps the hold; a once animation stays on its last frame
		bouncer.restart();
		assertEquals(4, bouncer.flags & 4);
		bouncer.playOnce();
		// Five ticks exceed the three one-tick frames, so the end is reached before the loop
		// finishes.
		for (int i = 0; i < 5; i++) {
			bouncer.tick();
		}
		assertEquals(2, bouncer.direction);
		assertEquals(8, bouncer.flags & 8);
	}
}

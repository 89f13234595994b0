/*
 * Checks GameCanvas input and Actor loading directly. It covers the private keyToMask mapping,
 * reached by reflection, and held-key tracking through keyPressed and keyReleased. It also covers
 * how Actor.load folds pickup types into type 9 with a parameter, and how it orders lift ends read
 * from a byte stream. A class-level setup first starts the game and waits for tiles, frames and a
 * state other than 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesInputTest {

	/**
	 * Every mask keyToMask returns has this top bit set, and codes without a mask return this bit
	 * alone.
	 */
	static final int SIGN = Integer.MIN_VALUE;

	@BeforeClass
	public static void started() {
		GameDriver.start();
		assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return TileSet.tiles != null && Atlas.frames != null && GameCanvas.gameState != 100;
			}
		}, 15000));
	}

	@Test
	public void keyCodesMapToMasksWithTheSignBit() throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod("keyToMask", int.class);
		m.setAccessible(true);
		for (int n = 0; n < 10; n++) {
			// Digit codes 48 to 57 map to 32 shifted left by the digit, so '0' gives 32 and '9'
			// gives 16384.
			assertEquals(32 << n | SIGN, m.invoke(null, 48 + n));
		}
		int[] codes = {42, 35, -1, -2, -3, -4, -5, -6, -7};
		// Masks pair with codes by index: '*' gives 32768, '#' gives 65536, and -1 to -7 give 1,
		// 2, 8, 4, 16, 131072 and 262144.
		int[] masks = {32768, 65536, 1, 2, 8, 4, 16, 131072, 262144};
		for (int i = 0; i < codes.length; i++) {
			assertEquals("code " + codes[i], masks[i] | SIGN, m.invoke(null, codes[i]));
		}
		// Codes just outside each mapped range give only the sign bit: 47 and 58 around the
		// digits, -8 past -7, and 0 and 65.
		int[] others = {0, 47, 58, -8, 65};
		for (int i = 0; i < others.length; i++) {
			assertEquals("code " + others[i], SIGN, m.invoke(null, others[i]));
		}
	}

	@Test
	public void aKeyIsHeldFromPressUntilItsOwnRelease() {
		// '*' and '#' mean nothing to the game, so the running game thread leaves them alone
		GameCanvas c = GameDriver.canvas;
		c.keyPressed(42);
		c.keyPressed(35);
		// Both keys are held at once, so each release must clear only its own bit.
		assertTrue(GameCanvas.isKeyHeld(32768));
		assertTrue(GameCanvas.isKeyHeld(65536));
		c.keyReleased(42);
		assertFalse(GameCanvas.isKeyHeld(32768));
		assertTrue(GameCanvas.isKeyHeld(65536));
		c.keyReleased(35);
		assertFalse(GameCanvas.isKeyHeld(65536));
		// Resets held keys so no key stays held for later tests.
		GameCanvas.clearKeys();
	}

	@Test
	public void loadFoldsPickupTypesIntoNineAndOrdersLiftEnds() throws Exception {
		int[] types = {7, 8, 10, 11, 12, 13, 14, 15};
		// Expected parameters by index; for example, type 10 gives 50 and type 15 gives 0.
		int[] params = {-1, -2, 50, 75, 100, 125, 200, 0};
		for (int i = 0; i < types.length; i++) {
			Actor a = new Actor();
			a.load(0, types[i], (short) 10, (short) 20, null, null);
			assertEquals("type " + types[i], 9, a.type);
			assertEquals("type " + types[i], params[i], a.param);
		}
		// Start y 80 is below end y 30, so the ends swap. posY and posX take the end point (30,
		// 40), param keeps the lower y 80, extra keeps x 100, and velY is 2.
		Actor down = lift(100, 80, 40, 30);
		assertEquals(30, down.posY);
		assertEquals(80, down.param);
		assertEquals(40, down.posX);
		assertEquals(100, down.extra);
		assertEquals(2, down.velY);
		// Here start y 10 is already the upper end, so nothing swaps. posY is 10, param 30, posX
		// 100, and velY is -2.
		Actor up = lift(100, 10, 40, 30);
		assertEquals(10, up.posY);
		assertEquals(30, up.param);
		assertEquals(100, up.posX);
		assertEquals(-2, up.velY);
	}

	// a type-22 lift from (x, y) to (endX, endY), read from level bytes
	static Actor lift(int x, int y, int endX, int endY) throws Exception {
		// Writes endX and then endY as shorts, which is what load reads from the stream for a
		// type-22 actor.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(endX);
		out.writeShort(endY);
		Actor a = new Actor();
		a.load(0, 22, (short) x, (short) y,
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
		// Unlike the pickups, a lift keeps its type of 22.
		assertEquals(22, a.type);
		return a;
	}
}

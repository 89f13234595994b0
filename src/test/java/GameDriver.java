import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator, without a window, and drives it as a player does:
 * through the canvas's key events, reading the game's static state. The game runs in real time
 * on its own thread, one step every 100 ms.
 */
final class GameDriver {

	static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	interface Condition {
		boolean holds();
	}

	static synchronized GameCanvas start() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MTMMidlet"});
			waitFor(new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() instanceof MTMMidlet
							&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
				}
			}, 10000);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(10);
		}
		return true;
	}

	/**
	 * Waits for the state, then for two more steps, so that a key pressed next is not lost in
	 * the step that entered the state.
	 */
	static boolean waitForState(final int state, long millis) {
		boolean reached = waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == state;
			}
		}, millis);
		sleep(250);
		return reached;
	}

	// a press and release that one game step sees
	static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.nextPressedKeys == 0 && GameCanvas.pressedKeys == 0;
			}
		}, 1000);
		sleep(30);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// holds the key for the given number of game steps
	static void hold(int key, int steps) {
		canvas.keyPressed(key);
		sleep(steps * 100L);
		canvas.keyReleased(key);
		sleep(30);
	}

	// at a menu: from the top item down to item index, then select it
	static void choose(int index) {
		press(KEY_UP, 7);
		press(KEY_DOWN, index);
		press(KEY_FIRE);
	}

	// holds the key for some steps in play, closing any hint that opens meanwhile
	static void play(int key, int steps) {
		canvas.keyPressed(key);
		for (int i = 0; i < steps; i++) {
			sleep(100);
			if (GameCanvas.gameState == 11) {
				press(SOFT_RIGHT);
				waitForState(5, 1000);
				canvas.keyPressed(key);
			}
		}
		canvas.keyReleased(key);
		sleep(30);
	}

	// puts the player at x, y in phase 0, as if it had walked or fallen there
	static void place(int x, int y) {
		PlayerController.prevX = PlayerController.playerX = x;
		PlayerController.prevY = PlayerController.playerY = y;
	}

	static Actor sprite(int type) {
		for (int i = 0; i < TileMap.sprites.length; i++) {
			if (TileMap.sprites[i].type == type) {
				return TileMap.sprites[i];
			}
		}
		return null;
	}

	// pauses the run and leaves it through the pause menu's main menu item
	static void endRun() {
		press(SOFT_LEFT);
		waitForState(6, 1000);
		choose(2);
		waitForState(3, 5000);
	}

	// plays on, closing hints, until the condition holds or the steps run out
	static boolean playUntil(Condition condition, int steps) {
		for (int i = 0; i < steps && !condition.holds(); i++) {
			play(48, 1);
		}
		return condition.holds();
	}

	// plays on, closing hints, until the game reaches the state or the steps run out
	static boolean playUntilState(final int state, int steps) {
		return playUntil(new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == state;
			}
		}, steps);
	}

	// plays on, closing hints, until the player has lost one health or the steps run out
	static boolean playUntilHurt(int steps) {
		final int health = PlayerController.health;
		return playUntil(new Condition() {
			public boolean holds() {
				return PlayerController.health == health - 1;
			}
		}, steps);
	}

	// plays on until the player can be hurt again, after any death still running; read again a
	// step later, since a restart resets the player while the state is still 5
	static boolean waitForPlay() {
		Condition playing = new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == 5 && PlayerController.invulnTimer == 0;
			}
		};
		playUntil(playing, 100);
		play(48, 1);
		return playUntil(playing, 100);
	}

	static Object read(Class type, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}

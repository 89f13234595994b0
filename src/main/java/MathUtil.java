/**
 * Fixed-point helpers. A fixed value is a long with SHIFT fraction bits.
 */
public final class MathUtil {

	private static final int SHIFT = 16;
	private static final int MAX_SHIFT = 4;

	public static long toFixed(int value) {
		return (long) value << SHIFT;
	}

	public static int toInt(long value) {
		return (int) (value >> SHIFT);
	}

	public static long fixedMul(long a, long b) {
		return a * b >> SHIFT;
	}

	public static long fixedDiv(long a, long b) {
		return (a << SHIFT) / b;
	}

	public static long reduceTowards(long value, long amount) {
		return value - amount;
	}

	/**
	 * Moves value half way to target, and onto it once the half step is zero, so it never passes
	 * the target.
	 */
	public static long approach(long value, long target) {
		long step = (target - value) / 2;
		if (step == 0) {
			return target;
		}
		return value + step;
	}

	// inclusive at both ends
	public static long randomRange(long min, long max) {
		return min + (TileMap.random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	// bounds a pixel shift to at most MAX_SHIFT in either direction
	public static int clampMagnitude(int value) {
		if (value > MAX_SHIFT) {
			return MAX_SHIFT;
		}
		if (value < -MAX_SHIFT) {
			return -MAX_SHIFT;
		}
		return value;
	}
}

/**
 * Particle type 17: flies from its start through its nodes (x in the high 16 bits, y in the
 * low 16 bits) and back again.
 */
public final class Path extends Element {

	private static final int SPEED = 2;

	// the start point followed by the nodes, each packed the same way
	private final int[] points;
	private int target = 1;
	private int step = 1;

	public Path(short posX, short posY, int[] nodes) {
		super(posX, posY, 58, (byte) 1);
		this.points = new int[nodes.length + 1];
		this.points[0] = posX << 16 | posY & 0xffff;
		System.arraycopy(nodes, 0, this.points, 1, nodes.length);
	}

	public final void update() {
		if (!this.alive) {
			return;
		}
		if (this.points.length > 1) {
			int targetX = this.points[this.target] >> 16;
			int targetY = (short) (this.points[this.target] & 0xffff);
			this.x += clamp(targetX - this.x);
			this.y += clamp(targetY - this.y);
			if (this.x == targetX && this.y == targetY) {
				if (this.target + this.step < 0 || this.target + this.step >= this.points.length) {
					this.step = -this.step;
				}
				this.target += this.step;
			}
		}
		touchPlayer();
	}

	private static int clamp(int distance) {
		if (distance > SPEED) {
			return SPEED;
		}
		if (distance < -SPEED) {
			return -SPEED;
		}
		return distance;
	}
}

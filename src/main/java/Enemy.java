/**
 * Particle type 18: walks its floor run between the pixel edges minX and maxX, turning at the
 * ends, and hurries toward the player while it can see the player.
 */
public final class Enemy extends Element {

	private final int minX;
	private final int maxX;
	private int direction = 1;

	public Enemy(short posX, short posY, short minX, short maxX) {
		super(posX, posY, 59, (byte) 2);
		// posY is the top of the floor it walks on
		this.y = posY - (this.anim.getHeight() >> 1);
		this.minX = minX;
		this.maxX = maxX;
	}

	public final void update() {
		if (!this.alive) {
			return;
		}
		int speed = 1;
		if (seesPlayer()) {
			speed = 2;
			if (PlayerController.playerX < this.x) {
				this.direction = -1;
			} else if (PlayerController.playerX > this.x) {
				this.direction = 1;
			}
		}
		int halfW = this.anim.getWidth() >> 1;
		int next = this.x + this.direction * speed;
		if (next - halfW < this.minX) {
			next = this.minX + halfW;
			this.direction = 1;
		} else if (next + halfW > this.maxX) {
			next = this.maxX - halfW;
			this.direction = -1;
		}
		if (next - halfW >= this.minX && next + halfW <= this.maxX) {
			this.x = next;
		}
		touchPlayer();
	}
}

/**
 * Particle type 16: crawls to and fro under its ceiling run, between the pixel edges minX and
 * maxX, drops to the ground when it sees the player below it, then climbs back up.
 */
public final class Pickup extends Element {

	private final int minX;
	private final int maxX;
	private final int homeY;
	private int step = 1;
	// 0 crawling, 1 dropping to groundY, 2 climbing back to homeY
	private int phase;
	private int groundY;

	public Pickup(short posX, short posY, short minX, short maxX) {
		super(posX, posY, 57, (byte) 0);
		// posY is the underside of the ceiling, where the particle's top hangs
		this.y = this.homeY = posY + (this.anim.getHeight() >> 1);
		this.minX = minX;
		this.maxX = maxX;
	}

	public final void update() {
		if (!this.alive) {
			return;
		}
		int halfW = this.anim.getWidth() >> 1;
		int halfH = this.anim.getHeight() >> 1;
		if (this.phase == 0) {
			if (this.x + this.step - halfW < this.minX || this.x + this.step + halfW > this.maxX) {
				this.step = -this.step;
			}
			if (this.x + this.step - halfW >= this.minX && this.x + this.step + halfW <= this.maxX) {
				this.x += this.step;
			}
			if (PlayerController.playerY > this.y && MathUtil.abs(PlayerController.playerX - this.x) <= halfW
					&& seesPlayer()) {
				this.groundY = TileMap.findGroundBelow(this.x, this.y);
				this.phase = 1;
			}
		} else if (this.phase == 1) {
			this.y += 4;
			if (this.y + halfH >= this.groundY) {
				this.y = this.groundY - halfH;
				this.phase = 2;
			}
		} else {
			this.y--;
			if (this.y <= this.homeY) {
				this.y = this.homeY;
				this.phase = 0;
			}
		}
		touchPlayer();
	}
}

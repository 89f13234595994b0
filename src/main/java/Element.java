import javax.microedition.lcdui.Graphics;

/**
 * A particle of the level (TileMap.particles). x and y are its centre. Touching the player while
 * PlayerController.invulnTimer is 0 either destroys it for points, when the shield is up, or
 * costs the player a life.
 */
public abstract class Element {

	protected int x;
	protected int y;
	protected boolean alive = true;
	protected Animation anim;
	// the addScore amount: 0, 1 or 2 for 50, 100 or 150 points
	private final byte reward;

	protected Element(int x, int y, int animation, byte reward) {
		this.x = x;
		this.y = y;
		this.anim = new Animation(animation);
		this.reward = reward;
	}

	public abstract void update();

	/**
	 * Culled to the view the way Actor.paint culls: the view is screenHeight wide and
	 * screenWidth high.
	 */
	public final void paint(Graphics g, int viewX, int viewY) {
		int halfW = this.anim.getWidth() >> 1;
		int halfH = this.anim.getHeight() >> 1;
		if (this.alive && this.x + halfW >= viewX && this.x - halfW <= viewX + GameCanvas.screenHeight
				&& this.y + halfH >= viewY && this.y - halfH <= viewY + GameCanvas.screenWidth) {
			this.anim.draw(g, this.x - viewX, this.y - viewY);
		}
	}

	// Ticks the animation and settles a touch with the player.
	protected final void touchPlayer() {
		if (!this.alive) {
			return;
		}
		this.anim.tick();
		int halfW = this.anim.getWidth() >> 1;
		int halfH = this.anim.getHeight() >> 1;
		int playerHalfW = PlayerController.anim.getWidth() >> 1;
		if (PlayerController.invulnTimer == 0
				&& this.x - halfW <= PlayerController.playerX + playerHalfW
				&& PlayerController.playerX - playerHalfW <= this.x + halfW
				&& this.y - halfH <= PlayerController.playerY
				&& PlayerController.playerY - PlayerController.anim.getHeight() <= this.y + halfH) {
			if (PlayerController.shieldActive) {
				this.alive = false;
				PlayerController.addScore(this.reward);
			} else {
				PlayerController.triggerDeath(7);
			}
		}
	}

	// true while the player's middle can be seen from the particle
	protected final boolean seesPlayer() {
		return TileMap.hasLineOfSight(this.x, this.y, PlayerController.playerX,
				PlayerController.playerY - (PlayerController.anim.getHeight() >> 1));
	}
}

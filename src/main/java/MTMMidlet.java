import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one GameCanvas and hands the start, stop and quit
 * requests of the host to it.
 */
public final class MTMMidlet extends MIDlet {

	/**
	 * Every resource of the game is loaded through this class.
	 */
	public static Class resourceClass;

	private GameCanvas canvas;

	public MTMMidlet() {
		resourceClass = getClass();
	}

	protected final void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		this.canvas.start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stop();
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}

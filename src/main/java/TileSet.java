import javax.microedition.lcdui.Graphics;

/**
 * The tile table that Resources.initFrames loads: one TileInfo for every tile value of a map.
 */
public final class TileSet {

	public static final int tileSize = 16;
	public static final int heightStep = 2;
	public static TileInfo[] tiles;

	public static void draw(Graphics g, int x, int y, int tile) {
		Atlas.drawFrame(g, x, y, tiles[tile].frame, Graphics.TOP | Graphics.LEFT);
	}
}

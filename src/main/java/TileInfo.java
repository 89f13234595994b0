/**
 * One tile kind: its frame, flags (1 solid, 2 has a height profile) and, for profiled tiles, the
 * surface height in each TileSet.heightStep wide column, counted from the tile top (1 is the top
 * row, tileSize the bottom row).
 */
public final class TileInfo {

	public short frame;
	public byte flags;
	public byte[] heights;
}

/**
 * Where one frame lies: the image that holds it and the rectangle inside that image.
 */
public final class FrameInfo {

	public byte image;
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;
}

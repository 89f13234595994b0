import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame images and the frame table that Resources.initFrames loads. A frame is a rectangle
 * of one image; drawing clips to it and places the image so that only that rectangle shows.
 */
public final class Atlas {

	public static Image[] images;
	public static FrameInfo[] frames;

	// The teleport beam cycles through the frames from CYCLE_FIRST on, CYCLE_LENGTH of them.
	private static final int CYCLE_FIRST = 106;
	private static final int CYCLE_LENGTH = 3;

	public static int frameWidth(int frame) {
		return frames[frame].width;
	}

	public static int frameHeight(int frame) {
		return frames[frame].height;
	}

	public static void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		drawFrame(g, x, y, frames[frame].width, frames[frame].height, frame, anchor);
	}

	/**
	 * Draws the top left w by h pixels of the frame. The anchor places that rectangle the way
	 * Graphics anchors place an image.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int frame, int anchor) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		FrameInfo info = frames[frame];
		if (GameCanvas.setClip(g, x, y, w, h, false)) {
			g.drawImage(images[info.image], x - info.offsetX, y - info.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// n is a byte counter that wraps from 127 to -128; the low eight bits keep the cycle steady
	public static int frameAt(byte n) {
		return CYCLE_FIRST + (n & 0xff) % CYCLE_LENGTH;
	}
}

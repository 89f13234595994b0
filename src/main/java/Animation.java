import javax.microedition.lcdui.Graphics;

/**
 * A copy of one entry of the animation table (/res/anims.txt). Each frame is shown for a number
 * of ticks and is a list of parts; a part is an atlas frame drawn at dx, dy from the animation's
 * origin, and a fourth field that hides the part when it is not 0.
 * flags: 1 plays once and stays on the last frame, 2 draws mirrored, 4 holds the current frame,
 * 8 is set once the last frame has played. direction is the current frame index.
 */
public final class Animation {

	private static short[][][] table;

	public int flags;
	public int direction;
	private int ticks;
	// frames[n] = {ticks, frame, dx, dy, hidden, frame, dx, dy, hidden, ...}
	private short[][] frames;

	public Animation(int id) {
		if (table == null) {
			loadTable();
		}
		short[][] source = table[id];
		this.frames = new short[source.length][];
		for (int i = 0; i < source.length; i++) {
			this.frames[i] = new short[source[i].length];
			System.arraycopy(source[i], 0, this.frames[i], 0, source[i].length);
		}
	}

	/**
	 * Reads the table: entries of id, frame count, then for each frame its ticks, part count and
	 * four numbers a part. Animations are created by static initialisers, so this may run before
	 * Resources.initFrames does.
	 */
	static void loadTable() {
		if (table != null) {
			return;
		}
		int[] data = Resources.readNumbers("/res/anims.txt");
		table = new short[64][][];
		int pos = 0;
		while (pos < data.length) {
			short[][] anim = new short[data[pos + 1]][];
			table[data[pos]] = anim;
			pos += 2;
			for (int f = 0; f < anim.length; f++) {
				anim[f] = new short[1 + (data[pos + 1] << 2)];
				anim[f][0] = (short) data[pos];
				pos += 2;
				for (int i = 1; i < anim[f].length; i++) {
					anim[f][i] = (short) data[pos++];
				}
			}
		}
	}

	public final void tick() {
		if ((this.flags & 4) != 0 || ++this.ticks < this.frames[this.direction][0]) {
			return;
		}
		this.ticks = 0;
		if (this.direction < this.frames.length - 1) {
			this.direction++;
			return;
		}
		this.flags |= 8;
		if ((this.flags & 1) == 0) {
			this.direction = 0;
		}
	}

	// first frame, playing and looping again
	public final void reset() {
		this.direction = 0;
		this.ticks = 0;
		this.flags &= ~(1 | 4 | 8);
	}

	// first frame again, keeping the hold and the once mode
	public final void restart() {
		this.direction = 0;
		this.ticks = 0;
		this.flags &= ~8;
	}

	// back on the first frame; the flags, the end flag among them, stay as they are
	public final void stop() {
		this.direction = 0;
		this.ticks = 0;
	}

	public final void playOnce() {
		reset();
		this.flags |= 1;
	}

	public final void setFrame(int frame) {
		this.direction = frame;
		this.ticks = 0;
	}

	// field 0 is the atlas frame, 1 dx, 2 dy, 3 the hidden field
	public final void setPart(int frame, int part, byte field, int value) {
		this.frames[frame][1 + (part << 2) + field] = (short) value;
	}

	public final short offset(int part, byte field) {
		return this.frames[this.direction][1 + (part << 2) + field];
	}

	public final int getWidth() {
		return bounds(this.direction, 0);
	}

	public final int getHeight() {
		return bounds(this.direction, 1);
	}

	public final int getBoundsWidth() {
		return bounds(-1, 0);
	}

	public final int getBoundsHeight() {
		return bounds(-1, 1);
	}

	public final int maxHeight() {
		int max = 0;
		for (int f = 0; f < this.frames.length; f++) {
			int h = bounds(f, 1);
			if (h > max) {
				max = h;
			}
		}
		return max;
	}

	/**
	 * The extent of one frame's parts, or of all frames for frame -1: the width for axis 0, the
	 * height for axis 1.
	 */
	private int bounds(int frame, int axis) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int f = 0; f < this.frames.length; f++) {
			if (frame != -1 && f != frame) {
				continue;
			}
			short[] parts = this.frames[f];
			for (int i = 1; i < parts.length; i += 4) {
				int start = parts[i + 1 + axis];
				int end = start + (axis == 0 ? Atlas.frameWidth(parts[i]) : Atlas.frameHeight(parts[i]));
				if (start < min) {
					min = start;
				}
				if (end > max) {
					max = end;
				}
			}
		}
		return max > min ? max - min : 0;
	}

	public final void draw(Graphics g, int x, int y) {
		short[] parts = this.frames[this.direction];
		for (int i = 1; i < parts.length; i += 4) {
			if (parts[i + 3] != 0) {
				continue;
			}
			int dx = parts[i + 1];
			if ((this.flags & 2) != 0) {
				dx = -dx - Atlas.frameWidth(parts[i]);
			}
			Atlas.drawFrame(g, x + dx, y + parts[i + 2], parts[i], Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawWithOverlays(Graphics g, int x, int y, Animation first, Animation second) {
		draw(g, x, y);
		if (first != null) {
			first.draw(g, x, y);
		}
		if (second != null) {
			second.draw(g, x, y);
		}
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Texts, fonts, images, the graphics tables and the record store. The text table is
 * /res/texts.txt, one "id=text" a line; the record store keeps the settings (name, highest
 * unlocked level, volume) in record 1 and the high scores in record 2.
 */
public final class Resources {

	private static final String STORE = "mtm";
	private static final int SCORE_ROWS = 8;
	private static final int TEXT_COLOR = 0xffffff;

	// the raw text table, needed only while the texts are set up
	private static byte[] textData;
	private static String[] texts;
	private static Font[] fonts;

	public static void initTexts() {
		textData = readResource("/res/texts.txt");
		String all;
		try {
			all = new String(textData, "UTF-8");
		} catch (Exception e) {
			all = new String(textData);
		}
		texts = new String[64];
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end == -1) {
				end = all.length();
			}
			String line = all.substring(start, end).trim();
			int split = line.indexOf('=');
			if (split > 0 && line.charAt(0) != '#') {
				texts[Integer.parseInt(line.substring(0, split).trim())] = line.substring(split + 1).trim();
			}
			start = end + 1;
		}
	}

	public static String getText(int id) {
		if (id < 0 || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	public static void releaseTexts() {
		textData = null;
		System.gc();
	}

	public static void initFonts() {
		fonts = new Font[3];
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	public static int fontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int stringWidth(String s, int font) {
		return fonts[font].stringWidth(s);
	}

	public static int textWidth(int id, int font) {
		return stringWidth(getText(id), font);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor, int font) {
		GameCanvas.setClip(g, 0, 0, 0, 0, true);
		g.setFont(fonts[font]);
		g.setColor(TEXT_COLOR);
		g.drawString(s, x, y, anchor);
	}

	public static void drawText(Graphics g, int id, int x, int y, int anchor, int font) {
		drawString(g, getText(id), x, y, anchor, font);
	}

	/**
	 * Appends the lines of text to lines, broken at spaces so that no line is wider than width.
	 * A word wider than width stands on a line of its own.
	 */
	public static void wrapText(Vector lines, String text, int font, int width) {
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			if (word.length() == 0) {
				continue;
			}
			if (line.length() > 0 && stringWidth(line.toString() + " " + word, font) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}

	// the HUD numbers, in font 1; padded draws at least three digits
	public static void drawNumber(Graphics g, int x, int y, int value, boolean padded, int anchor) {
		StringBuffer digits = new StringBuffer().append(value);
		while (padded && digits.length() < 3) {
			digits.insert(0, '0');
		}
		drawString(g, digits.toString(), x, y, anchor, 1);
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the frame images and table (/res/frames.txt), the tile table (/res/tiles.txt) and the
	 * animation table, builds the menu backdrop and reads the stored settings.
	 */
	public static void initFrames() {
		String[] words = readWords("/res/frames.txt");
		int pos = 0;
		Atlas.images = new Image[Integer.parseInt(words[pos++])];
		for (int i = 0; i < Atlas.images.length; i++) {
			Atlas.images[i] = loadImage("/res/" + words[pos++]);
		}
		// each line: first and last frame id, image, offset x, offset y, width, height
		Atlas.frames = new FrameInfo[256];
		while (pos < words.length) {
			int first = Integer.parseInt(words[pos]);
			int last = Integer.parseInt(words[pos + 1]);
			for (int id = first; id <= last; id++) {
				FrameInfo info = new FrameInfo();
				info.image = (byte) Integer.parseInt(words[pos + 2]);
				info.offsetX = (short) Integer.parseInt(words[pos + 3]);
				info.offsetY = (short) Integer.parseInt(words[pos + 4]);
				info.width = (short) Integer.parseInt(words[pos + 5]);
				info.height = (short) Integer.parseInt(words[pos + 6]);
				Atlas.frames[id] = info;
			}
			pos += 7;
		}

		// each line: first and last tile, flags, and with flag 2 the height profile; a tile's
		// frame is its own number
		int[] data = readNumbers("/res/tiles.txt");
		TileSet.tiles = new TileInfo[106];
		pos = 0;
		while (pos < data.length) {
			int first = data[pos];
			int last = data[pos + 1];
			byte flags = (byte) data[pos + 2];
			pos += 3;
			byte[] heights = null;
			if ((flags & 2) != 0) {
				heights = new byte[TileSet.tileSize / TileSet.heightStep];
				for (int i = 0; i < heights.length; i++) {
					heights[i] = (byte) data[pos++];
				}
			}
			for (int tile = first; tile <= last; tile++) {
				TileSet.tiles[tile] = new TileInfo();
				TileSet.tiles[tile].frame = (short) tile;
				TileSet.tiles[tile].flags = flags;
				TileSet.tiles[tile].heights = heights;
			}
		}

		Animation.loadTable();

		// the backdrop of the text screens: a rock border one tile wide around a dark field
		int cols = GameCanvas.screenWidth / TileSet.tileSize;
		int rows = GameCanvas.screenHeight / TileSet.tileSize;
		MenuScreen.tileGrid = new byte[cols][rows];
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				if (col == 0 || row == 0 || col == cols - 1 || row == rows - 1) {
					MenuScreen.tileGrid[col][row] = 4;
				} else {
					MenuScreen.tileGrid[col][row] = 1;
				}
			}
		}
		MenuScreen.headerHeight = (short) TileSet.tileSize;

		loadSettings();
	}

	// With no stored settings the volume is -1, which GameCanvas.run replaces by its default.
	private static void loadSettings() {
		GameCanvas.volumeLevel = -1;
		byte[] record = readRecord(1);
		if (record == null) {
			return;
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
			String name = input.readUTF();
			MenuScreen.textBuffer.setLength(0);
			MenuScreen.textBuffer.append(name);
			MenuScreen.textLength = name.length();
			PlayerController.unlockedLevel = input.readInt();
			GameCanvas.volumeLevel = input.readByte();
		} catch (Exception e) {
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeUTF(MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength));
			output.writeInt(PlayerController.unlockedLevel);
			output.writeByte(GameCanvas.volumeLevel);
			writeRecord(1, bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Fills lines with the names of the high-score table, then with as many scores.
	 */
	public static void readRecords(Vector lines) {
		lines.removeAllElements();
		Vector names = new Vector();
		Vector scores = new Vector();
		readScores(names, scores);
		for (int i = 0; i < names.size(); i++) {
			lines.addElement(names.elementAt(i));
		}
		for (int i = 0; i < scores.size(); i++) {
			lines.addElement(scores.elementAt(i).toString());
		}
	}

	// Enters score under the player's name when it ranks among the best SCORE_ROWS.
	public static void showScore(int score) {
		Vector names = new Vector();
		Vector scores = new Vector();
		readScores(names, scores);
		int rank = 0;
		while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= score) {
			rank++;
		}
		if (rank >= SCORE_ROWS) {
			return;
		}
		names.insertElementAt(MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength), rank);
		scores.insertElementAt(new Integer(score), rank);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			int count = names.size() < SCORE_ROWS ? names.size() : SCORE_ROWS;
			output.writeByte(count);
			for (int i = 0; i < count; i++) {
				output.writeUTF((String) names.elementAt(i));
				output.writeInt(((Integer) scores.elementAt(i)).intValue());
			}
			writeRecord(2, bytes.toByteArray());
		} catch (Exception e) {
		}
	}

	private static void readScores(Vector names, Vector scores) {
		byte[] record = readRecord(2);
		if (record == null) {
			return;
		}
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
			int count = input.readByte();
			for (int i = 0; i < count; i++) {
				names.addElement(input.readUTF());
				scores.addElement(new Integer(input.readInt()));
			}
		} catch (Exception e) {
		}
	}

	// null when the record was never written
	private static byte[] readRecord(int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			if (id < store.getNextRecordID()) {
				return store.getRecord(id);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
		return null;
	}

	/**
	 * Records are added in order, so a store that lacks record 1 gets an empty one before
	 * record 2 is added.
	 */
	private static void writeRecord(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			while (store.getNextRecordID() <= id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static byte[] readResource(String name) {
		try {
			InputStream input = MTMMidlet.resourceClass.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1) {
				bytes.write(b);
			}
			input.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// the words of a table resource, without the comments that run from '#' to the line end
	private static String[] readWords(String name) {
		byte[] data = readResource(name);
		Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		boolean comment = false;
		for (int i = 0; i <= data.length; i++) {
			char c = i < data.length ? (char) data[i] : '\n';
			if (c == '#') {
				comment = true;
			} else if (c == '\n') {
				comment = false;
			}
			if (!comment && c > ' ') {
				word.append(c);
			} else if (word.length() > 0) {
				words.addElement(word.toString());
				word.setLength(0);
			}
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	static int[] readNumbers(String name) {
		String[] words = readWords(name);
		int[] numbers = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			numbers[i] = Integer.parseInt(words[i]);
		}
		return numbers;
	}
}

/*
 * Writes every data file and placeholder image the game loads into the folder named by the first
 * argument. main calls the section writers in a fixed order. Each writer builds its bytes in
 * memory and passes them to write(), which places a resource path under that folder. Bytes come
 * from bytes(), which writes big-endian through a DataOutputStream, or from png(), which draws on
 * a BufferedImage. Sprite sets pack rectangles into one image and emit matching .bin and .dat
 * files, the keyed tables use the ByteCodec layout, and each map pairs a cell grid with an event
 * script.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder art (plain colour fills) into the folder given as
 * the first argument. The build runs it, so the jar ships what it writes. Each file uses the
 * layout its reader in src/main/java reads.
 */
public class DataGen {
	/**
	 * Root folder for every output file; main sets it before the first write, so none of the
	 * writers may run before main does.
	 */
	static File out;

	public static void main(String[] args) throws IOException {
		// The folder comes only from args[0]; with no argument this line throws before anything is
		// written.
		out = new File(args[0]);
		images();
		sprites();
		items();
		skills();
		units();
		wars();
		roles();
		maps();
		// Six track numbers, each written as the same silent MIDI bytes.
		for (int track : new int[] { 0, 1, 2, 3, 10, 11 }) {
			write("/" + track + ".mid", silentMidi());
		}
	}

	// ---- files ----

	static void write(String path, byte[] data) throws IOException {
		// Dropping the leading '/' turns a resource path such as "/map/2.me" into out/map/2.me;
		// existing files are overwritten.
		File f = new File(out, path.substring(1));
		// Creates any missing folders, such as map/ or sprite/, before the stream opens.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
	}

	/**
	 * Lets the writers pass lambdas that throw IOException, which java.util.function types would
	 * not allow.
	 */
	interface Body {
		void write(DataOutputStream d) throws IOException;
	}

	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		body.write(d);
		// Pushes anything still held in d into b before its bytes are copied out.
		d.flush();
		return b.toByteArray();
	}

	/** A PNG of plain fills: each rect {x, y, w, h, rgb}. */
	static byte[] png(int w, int h, int[]... rects) throws IOException {
		// ARGB, so any area no rect covers stays transparent; new Color(rgb) is opaque, and later
		// rects paint over earlier ones.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int[] r : rects) {
			g.setColor(new Color(r[4]));
			g.fillRect(r[0], r[1], r[2], r[3]);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static byte[] fill(int w, int h, int rgb) throws IOException {
		return png(w, h, new int[] { 0, 0, w, h, rgb });
	}

	/** A MIDI file with one empty track. */
	static byte[] silentMidi() throws IOException {
		return bytes(d -> {
			// Standard MIDI header chunk: length 6, format 0, one track, 96 ticks per quarter
			// note.
			d.writeBytes("MThd");
			d.writeInt(6);
			d.writeShort(0);
			d.writeShort(1);
			d.writeShort(96);
			d.writeBytes("MTrk");
			// A four-byte track holding only the end-of-track meta event at delta time 0.
			d.writeInt(4);
			d.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		});
	}

	// ---- images ----

	static void images() throws IOException {
		write("/title.png", fill(240, 320, 0x203050));
		write("/map/92.png", fill(16, 16, 0x806040));
		// tile sheet: 0 grass, 1 wall (blocked), 2 path, 3 chest, 4..5 water frames, 6 door
		write("/map/t0.png", png(112, 16, new int[] { 0, 0, 16, 16, 0x3C8C3C }, new int[] { 16, 0, 16, 16, 0x555555 },
				new int[] { 32, 0, 16, 16, 0xB09060 }, new int[] { 48, 0, 16, 16, 0xC0A000 },
				new int[] { 64, 0, 16, 16, 0x2050C0 }, new int[] { 80, 0, 16, 16, 0x3070E0 },
				new int[] { 96, 0, 16, 16, 0x603010 }));
		// Five numeral strips, each darker in red and green: n = 2 gives 0xFFFFFF - 0x404000 =
		// 0xBFBFFF.
		for (int n = 0; n <= 4; n++) {
			write("/num" + n + ".png", fill(66, 8, 0xFFFFFF - n * 0x202000));
		}
		write("/ee.png", fill(80, 16, 0xA0A0FF));
		write("/ie.png", png(108, 35, new int[] { 0, 0, 36, 35, 0x806020 }, new int[] { 36, 0, 36, 35, 0x208060 },
				new int[] { 72, 0, 36, 35, 0x602080 }));
		write("/miss.png", fill(24, 12, 0xFFFFFF));
		write("/1.png", fill(240, 208, 0x304020));
		// Portraits for the same ids as the field sprite sets r0..r3 and r10..r13; id 10 gives
		// 0xE0C0A0 - 0x646400 = 0x7C5CA0.
		for (int id : new int[] { 0, 1, 2, 3, 10, 11, 12, 13 }) {
			write("/r" + id + ".png", fill(40, 40, 0xE0C0A0 - id * 0x0A0A00));
		}
		for (int gfx : new int[] { 20, 21 }) {
			write("/sprite/m" + gfx + ".png", fill(24, 24, 0x802020 + gfx));
		}
	}

	// ---- sprite sets ----

	/** One sprite: its name, frame count, size, offset from the anchor and fill. */
	static Object[] sp(String name, int frames, int w, int h, int dx, int dy, int rgb) {
		// set and row read the array by position: 0 name, 1 frames, 2 w, 3 h, 4 dx, 5 dy, 6 rgb.
		return new Object[] { name, frames, w, h, dx, dy, rgb };
	}

	/**
	 * /sprite/<set>.dat and /sprite/<set>.bin: every sprite is one rectangle of its own colour in
	 * the set's image, each frame one part with no transform.
	 */
	static void set(String set, Object[]... sprites) throws IOException {
		// Lays the sprites out in rows 256 pixels wide, each row as tall as its tallest sprite.
		// For "title", list0 and list1 sit at x 0 and 100 on y 0. list2 would end at 300, so it
		// wraps to (0, 16), and list4 wraps to (0, 32). listleft, listright and the 120-wide list
		// then fit at x 100, 108 and 116 of that row, making the image 32 + 20 = 52 pixels high.
		int[][] at = new int[sprites.length][];
		int x = 0, y = 0, rowH = 0;
		for (int i = 0; i < sprites.length; i++) {
			int w = (Integer) sprites[i][2], h = (Integer) sprites[i][3];
			if (x + w > 256) {
				x = 0;
				y += rowH;
				rowH = 0;
			}
			at[i] = new int[] { x, y, w, h, (Integer) sprites[i][6] };
			x += w;
			rowH = Math.max(rowH, h);
		}
		// The image height is the last row's top plus its height.
		byte[] image = png(256, y + rowH, at);
		write("/sprite/" + set + ".bin", bytes(d -> {
			// .bin holds a sprite count, then per sprite a zero byte, height, width, x and y, each
			// as one byte, followed by the PNG bytes.
			d.writeByte(sprites.length);
			for (int[] r : at) {
				d.writeByte(0);
				d.writeByte(r[3]);
				d.writeByte(r[2]);
				d.writeByte(r[0]);
				d.writeByte(r[1]);
			}
			d.write(image);
		}));
		// .dat holds two fixed bytes and the set name, then one part per sprite pointing at that
		// sprite's rectangle with its anchor offset. An animation table follows, giving each
		// sprite its name, its frame count and, for each frame, its own part index, so every frame
		// shows the same rectangle.
		write("/sprite/" + set + ".dat", bytes(d -> {
			d.writeByte(1);
			d.writeByte(0);
			d.writeUTF(set);
			d.writeByte(sprites.length);
			for (int i = 0; i < sprites.length; i++) {
				d.writeByte(i);
				d.writeInt(0);
				d.writeByte(1);
				d.writeByte(0);
				d.writeByte(i);
				// Negative offsets are stored as two's-complement bytes, for example -8 as 0xF8.
				d.writeByte((Integer) sprites[i][4]);
				d.writeByte((Integer) sprites[i][5]);
				// -1 is written as the byte 0xFF.
				d.writeByte(-1);
			}
			d.writeByte(sprites.length);
			for (int i = 0; i < sprites.length; i++) {
				d.writeUTF((String) sprites[i][0]);
				int frames = (Integer) sprites[i][1];
				d.writeByte(frames);
				for (int f = 0; f < frames; f++) {
					d.writeByte(i);
				}
			}
		}));
	}

	/** Sprites prefix0..prefix(n-1), all alike but for a shade. */
	static Object[][] row(String prefix, int n, int frames, int w, int h, int dx, int dy, int rgb) {
		// Each sprite adds i * 0x101010 to the base colour; for warface, entry 1 is 0xC08060 +
		// 0x101010 = 0xD09070.
		Object[][] r = new Object[n][];
		for (int i = 0; i < n; i++) {
			r[i] = sp(prefix + i, frames, w, h, dx, dy, rgb + i * 0x101010);
		}
		return r;
	}

	/**
	 * Keeps the given order, which fixes each sprite's index and so its rectangle and part number
	 * in set.
	 */
	static Object[][] join(Object[][]... parts) {
		List<Object[]> all = new ArrayList<>();
		for (Object[][] p : parts) {
			for (Object[] s : p) {
				all.add(s);
			}
		}
		return all.toArray(new Object[0][]);
	}

	static void sprites() throws IOException {
		set("title", join(row("list", 5, 1, 100, 16, 0, 0, 0x806040), new Object[][] {
				sp("listleft", 1, 8, 20, 0, 0, 0x604020), sp("listright", 1, 8, 20, 0, 0, 0x604020),
				sp("list", 1, 120, 20, 0, 0, 0x402010) }));
		set("arrowup", sp("arrowup", 2, 8, 6, -4, -6, 0xFFFF00));
		set("arrowdown", sp("arrowdown", 2, 8, 6, -4, 0, 0xFFFF00));
		set("warinfo", join(new Object[][] { sp("warinfoleft", 1, 6, 6, 0, 0, 0x664706),
				sp("warinforight", 1, 6, 6, 0, 0, 0x664706), sp("warinfogroove", 1, 40, 4, 0, 0, 0x202020),
				sp("warinfohp", 1, 10, 7, 0, 0, 0xFF4040), sp("warinfomp", 1, 10, 7, 0, 0, 0x4040FF),
				sp("warinfoht", 1, 10, 7, 0, 0, 0xFFFF40), sp("warinfomid", 1, 60, 4, 0, 0, 0x806040) },
				row("warface", 4, 1, 24, 24, 0, 0, 0xC08060)));
		set("sysface", row("face", 4, 1, 32, 32, 0, 0, 0xD0A080));
		set("sysatt", row("att", 4, 1, 12, 8, 0, 0, 0x8080FF));
		set("sysitem", row("item", 8, 1, 32, 16, 0, 0, 0x608040));
		set("faces", row("f", 4, 4, 12, 12, -6, -12, 0xFFFFFF));
		set("spbar", join(new Object[][] { sp("spbarleft", 1, 4, 8, 0, 0, 0x808080),
				sp("spbarright", 1, 4, 8, 0, 0, 0x808080), sp("spbarmid", 1, 100, 8, 0, 0, 0x404040),
				sp("spbaryellow", 1, 4, 8, 0, 0, 0xFFFF00) }, row("icon", 5, 1, 8, 8, 0, 0, 0x40C040)));
		set("cursor", sp("cursor", 2, 8, 8, -4, -40, 0xFFFFFF));
		set("warmenu", join(new Object[][] { sp("warmenu", 1, 64, 64, 0, 0, 0x402010) },
				row("image", 5, 2, 22, 22, 0, 0, 0xC08040)));
		// Builds sets r0..r3 and r10..r13, skipping 4..9; gfx 10 is coloured 0x2040A0 + 0x780000 =
		// 0x9840A0.
		for (int gfx = 0; gfx <= 13; gfx++) {
			if (gfx > 3 && gfx < 10) {
				continue;
			}
			// field: 0..3 standing up, down, left, right; 4..7 walking
			set("r" + gfx, row("r" + gfx + "_", 8, 2, 16, 20, -8, -20, 0x2040A0 + gfx * 0x0C0000));
		}
		// The ar_ sets reuse the names r<gfx>_0..r<gfx>_10 with larger cells and three frames
		// each.
		for (int gfx = 0; gfx <= 3; gfx++) {
			set("ar_" + gfx, row("r" + gfx + "_", 11, 3, 24, 32, -12, -32, 0x2040A0 + gfx * 0x0C0000));
		}
		// Ids 2..5 and 103..106 are the skill ids written to s.dat.
		for (int id : new int[] { 2, 3, 4, 5, 103, 104, 105, 106, 100, 101, 102 }) {
			set("ef" + id, sp("ef" + id + "_0", 4, 24, 24, -12, -24, 0xFFE080));
		}
	}

	// ---- tables ----

	static void items() throws IOException {
		Object[][] items = {
				// id, name, kind, price, class, level, text, effect, hp, mp, atk, mag, def, spd, str, con, int, speed, drop%
				{ 1, "金创药", 0, 20, 0, 1, "恢复50点生命", 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60 },
				{ 2, "回气丹", 0, 30, 0, 1, "恢复30点内力", 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 40 },
				{ 3, "还魂丹", 0, 100, 0, 1, "复活倒下的同伴", 5, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10 },
				{ 4, "解毒散", 0, 40, 0, 1, "解除异常状态", 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20 },
				{ 10, "铁剑", 1, 80, 0, 1, "普通的铁剑", 0, 0, 0, 8, 0, 0, 0, 1, 0, 0, 0, 10 },
				{ 11, "青锋剑", 1, 300, 1, 5, "锋利的宝剑", 0, 0, 0, 20, 0, 0, 0, 2, 0, 0, 0, 5 },
				{ 20, "布衣", 2, 60, 0, 1, "普通的衣服", 0, 20, 0, 0, 0, 3, 0, 0, 1, 0, 0, 10 },
				{ 21, "铁甲", 2, 200, 3, 1, "厚重的铠甲", 0, 40, 0, 0, 0, 8, 0, 0, 2, 0, 0, 5 },
				{ 30, "玉佩", 3, 150, 0, 1, "提升内力", 0, 0, 20, 0, 5, 0, 2, 0, 0, 1, 0, 5 },
				{ 40, "信物", 4, 0, 0, 1, "老者的信物", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 50, "兽皮", 5, 10, 0, 1, "可以卖钱", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50 },
				{ 100, "金币", 5, 0, 0, 1, "两万游戏币", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 101, "避邪戒指", 3, 0, 0, 1, "佩戴后不再遇敌", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		write("/i.dat", bytes(d -> {
			// The item count is one byte, as are the ids, which are all below 256.
			d.writeByte(items.length);
			for (Object[] it : items) {
				d.writeByte((Integer) it[0]);
				d.writeUTF((String) it[1]);
				d.writeByte((Integer) it[2]);
				// A fixed zero byte between kind and price.
				d.writeByte(0);
				d.writeShort((Integer) it[3]);
				d.writeByte((Integer) it[4]);
				d.writeByte((Integer) it[5]);
				d.writeUTF((String) it[6]);
				d.writeByte((Integer) it[7]);
				// Columns 8 to 17, hp through speed, are written as shorts.
				for (int i = 8; i <= 17; i++) {
					d.writeShort((Integer) it[i]);
				}
				d.writeByte(0);
				// The drop chance sits between two fixed zero bytes.
				d.writeByte((Integer) it[18]);
				d.writeByte(0);
			}
		}));
	}

	/** A ByteCodec table: u2 count, then UTF key, u1 field count, UTF fields. */
	static byte[] table(String[][] rows) throws IOException {
		// ByteCodec reads this back: the key is r[0] and is not counted, so readFields("2")
		// returns the other 14 fields, starting with "回春术".
		return bytes(d -> {
			d.writeShort(rows.length);
			for (String[] r : rows) {
				d.writeUTF(r[0]);
				d.writeByte(r.length - 1);
				for (int i = 1; i < r.length; i++) {
					d.writeUTF(r[i]);
				}
			}
		});
	}

	static void skills() throws IOException {
		// id, title, text, anim, hit bonus, power, mp, has effect, impact frame, screen effect,
		// side (0 foes, 1 own), drain, area/status, seconds, flags
		write("/s.dat", table(new String[][] {
				{ "1", "攻击", "普通攻击", "1", "10", "5", "0", "0", "0", "0", "0", "0", "0", "0", "0" },
				{ "2", "回春术", "恢复同伴生命", "0", "100", "40", "8", "1", "-1", "0", "1", "0", "0", "0", "0" },
				{ "3", "毒雾", "使敌人中毒", "0", "20", "4", "6", "1", "-1", "1", "0", "5", "1", "6", "0" },
				{ "4", "烈火诀", "火焰攻击全体", "0", "15", "12", "10", "1", "-1", "3", "0", "0", "2", "0", "0" },
				{ "5", "群疗术", "恢复全体同伴生命", "0", "100", "30", "12", "1", "-1", "0", "1", "0", "1", "0", "0" },
				{ "103", "心剑", "玄宕的绝技", "1", "30", "40", "0", "1", "-1", "2", "0", "0", "0", "0", "0" },
				{ "104", "游龙", "游龙绝的绝技", "1", "30", "40", "0", "1", "-1", "2", "0", "0", "0", "0", "0" },
				{ "105", "花雨", "花倩的绝技", "0", "30", "35", "0", "1", "-1", "1", "0", "0", "0", "0", "0" },
				{ "106", "邪王", "邪人王的绝技", "1", "30", "45", "0", "1", "-1", "2", "0", "0", "0", "0", "0" } }));
	}

	static void units() throws IOException {
		// key, name, gfx, tier, hp, mp, atk, mag, def, mdef, speed, exp, drops x3, skills x3
		write("/m.dat", table(new String[][] {
				{ "20", "山贼", "20", "0", "40", "0", "8", "0", "3", "2", "60", "30", "1", "50", "0", "1", "0", "0" },
				{ "21", "野狼", "21", "0", "20", "0", "5", "0", "1", "1", "50", "12", "50", "0", "0", "1", "0", "0" } }));
	}

	static void wars() throws IOException {
		// war, background, music, enemies, can escape, units
		int[][] wars = { { 1, 1, 3, 1, 0, 20, 0, 0 }, { 2, 1, 3, 2, 1, 21, 21, 0 } };
		write("/w.dat", bytes(d -> {
			d.writeByte(wars.length);
			for (int[] w : wars) {
				for (int b : w) {
					d.writeByte(b);
				}
			}
		}));
	}

	static void roles() throws IOException {
		// Writes r0.dat to r3.dat: a level count of 40, then six bytes per level, 241 bytes in
		// all.
		for (int id = 0; id <= 3; id++) {
			// A per-iteration copy, because the lambda cannot capture the changing loop variable
			// id.
			int role = id;
			write("/r" + id + ".dat", bytes(d -> {
				d.writeByte(40);
				for (int level = 1; level <= 40; level++) {
					// tier, str, con, int, speed, skill learned
					int skill = level == 1 ? (role == 2 ? 2 : role == 3 ? 5 : 0) : level == 3 ? 3 + (role & 1) : 0;
					if (level == 1) {
						// Only the level-1 row carries tier 1, for role 2, and the larger base
						// values 6, 8, 4 and 60; every later row is 0, 2, 2, 1, 1.
						d.write(new byte[] { (byte) (role == 2 ? 1 : 0), 6, 8, 4, 60, (byte) skill });
					} else {
						d.write(new byte[] { 0, 2, 2, 1, 1, (byte) skill });
					}
				}
			}));
		}
	}

	// ---- maps and scripts ----

	static final int GRASS = 0, WALL = 0x81, PATH = 2, CHEST = 0x83, WATER = 0x84, DOOR = 6;

	/** /map/<id>.me: w x h cells, the tile sheet t0, the water animation. */
	static void map(int id, byte[][] cells) throws IOException {
		// The header stores width - 1 and height - 1 as single bytes, so a side can be at most 256
		// cells. A 21 × 10 room writes 20 and 9.
		write("/map/" + id + ".me", bytes(d -> {
			d.writeByte(0);
			d.writeByte(cells[0].length - 1);
			d.writeByte(cells.length - 1);
			d.writeShort(0);
			d.writeByte(1);
			// 7 tiles of 16 × 16 named "t0", which matches the 112-pixel-wide sheet written in
			// images().
			d.writeByte(7);
			d.writeByte(16);
			d.writeByte(16);
			d.writeUTF("t0");
			d.writeByte(1);
			d.writeByte(4);
			d.writeByte(2);
			// Cells follow one byte each, row by row from the top, as the [y][x] array holds them.
			for (byte[] row : cells) {
				d.write(row);
			}
		}));
	}

	static byte[][] room(int w, int h) {
		// The cells are indexed [y][x]: h rows of w bytes each.
		byte[][] cells = new byte[h][w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The outer ring becomes wall and the inside grass; the cast turns WALL, 0x81,
				// into the byte -127.
				cells[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? WALL : GRASS);
			}
		}
		return cells;
	}

	// script ops: argument writers
	static byte[] B(int v) {
		// Keeps only the low 8 bits, so B(-1) is 0xFF.
		return new byte[] { (byte) v };
	}

	static byte[] S(int v) {
		// Big-endian two bytes, as writeShort would write them; S(300) gives 0x01 0x2C.
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	/**
	 * Big-endian four bytes, as writeInt would write them; I(1) gives 00 00 00 01.
	 */
	static byte[] I(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static byte[] Z(boolean v) {
		return B(v ? 1 : 0);
	}

	/**
	 * A two-byte length followed by modified UTF-8, the same form as DataOutputStream.writeUTF.
	 */
	static byte[] U(String s) throws IOException {
		return bytes(d -> d.writeUTF(s));
	}

	/**
	 * The code byte is followed directly by its arguments with no length, so each code needs a
	 * fixed argument layout.
	 */
	static byte[] op(int code, byte[]... args) throws IOException {
		return bytes(d -> {
			d.writeByte(code);
			for (byte[] a : args) {
				d.write(a);
			}
		});
	}

	/** An event: trigger, its conditions and its actions. */
	static byte[] event(int trigger, byte[][] conds, byte[]... acts) throws IOException {
		// The body is built first so that its length can go in front of it.
		byte[] body = bytes(d -> {
			d.writeByte(conds.length);
			for (byte[] c : conds) {
				d.write(c);
			}
			d.writeByte(acts.length);
			for (byte[] a : acts) {
				d.write(a);
			}
		});
		// Each event is stored as a trigger byte, a u2 body length and the body, which holds the
		// condition count, the conditions, the action count and the actions.
		return bytes(d -> {
			d.writeByte(trigger);
			d.writeShort(body.length);
			d.write(body);
		});
	}

	/**
	 * Only wraps its arguments into an array, which keeps the conditions apart from the varargs
	 * actions in event().
	 */
	static byte[][] when(byte[]... conds) {
		return conds;
	}

	static void script(int map, byte[]... events) throws IOException {
		// A u2 event count followed by the events back to back, in the order given.
		write("/map/s" + map + ".dat", bytes(d -> {
			d.writeShort(events.length);
			for (byte[] e : events) {
				d.write(e);
			}
		}));
	}

	// op codes, as MapLoader reads them
	static byte[] heroAt(int x, int y) throws IOException { return op(0x01, B(x), B(y)); }
	static byte[] target(int id) throws IOException { return op(0x02, B(id)); }
	static byte[] flagIs(int f, int v) throws IOException { return op(0x04, B(f), B(v)); }
	static byte[] member(int id) throws IOException { return op(0x05, B(id)); }
	static byte[] flagBelow(int f, int v) throws IOException { return op(0x08, B(f), B(v)); }
	static byte[] flagAbove(int f, int v) throws IOException { return op(0x09, B(f), B(v)); }
	/**
	 * The count is a short here, while most other arguments are bytes.
	 */
	static byte[] reward(int x, int y, int kind, int item, int n) throws IOException { return op(0x0A, B(x), B(y), B(kind), B(item), S(n)); }
	static byte[] setFlag(int f, int v) throws IOException { return op(0x13, B(f), B(v)); }
	/**
	 * x and y are four-byte ints, unlike the one-byte coordinates the other ops use.
	 */
	static byte[] goMap(int map, int x, int y, int dir) throws IOException { return op(0x21, B(map), I(x), I(y), B(dir)); }
	/**
	 * Fields in order: name, a four-byte id, gfx, x, y, dir, a wander flag and a face, where -1 is
	 * written as 0xFF.
	 */
	static byte[] spawn(String name, int id, int gfx, int x, int y, int dir, boolean wander, int face) throws IOException {
		return op(0x23, U(name), I(id), B(gfx), B(x), B(y), B(dir), Z(wander), B(face));
	}
	static byte[] zone(int slot, int war) throws IOException { return op(0x24, B(slot), B(war)); }
	/**
	 * The id is four bytes and is followed by the text and a trailing zero byte.
	 */
	static byte[] say(int id, String text) throws IOException { return op(0x25, I(id), U(text), B(0)); }
	static byte[] release() throws IOException { return op(0x26); }
	static byte[] ware(int item) throws IOException { return op(0x27, B(item)); }
	static byte[] shop() throws IOException { return op(0x28); }
	static byte[] join(String text, int id) throws IOException { return op(0x2A, U(text), B(id)); }
	static byte[] war(int id) throws IOException { return op(0x35, S(id)); }
	static byte[] items(int item, int n) throws IOException { return op(0x36, B(item), B(n)); }
	static byte[] gold(int n) throws IOException { return op(0x37, I(n)); }
	static byte[] stageName(String s) throws IOException { return op(0x38, U(s)); }
	static byte[] leave(int id) throws IOException { return op(0x3A, B(id)); }
	static byte[] choice(int f, int base, String hint, String opts) throws IOException { return op(0x3B, B(f), B(base), U(hint), U(opts)); }
	static byte[] place(int id, int x, int y) throws IOException { return op(0x46, B(id), B(x), B(y)); }
	/**
	 * The track byte is followed by -1, written as 0xFF.
	 */
	static byte[] music(int track) throws IOException { return op(0x47, B(track), B(-1)); }

	/**
	 * Map 100, the opening: GameScreen starts a new game there with the camera fixed at the origin
	 * and the hero made at (20, 0), so the map is 21 cells wide and its room fills the one screen
	 * the camera shows. The script places the hero, names the room (which reveals it), has him
	 * speak and sends him on to the village.
	 * Map 2, the village: four people, a chest, a pond and a door east to map 1. Map 1, the wilds:
	 * random battles, and a door back.
	 */
	static void maps() throws IOException {
		// Columns 10 to 20 are walled, which leaves the open floor at x 1..9 and y 1..8.
		byte[][] opening = room(21, 10);
		for (int y = 0; y < 10; y++) {
			for (int x = 10; x < 21; x++) {
				opening[y][x] = (byte) WALL;
			}
		}
		map(100, opening);
		// Trigger 0 with no conditions; the hero is sent to (5, 7) in the village, which lies on
		// its path row.
		script(100, event(0, when(), place(0, 5, 5), stageName("家"), say(0, "天亮了，该出门闯荡了。"),
				goMap(2, 5, 7, 1)));
		byte[][] village = room(24, 14);
		// The chest sits at x 2, y 2, the cell that the reward condition below names.
		village[2][2] = (byte) CHEST;
		village[10][3] = village[10][4] = (byte) WATER;
		// WATER + 1 is 0x85, the second water frame, so the pond's rows 10 and 11 use different
		// frames.
		village[11][3] = village[11][4] = (byte) (WATER + 1);
		// The path runs along row 7 from x 1 to 22, and the door replaces the east wall at (23,
		// 7).
		for (int x = 1; x < 23; x++) {
			village[7][x] = PATH;
		}
		// Standing on this door cell matches heroAt(23, 7), which sends the hero to (1, 5) in the
		// wilds.
		village[7][23] = DOOR;
		// a fenced yard where a villager wanders
		for (int x = 16; x < 23; x++) {
			// Row 8 from x 16 to 22 and column 16 from y 9 to 12 enclose the yard where villager
			// 14 spawns at (19, 10) with wander set.
			village[8][x] = (byte) WALL;
		}
		for (int y = 9; y < 13; y++) {
			village[y][16] = (byte) WALL;
		}
		map(2, village);
		// Target 10's events are told apart by flag 10 being 0, 1 or 2, with a final one that
		// tests no flag. setFlag(11, 1) and setFlag(13, 1) sit among the conditions, next to the
		// tests of those same flags for 0.
		script(2,
				event(0, when(), music(1), spawn("老者", 10, 10, 6, 3, 1, false, 10),
						spawn("商人", 11, 11, 9, 3, 1, false, 11), spawn("游龙绝", 12, 12, 12, 9, 1, false, 12),
						spawn("村民", 14, 10, 19, 10, 1, true, -1),
						spawn("山贼", 13, 13, 16, 4, 1, false, 13), stageName("青石村")),
				event(2, when(heroAt(23, 7)), goMap(1, 1, 5, 3)),
				event(1, when(reward(2, 2, 1, 1, 3))),
				event(1, when(target(10), flagIs(10, 0)), say(10, "年轻人，你要去山外闯荡吗？"),
						choice(10, 0, "去闯荡吗？", "去#不去"), release()),
				event(1, when(target(10), flagIs(10, 1), flagIs(11, 0), setFlag(11, 1)),
						say(10, "好志气！这些盘缠你拿着。"), gold(100), items(1, 2), release()),
				event(1, when(target(10), flagIs(10, 2)), say(10, "那就在村里好好歇着吧。"), op(0x29, B(10), B(0)), release()),
				event(1, when(target(10)), say(10, "路上小心。"), release()),
				event(1, when(target(11)), say(11, "客官看看货吧。"), ware(1), ware(2), ware(10), ware(20), shop()),
				event(1, when(target(12), member(1)), leave(1), release()),
				event(1, when(target(12)), say(12, "我跟你一起走吧。"), join("游龙绝加入了队伍!", 1), release()),
				event(1, when(target(13), flagIs(13, 0), setFlag(13, 1)), say(13, "此山是我开！"), release(), war(1)),
				event(1, when(target(13)), say(13, "好汉饶命。"), release()));
		// The path runs along row 5 from x 0 to 28, ending at the door in the west wall.
		byte[][] wilds = room(30, 30);
		for (int x = 0; x < 29; x++) {
			wilds[5][x] = PATH;
		}
		wilds[5][0] = DOOR;
		// A single wall cell at x 8, y 12.
		wilds[12][8] = (byte) WALL;
		map(1, wilds);
		// All four zone slots get war 2, and the door at (0, 5) returns the hero to (22, 7), the
		// village path cell next to its door.
		script(1,
				event(0, when(), music(2), zone(0, 2), zone(1, 2), zone(2, 2), zone(3, 2), stageName("荒野")),
				event(2, when(heroAt(0, 5)), goMap(2, 22, 7, 2)));
	}
}

/*
 * The data maker: writes every resource that GameCanvas loads into the folder given as its
 * argument (the build's target/classes). Run by Maven before packaging, or alone with
 *   java -cp <org.tukaani:xz jar> src/data/DataMaker.java <folder>
 *
 * All art and sound here are PLACEHOLDERS: pictures are flat-coloured shapes, text is drawn from
 * the DejaVu fonts (fonts-dejavu-core), and the music and effects are a few plain MIDI notes.
 *
 * The object records follow the layout documented at the top of Sprite2: 0 type, 1 flags,
 * 2 x, 3 y, 4 depth, 5 default action, 6-9 spawn rect, 10 on extra words.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class DataMaker {
	static final String GLYPH_ORDER = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$";
	static final String IGP_GLYPH_ORDER = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00d3\u00cd\u00c9\u00da\u00c4\u00d6\u00dc\u00c0\u00d2\u00cc\u00c8\u00d9\u00a1\u00bf\u00df\u00c7\u00d1\u00c2\u00ca\u00ce\u00d4\u00db\u00cb\u00cf\u00c3";
	static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
	static File out;

	/** Table 0: the UI strings, by the index GameCanvas reads. */
	static final String[] UI = {
		"New game", "Select level", "Versus", "Options", "Credits", "Help", "Exit", "Sound:", "Music:", "Resume",
		"Main menu", "Restart", "Restart the level?", "", "", "Easy", "Hard", "", "", "Select",
		"", "Back", "Yes", "", "No", "Next", "Change", "Skip",
		"Placeholder art|and sound|made by the data maker",
		"Loading the game|Please wait",
		"Do you want sound?",
		"CREDITS||Game code|from the first commit||Art and sound|placeholders made|by the data maker||Played in|MicroEmulator||VERSION |Thanks for playing!",
		"Loading", "Exit the game?", "Quit to the main menu?", "You have no health left!", "",
		"Play versus again?", "Continue from the last checkpoint?", "Continues left",
		"No continues left: the level starts again.", "Press any key", "The last level", "Score", "Level", "",
		"Level complete", "Continues", "Damage", "Enemies", "Gems", "Coins", "Time", "Total",
		"Time is up", "Enemies", "Chains", "Coins", "Time",
		"HOW TO PLAY||Arrows or 2 4 6 8: move|Tap a direction twice: run|Fire or 5: pick up a crate|and put it down again||Collect the coins and the gems.|Touch the star for power,|then beat the enemies.|A flag keeps your place.|Find the door to finish.",
		"ENEMIES||They wander, and they chase|you when they see you.|Each touch costs health.|At no health you may go on|from the last flag.||On Hard you have three|continues, then the level|starts again.",
		"VERSUS AND KEYS||Versus: beat all the enemies|you can before the time is up.|Quick beats make chains.|Each hit costs time.||Left soft key: pause menu|Right soft key: next message|Fire in a scene: skip it",
		"Power up!", "Checkpoint", "Ouch!", "", "", "", "More games",
		"PRESS 5|TO GET IT", "VISIT", "MORE GAMES", "FROM THE", "DEVELOPERS",
		"A PLACEHOLDER PAGE FOR THE FIRST GAME", "A PLACEHOLDER PAGE FOR THE SECOND GAME",
		"A PLACEHOLDER PAGE FOR THE THIRD GAME", "THE ACTION PAGE", "NEW", "GAMES OF EVERY KIND",
		"IN ONE PLACE", "PLACEHOLDER" };

	/** Tables 1-2: block messages of levels 0 and 1; tables 3-4: the stories after them. */
	static final String[][] TABLES = {
		{ "Welcome! Walk with the arrow keys and pick up the coins.",
			"Touch the star for power, beat the enemies, then find the door." },
		{ "It is night now. Any key but down skips this scene.", "The door is far to the right." },
		{ "The first part is done. This picture is a hint for the next one.",
			"The enemies have heard of you, and there are more of them now.",
			"Keep an eye on your health and use the flags." },
		{ "You found the last door!", "Thanks for playing. Try versus mode next." } };

	/**
	 * Maps: # wall, H hero, c coin, g gem, p power, x crate, t trigger, e enemy, k checkpoint, E exit.
	 * Each is at least 13 x 14 tiles, the view below the HUD, so the camera never leaves the map.
	 */
	static final String[][] MAPS = {
		{ "##############################",
			"#..........#........#........#",
			"#..........#....g...#.....E..#",
			"#..........#........#........#",
			"#..........#...x....#........#",
			"#..........#........#........#",
			"#..........#........#....e...#",
			"#H.cccc..t.#...e....####..####",
			"#...........................c#",
			"#.p.........................c#",
			"#..........#.....k.......e...#",
			"#..........#.................#",
			"#..........#######...........#",
			"#......e.c.......#....g......#",
			"#........c.......#...........#",
			"##############################" },
		{ "##############################",
			"#.........#...........c.....E#",
			"#....e....#.....e.....c......#",
			"#..cc.....#..........#####...#",
			"#.........#..x.......#.......#",
			"#.........#..........#...e...#",
			"#.........#....k.....#.......#",
			"#.........#..........#.......#",
			"#H.t...........g.....#.......#",
			"#......................p.....#",
			"#..p......#..........#.......#",
			"#####.....#####..#####...e...#",
			"#.........#..........#.......#",
			"#..e......#...c..c...#...g...#",
			"#.........#..........#.......#",
			"#.........#....e.............#",
			"#...c.....#..................#",
			"##############################" },
		{ "####################",
			"#c.......e........c#",
			"#..e..........e....#",
			"#......####........#",
			"#..p...........p...#",
			"#.......c..c.......#",
			"#...e....H.....e...#",
			"#.......c..c.......#",
			"#..p...........p...#",
			"#........####......#",
			"#..e...........e...#",
			"#c.......e........c#",
			"#..................#",
			"####################" } };

	/** Level flags, fast and slow time (seconds), block kind of the trigger, string table, story. */
	static final int[][] LEVELS = { { 0, 60, 180, 0, 1, 0 }, { 0x80, 90, 240, 3, 2, 1 }, { 0, 20, 40, 0, -1, -1 } };

	/** Per type id: typeResources, objectTypeParams, objectTypeFlags. */
	static final byte[] TILE_IDS = new byte[40], PARAMS = new byte[40], TYPE_FLAGS = new byte[40];

	public static void main(String[] args) throws Exception {
		out = new File(args[0]);
		out.mkdirs();
		java.util.Arrays.fill(TILE_IDS, (byte) 6);
		type(0, 0, 4, 0x50); // hero: speed
		type(1, 6, 1, 0); // coin: coins
		type(2, 6, 0, 0); // gem
		type(3, 6, 12, 0); // power: tens of ticks
		type(5, 7, 0, 0x30); // crate
		type(10, 1, 0, 0); // HUD
		type(11, 4, 2, 0x50); // enemy: speed, damage / 5
		type(20, 2, 0, 0); // loading
		type(35, 5, 0, 0); // checkpoint
		type(39, 3, 0, 0); // level title
		strings();
		config();
		art();
		levels();
		fonts();
		pictures();
		sounds();
	}

	static void type(int id, int resource, int param, int flags) {
		TILE_IDS[id] = (byte) resource;
		PARAMS[id] = (byte) param;
		TYPE_FLAGS[id] = (byte) flags;
	}

	// ---------------------------------------------------------------- containers

	static class Buf extends DataOutputStream {
		Buf() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		void shorts(int... v) throws IOException {
			for(int x : v) {
				writeShort(x);
			}
		}
	}

	/** Short count, then count int end offsets from the byte after the index, then the entries. */
	static byte[] indexed(List<byte[]> entries) throws IOException {
		Buf b = new Buf();
		b.writeShort(entries.size());
		int end = 0;
		for(byte[] e : entries) {
			b.writeInt(end += e.length);
		}
		for(byte[] e : entries) {
			b.write(e);
		}
		return b.bytes();
	}

	static void write(String name, byte[] data) throws IOException {
		try(OutputStream o = new FileOutputStream(new File(out, name))) {
			o.write(data);
		}
	}

	/** The classic .lzma form with the real size, which openStream reads in one 70000-byte go. */
	static void lzma(String name, byte[] data) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try(LZMAOutputStream z = new LZMAOutputStream(packed, new LZMA2Options(), data.length)) {
			z.write(data);
		}
		if(packed.size() > 70000) {
			throw new IOException(name + " packs to more than 70000 bytes");
		}
		write(name, packed.toByteArray());
	}

	// ---------------------------------------------------------------- strings and tables

	static byte[] table(String[] strings) throws IOException {
		Buf b = new Buf();
		b.writeShort(strings.length);
		for(String s : strings) {
			b.writeUTF(s);
		}
		return b.bytes();
	}

	static void strings() throws IOException {
		List<byte[]> t = new ArrayList<>();
		t.add(table(UI));
		for(String[] s : TABLES) {
			t.add(table(s));
		}
		lzma("t", indexed(t));
		// Stories: string table, pair count, (mode, string) pairs. Mode 0 pages need the hint
		// image, which only the story after level 0 has.
		List<byte[]> st = new ArrayList<>();
		st.add(new byte[] { 3, 0, 3, 0, 0, 1, 1, 2, 2 });
		st.add(new byte[] { 4, 0, 2, 1, 0, 2, 1 });
		lzma("st", indexed(st));
	}

	static void config() throws IOException {
		Buf b = new Buf();
		b.writeByte(8); // resources; 7 is level-only (the crate)
		b.writeByte(7);
		b.writeByte(MAPS.length);
		for(int i = 0; i < MAPS.length; i++) {
			b.writeByte(i);
		}
		for(String[] map : MAPS) {
			b.writeInt(String.join("", map).indexOf('x') >= 0 ? 0xff : 0x7f);
		}
		b.writeByte(40);
		b.write(TILE_IDS);
		b.write(PARAMS);
		b.write(TYPE_FLAGS);
		for(int k = 0; k <= 32; k++) {
			b.writeShort((int) Math.round(4096 * Math.tan(Math.toRadians(k * 45.0 / 32))));
		}
		for(int k = 0; k <= 64; k++) {
			b.writeShort((int) Math.round(4096 * Math.sin(Math.toRadians(k * 90.0 / 64))));
		}
		for(int k = 0; k <= 64; k++) {
			b.writeShort((int) Math.round(4096 * Math.cos(Math.toRadians(k * 90.0 / 64))));
		}
		lzma("c", b.bytes());
	}

	// ---------------------------------------------------------------- pictures

	/** An 8-bit palette picture; index 0 is transparent. */
	static class Pic {
		final int w, h;
		final byte[] px;

		Pic(int w, int h) {
			this.w = w;
			this.h = h;
			px = new byte[w * h];
		}

		Pic fill(int x, int y, int fw, int fh, int c) {
			for(int j = y; j < y + fh; j++) {
				for(int i = x; i < x + fw; i++) {
					px[j * w + i] = (byte) c;
				}
			}
			return this;
		}

		/** Draws text centred on cx with its baseline at y, in colour c. */
		Pic text(String s, Font f, int cx, int y, int c) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = img.createGraphics();
			g.setFont(f);
			g.setColor(Color.WHITE);
			g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, y);
			for(int i = 0; i < px.length; i++) {
				if((img.getRaster().getSample(i % w, i / w, 0)) > 100) {
					px[i] = (byte) c;
				}
			}
			return this;
		}
	}

	/** A Sprite.load record: parts cut from one picture, frames of placed parts, boxes per pose. */
	static class Anim {
		final int image;
		final Pic pic;
		final List<int[]> parts = new ArrayList<>();
		final List<int[]> frames = new ArrayList<>();
		final List<int[]> layout = new ArrayList<>();
		final List<int[]> boxes = new ArrayList<>();
		int nextX, nextY, rowH;

		Anim(int image, int w, int h) {
			this.image = image;
			pic = new Pic(w, h);
		}

		/** Reserves a w x h part in the picture, filled with colour c; returns its index. */
		int part(int w, int h, int c) {
			if(nextX + w > pic.w) {
				nextX = 0;
				nextY += rowH;
				rowH = 0;
			}
			parts.add(new int[] { nextX, nextY, w, h });
			pic.fill(nextX, nextY, w, h, c);
			nextX += w;
			rowH = Math.max(rowH, h);
			return parts.size() - 1;
		}

		int[] at(int part) {
			return parts.get(part);
		}

		/** A frame of (part, dx, dy) triples, shown for ticks, then frame next. */
		void frame(int ticks, int next, int... placed) {
			frames.add(placed);
			layout.add(new int[] { ticks, next });
		}

		/** Hit box and collision box of a pose. */
		void pose(int... box) {
			boxes.add(box);
		}

		byte[] bytes() throws IOException {
			Buf b = new Buf();
			b.writeShort(image);
			b.writeShort(parts.size());
			for(int[] p : parts) {
				b.shorts(p);
			}
			b.writeShort(frames.size());
			for(int[] l : layout) {
				b.writeByte(l[0]);
				b.writeByte(l[1]);
			}
			int count = 0;
			for(int[] f : frames) {
				count += f.length / 3;
			}
			b.writeShort(count);
			for(int[] f : frames) {
				for(int i = 0; i < f.length; i += 3) {
					b.writeByte(f[i]);
					b.writeByte(0);
					b.writeShort(f[i + 1]);
					b.writeShort(f[i + 2]);
				}
			}
			for(int[] f : frames) {
				b.writeByte(f.length / 3);
			}
			for(int k = 4; k >= 0; k -= 4) {
				b.writeShort(boxes.size());
				for(int[] box : boxes) {
					b.shorts(box[k], box[k + 1], box[k + 2], box[k + 3]);
				}
			}
			b.writeShort(0); // groups
			b.writeByte(0); // anchors
			return b.bytes();
		}
	}

	/** An /ia or /ib entry: flag byte, 8 skipped bytes, header, palette, rows, then extra palettes. */
	static byte[] imageEntry(Pic p, int[][] palettes) throws IOException {
		Buf b = new Buf();
		b.writeByte(1);
		b.write(new byte[8]);
		int n = palettes[0].length;
		b.writeInt(8 << 26 | p.w << 17 | p.h << 8 | (n - 1));
		rgb(b, palettes[0]);
		for(int y = 0; y < p.h; y++) {
			b.writeByte(0);
			b.write(p.px, y * p.w, p.w);
		}
		if(palettes.length > 1) {
			b.write(new byte[16]);
			for(int i = 1; i < palettes.length; i++) {
				rgb(b, palettes[i]);
			}
		}
		return b.bytes();
	}

	static void rgb(Buf b, int[] pal) throws IOException {
		for(int c : pal) {
			b.writeByte(c >> 16);
			b.writeByte(c >> 8);
			b.writeByte(c);
		}
	}

	static final int BLACK = 0x101010, WHITE = 0xffffff;

	static void art() throws Exception {
		Font bold = font("DejaVuSans-Bold.ttf", 16);
		List<byte[]> ia = new ArrayList<>(), aa = new ArrayList<>();

		// 0 hero, palette 1 while he has the power
		Anim hero = new Anim(0, 64, 32);
		int body = hero.part(20, 18, 1), feet = hero.part(12, 7, 2), stride = hero.part(20, 7, 2), eye = hero.part(4, 4, 3);
		hero.frame(99, 0, body, -10, -13, feet, -6, 5, eye, 2, -9);
		hero.frame(3, 2, body, -10, -14, stride, -10, 5, eye, 2, -10);
		hero.frame(3, 1, body, -10, -13, feet, -6, 5, eye, 2, -9);
		for(int i = 0; i < 3; i++) {
			hero.pose(-10, -13, 10, 12, -8, -6, 8, 12);
		}
		add(ia, aa, hero, new int[] { 0, 0x3060d0, 0x203060, WHITE }, new int[] { 0, 0xf0c020, 0xa07010, WHITE });

		// 1 HUD: frames 1-2 face, 3-4 help bars, 6-7 story faces, 9 heart and coin, 10 base line,
		// 11-20 digits, 21 versus mark
		Anim hud = new Anim(1, 400, 140);
		int line = hud.part(352, 1, 4), bar = hud.part(352, 3, 5);
		int face = hud.part(24, 24, 1), blink = hud.part(24, 24, 1), faceA = hud.part(60, 60, 1), faceB = hud.part(48, 48, 7);
		for(int f : new int[] { face, blink, faceA, faceB }) {
			int[] r = hud.at(f);
			int s = r[2] / 6;
			hud.pic.fill(r[0] + s, r[1] + 2 * s, s, f == blink ? 1 : s, 3).fill(r[0] + 4 * s, r[1] + 2 * s, s, f == blink ? 1 : s, 3);
			hud.pic.fill(r[0] + 2 * s, r[1] + 4 * s, 2 * s, Math.max(1, s / 2), 3);
		}
		int heart = hud.part(12, 10, 6), coin = hud.part(12, 12, 2), vs = hud.part(20, 12, 6);
		hud.pic.text("VS", font("DejaVuSans-Bold.ttf", 10), hud.at(vs)[0] + 10, hud.at(vs)[1] + 10, 8);
		int[] digits = new int[10];
		for(int d = 0; d < 10; d++) {
			digits[d] = hud.part(13, 18, 5);
			hud.pic.text("" + d, bold, hud.at(digits[d])[0] + 6, hud.at(digits[d])[1] + 15, 8);
		}
		hud.frame(99, 0);
		hud.frame(99, 1, face, -170, 5);
		hud.frame(99, 2, blink, -170, 5);
		hud.frame(99, 3, bar, -176, 0);
		hud.frame(99, 4, bar, -176, 0);
		hud.frame(99, 5);
		hud.frame(99, 6, faceA, 0, 0);
		hud.frame(99, 7, faceB, 0, 0);
		hud.frame(99, 8);
		hud.frame(99, 9, heart, -98, 1, coin, 89, 11);
		hud.frame(99, 10, line, -176, 34);
		for(int d = 0; d < 10; d++) {
			hud.frame(99, 11 + d, digits[d], 104, 9);
		}
		hud.frame(99, 21, vs, 68, 0);
		hud.pose(0, 0, 0, 0, 0, 0, 0, 0);
		add(ia, aa, hud, new int[] { 0, 0xe0b080, 0xf0d020, BLACK, 0x808080, 0x303848, 0xe02020, 0x80c0f0, WHITE });

		// 2 loading: frame 0 a runner, 1-4 a turning square of dots; 4 palettes
		Anim load = new Anim(2, 64, 32);
		int runner = load.part(24, 32, 1), dot = load.part(10, 10, 2);
		load.pic.fill(load.at(runner)[0] + 14, load.at(runner)[1] + 6, 4, 4, 3);
		load.frame(99, 0, runner, -12, -16);
		int[][] spots = { { -15, -75 }, { 5, -75 }, { 5, -55 }, { -15, -55 } };
		for(int[] s : spots) {
			load.frame(99, load.frames.size(), dot, s[0], s[1]);
		}
		load.pose(0, 0, 0, 0, 0, 0, 0, 0);
		int[] cols = { 0x3060d0, 0x30b040, 0xe0a020, 0xd04040 };
		int[][] loadPals = new int[4][];
		for(int i = 0; i < 4; i++) {
			loadPals[i] = new int[] { 0, cols[i], cols[(i + 1) % 4], WHITE };
		}
		add(ia, aa, load, loadPals);

		// 3 level title card
		Anim title = new Anim(3, 240, 56);
		title.part(240, 56, 1);
		title.pic.fill(3, 3, 234, 50, 2).text("GET READY", font("DejaVuSans-Bold.ttf", 26), 120, 38, 3);
		title.frame(99, 0, 0, -120, -28);
		title.pose(0, 0, 0, 0, 0, 0, 0, 0);
		add(ia, aa, title, new int[] { 0, 0xf0c020, 0x203060, WHITE });

		// 4 enemy, palette 1 while the hero has the power
		Anim enemy = new Anim(4, 48, 24);
		int eb = enemy.part(22, 18, 1), ee = enemy.part(4, 4, 2);
		enemy.frame(4, 1, eb, -11, -9, ee, -7, -5, ee, 3, -5);
		enemy.frame(4, 0, eb, -11, -11, ee, -7, -7, ee, 3, -7);
		enemy.pose(-10, -9, 10, 9, -8, -6, 8, 9);
		add(ia, aa, enemy, new int[] { 0, 0xd03030, WHITE }, new int[] { 0, 0x4060f0, WHITE });

		// 5 checkpoint flag, palette 1 once used
		Anim flag = new Anim(5, 32, 28);
		int pole = flag.part(4, 28, 1), cloth = flag.part(16, 12, 2);
		flag.frame(99, 0, pole, -2, -14, cloth, 2, -14);
		flag.pose(-10, -14, 10, 14, 0, 0, 0, 0);
		add(ia, aa, flag, new int[] { 0, 0x909090, 0xd03030 }, new int[] { 0, 0x909090, 0x30c040 });

		// 6 items: 0-1 coin, 2 gem, 3 power star, 4 trigger sign, 5-6 power effect, 7 exit door
		Anim items = new Anim(6, 128, 64);
		int c1 = items.part(12, 12, 1), c2 = items.part(6, 12, 1), gem = items.part(12, 12, 2), star = items.part(16, 16, 3);
		int sign = items.part(16, 20, 4), door = items.part(24, 28, 5), h = items.part(36, 2, 6), v = items.part(2, 36, 6);
		items.pic.fill(items.at(sign)[0] + 3, items.at(sign)[1] + 4, 10, 2, 7).fill(items.at(door)[0] + 18, items.at(door)[1] + 14, 3, 3, 3);
		items.frame(5, 1, c1, -6, -6);
		items.frame(5, 0, c2, -3, -6);
		items.frame(99, 2, gem, -6, -6);
		items.frame(99, 3, star, -8, -8);
		items.frame(99, 4, sign, -8, -10);
		items.frame(2, 6, h, -18, -20, h, -18, 16, v, -20, -18, v, 18, -18);
		items.frame(2, 5, h, -18, -22, h, -18, 18, v, -22, -18, v, 20, -18);
		items.frame(99, 7, door, -12, -14);
		items.pose(-10, -10, 10, 10, 0, 0, 0, 0);
		add(ia, aa, items, new int[] { 0, 0xf0d020, 0x40e0e0, 0xf08020, 0x906030, 0x603010, 0xfff060, BLACK });

		// 7 crate, loaded only for the levels that hold one
		Anim crate = new Anim(7, 24, 24);
		crate.part(24, 24, 2);
		crate.pic.fill(3, 3, 18, 18, 1);
		crate.frame(99, 0, 0, -12, -12);
		crate.pose(-13, -13, 13, 13, -12, -12, 12, 12);
		List<byte[]> ib = new ArrayList<>(), ab = new ArrayList<>();
		add(ib, ab, crate, new int[] { 0, 0xb08040, 0x604020 });

		lzma("ia", indexed(ia));
		lzma("aa", indexed(aa));
		lzma("ib", indexed(ib));
		lzma("ab", indexed(ab));
	}

	static void add(List<byte[]> images, List<byte[]> anims, Anim a, int[]... palettes) throws IOException {
		images.add(imageEntry(a.pic, palettes));
		anims.add(a.bytes());
	}

	static Font font(String file, float size) throws Exception {
		return Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
	}

	// ---------------------------------------------------------------- levels

	static void levels() throws IOException {
		List<byte[]> maps = new ArrayList<>(), objects = new ArrayList<>();
		for(int l = 0; l < MAPS.length; l++) {
			String[] map = MAPS[l];
			int cols = map[0].length(), rows = map.length;
			Buf m = new Buf();
			m.writeByte(0);
			m.writeByte(3);
			for(int layer = 0; layer < 3; layer++) {
				m.writeByte(0);
				m.shorts(cols, rows, 0);
				m.write(new byte[10]);
				for(int r = 0; r < rows; r++) {
					for(int c = 0; c < cols; c++) {
						boolean wall = map[r].charAt(c) == '#';
						m.writeByte(layer == 0 ? (r + c) & 1 : layer == 1 ? (wall ? 2 : 127) : (wall ? 3 : -1));
					}
				}
			}
			maps.add(m.bytes());
			objects.add(level(map, LEVELS[l]));
		}
		lzma("m", indexed(maps));
		lzma("s", indexed(objects));

		// One tile sheet: 0-1 floor, 2 wall; palettes: normal, round transition, night (flag 0x80)
		int[][] pals = { { 0, 0x5a8a3a, 0x4e7c32, 0x7a6a5a, 0x5a4a3a }, { 0, 0x9a8ae0, 0x8a7ad0, 0xe0e0ff, 0xb0b0f0 },
			{ 0, 0x1e2e4a, 0x1a2840, 0x3a3a5a, 0x26263a } };
		byte[] tiles = new byte[3 * 28 * 28];
		for(int t = 0; t < 3; t++) {
			for(int i = 0; i < 784; i++) {
				boolean edge = i % 28 == 0 || i / 28 == 0 || i % 28 == 27 || i / 28 == 27;
				tiles[t * 784 + i] = (byte) (t < 2 ? 1 + t : edge ? 4 : 3);
			}
		}
		List<byte[]> sheets = new ArrayList<>();
		sheets.add(tileSheet(tiles, pals));
		lzma("l", indexed(sheets));
	}

	/** A sheet of 28 x 28 frames, one palette index a pixel. */
	static byte[] tileSheet(byte[] tiles, int[][] pals) throws IOException {
		Buf b = new Buf();
		b.writeInt(0x400 | 0x400000);
		b.writeByte(28);
		b.writeByte(28);
		b.writeShort(tiles.length / 784);
		b.writeInt(tiles.length);
		palettes(b, pals);
		b.write(tiles);
		return b.bytes();
	}

	/** The step at which the second block's bands are open again after its title card. */
	static final int OPEN = 72;

	/** An /s entry: the level's object records, its block, its string table and story. */
	static byte[] level(String[] map, int[] info) throws IOException {
		Buf recs = new Buf();
		int count = 0, hero = 0, trigger = -1, bytes = 0;
		int[] walkTo = null;
		for(int r = 0; r < map.length; r++) {
			for(int c = 0; c < map[r].length(); c++) {
				int kind = "Hcgpxt.E..ek".indexOf(map[r].charAt(c));
				if(kind < 0 || kind == 6) {
					continue;
				}
				// type, flags, depth, default action per map letter
				int[] t = { 0, 1, 2, 3, 5, 6, 0, 7, 0, 0, 11, 35 };
				int[] flags = { 0x0c, 8, 8, 8, 8, 8, 0, 8, 0, 0, 8, 0x18 };
				int[] depth = { 4, 1, 1, 1, 2, 1, 0, 0, 0, 0, 3, 1 };
				int[] action = { 0, 0, 2, 3, 0, 4, 0, 7, 0, 0, 0, 0 };
				int x = c * 28 + 14, y = r * 28 + 14;
				boolean extra = kind == 5;
				recs.writeByte(extra ? 1 : 0);
				recs.shorts(t[kind], flags[kind], x, y, depth[kind], action[kind], x - 20, y - 20, x + 20, y + 20);
				if(extra) {
					recs.writeShort(info[3]);
					trigger = count;
					walkTo = new int[] { info[3] == 0 ? 0 : OPEN, 0, 2, x + 28, y };
				}
				if(kind == 0) {
					hero = count;
				}
				bytes += (extra ? 11 : 10) * 2;
				count++;
			}
		}
		Buf b = new Buf();
		b.writeInt(info[0]);
		b.shorts(info[1], info[2], count, bytes);
		b.write(recs.bytes());
		b.writeShort(hero);
		if(trigger < 0) {
			b.writeByte(0);
		} else {
			// One block: the trigger (the goal) and the hero. Entries: step, op, a, b, c. The bands
			// shut by 2 ticks a step while the title card shows, then open by 1, so shut for n
			// steps they take 2n more to open: before the block ends, and in the second block
			// before its messages and walk.
			b.writeByte(1);
			b.writeShort(info[3] == 0 ? 102 : OPEN + 42);
			b.writeByte(2);
			int[][] goal = info[3] == 0
				? new int[][] { { 1, 3, 0, 0, 0 }, { 25, 4, 0, 0, 0 }, { 26, 3, 0, 1, 0 }, { 50, 4, 0, 0, 0 },
					{ 51, 5, -1, 1, 0 }, { 67, 5, 1, 0, 0 } }
				: new int[][] { { 0, 5, -1, 1, 0 }, { 22, 5, 1, 0, 0 }, { OPEN, 3, 0, 0, 0 }, { OPEN + 16, 3, 0, 1, 0 },
					{ OPEN + 34, 4, 0, 0, 0 } };
			entries(b, trigger, goal);
			// The hero walks on past the trigger, then stands. Messages start after step 0,
			// which startLevelBlock clears.
			entries(b, hero, new int[][] { walkTo, { walkTo[0] + 30, 1, 0, 0, 0 }, { walkTo[0] + 40, 2, 0, 0, 0 } });
		}
		b.writeByte(info[4]);
		b.writeByte(info[5]);
		return b.bytes();
	}

	static void entries(Buf b, int record, int[][] entries) throws IOException {
		b.writeShort(record);
		b.writeByte(entries.length);
		for(int[] e : entries) {
			b.writeShort(e[0]);
			b.writeByte(e[1]);
			b.writeByte(e[2]);
			b.shorts(e[3], e[4]);
		}
	}

	// ---------------------------------------------------------------- palette sheets (.gli)

	static void palettes(Buf b, int[][] pals) throws IOException {
		b.writeByte(pals.length);
		b.writeByte(pals[0].length);
		for(int[] pal : pals) {
			for(int c : pal) {
				b.writeInt(c == 0 ? 0 : 0xff000000 | c);
			}
		}
	}

	/** A sheet of frames of their own sizes, run-length coded with 2 index bits. */
	static byte[] sheet(List<Pic> frames, int[][] pals) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] lengths = new int[frames.size()];
		for(int f = 0; f < frames.size(); f++) {
			byte[] px = frames.get(f).px;
			int start = data.size();
			for(int i = 0; i < px.length;) {
				int run = 1;
				while(run < 64 && i + run < px.length && px[i + run] == px[i]) {
					run++;
				}
				data.write((run - 1) << 2 | px[i]);
				i += run;
			}
			lengths[f] = data.size() - start;
		}
		Buf b = new Buf();
		b.writeInt(0x80000 | 0x200000 | 0x400000);
		b.writeByte(2);
		b.writeInt(data.size());
		palettes(b, pals);
		b.write(data.toByteArray());
		b.writeShort(frames.size());
		for(Pic p : frames) {
			b.writeByte(p.w);
			b.writeByte(p.h);
		}
		for(int n : lengths) {
			b.writeShort(n);
		}
		return b.bytes();
	}

	/** A glyph: 3 ink, 2 soft ink, 1 outline; ~ $ # are the arrows and the pause sign. */
	static Pic glyph(char ch, Font f, String specials) {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		int w = fm.charWidth(ch) + 1, h = fm.getAscent() + fm.getDescent() + 2, base = fm.getAscent() + 1;
		boolean special = specials.indexOf(ch) >= 0;
		if(special) {
			w = fm.getAscent();
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.setFont(f);
		int s = w - 4, top = base - s;
		if(ch == '~' && special) {
			g.fillPolygon(new int[] { 2, 2, 2 + s }, new int[] { top, base, top + s / 2 }, 3);
		} else if(ch == '$' && special) {
			g.fillPolygon(new int[] { 2 + s, 2 + s, 2 }, new int[] { top, base, top + s / 2 }, 3);
		} else if(ch == '#' && special) {
			g.setStroke(new BasicStroke(3));
			g.drawLine(2 + s / 4, top, 2 + s / 4, base);
			g.drawLine(2 + 3 * s / 4, top, 2 + 3 * s / 4, base);
		} else {
			g.drawString("" + ch, 0, base);
		}
		Pic p = new Pic(w, h);
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				int v = img.getRaster().getSample(x, y, 0);
				p.px[y * w + x] = (byte) (v > 150 ? 3 : v > 60 ? 2 : 0);
			}
		}
		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
				for(int d = 0; d < 9 && p.px[y * w + x] == 0; d++) {
					int nx = x + d % 3 - 1, ny = y + d / 3 - 1;
					if(nx >= 0 && ny >= 0 && nx < w && ny < h && p.px[ny * w + nx] > 1) {
						p.px[y * w + x] = 1;
					}
				}
			}
		}
		return p;
	}

	static void fonts() throws Exception {
		List<Pic> glyphs = new ArrayList<>();
		for(Font f : new Font[] { font("DejaVuSans-Bold.ttf", 17), font("DejaVuSans.ttf", 15) }) {
			for(char ch : GLYPH_ORDER.toCharArray()) {
				glyphs.add(glyph(ch, f, "~$#"));
			}
		}
		int[][] textPals = { { 0, BLACK, 0xb0b0b0, WHITE }, { 0, BLACK, 0xb09020, 0xffe040 } };
		lzma("font.gli", sheet(glyphs, textPals));

		glyphs.clear();
		Font igp = font("DejaVuSans-Bold.ttf", 15);
		for(char ch : IGP_GLYPH_ORDER.toCharArray()) {
			glyphs.add(glyph(ch, igp, ""));
		}
		lzma("igp_font.gli", sheet(glyphs, textPals));

		// Promotion sprites: 0-1 arrows, 2 unused, 3-4 soft-key signs, 5 the "new" mark
		Font big = font("DejaVuSans-Bold.ttf", 30);
		glyphs.clear();
		glyphs.add(glyph('$', big, "$"));
		glyphs.add(glyph('~', big, "~"));
		glyphs.add(new Pic(1, 1));
		glyphs.add(glyph('5', igp, ""));
		glyphs.add(glyph('X', igp, ""));
		Pic mark = new Pic(34, 16).fill(0, 0, 34, 16, 1);
		mark.text("NEW", font("DejaVuSans-Bold.ttf", 12), 17, 13, 3);
		glyphs.add(mark);
		lzma("igp_spr.gli", sheet(glyphs, new int[][] { { 0, 0xc02020, 0xb0b0b0, WHITE }, { 0, 0xc02020, 0xb09020, 0xffe040 } }));

		// Splash, not compressed: 13 x 15 tiles of 28 px; palette 0 the title, 1 the menu
		Pic splash = new Pic(364, 420);
		for(int y = 0; y < 420; y++) {
			splash.fill(0, y, 364, 1, 1 + y * 8 / 420);
		}
		splash.fill(56, 96, 240, 120, 9).fill(64, 104, 224, 104, 10);
		splash.fill(156, 124, 40, 36, 11).fill(162, 160, 28, 10, 12);
		int[][] pals = new int[2][13];
		for(int i = 0; i < 8; i++) {
			pals[0][1 + i] = 0xff000000 | (0x20 + i * 12) << 16 | (0x40 + i * 10) << 8 | 0xa0;
			pals[1][1 + i] = 0xff000000 | (0x10 + i * 3) << 16 | (0x18 + i * 4) << 8 | (0x30 + i * 6);
		}
		pals[0][9] = 0xfff0c020;
		pals[0][10] = 0xff203060;
		pals[0][11] = 0xff3060d0;
		pals[0][12] = 0xff203060;
		for(int i = 9; i < 13; i++) {
			pals[1][i] = pals[1][1 + (i * 5) % 8];
		}
		byte[] tiles = new byte[195 * 784];
		for(int t = 0; t < 195; t++) {
			for(int y = 0; y < 28; y++) {
				System.arraycopy(splash.px, (t / 13 * 28 + y) * 364 + t % 13 * 28, tiles, t * 784 + y * 28, 28);
			}
		}
		write("splash.gli", tileSheet(tiles, pals));
	}

	// ---------------------------------------------------------------- PNG files

	static void pictures() throws Exception {
		png("logo.png", 200, 100, 0x3060d0, "LOGO");
		png("ubi.png", 200, 100, 0xd04040, "PUBLISHER");
		png("g1.png", 300, 200, 0x5a8a3a, "HINT 1");
		png("g2.png", 300, 200, 0x7a6a5a, "HINT 2");
		png("g3.png", 300, 200, 0x1e2e4a, "HINT 3");
		png("logo_cc.png", 200, 100, 0x30a060, "GAMES");
		png("logo_cat.png", 280, 140, 0xe0a020, "ACTION");
		png("ig_0", 300, 240, 0x3060d0, "GAME 1");
		png("ig_1", 300, 240, 0x30b040, "GAME 2");
		png("ig_2", 300, 240, 0xd04040, "GAME 3");
	}

	static void png(String name, int w, int h, int color, String label) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(color).darker());
		g.fillRect(8, 8, w - 16, h - 16);
		g.setColor(Color.WHITE);
		g.setFont(font("DejaVuSans-Bold.ttf", 24));
		g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h / 2 + 9);
		ImageIO.write(img, "png", new File(out, name));
	}

	// ---------------------------------------------------------------- MIDI

	/** 18 tracks at the offsets and lengths of GameCanvas.trackTimes; 1 tick is 1 ms. */
	static final int[][] TRACKS = { { 0, 7080 }, { 7843000, 9710 }, { 18766000, 24400 }, { 46000000, 850 },
		{ 50000000, 750 }, { 51883000, 1500 }, { 54300000, 1500 }, { 56900000, 940 }, { 58000000, 210 },
		{ 60000000, 1870 }, { 61983000, 670 }, { 64000000, 350 }, { 65083000, 480 }, { 67000000, 850 },
		{ 69000000, 470 }, { 71000000, 2720 }, { 75000000, 4200 }, { 80483000, 1750 } };

	static void sounds() throws IOException {
		List<int[]> events = new ArrayList<>(); // time, status, data1, data2
		events.add(new int[] { 0, 0xc0, 80, -1 });
		events.add(new int[] { 0, 0xc1, 9, -1 });
		int[] scale = { 60, 62, 64, 67, 69, 72, 69, 67 };
		for(int t = 0; t < TRACKS.length; t++) {
			int start = TRACKS[t][0] / 1000, length = TRACKS[t][1];
			boolean music = t < 3;
			int step = music ? 250 : Math.max(50, length / 4);
			for(int at = 0, n = 0; at + step <= length - 20; at += step, n++) {
				int note = music ? scale[(n + t * 3) % 8] - 12 * (n % 16 / 8) : 72 + t + (n % 2) * 5;
				events.add(new int[] { start + at, music ? 0x90 : 0x91, note, 96 });
				events.add(new int[] { start + at + step - 20, music ? 0x80 : 0x81, note, 0 });
			}
		}
		events.sort((a, b) -> a[0] - b[0]);
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 }); // 500000 us a beat
		int last = 0;
		for(int[] e : events) {
			int delta = e[0] - last;
			last = e[0];
			for(int shift = 21; shift > 0; shift -= 7) {
				if(delta >> shift != 0) {
					track.write(0x80 | (delta >> shift) & 0x7f);
				}
			}
			track.write(delta & 0x7f);
			track.write(e[1]);
			track.write(e[2]);
			if(e[3] >= 0) {
				track.write(e[3]);
			}
		}
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		Buf b = new Buf();
		b.writeBytes("MThd");
		b.writeInt(6);
		b.shorts(0, 1, 500); // 500 ticks a beat
		b.writeBytes("MTrk");
		b.writeInt(track.size());
		b.write(track.toByteArray());
		write("all_sounds.mid", b.bytes());
	}
}

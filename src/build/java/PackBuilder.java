import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step that turns the readable pack sources in src/main/packs into the game's resources on
 * the classpath root: packs "0" ... "9" (in the layout Platform.openResource / readResource /
 * readPackArray / loadTextFile read) and the placeholder images listed in images.txt.
 *
 * Usage: java PackBuilder SOURCE_DIR OUTPUT_DIR
 *
 * A pack source N.txt has one entry per line: "ID DIRECTIVE ARGS", or "FIRST-LAST DIRECTIVE ARGS"
 * for a run of ids with the same content. A later line for an id replaces an earlier one. The ids
 * of a pack must run from 0 without gaps. '#' starts a comment. Directives:
 *
 *   empty                              an entry of no bytes (an id nothing reads)
 *   array KIND V...                    1-dimension array (KIND byte, short or int)
 *   table KIND ROWS COLS [fill=V] [colC=START,STEP] [colA-B=START,STEP]
 *                                      2-dimension array; every value is fill (default 0), and a
 *                                      col rule gives column C (or columns A..B) the value
 *                                      START + STEP * row; set=R,C,V (repeatable) gives the
 *                                      one value at row R, column C the value V
 *   sprite MODULES FRAMES ANIMS WxH [fmodules=N] [aframe=A,TIME,X,Y]
 *                                      blank sprite in Drawable's format: MODULES transparent
 *                                      image modules of WxH, FRAMES frames of one module each
 *                                      (N frame modules each, all module 0 at (0, 0)), ANIMS
 *                                      animations of one frame each, showing frame 0 for 1 time
 *                                      unit (40 ms) at (0, 0); aframe (repeatable) shows
 *                                      animation A's frame for TIME units at the offset (X, Y)
 *   font ADVANCE HEIGHT SPACING        blank bitmap font in Drawable's format (frame 0 holds the
 *                                      metrics, frame 1 is the glyph every character maps to)
 *   bytes V...                         the listed byte values
 *   filled COUNT V                     COUNT bytes of value V
 *   records V... [| V...]...           map object records: per record a count byte and the
 *                                      values as 16-bit little-endian numbers
 *   texts COUNT                        text page: COUNT placeholder strings "text ID", where ID
 *                                      is (page << 10) + index and the page is the entry id
 *   midi                               a silent MIDI file (one empty track)
 *
 * images.txt has one line per image: "NAME WIDTH HEIGHT", a fully transparent PNG.
 */
public final class PackBuilder {

	private PackBuilder() {
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java PackBuilder SOURCE_DIR OUTPUT_DIR");
			System.exit(2);
		}
		File src = new File(args[0]);
		File out = new File(args[1]);
		if (!out.isDirectory() && !out.mkdirs()) {
			throw new IOException("cannot create " + out);
		}
		for (int pack = 0; pack <= 9; pack++) {
			File f = new File(src, pack + ".txt");
			if (!f.isFile()) {
				throw new IOException("missing pack source " + f);
			}
			byte[] data = buildPack(f);
			write(new File(out, String.valueOf(pack)), data);
			System.out.println("PackBuilder: pack /" + pack + " " + data.length + " bytes");
		}
		File images = new File(src, "images.txt");
		if (images.isFile()) {
			List<String[]> lines = readLines(images);
			for (int i = 0; i < lines.size(); i++) {
				String[] t = lines.get(i);
				int w = Integer.parseInt(t[1]);
				int h = Integer.parseInt(t[2]);
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				File target = new File(out, t[0]);
				if (!ImageIO.write(img, "png", target)) {
					throw new IOException("no PNG writer for " + target);
				}
				System.out.println("PackBuilder: /" + t[0] + " " + w + "x" + h);
			}
		}
	}

	/** Lines of a source file split on blanks, without comments and empty lines. */
	private static List<String[]> readLines(File f) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				line = line.trim();
				if (line.length() > 0) {
					out.add(line.split("\\s+"));
				}
			}
		} finally {
			in.close();
		}
		return out;
	}

	private static byte[] buildPack(File f) throws IOException {
		TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
		List<String[]> lines = readLines(f);
		for (int i = 0; i < lines.size(); i++) {
			String[] t = lines.get(i);
			int first;
			int last;
			int dash = t[0].indexOf('-');
			if (dash > 0) {
				first = Integer.parseInt(t[0].substring(0, dash));
				last = Integer.parseInt(t[0].substring(dash + 1));
			} else {
				first = Integer.parseInt(t[0]);
				last = first;
			}
			for (int id = first; id <= last; id++) {
				try {
					entries.put(Integer.valueOf(id), entry(id, t));
				} catch (RuntimeException e) {
					throw new IOException(f + ": bad entry '" + join(t) + "': " + e);
				}
			}
		}
		int count = entries.size();
		if (count > 0 && entries.lastKey().intValue() != count - 1) {
			throw new IOException(f + ": entry ids must run from 0 without gaps");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		u16(out, count);
		for (int id = 0; id < count; id++) {
			byte[] e = entries.get(Integer.valueOf(id));
			out.write(0); // entry type byte: 0 for every entry (the sounds are MIDI)
			u32(out, e.length);
		}
		for (int id = 0; id < count; id++) {
			byte[] e = entries.get(Integer.valueOf(id));
			out.write(e, 0, e.length);
		}
		return out.toByteArray();
	}

	private static String join(String[] t) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < t.length; i++) {
			if (i > 0) {
				b.append(' ');
			}
			b.append(t[i]);
		}
		return b.toString();
	}

	private static byte[] entry(int id, String[] t) throws IOException {
		String d = t[1];
		if (d.equals("empty")) {
			return new byte[0];
		} else if (d.equals("array")) {
			int kind = kind(t[2]);
			int[] v = new int[t.length - 3];
			for (int i = 0; i < v.length; i++) {
				v[i] = Integer.parseInt(t[3 + i]);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(kind);
			out.write(1);
			row(out, kind, v);
			return out.toByteArray();
		} else if (d.equals("table")) {
			return table(t);
		} else if (d.equals("sprite")) {
			int[] size = size(t[5]);
			int per = 1;
			int[][] aframes = new int[Integer.parseInt(t[4])][];
			for (int i = 6; i < t.length; i++) {
				if (t[i].startsWith("fmodules=")) {
					per = Integer.parseInt(t[i].substring(9));
				} else if (t[i].startsWith("aframe=")) {
					String[] v = t[i].substring(7).split(",");
					aframes[Integer.parseInt(v[0])] = new int[] {Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])};
				} else {
					throw new IllegalArgumentException("unknown sprite option " + t[i]);
				}
			}
			return sprite(Integer.parseInt(t[2]), Integer.parseInt(t[3]), size[0], size[1], per, aframes);
		} else if (d.equals("font")) {
			return font(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
		} else if (d.equals("bytes")) {
			byte[] b = new byte[t.length - 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(t[2 + i]);
			}
			return b;
		} else if (d.equals("filled")) {
			byte[] b = new byte[Integer.parseInt(t[2])];
			java.util.Arrays.fill(b, (byte) Integer.parseInt(t[3]));
			return b;
		} else if (d.equals("records")) {
			return records(t);
		} else if (d.equals("texts")) {
			return texts(id, Integer.parseInt(t[2]));
		} else if (d.equals("midi")) {
			return silentMidi();
		}
		throw new IllegalArgumentException("unknown directive " + d);
	}

	private static int kind(String k) {
		if (k.equals("byte")) {
			return 0;
		} else if (k.equals("short")) {
			return 1;
		} else if (k.equals("int")) {
			return 2;
		}
		throw new IllegalArgumentException("unknown array kind " + k);
	}

	private static int[] size(String s) {
		int x = s.indexOf('x');
		return new int[] {Integer.parseInt(s.substring(0, x)), Integer.parseInt(s.substring(x + 1))};
	}

	// ---------------------------------------------------------------------------------------------
	// Arrays (Platform.readPackArray): u8 kind, u8 dimensions, then u16 length and the elements, or
	// u16 rows and per row u16 length and its elements; little-endian.

	private static void row(ByteArrayOutputStream out, int kind, int[] v) {
		u16(out, v.length);
		for (int i = 0; i < v.length; i++) {
			if (kind == 0) {
				out.write(v[i]);
			} else if (kind == 1) {
				u16(out, v[i]);
			} else {
				u32(out, v[i]);
			}
		}
	}

	private static byte[] table(String[] t) {
		int kind = kind(t[2]);
		int rows = Integer.parseInt(t[3]);
		int cols = Integer.parseInt(t[4]);
		int fill = 0;
		int[][] rules = new int[cols][];
		List<int[]> cells = new ArrayList<int[]>();
		for (int i = 5; i < t.length; i++) {
			String opt = t[i];
			int eq = opt.indexOf('=');
			String key = opt.substring(0, eq);
			String val = opt.substring(eq + 1);
			if (key.equals("fill")) {
				fill = Integer.parseInt(val);
			} else if (key.equals("set")) {
				String[] v = val.split(",");
				cells.add(new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])});
			} else if (key.startsWith("col")) {
				String range = key.substring(3);
				int dash = range.indexOf('-');
				int a = Integer.parseInt(dash > 0 ? range.substring(0, dash) : range);
				int b = dash > 0 ? Integer.parseInt(range.substring(dash + 1)) : a;
				int comma = val.indexOf(',');
				int start = Integer.parseInt(val.substring(0, comma));
				int step = Integer.parseInt(val.substring(comma + 1));
				for (int c = a; c <= b; c++) {
					rules[c] = new int[] {start, step};
				}
			} else {
				throw new IllegalArgumentException("unknown table option " + opt);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(kind);
		out.write(2);
		u16(out, rows);
		for (int r = 0; r < rows; r++) {
			int[] v = new int[cols];
			for (int c = 0; c < cols; c++) {
				v[c] = rules[c] == null ? fill : rules[c][0] + rules[c][1] * r;
			}
			for (int i = 0; i < cells.size(); i++) {
				int[] cell = cells.get(i);
				if (cell[0] == r) {
					v[cell[1]] = cell[2];
				}
			}
			row(out, kind, v);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Sprites, in the format Drawable.load reads (little-endian): 2 bytes version, u32 flags, the
	// modules, frame modules, frames (with their rects), animation frames and animations, then the
	// images. Flags 0x01000000 only: modules with one-byte sizes, frame modules, frames, animation
	// frames and animations in their one-byte forms, and one image per module. The image block is
	// u16 palette format 0x8888 (ARGB 8888), u8 palette count 1, u8 colour count 1, the colour
	// 0x00000000 (transparent), u16 pixel format 0x5602 (one palette index per pixel), then per
	// module u16 size and the pixels, all index 0.

	private static final int FLAG_IMAGES = 0x01000000;

	private static byte[] sprite(int modules, int frames, int w, int h, int per, int[][] aframes) {
		int[][] fmodules = new int[frames][];
		for (int f = 0; f < frames; f++) {
			fmodules[f] = new int[3 * per]; // module 0 at (0, 0), per times
		}
		return drawable(modules, w, h, fmodules, aframes);
	}

	/**
	 * A bitmap font as Drawable.initFontMetrics and the text code read it: frame 0's frame modules
	 * give the metrics by their y offsets (baseline 0, character height, height + line spacing);
	 * frame 1 is the glyph, whose first frame module's x offset is the advance (getFModuleX(frame,
	 * 0)). The char map in pack "/3" sends every character to frame 1.
	 */
	private static byte[] font(int advance, int height, int spacing) {
		int[][] fmodules = new int[][] {{0, 0, 0, 0, 0, height, 0, 0, height + spacing}, {0, advance, 0}};
		return drawable(1, advance, height, fmodules, new int[0][]);
	}

	/**
	 * fmodules[f] lists frame f's frame modules as (module, x, y) triples; aframes[a] is animation
	 * a's (time, x, y), or null for (1, 0, 0).
	 */
	private static byte[] drawable(int modules, int w, int h, int[][] fmodules, int[][] aframes) {
		int anims = aframes.length;
		if (modules < 1 || modules > 255 || w < 1 || w > 255 || h < 1 || h > 255 || w * h > 32767) {
			throw new IllegalArgumentException("sprite size out of the one-byte forms");
		}
		int frames = fmodules.length;
		if (frames > 255) {
			throw new IllegalArgumentException("too many frames");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(0);
		u32(out, FLAG_IMAGES);
		// modules: type 0 (image), width, height
		u16(out, modules);
		for (int m = 0; m < modules; m++) {
			out.write(0);
			out.write(w);
			out.write(h);
		}
		// frame modules: module, x, y, flags
		int total = 0;
		for (int f = 0; f < frames; f++) {
			total += fmodules[f].length / 3;
		}
		u16(out, total);
		for (int f = 0; f < frames; f++) {
			for (int i = 0; i < fmodules[f].length; i += 3) {
				out.write(fmodules[f][i]);
				out.write(fmodules[f][i + 1]);
				out.write(fmodules[f][i + 2]);
				out.write(0);
			}
		}
		// frames: frame module count, first frame module; then the rects (x, y, w, h)
		u16(out, frames);
		int start = 0;
		for (int f = 0; f < frames; f++) {
			out.write(fmodules[f].length / 3);
			u16(out, start);
			start += fmodules[f].length / 3;
		}
		for (int f = 0; f < frames; f++) {
			out.write(0);
			out.write(0);
			out.write(w);
			out.write(h);
		}
		// animation frames: frame, time, x, y (signed), flags; one per animation, showing frame 0
		u16(out, anims);
		for (int a = 0; a < anims; a++) {
			int[] af = aframes[a] == null ? new int[] {1, 0, 0} : aframes[a];
			if (af[0] < 1 || af[0] > 255 || af[1] < -128 || af[1] > 127 || af[2] < -128 || af[2] > 127) {
				throw new IllegalArgumentException("animation frame out of the one-byte forms");
			}
			out.write(0);
			out.write(af[0]);
			out.write(af[1]);
			out.write(af[2]);
			out.write(0);
		}
		// animations: animation frame count, first animation frame
		u16(out, anims);
		for (int a = 0; a < anims; a++) {
			out.write(1);
			u16(out, a);
		}
		// images
		u16(out, 0x8888);
		out.write(1);
		out.write(1);
		u32(out, 0x00000000);
		u16(out, 0x5602);
		for (int m = 0; m < modules; m++) {
			u16(out, w * h);
			for (int i = 0; i < w * h; i++) {
				out.write(0);
			}
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Map object records (GameWorld.loadMapObjects): per record a signed count byte and that many
	// 16-bit little-endian values; "|" separates records.

	private static byte[] records(String[] t) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> rec = new ArrayList<Integer>();
		for (int i = 2; i <= t.length; i++) {
			if (i == t.length || t[i].equals("|")) {
				if (rec.size() < 1 || rec.size() > 127) {
					throw new IllegalArgumentException("a record holds 1 to 127 values");
				}
				out.write(rec.size());
				for (int j = 0; j < rec.size(); j++) {
					u16(out, rec.get(j).intValue());
				}
				rec.clear();
			} else {
				rec.add(Integer.valueOf(Integer.parseInt(t[i])));
			}
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Text page (Platform.loadTextFile reads it with DataInputStream): u16 count and count strings
	// in DataOutputStream.writeUTF form; these numbers are big-endian, as DataInputStream reads.

	private static byte[] texts(int page, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			out.writeUTF("text " + ((page << 10) + i));
		}
		out.flush();
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------
	// Silent sound: a standard MIDI file, format 0, one track holding only its end-of-track event.

	private static byte[] silentMidi() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0); // format 0
		out.writeShort(1); // one track
		out.writeShort(96); // ticks per quarter note
		out.writeBytes("MTrk");
		out.writeInt(4);
		out.write(0x00); // delta time
		out.write(0xFF); // meta event: end of track
		out.write(0x2F);
		out.write(0x00);
		out.flush();
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------------------------------------

	private static void u16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}

	private static void u32(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	private static void write(File f, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}

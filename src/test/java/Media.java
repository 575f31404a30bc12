import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: writes the bytes of a media file, and reads what a View shows.
 */
class Media {

	/**
	 * Every builder method appends here and returns this, so calls chain in file order.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so callers may pass shifted or
	 * negative values unmasked: 0x1FF writes 0xFF.
	 */
	Media b(int... values) {
		for (int v : values) {
			out.write(v);
		}
		return this;
	}

	Media be16(int v) { return b(v >> 8, v); }
	Media be32(int v) { return b(v >> 24, v >> 16, v >> 8, v); }
	Media le16(int v) { return b(v, v >> 8); }
	Media le32(int v) { return b(v, v >> 8, v >> 16, v >> 24); }
	Media s(String text) { return add(text.getBytes(StandardCharsets.ISO_8859_1)); }
	Media add(byte[] data) { out.writeBytes(data); return this; }
	Media zeros(int n) { return add(new byte[n]); }
	byte[] bytes() { return out.toByteArray(); }

	static String write(Path dir, String name, byte[] data) throws IOException {
		Path p = dir.resolve(name);
		Files.write(p, data);
		return p.toString();
	}

	// ---- IFF (big-endian sizes, odd data padded with one byte) ----
	static byte[] iff(String tag, byte[] data) {
		Media m = new Media().s(tag).be32(data.length).add(data);
		// The pad byte follows the data but the size keeps the odd count: 5 bytes of data make a
		// 14-byte chunk whose size field says 5.
		return (data.length & 1) == 1 ? m.b(0).bytes() : m.bytes();
	}

	static byte[] bmhd(int w, int h, int depth, int comp) {
		// BMHD fields: width, height, x and y as one zero word, planes, masking, compression, a
		// pad byte, transparent colour, aspect 10:11, page width and height.
		return iff("BMHD", new Media().be16(w).be16(h).be32(0).b(depth, 0, comp, 0).be16(0).b(10, 11).be16(w).be16(h).bytes());
	}

	static byte[] cmap(int... colours) {
		Media m = new Media();
		for (int c : colours) {
			m.b(c >> 16, c >> 8, c);
		}
		return iff("CMAP", m.bytes());
	}

	/** Interleaved bitplanes: each line holds plane 0..depth-1, each a whole number of words. */
	static byte[] planar(int[] values, int w, int h, int depth) {
		// Each plane line is rounded up to whole 16-bit words: widths 10 and 16 take 2 bytes,
		// width 17 takes 4.
		int row = ((w + 15) / 16) * 2;
		byte[] out = new byte[row * depth * h];
		for (int y = 0; y < h; y++) {
			for (int p = 0; p < depth; p++) {
				for (int x = 0; x < w; x++) {
					if ((values[y * w + x] >> p & 1) == 1) {
						// Plane line (y, p) starts at (y * depth + p) * row, and pixel x is bit 7
						// - x % 8 of byte x / 8.
						out[(y * depth + p) * row + x / 8] |= 0x80 >> (x % 8);
					}
				}
			}
		}
		return out;
	}

	/** ByteRun1, one run per plane line: a repeat where the line is one value, else a literal. */
	static byte[] byterun(byte[] data, int row) {
		Media m = new Media();
		for (int i = 0; i < data.length; i += row) {
			boolean same = true;
			// data.length must be a multiple of row, and row must be from 2 to 128, so that one
			// header byte covers a line.
			for (int k = 1; k < row; k++) {
				same &= data[i + k] == data[i];
			}
			if (same) {
				// 257 - row, read as a signed byte, is -(row - 1) and repeats the next byte row
				// times; row 2 gives 0xFF.
				m.b(257 - row, data[i]);
			} else {
				// A header n below 128 copies the next n + 1 bytes, so row - 1 copies the whole
				// line.
				m.b(row - 1).out.write(data, i, row);
			}
		}
		return m.bytes();
	}

	// ---- RIFF / AVI (little-endian sizes) ----
	static byte[] riff(String tag, byte[] data) {
		Media m = new Media().s(tag).le32(data.length).add(data);
		return (data.length & 1) == 1 ? m.b(0).bytes() : m.bytes();
	}

	static byte[] list(String type, byte[]... parts) {
		Media m = new Media().s(type);
		for (byte[] p : parts) {
			m.add(p);
		}
		return riff("LIST", m.bytes());
	}

	static byte[] avi(int w, int h, int bits, String handler, int fps, byte[]... frames) {
		byte[][] chunks = new byte[frames.length][];
		for (int i = 0; i < frames.length; i++) {
			chunks[i] = riff("00dc", frames[i]);
		}
		return avi_of(w, h, bits, handler, fps, frames.length, new byte[0], chunks);
	}

	/** An AVI of count video frames: its stream list ends with extra, its movi list holds chunks. */
	static byte[] avi_of(int w, int h, int bits, String handler, int fps, int count, byte[] extra, byte[]... chunks) {
		// avih starts with microseconds per frame, so fps 20 gives 50000; the frame count sits 16
		// bytes in.
		byte[] avih = new Media().le32(1000000 / fps).zeros(12).le32(count).zeros(36).bytes();
		// With scale 1 and rate fps, the stream runs at fps frames a second; its length is count.
		byte[] strh = new Media().s("vids").s(handler).zeros(12).le32(1).le32(fps).le32(0).le32(count).zeros(20).bytes();
		// strf is a 40-byte BITMAPINFOHEADER. For "DIB " the compression field is zero, which
		// means uncompressed RGB; otherwise it holds the handler code.
		byte[] strf = new Media().le32(40).le32(w).le32(h).le16(1).le16(bits).s(handler.equals("DIB ") ? "\0\0\0\0" : handler).zeros(20).bytes();
		byte[] body = new Media().s("AVI ").add(list("hdrl", riff("avih", avih), list("strl", riff("strh", strh), riff("strf", strf), extra)))
				.add(list("movi", chunks)).bytes();
		return riff("RIFF", body);
	}

	/** A 24-bit DIB frame: lines bottom-up, each pixel blue, green, red. */
	static byte[] dib(int w, int h, int... rgb) {
		Media m = new Media();
		// Lines get no padding to four bytes; the 4-pixel widths used here give 12-byte lines,
		// already aligned.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int c = rgb[y * w + x];
				m.b(c, c >> 8, c >> 16);
			}
		}
		return m.bytes();
	}

	// ---- what the View shows ----
	static int[] pixels(BufferedImage img) {
		int[] p = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		for (int i = 0; i < p.length; i++) {
			// Alpha is dropped so results compare as 0xRRGGBB.
			p[i] &= 0xFFFFFF;
		}
		return p;
	}

	static int[] shown(View v) {
		// This holds only while the icon is an ImageIcon over a BufferedImage; otherwise the casts
		// throw.
		return pixels((BufferedImage) ((ImageIcon) v.display.getIcon()).getImage());
	}

	/** Copies each frame a player shows: the players set the picture as a new icon every frame. */
	static List<int[]> record(View v) {
		// Frames arrive on the thread that sets the icon while the test reads the list, so the
		// list is synchronized.
		List<int[]> frames = Collections.synchronizedList(new ArrayList<>());
		// Pixels are copied when the event fires; reading v.bimage afterwards would see only the
		// latest frame.
		v.display.addPropertyChangeListener("icon", e -> frames.add(pixels(v.bimage)));
		return frames;
	}

	/** Waits, 30 seconds at most, until ok holds, and says whether it does. */
	static boolean until(BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Checked once more after the loop, so the answer reflects the final state rather than why
		// the loop ended.
		return ok.getAsBoolean();
	}

	/** Waits until Open is enabled again, as it is when a player ends. */
	static void wait_open(View v) throws InterruptedException {
		assertTrue(until(() -> v.item[0].isEnabled()), "Open is enabled again");
	}

	/**
	 * Item indices follow menu order: 0 Open, 1 Information, 2 Exit, 3 Replay, 4 Pause, 5 Stop, 6
	 * About.
	 */
	static void click(View v, int item) throws Exception {
		SwingUtilities.invokeAndWait(() -> v.item[item].doClick());
	}

	/** Clicks a menu item that shows a message box, and returns the box's title and text. */
	static String dialog(View v, int item) throws Exception {
		// This uses invokeLater, not invokeAndWait: a modal message box keeps doClick from
		// returning until the box closes, and this loop is what closes it.
		SwingUtilities.invokeLater(() -> v.item[item].doClick());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JDialog d = (JDialog) w;
					// Relies on the JOptionPane being the first component of the content pane, as
					// in boxes that JOptionPane builds.
					String text = d.getTitle() + ": " + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
					// Disposing on the event thread closes the modal box and lets the pending
					// click return.
					SwingUtilities.invokeAndWait(d::dispose);
					return text;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no message box");
	}
}

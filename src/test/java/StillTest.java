import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Still pictures, opened as File > Open does.
 */
class StillTest {

	/**
	 * Index 0 is white and index 3 is black.
	 */
	static final int[] GREY = {0xFFFFFF, 0xC0C0C0, 0x606060, 0x000000};

	/** The Cybiko grey of every 2-bit pixel, the leftmost in the top bits of each byte. */
	static int[] grey(int... packed) {
		int[] out = new int[packed.length * 4];
		for (int i = 0; i < out.length; i++) {
			// Pixel i takes bits 7-6 of its byte when i % 4 is 0 and bits 1-0 when it is 3, so
			// 0x1B gives 0, 1, 2, 3.
			out[i] = GREY[packed[i / 4] >> (6 - 2 * (i % 4)) & 3];
		}
		return out;
	}

	@TempDir
	Path dir;

	@Test
	void pic_shows_two_bits_a_pixel_as_grey() throws Exception {
		View v = new View();
		// The 8-byte header gives 8 x 2, as Information reports, and four bytes carry the 16
		// pixels.
		v.open_media(Media.write(dir, "a.pic", new Media().b(0, 0, 8, 2, 0, 0, 0, 0, 0x1B, 0xE4, 0x00, 0xFF).bytes()));
		assertArrayEquals(grey(0x1B, 0xE4, 0x00, 0xFF), Media.shown(v));
	}

	static byte[] cvi(int method, int fade0, int... body) {
		// The header holds "cvim", width, height, "CVD1", the method, fade0 and three more bytes,
		// then the body length as a word.
		Media m = new Media().s("cvim").be16(8).be16(2).s("CVD1").be16(method).b(fade0, 1, 2, 3).be16(body.length);
		return m.b(body).bytes();
	}

	@Test
	void cvi_decodes_each_method_and_keeps_the_picture_on_a_bad_signature() throws Exception {
		View v = new View();
		int[][][] cases = {
			// method, fade0; body; the 2-bit bytes it makes
			{{0, 0}, {0x1B, 0xE4, 0x00, 0xFF}, {0x1B, 0xE4, 0x00, 0xFF}},
			{{1, 0}, {2, 0x1B, 0x81, 0xE4}, {0x1B, 0x1B, 0xE4, 0xE4}}, // a run of 129 fills the rest
			{{2, 0xFF}, {0xFE, 2, 0x1B}, {0xFF, 0xFF, 0x1B, 0x1B}},
			{{3, 0}, {0xFF, 2, 0x1B, 0xE4, 0xFF}, {0x00, 0x1B, 0xE4, 0x00}},
		};
		for (int[][] c : cases) {
			v.open_media(Media.write(dir, "m" + c[0][0] + ".cvi", cvi(c[0][0], c[0][1], c[1])));
			assertArrayEquals(grey(c[2]), Media.shown(v), "method " + c[0][0]);
		}
		Icon before = v.display.getIcon();
		byte[] bad = cvi(0, 0, 0, 0, 0, 0);
		// This turns "cvim" into "cvix".
		bad[3] = 'x';
		v.open_media(Media.write(dir, "bad.cvi", bad));
		// A refused file must leave the same icon object in place, not a redrawn copy.
		assertSame(before, v.display.getIcon());
	}

	static byte[] qoi(String magic, int w, int h, int... ops) {
		// The header holds magic, width, height, 3 channels and colour space 0; the stream ends
		// with seven zero bytes and a 1.
		return new Media().s(magic).be32(w).be32(h).b(3, 0).b(ops).zeros(7).b(1).bytes();
	}

	@Test
	void qoi_steps_wrap_past_0_and_255_rgb_keeps_alpha_and_a_bad_magic_shows_nothing_new() throws Exception {
		View v = new View();
		v.open_media(Media.write(dir, "a.qoi", qoi("qoif", 4, 2,
				0x53, // DIFF from 0,0,0: -1 -2 +1
				0x7C, // DIFF +1 +1 -2
				0xA5, 0x0F, // LUMA green +5, red -3, blue +12
				0x2F, // INDEX 47: the first pixel
				0xC1, // RUN of 2
				0x8C, 0xF0, // LUMA green -20, red -13, blue -28
				0xFE, 10, 20, 30))); // RGB
		// INDEX 47 holds 0xFFFE01 with alpha 255, since (255*3 + 254*5 + 1*7 + 255*11) % 64 = 4847
		// % 64 = 47.
		assertArrayEquals(new int[] {0xFFFE01, 0x00FFFF, 0xFD040B, 0xFFFE01, 0xFFFE01, 0xFFFE01, 0xF2EAE5, 0x0A141E}, Media.shown(v));

		v.open_media(Media.write(dir, "b.qoi", qoi("qoif", 1, 1, 0x9F, 0x0F))); // LUMA from 0,0,0: -1, -9, +6
		assertArrayEquals(new int[] {0xF7FF06}, Media.shown(v));

		// RGBA with alpha 128, then RGB ops, which keep that alpha: INDEX 22 is the second pixel
		v.open_media(Media.write(dir, "alpha.qoi", qoi("qoif", 4, 1, 0xFF, 10, 20, 30, 0x80, 0xFE, 40, 50, 60, 0xFE, 70, 80, 90, 0x16)));
		// INDEX 22 matches only if the RGB pixels kept alpha 128: (40*3 + 50*5 + 60*7 + 128*11) %
		// 64 = 22, whereas alpha 255 would give 11.
		assertArrayEquals(new int[] {0x0A141E, 0x28323C, 0x46505A, 0x28323C}, Media.shown(v));

		Icon before = v.display.getIcon();
		v.open_media(Media.write(dir, "c.qoi", qoi("qoix", 1, 1, 0xFE, 1, 2, 3)));
		assertSame(before, v.display.getIcon());
	}

	static final int[] PAL = new int[16];
	static {
		for (int i = 0; i < 16; i++) {
			// These are 16 distinct colours; the blue term wraps to one byte, so i = 7 gives 287 &
			// 0xFF = 31.
			PAL[i] = (i * 16) << 16 | (255 - i * 15) << 8 | (i * 40 + 7) & 0xFF;
		}
	}

	@Test
	void iff_shows_palette_padded_masked_deep_ham_and_half_bright_pictures() throws Exception {
		View v = new View();

		// 4 planes, ByteRun1 BODY, 10 x 2 (lines of two bytes a plane)
		int[] idx = new int[20];
		int[] want = new int[20];
		for (int i = 0; i < 20; i++) {
			// The values cycle through all 16 colours, so each of the four planes varies.
			idx[i] = (i % 10 + 3 * (i / 10)) % 16;
			want[i] = PAL[idx[i]];
		}
		byte[] body = Media.byterun(Media.planar(idx, 10, 2, 4), 2);
		v.open_media(Media.write(dir, "pal.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(10, 2, 4, 1))
				.add(Media.cmap(PAL)).add(Media.iff("BODY", body)).bytes())));
		assertArrayEquals(want, Media.shown(v), "4 planes");

		// 24 planes: red in planes 0-7, green in 8-15, blue in 16-23
		int[] rgb = {0x102030, 0xFF8001, 0x00FF7F, 0xABCDEF, 0x000000, 0xFFFFFF, 0x7F0080, 0x123456};
		int[] planes = new int[8];
		for (int i = 0; i < 8; i++) {
			// Red and blue swap places so that red's bits land in planes 0-7: 0x102030 becomes
			// 0x302010.
			planes[i] = (rgb[i] >> 16) | (rgb[i] & 0xFF00) | (rgb[i] & 0xFF) << 16;
		}
		v.open_media(Media.write(dir, "deep.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(4, 2, 24, 0))
				.add(Media.iff("BODY", Media.planar(planes, 4, 2, 24))).bytes())));
		assertArrayEquals(rgb, Media.shown(v), "24 planes");

		// HAM6: control bits 00 palette, 01 blue, 10 red, 11 green; a 4-bit value n gives n * 17
		int[] ham = {0x03, 0x2A, 0x35, 0x1F, 0x07, 0x30, 0x21, 0x12};
		int[] hrgb = new int[8];
		hrgb[0] = PAL[3];
		hrgb[1] = hrgb[0] & 0x00FFFF | 0xAA0000;
		hrgb[2] = hrgb[1] & 0xFF00FF | 0x005500;
		hrgb[3] = hrgb[2] & 0xFFFF00 | 0x0000FF;
		hrgb[4] = PAL[7];
		// The pixel 0x30 sets green to 0, which clears that channel.
		hrgb[5] = hrgb[4] & 0xFF00FF;
		hrgb[6] = hrgb[5] & 0x00FFFF | 0x110000;
		hrgb[7] = hrgb[6] & 0xFFFF00 | 0x000022;
		v.open_media(Media.write(dir, "ham.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(8, 1, 6, 0))
				.add(Media.iff("CAMG", new Media().be32(0x800).bytes())).add(Media.cmap(PAL))
				.add(Media.iff("BODY", Media.planar(ham, 8, 1, 6))).bytes())));
		assertArrayEquals(hrgb, Media.shown(v), "HAM6");

		// an odd-sized chunk before BODY, padded with one byte that its size does not count
		v.open_media(Media.write(dir, "anno.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(10, 2, 4, 1))
				.add(Media.iff("ANNO", new Media().s("hello").bytes())).add(Media.cmap(PAL)).add(Media.iff("BODY", body)).bytes())));
		assertArrayEquals(want, Media.shown(v), "odd-sized chunk");

		// a mask plane (BMHD masking 1) after the four bitplanes of each line
		int[] masked = new int[20];
		for (int i = 0; i < 20; i++) {
			// Bit 4 is the fifth plane, the mask, set on every third pixel; the picture must
			// ignore it.
			masked[i] = idx[19 - i] | (i % 3 == 0 ? 16 : 0);
			want[i] = PAL[idx[19 - i]];
		}
		byte[] bmhd = Media.bmhd(10, 2, 4, 1);
		// Byte 17 is BMHD's masking field: 8 header bytes plus 9.
		bmhd[17] = 1;
		v.open_media(Media.write(dir, "mask.iff", Media.iff("FORM", new Media().s("ILBM").add(bmhd).add(Media.cmap(PAL))
				.add(Media.iff("BODY", Media.byterun(Media.planar(masked, 10, 2, 5), 2))).bytes())));
		assertArrayEquals(want, Media.shown(v), "mask plane");

		// extra half-bright, with the colour map before CAMG: colours 32-63 are 0-31 at half
		int[] pal = new int[32];
		pal[0] = 0xFF8040;
		pal[1] = 0x80C0FE;
		v.open_media(Media.write(dir, "ehb.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(4, 1, 6, 0)).add(Media.cmap(pal))
				.add(Media.iff("CAMG", new Media().be32(0x80).bytes())).add(Media.iff("BODY", Media.planar(new int[] {0, 1, 32, 33}, 4, 1, 6))).bytes())));
		assertArrayEquals(new int[] {0xFF8040, 0x80C0FE, 0x7F4020, 0x40607F}, Media.shown(v), "extra half-bright");

		// a BODY too short for the picture is no picture
		Icon before = v.display.getIcon();
		// Uncompressed, the picture needs 2 lines x 4 planes x 2 bytes = 16 bytes, but the BODY
		// holds only 4.
		v.open_media(Media.write(dir, "short.iff", Media.iff("FORM", new Media().s("ILBM").add(Media.bmhd(10, 2, 4, 0)).add(Media.cmap(PAL))
				.add(Media.iff("BODY", new byte[4])).bytes())));
		assertSame(before, v.display.getIcon(), "short BODY");
	}
}

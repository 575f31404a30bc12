import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Players, opened as File > Open does; each runs on its own thread until Open is enabled again.
 */
class PlayerTest {

	@TempDir
	Path dir;

	/** A 15-bit colour as the viewer shows it: each 5-bit channel in the top bits of a byte. */
	static int c15(int c) {
		// 0x7C00, full red, becomes 0xF80000, since 31 << 3 is 248.
		return (c >> 10 & 31) << 19 | (c >> 5 & 31) << 11 | (c & 31) << 3;
	}

	@Test
	void avi_plays_dib_and_ms_video_1_past_odd_sized_and_audio_chunks() throws Exception {
		View v = new View();
		// Every channel byte differs, so any swap of red and blue shows.
		int[] last = {0x102030, 0xFF8001, 0x00FF7F, 0xABCDEF, 0x000000, 0xFFFFFF, 0x7F0080, 0x123456};
		// a stream name of 5 bytes and an audio chunk of 3, each padded to an even size
		v.open_media(Media.write(dir, "audio.avi", Media.avi_of(4, 2, 24, "DIB ", 20, 2, Media.riff("strn", new Media().s("name\0").bytes()),
				Media.riff("00dc", Media.dib(4, 2, new int[8])), Media.riff("01wb", new byte[] {1, 2, 3}), Media.riff("00dc", Media.dib(4, 2, last)))));
		Media.wait_open(v);
		assertArrayEquals(last, Media.pixels(v.bimage), "odd-sized and audio chunks");

		v.open_media(Media.write(dir, "dib.avi", Media.avi(4, 2, 24, "DIB ", 20, Media.dib(4, 2, new int[8]), Media.dib(4, 2, last))));
		Media.wait_open(v);
		assertArrayEquals(last, Media.pixels(v.bimage), "DIB");

		// 16 x 4: four 4x4 blocks, left to right. Frame 1 fills them all; frame 2 has a one-colour
		// block, a two-colour block, an eight-colour block, and a skip code for the last block.
		byte[] f1 = new Media().le16(0xFFFF).le16(0xFFFF).le16(0xFFFF).le16(0xFFFF).bytes();
		int[] c8 = {0x7C00, 0x03E0, 0x001F, 0x7FFF, 0x7C1F, 0x03FF, 0x7FE0, 0x0000};
		// The first of the eight colours carries the top bit, which marks the eight-colour block.
		Media f2 = new Media().le16(0xFC00).b(0xA5, 0x0F).le16(0x001F).le16(0x03E0).b(0x5A, 0x43).le16(c8[0] | 0x8000);
		for (int k = 1; k < 8; k++) {
			f2.le16(c8[k]);
		}
		f2.le16(0x8401);
		int[] want = new int[64];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// flag bits run from the bottom line up, left to right; a set bit picks the first colour
				int bit = (3 - y) * 4 + x;
				want[y * 16 + x] = c15(0x7C00);
				want[y * 16 + 4 + x] = c15((0x0FA5 >> bit & 1) == 1 ? 0x001F : 0x03E0);
				// In the eight-colour block each 2 x 2 quarter has its own colour pair:
				// bottom-left 0, bottom-right 2, top-left 4, top-right 6.
				int pair = (y < 2 ? 4 : 0) + (x < 2 ? 0 : 2);
				want[y * 16 + 8 + x] = c15(c8[pair + ((0x435A >> bit & 1) == 1 ? 0 : 1)]);
				want[y * 16 + 12 + x] = c15(0x7FFF);
			}
		}
		v.open_media(Media.write(dir, "cram.avi", Media.avi(16, 4, 16, "MSVC", 20, f1, f2.bytes())));
		Media.wait_open(v);
		assertArrayEquals(want, Media.pixels(v.bimage), "MSVC");
	}

	@Test
	void cvc_plays_four_methods_each_on_the_frame_before() throws Exception {
		View v = new View();
		// Each frame record below is a word of 50, the data length, the method (0 to 3), then the
		// data.
		Media m = new Media().s("CYBIKO-VIDEO").s("CVC1").be16(8).be16(2).be32(4).be16(20).zeros(4);
		m.be16(50).be16(4).be16(0).b(0x1B, 0xE4, 0x00, 0xFF);
		m.be16(50).be16(2).be16(1).b(1, 0xAA);
		m.be16(50).be16(3).be16(2).b(0xFF, 2, 0x55);
		m.be16(50).be16(3).be16(3).b(0xFD, 1, 0x1B);
		List<int[]> frames = Media.record(v);
		v.open_media(Media.write(dir, "a.cvc", m.bytes()));
		Media.wait_open(v);
		// There is one icon change per frame, so four frames give four copies.
		assertEquals(4, frames.size());
		assertArrayEquals(StillTest.grey(0x1B, 0xE4, 0x00, 0xFF), frames.get(0), "uncompressed");
		assertArrayEquals(StillTest.grey(0xAA, 0xE4, 0x00, 0xFF), frames.get(1), "run length");
		assertArrayEquals(StillTest.grey(0xAA, 0x55, 0x55, 0xFF), frames.get(2), "delta");
		assertArrayEquals(StillTest.grey(0xAA, 0x55, 0x55, 0x1B), frames.get(3), "delta II");
	}

	static byte[] form(byte[]... chunks) {
		Media m = new Media().s("ILBM");
		for (byte[] c : chunks) {
			m.add(c);
		}
		return Media.iff("FORM", m.bytes());
	}

	/** Animation header: operation, then the relative time (1/60 s) at bytes 14..17. */
	static byte[] anhd(int op, int reltime) {
		return Media.iff("ANHD", new Media().b(op, 0).zeros(12).be32(reltime).zeros(22).bytes());
	}

	/** An op 5 DLTA: 16 plane pointers, then each changed plane's op lists, a list a byte column. */
	static byte[] dlta(int[] ptrs, int... ops) {
		Media m = new Media();
		for (int p : ptrs) {
			// Pointers are offsets from the start of the DLTA data: 64 is just past the 16
			// pointers, and 0 leaves a plane unchanged.
			m.be32(p);
		}
		return Media.iff("DLTA", m.b(ops).bytes());
	}

	@Test
	void a_player_that_meets_a_bad_file_ends_and_enables_open_again() throws Exception {
		View v = new View();
		byte[] fli = fli();
		// Byte 168 is the low byte of BYTE_RUN's size, after a 128-byte header, a 16-byte frame
		// header and the 24-byte COLOR_64 chunk. The size drops from 16 to 10.
		fli[168] = 10; // the BYTE_RUN chunk's size cut short: its data ends early
		byte[] avi = Media.avi(4, 1, 24, "DIB ", 10, new byte[12]);
		// Byte 171 is the top byte of strf's size. The RIFF header takes 12, the hdrl LIST 12,
		// avih 64, the strl LIST 12 and strh 64, so "strf" starts at 164 and its size fills 168 to
		// 171.
		avi[171] = 0x7F; // the strf chunk's size runs past the end of the file
		for (String name : new String[] {"bad.fli", "bad.avi"}) {
			v.open_media(Media.write(dir, name, name.endsWith("fli") ? fli : avi));
			Media.wait_open(v);
			assertFalse(v.playing_playback, name);
			assertTrue(v.item[3].isEnabled(), name);
		}
	}

	@Test
	void anim_plays_odd_sized_deltas_planes_after_an_unchanged_one_long_runs_and_half_bright() throws Exception {
		View v = new View();
		int[] f0 = new int[32];
		int[] f1 = new int[32];
		int[] f2 = new int[32];
		for (int i = 0; i < 32; i++) {
			f0[i] = (i % 16 + i / 16) % 4;
			f1[i] = i % 16 < 8 ? f0[i] ^ 1 : f0[i]; // plane 0, byte column 0
			f2[i] = i % 16 < 8 || i >= 16 ? f0[i] ^ 2 : f0[i]; // plane 1 alone, against f0 (two frames back)
		}
		byte[] p1 = Media.planar(f1, 16, 2, 2);
		byte[] p2 = Media.planar(f2, 16, 2, 2);
		int[] ptrs = new int[16];
		ptrs[0] = 64;
		// Column 0 of plane 0 is bytes 0 and 4 of p1, because line y, plane p starts at (y * 2 +
		// p) * 2. The 64 pointer bytes plus 5 op bytes make 69, an odd size, so the chunk is
		// padded.
		byte[] d1 = dlta(ptrs, 1, 0x82, p1[0], p1[4], 0); // 69 bytes
		ptrs[0] = 0;
		ptrs[1] = 64;
		byte[] d2 = dlta(ptrs, 1, 0x82, p2[2], p2[6], 2, 1, 0x81, p2[7]); // skip line 0, then line 1
		byte[] anim = Media.iff("FORM", new Media().s("ANIM")
				.add(form(Media.bmhd(16, 2, 2, 1), Media.cmap(StillTest.PAL), anhd(0, 12), Media.iff("BODY", Media.byterun(Media.planar(f0, 16, 2, 2), 2))))
				.add(form(anhd(5, 12), d1)).add(form(anhd(5, 12), d2)).bytes());

		List<int[]> frames = Media.record(v);
		v.open_media(Media.write(dir, "a.anim", anim));
		assertTrue(Media.until(() -> v.playing_playback));
		// Pause and then resume mid-play; all three frames must still come.
		Media.click(v, 4);
		assertTrue(v.pause_playback, "Pause during an ANIM");
		Media.click(v, 4);
		Media.wait_open(v);
		assertEquals(3, frames.size());
		int[][] want = {f0, f1, f2};
		for (int f = 0; f < 3; f++) {
			for (int i = 0; i < 32; i++) {
				assertEquals(StillTest.PAL[want[f][i]], frames.get(f)[i], "frame " + f + " pixel " + i);
			}
		}
		assertEquals(3, v.info_frames);
		// A relative time of 12 jiffies of 1/60 s gives 60 / 12 = 5 fps.
		assertEquals(5, v.info_fps);

		// extra half-bright with the colour map before CAMG, 16 x 130: every pixel 33, then a DLTA
		// clears plane 0 with a run of 130 in byte column 0, and 129 ops in column 1
		int[] pal = new int[32];
		pal[0] = 0xFF8040;
		pal[1] = 0x80C0FE;
		int[] ehb = new int[16 * 130];
		Arrays.fill(ehb, 33);
		// Column 0 is one op repeating 0 for 130 lines. Column 1 is 128 one-byte literals and a
		// repeat of 2, again 130 lines.
		Media ops = new Media().b(1, 0, 130, 0).b(129);
		for (int k = 0; k < 128; k++) {
			ops.b(0x81, 0);
		}
		ops.b(0, 2, 0);
		frames.clear();
		v.open_media(Media.write(dir, "ehb.anim", Media.iff("FORM", new Media().s("ANIM")
				.add(form(Media.bmhd(16, 130, 6, 1), Media.cmap(pal), Media.iff("CAMG", new Media().be32(0x80).bytes()), anhd(0, 1),
						Media.iff("BODY", Media.byterun(Media.planar(ehb, 16, 130, 6), 2))))
				.add(form(anhd(5, 1), Media.iff("DLTA", new Media().be32(64).zeros(60).add(ops.bytes()).bytes()))).bytes())));
		Media.wait_open(v);
		assertEquals(2, frames.size());
		int[] half = new int[16 * 130];
		// This is colour 1, 0x80C0FE, halved in each channel; colour 0, 0xFF8040, halves to
		// 0x7F4020 below.
		Arrays.fill(half, 0x40607F);
		assertArrayEquals(half, frames.get(0), "colour 33: colour 1 at half");
		Arrays.fill(half, 0x7F4020);
		assertArrayEquals(half, frames.get(1), "colour 32: colour 0 at half");
	}

	/** A FLIC file: 128-byte header, then frames of chunks {type, data}. */
	static byte[] flic(int magic, int w, int h, int speed, int[][][] frames) {
		// The header holds size 0, magic, frame count, width, height, depth 8, flags and speed,
		// padded to 128 bytes. Each frame header is 16 bytes, and each chunk's size counts its own
		// 6-byte header.
		Media m = new Media().le32(0).le16(magic).le16(frames.length).le16(w).le16(h).le16(8).le16(0).le32(speed).zeros(108);
		for (int[][] chunks : frames) {
			m.le32(0).le16(0xF1FA).le16(chunks.length / 2).zeros(8);
			for (int i = 0; i < chunks.length; i += 2) {
				m.le32(chunks[i + 1].length + 6).le16(chunks[i][0]).b(chunks[i + 1]);
			}
		}
		return m.bytes();
	}

	static final int[][] FLI = {
		{11}, {2, 0, 0, 3, 63, 0, 0, 0, 63, 0, 0, 0, 63, 0, 1, 32, 16, 8}, // COLOR_64, two packets
		{15}, {2, 3, 0, 0xFD, 1, 2, 3, 1, 6, 3}, // BYTE_RUN
	};

	static byte[] fli() {
		return flic(0xAF11, 6, 2, 7, new int[][][] {
			FLI,
			{{12}, {1, 0, 1, 0, 2, 1, 1, 2, 1, 0xFE, 0}}, // LC: line 1, two packets
			{{16}, {3, 2, 1, 0, 1, 2, 3, 3, 3, 3, 3, 3}}, // COPY
		});
	}

	@Test
	void fli_and_flc_play_their_chunks_at_any_speed() throws Exception {
		View v = new View();
		int[] pal = {0xFC0000, 0x00FC00, 0x0000FC, 0x804020};
		List<int[]> frames = Media.record(v);
		v.open_media(Media.write(dir, "a.fli", fli()));
		Media.wait_open(v);
		assertEquals(3, frames.size());
		int[][] want = {{0, 0, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3}, {0, 0, 0, 1, 2, 3, 3, 2, 3, 0, 0, 3}, {3, 2, 1, 0, 1, 2, 3, 3, 3, 3, 3, 3}};
		for (int f = 0; f < 3; f++) {
			for (int i = 0; i < 12; i++) {
				assertEquals(pal[want[f][i]], frames.get(f)[i], "frame " + f + " pixel " + i);
			}
		}

		frames.clear();
		// a speed of 0, and a COLOR_256 whose second packet skips colour 2
		v.open_media(Media.write(dir, "a.flc", flic(0xAF12, 6, 2, 0, new int[][][] {{
			{4}, {2, 0, 0, 2, 255, 0, 0, 0, 255, 0, 1, 1, 0x80, 0x40, 0x20}, FLI[2], FLI[3]}})));
		Media.wait_open(v);
		assertArrayEquals(new int[] {0xFF0000, 0xFF0000, 0xFF0000, 0x00FF00, 0x000000, 0x804020,
			0x804020, 0x804020, 0x804020, 0x804020, 0x804020, 0x804020}, frames.get(0));

		// a speed of 71 jiffies, slower than a frame a second
		frames.clear();
		// FLI speed counts jiffies of 1/70 s, so 71 is just over a second per frame.
		v.open_media(Media.write(dir, "slow.fli", flic(0xAF11, 6, 2, 71, new int[][][] {FLI, FLI})));
		Media.wait_open(v);
		assertEquals(2, frames.size(), "slow FLI");
	}
}

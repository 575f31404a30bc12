/*
 * Drives a real View window through its menu items, picked by their index in v.item, and checks
 * the fields that show the player's state: playing_playback, pause_playback, the bimage frame and
 * whether Open (item 0) and Replay (item 3) are enabled. Media files are written into a temporary
 * directory and opened as File > Open does. Exit is tested in a JVM of its own, started on this
 * class's main, because clicking it ends the program.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window and its menus: Information, About, Replay, Pause, Stop and Exit.
 */
class MenuTest {

	@TempDir
	Path dir;

	/** An uncompressed AVI of 4 x 1 pixels; frame k is blue k. */
	static byte[] numbered_avi(int frames, int fps) {
		// Frame k has all four pixels equal to k, so the blue byte of any pixel tells which frame
		// is on screen.
		byte[][] f = new byte[frames][];
		for (int k = 0; k < frames; k++) {
			f[k] = Media.dib(4, 1, k, k, k, k);
		}
		return Media.avi(4, 1, 24, "DIB ", fps, f);
	}

	static int frame_shown(View v) {
		// Masking with 0xFF keeps only blue, which is the frame number k from numbered_avi.
		return v.bimage.getRGB(0, 0) & 0xFF;
	}

	@Test
	void window_starts_with_its_menus_and_a_black_and_white_picture() {
		View v = new View();
		assertTrue(v.isShowing());
		assertEquals("Cybiko Viewer", v.getTitle());
		String menus = "";
		for (int m = 0; m < v.getJMenuBar().getMenuCount(); m++) {
			menus += v.getJMenuBar().getMenu(m).getText() + ":";
			for (int i = 0; i < v.getJMenuBar().getMenu(m).getItemCount(); i++) {
				menus += " " + v.getJMenuBar().getMenu(m).getItem(i).getText();
			}
			menus += ";";
		}
		// The test indices into v.item follow this order: Open 0, Information 1, Exit 2, Replay 3,
		// Pause 4, Stop 5, About 6.
		assertEquals("File: Open... Information Exit;Controls: Replay Pause Stop;Help: About;", menus);
		int[] p = Media.shown(v);
		assertEquals(320 * 200, p.length);
		for (int c : p) {
			assertTrue(c == 0 || c == 0xFFFFFF);
		}
	}

	@Test
	void information_tells_of_the_picture_and_of_the_player() throws Exception {
		View v = new View();
		// A header giving 8 x 2, then 4 data bytes: 16 pixels at 2 bits each.
		v.open_media(Media.write(dir, "a.pic", new Media().b(0, 0, 8, 2, 0, 0, 0, 0, 1, 2, 3, 4).bytes()));
		assertEquals("File Info: 8 x 2 x 2\nCybiko PIC\nUncompressed 2bpp", Media.dialog(v, 1));
		v.open_media(Media.write(dir, "a.fli", PlayerTest.fli()));
		Media.wait_open(v);
		assertEquals("File Info: 6 x 2 x 8\nFLI/FLC Animation\nFLI (0xAF11)\n3 frames @ 10 fps", Media.dialog(v, 1));
	}

	@Test
	void about_names_the_program() throws Exception {
		assertEquals("About: Cybiko Viewer by Pat Example\n\n0.5b (25/03/2023)\n\nhttp://viewer-author.example", Media.dialog(new View(), 6));
	}

	@Test
	void pause_stop_and_replay_control_the_player() throws Exception {
		View v = new View();
		// Replay reopens current_file, so it is set here.
		v.current_file = Media.write(dir, "count.avi", numbered_avi(30, 10));
		v.open_media(v.current_file);
		assertFalse(v.item[0].isEnabled());
		assertFalse(v.item[3].isEnabled());
		// 30 frames at 10 fps take about 3 seconds, which leaves time to pause and stop.
		assertTrue(Media.until(() -> v.playing_playback && v.bimage != null));

		Media.click(v, 4);
		assertTrue(v.pause_playback);
		// The sleep lets the player settle on its held frame before it is sampled.
		Thread.sleep(300);
		int held = frame_shown(v);
		Thread.sleep(1000);
		assertEquals(held, frame_shown(v), "Pause holds the frame");

		Media.click(v, 4);
		assertFalse(v.pause_playback);
		assertTrue(Media.until(() -> frame_shown(v) != held), "Pause again lets it move on");

		Media.click(v, 5);
		assertTrue(v.item[0].isEnabled());
		assertTrue(Media.until(() -> !v.playing_playback && v.item[3].isEnabled()));
		// Frame 29 is the last, so a lower number means playback stopped early.
		assertTrue(frame_shown(v) < 29, "Stop ends the playback early");

		Media.click(v, 3);
		assertFalse(v.item[0].isEnabled(), "Replay plays current_file again");
		Media.wait_open(v);
		// This time nothing interrupts it, so the last frame, 29, is left on screen.
		assertEquals(29, frame_shown(v));
	}

	/** Run in a JVM of its own by the Exit test: plays args[0], then clicks Exit. */
	public static void main(String[] args) throws Exception {
		View v = new View();
		v.open_media(args[0]);
		Thread.sleep(500);
		// The Exit test looks for this line in the child's output.
		System.out.println("playing " + v.playing_playback);
		Media.click(v, 2);
	}

	@Test
	void exit_waits_for_the_player_then_ends_the_program() throws Exception {
		// a frame a second: the player is still asleep in its frame when Exit is clicked
		String avi = Media.write(dir, "count.avi", numbered_avi(100, 1));
		// The child uses this JVM's java binary and class path, and both of its output streams go
		// to one file.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "MenuTest", avi).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// If the child hung, it is killed so it cannot outlive the test.
		p.destroyForcibly();
		assertTrue(ended, "the program ends");
		String out = Files.readString(dir.resolve("out"));
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("playing true") && out.contains("Finished Avi!"), out);
	}
}

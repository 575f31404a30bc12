/*
 * Plays a Cybiko video file on its own thread. It reads a fixed header for size, frame count and
 * rate, then for each frame reads a 6-byte frame header and its data. Each frame is decoded with
 * Cvd1 into a buffer of four pixels per byte, rendered to grey RGB, copied pixel by pixel into the
 * View's image and shown for one frame period. init must be called before start. The View's
 * playing flag and two menu items are reset in finally.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class Cvc extends Thread {

  /**
   * a is the low byte, but callers pass the bytes reversed, so the file's fields are read
   * big-endian.
   */
  private int swp(byte a, byte b, byte c, byte d) {
    return (Byte.toUnsignedInt(a)) + (Byte.toUnsignedInt(b) << 8) + (Byte.toUnsignedInt(c) << 16) + (Byte.toUnsignedInt(d) << 24);
  }

  private int byte_swap(byte a, byte b) {
    return (Byte.toUnsignedInt(a)) + (Byte.toUnsignedInt(b) << 8);
  }

  private int bmhd_w;
  private int bmhd_h;
  private final int bmhd_d = 2;
  private int bmhd_frames;
  private int bmhd_fps;
  private final String bmhd_type = "Cybiko Video";
  private final String bmhd_comp = "CVD1";
  private int[] rgb;
  private String fn;
  private View frame;

  public void init(String filename, View parent) {
    fn = filename;
    frame = parent;
  }

  @Override
  public void run() {
    try {

      frame.playing_playback = true;

      File f = new File(fn);
      if (f.exists()) {

        FileInputStream source = new FileInputStream(f);

        // Skips the first 12 bytes; the 18-byte header that follows holds width at 4-5, height at
        // 6-7, frames at 8-11 and fps at 12-13.
        source.read(new byte[12]); // Skip the first 12 bytes

        byte[] header = new byte[18];
        source.read(header);

        bmhd_w = byte_swap(header[5], header[4]);
        bmhd_h = byte_swap(header[7], header[6]);
        System.out.println("Res: " + bmhd_w + " x " + bmhd_h);

        bmhd_frames = swp(header[11], header[10], header[9], header[8]);
        bmhd_fps = byte_swap(header[13], header[12]);
        System.out.println("Frames: " + bmhd_frames + " @ " + bmhd_fps + " fps");

        // A rate of 0 would divide by zero in the sleep below, so 7 is used instead.
        if (bmhd_fps == 0) {
          bmhd_fps = 7;
          System.out.println("FPS forced : " + bmhd_fps);
        }

        //stuff for the main program so title etc can be customized
        frame.info_w = bmhd_w;
        frame.info_h = bmhd_h;
        frame.info_d = bmhd_d;
        frame.info_type = bmhd_type;
        frame.info_comp = bmhd_comp;
        frame.info_frames = bmhd_frames;
        frame.info_fps = bmhd_fps;


        Cvd1 c = new Cvd1();
        c.direct_init(bmhd_w, bmhd_h);
        frame.bimage = new BufferedImage(bmhd_w, bmhd_h, BufferedImage.TYPE_INT_RGB);
        frame.setSize(frame.bimage.getWidth() + 30, frame.bimage.getHeight() + 80);

        byte[] buffer, frame_pixels;
        // Four pixels per byte, so each row takes w/4 bytes; 160 x 100 needs 4000 bytes.
        frame_pixels = new byte[(bmhd_w / 4) * bmhd_h];

        for (int frame_hop = 0; frame_hop < bmhd_frames; frame_hop++) {

          buffer = new byte[6];
          source.read(buffer);
          int frame_size = byte_swap(buffer[3], buffer[2]);
          int frame_method = byte_swap(buffer[5], buffer[4]);

          // The frame data length is in frame-header bytes 2-3 (big-endian) and the method in
          // bytes 4-5.
          buffer = new byte[frame_size];
          source.read(buffer);

          // Method 0 replaces the buffer with the raw data. Methods 1 to 3 decode into the
          // existing buffer, so the delta methods build on the previous frame. Any other method
          // leaves c.rgb as it was, and the previous picture is shown again.
          if (frame_method >= 0 && frame_method <= 3) {
            switch (frame_method) {
              case 0:
                frame_pixels = Arrays.copyOf(buffer, buffer.length);
                break;
              case 1:
                c.rle_cv1(buffer, frame_pixels);
                break;
              case 2:
                c.dec1_cv1(buffer, frame_pixels);
                break;
              case 3:
                c.dec2_cv1(buffer, frame_pixels);
                break;
            }

            c.cydraw(frame_pixels);
          }

          rgb = Arrays.copyOf(c.rgb, c.rgb.length);

          int col, mtx = 0;
          for (int ry = 0; ry < c.bmhd_h; ry++) {
            for (int rx = 0; rx < c.bmhd_w; rx++) {
              col = rgb[mtx];
              frame.bimage.setRGB(rx, ry, col);
              mtx++;
            }
          }

          frame.display.setIcon(new ImageIcon(frame.bimage));
          frame.display.repaint();

          do {
            try {
              // The rate was forced non-zero above. An interrupt is ignored and the wait loop just
              // continues.
              Thread.sleep(1000 / bmhd_fps);
              if (frame.stop_playback == true) {
                break;
              }

            } catch (InterruptedException e) {
            }
          } while(frame.pause_playback == true);

          if (frame.stop_playback == true) {
            break;
          }

        }
        source.close();

      }
    } catch (IOException e) {
      System.out.println("CVC : Problem loading the file!");
      System.out.println(e);
    } finally {
      frame.playing_playback = false;

      frame.item[0].setEnabled(true);
      frame.item[3].setEnabled(true);
    }
  }
}

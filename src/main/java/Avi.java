/*
 * Plays an AVI file on its own thread. It walks the RIFF chunks of the header to collect the frame
 * count, frame rate, size, depth and video compression code, stopping at the movi list, and copies
 * those values into the View. When the format is 24-bit "dib " or 16-bit "msvc", it reads each
 * video chunk, turns it into R,G,B ints, writes them into the View's image and waits one frame
 * period, honouring the View's pause and stop flags. init must be called before start. The View's
 * playing flag is cleared and two menu items are re-enabled in finally, however the run ends.
 */
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Avi extends Thread {
  /**
   * Builds a little-endian 32-bit value with a as the low byte, e.g. 0x40,0x01,0x00,0x00 gives
   * 320; a set top bit in d makes the result negative.
   */
  private int swp(byte a, byte b, byte c, byte d) {
    return (Byte.toUnsignedInt(a)) + (Byte.toUnsignedInt(b) << 8) + (Byte.toUnsignedInt(c) << 16) + (Byte.toUnsignedInt(d) << 24);
  }

  /**
   * Little-endian unsigned 16-bit value, 0 to 65535.
   */
  private int byte_swap(byte a, byte b) {
    return (Byte.toUnsignedInt(a)) + (Byte.toUnsignedInt(b) << 8);
  }

  /**
   * Reads and skips on the stream move the channel position, so this is the number of bytes not
   * yet parsed.
   */
  private long remaining(FileInputStream s) throws IOException {
    return s.getChannel().size() - s.getChannel().position();
  }

  /**
   * The header fields below stay 0 if their chunk never appears before movi.
   */
  private int bmhd_w;
  private int bmhd_h;
  private int bmhd_d;
  private int bmhd_frames;
  private int bmhd_fps;
  private final String bmhd_type = "Microsoft AVI";
  private String fn;
  private View frame;

  /**
   * Must be called before start, since run reads both fields with no null check.
   */
  public void init(String filename, View parent) {
    fn = filename;
    frame = parent;
  }

  @Override
  public void run() {
    try {

      frame.playing_playback = true;
      System.out.println("Started Avi!");

      File f = new File(fn);
      if (f.exists()) {

        FileInputStream source = new FileInputStream(f);

        byte[] ba;
        String tag;
        int chunk_size, good;
        String stream_type;
        String comp;
        good = 0;
        stream_type = "";
        comp = "";

        ba = new byte[4];
        byte[] data;

        // Skips the 12-byte RIFF header (id, size and form type) without checking it.
        source.skip(12);

        // Each pass reads one list or chunk header. A list is entered, not skipped, so its
        // sub-chunks are read on later passes. The loop ends at the movi list, leaving the stream
        // at its first sub-chunk.
        do {

          // Block Identification
          source.read(ba);

          tag = new String(ba);
          System.out.println(tag);
          if (tag.equals("LIST")) {

            // Multi chunk entity - read its size and list type
            ba = new byte[4];
            source.read(ba);
            // The list size is not used to skip anything, because the list body is parsed in
            // place.
            chunk_size = swp(ba[0], ba[1], ba[2], ba[3]);
            ba = new byte[4];
            source.read(ba);
            tag = "" + (char) ba[0] + (char) ba[1] + (char) ba[2] + (char) ba[3];
            System.out.println("List : " + tag);

            switch (tag) {
              case "movi":
                System.out.println("Movie List!");
                // Stopping here leaves the stream at the first chunk inside movi, where the frame
                // loop starts reading.
                good = 1;
                break;
              case "hdrl":
                System.out.println("Header List");
                break;
              case "strl":
                System.out.println("Stream List");
                break;
              default:
                System.out.println("Unknown List " + tag);
            }

          } else {

            ba = new byte[4];
            source.read(ba);
            chunk_size = swp(ba[0], ba[1], ba[2], ba[3]);

            switch (tag) {
              case "avih":
                System.out.println("+ Avi Header");
                data = new byte[56];
                source.read(data);
                // a header of another size than 56: go on at the end of its chunk
                source.skip(chunk_size - data.length);
                // Offset 16 of the main AVI header is the total frame count.
                bmhd_frames = swp(data[16], data[17], data[18], data[19]);
                System.out.println("  Frames: " + bmhd_frames);
                break;
              case "strh":
                System.out.println("+ Stream Header");
                data = new byte[56];
                source.read(data);
                source.skip(chunk_size - data.length);
                // In the stream header, the type is at offset 0, the handler at 4, the scale at 20
                // and the rate at 24.
                stream_type = "" + (char) data[0] + (char) data[1] + (char) data[2] + (char) data[3];
                if (stream_type.equals("vids")) {
                  comp = "" + (char) data[4] + (char) data[5] + (char) data[6] + (char) data[7];
                  // Lower-casing lets "MSVC" and "msvc" both match the codec test below.
                  comp = comp.toLowerCase();
                  System.out.println("  Format: [" + comp + "]");
                  int scale = swp(data[20], data[21], data[22], data[23]);
                  int rate = swp(data[24], data[25], data[26], data[27]);
                  // Integer division: rate 30000 and scale 1001 give 29 fps, and a scale of 0 is
                  // treated as 1.
                  bmhd_fps = (rate / Math.max(scale, 1));
                  System.out.println("  Rate: " + rate + " / " + scale + " [" + bmhd_fps + "]");
                } else {
                  System.out.println("  Ignoring: " + stream_type);
                }
                break;
              case "strf":
                System.out.println("+ Stream Format");
                // The size comes straight from the file, so it is bounded by the bytes left before
                // an array is allocated for it.
                if (chunk_size < 0 || chunk_size > remaining(source)) {
                  throw new IOException("Invalid stream format size: " + chunk_size);
                }
                data = new byte[chunk_size];
                source.read(data);
                // This uses the type from the latest strh, so each strf is read in the context of
                // the stream header before it.
                if (stream_type.equals("vids")) {
                  if (data.length < 16) {
                    throw new IOException("Stream format too short: " + chunk_size);
                  }
                  // In the bitmap info header, the width is at offset 4, the height at 8 and the
                  // bit count at 14.
                  bmhd_w = swp(data[4], data[5], data[6], data[7]);
                  bmhd_h = swp(data[8], data[9], data[10], data[11]);
                  bmhd_d = byte_swap(data[14], data[15]);
                  System.out.println("  Size: " + bmhd_w + " x " + bmhd_h + " x " + bmhd_d);
                } else {
                  System.out.println("  Ignoring: " + stream_type);
                }
                break;
              case "JUNK":
                System.out.println("+ Junk");
                source.skip(chunk_size);
                break;
              default:
                System.out.println("+ Unknown " + tag + " Size:" + chunk_size);
                source.skip(chunk_size);

            }
            // RIFF pads a chunk of odd size with one byte that its size does not count
            if ((chunk_size & 1) == 1) {
              source.skip(1);
            }

          }
          // A chunk whose size reads as 0 also ends the header loop, whether or not movi was
          // reached.
          if (chunk_size == 0) {
            good = 1;
            System.out.println("Panic Exit!");
          }
        } while(good != 1);

        //stuff for the main program so title etc can be customized
        frame.info_w = bmhd_w;
        frame.info_h = bmhd_h;
        frame.info_d = bmhd_d;
        frame.info_type = bmhd_type;
        frame.info_comp = comp;
        frame.info_frames = bmhd_frames;
        frame.info_fps = bmhd_fps;

        // codec 0 means raw 24-bit DIB and 1 means 16-bit msvc; any other value plays nothing,
        // though the View info above is still set.
        int codec = -1;
        if (comp.equals("dib ") == true && bmhd_d == 24)
          codec = 0;
        if (comp.equals("msvc") == true && bmhd_d == 16)
          codec = 1;
        // Computed in long because dib needs w*h*3 ints; 30000 x 30000 x 3 would overflow int.
        if (bmhd_w <= 0 || bmhd_h <= 0 || (long) bmhd_w * bmhd_h * 3 > Integer.MAX_VALUE)
          codec = -1;

        if (codec == -1) {
          System.out.println("Unsupported compression or depth!");
        } else {

          byte[] chunk_header, buffer;

          chunk_header = new byte[8];
          // A length of 1 makes the first non-empty frame allocate; the buffer is reused while the
          // chunk size stays the same.
          buffer = new byte[1];

          Msvc v = new Msvc();
          v.direct_init(bmhd_w, bmhd_h);

          // rgb receives packed 0xRRGGBB pixels from Msvc, and dib holds three ints per pixel in
          // R,G,B order for setPixels on the INT_RGB raster.
          int[] rgb = new int[bmhd_w * bmhd_h];
          int[] dib = new int[bmhd_w * bmhd_h * 3];

          frame.bimage = new BufferedImage(bmhd_w, bmhd_h, BufferedImage.TYPE_INT_RGB);

          WritableRaster screen = frame.bimage.getRaster();
          frame.setSize(frame.bimage.getWidth() + 30, frame.bimage.getHeight() + 80);

          for (int frame_hop = 0; frame_hop < bmhd_frames; frame_hop++) {
            int got = source.read(chunk_header);
            chunk_size = swp(chunk_header[4], chunk_header[5], chunk_header[6], chunk_header[7]);

            // Stops when fewer than 8 header bytes arrive or the stated size exceeds what is left
            // in the file.
            if (got < chunk_header.length || chunk_size > remaining(source)) {
              System.out.println("AVI : Truncated frame data!");
              break;
            }

            // Only ##db and ##dc chunks are frames: skip audio and any other chunk, and its pad byte
            if (chunk_header[2] != 'd') {
              source.skip(chunk_size + (chunk_size & 1));
              // Undoes the loop increment, so only video chunks count toward bmhd_frames.
              frame_hop--;
              continue;
            }

            // A zero-size video chunk gets no redraw and no delay, so the previous image stays on
            // screen.
            if (chunk_size > 0) {

              if (chunk_size != buffer.length) {
                buffer = new byte[chunk_size];
              }
              source.read(buffer);

              int o_pos = 0;
              switch (codec) {
                case 0: //DIB !
                  // each line is padded to a multiple of 4 bytes
                  int line = (bmhd_w * 3 + 3) / 4 * 4;
                  // A frame shorter than h padded rows leaves dib unchanged, so the previous frame
                  // is drawn again.
                  if (buffer.length < bmhd_h * line) {
                    break;
                  }
                  for (int y = 0; y < bmhd_h; y++) {
                    // DIB rows are stored bottom-up, so output row y reads source row h-1-y. Bytes
                    // come as B,G,R and are stored as R,G,B.
                    int m = (bmhd_h - 1 - y) * line;
                    for (int x = 0; x < bmhd_w; x++) {
                      dib[o_pos + 2] = buffer[m];
                      dib[o_pos + 1] = buffer[m + 1];
                      dib[o_pos + 0] = buffer[m + 2];
                      m += 3;
                      o_pos += 3;
                    }
                  }
                  break;
                case 1: //MSVC !!
                  // rgb is filled with packed pixels and then split into three ints per pixel.
                  v.decode_msvc(buffer, rgb, bmhd_w, bmhd_h);
                  for (int k : rgb) {
                    dib[o_pos + 0] = (k & 0xff0000) >> 16;
                    dib[o_pos + 1] = (k & 0x00ff00) >> 8;
                    dib[o_pos + 2] = (k & 0x0000ff);
                    o_pos += 3;
                  }
                  break;
              }

              screen.setPixels(0, 0, bmhd_w, bmhd_h, dib);
              frame.icon.setImage(frame.bimage);
              frame.display.setIcon(frame.icon);

              frame.display.repaint();

              // Sleeps at least once per frame and keeps sleeping while paused; 25 fps gives 40
              // ms, and 0 fps is treated as 1, giving 1000 ms.
              do {
                try {
                  Thread.sleep(1000 / Math.max(bmhd_fps, 1));
                  if (frame.stop_playback == true) {
                    break;
                  }
                } catch (InterruptedException e) {
                  System.out.println(e);
                  break;
                }
              } while(frame.pause_playback == true);
              // Checked after the wait, so a stop during the pause or the delay ends playback at
              // this frame.
              if (frame.stop_playback == true) {
                break;
              }
            }
          }
        }
        source.close();
        System.out.println("Finished Avi!");
      } else {
        System.out.println("AVI : File does not exist?!");
      }

    } catch (IOException e) {
      System.out.println("AVI : Problem loading the file!");
      System.out.println(e);
    } finally {
      // Runs after a normal end, a stop or an IOException.
      frame.playing_playback = false;

      frame.item[0].setEnabled(true);
      frame.item[3].setEnabled(true);
    }
  }
}

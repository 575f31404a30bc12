/*
 * Decodes Cybiko 2-bit grey images. Three unpackers (run-length, delta and delta II) expand
 * compressed bytes into a buffer of four pixels per byte, and cydraw turns such a buffer into
 * 0xRRGGBB values in rgb. load reads a "cvim" still image and runs the whole chain. Cvc instead
 * calls direct_init once, then the unpackers and cydraw for each frame, reusing rgb and the pixel
 * buffer.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Cvd1 {

  /**
   * Unsigned 16-bit value with a as the low byte; negative bytes are lifted by 256.
   */
  public static int byte_swap(byte a, byte b) {
    int nega = a;
    if (nega < 0)
      nega = 256 + nega;
    int negb = b;
    if (negb < 0)
      negb = 256 + negb;
    return (nega + (negb << 8));
  }

  public int bmhd_w;
  public int bmhd_h;
  public final int bmhd_d = 2;
  public final String bmhd_type = "Cybiko Video Image";
  public String bmhd_comp = "";
  public int[] rgb;

  /**
   * Each byte holds four pixels, leftmost in the top two bits. 0 is white and 3 is black, so 0x1B
   * (00 01 10 11) gives white, light grey, dark grey and black. Columns past the last full group
   * of four are not written. If ra runs out, the remaining rgb entries are left as they were.
   */
  public void cydraw(byte[] ra) {
    byte[] bit;
    int x, y, val, mtx, px;
    int w, h;
    w = bmhd_w;
    h = bmhd_h;

    // Four grey levels, one per 2-bit pixel value
    int[] fadea = {0xFFFFFF, 0xC0C0C0, 0x606060, 0x000000};

    bit = ra;
    mtx = 0;
    for (y = 0; y < h; y++)
      for (x = 0; x < w / 4; x++) {

        if (mtx >= bit.length)
          return;

        val = bit[mtx] & 0x03;
        px = fadea[val];
        rgb[x * 4 + 3 + y * bmhd_w] = px;

        val = (bit[mtx] & 0x0C) >> 2;
        px = fadea[val];
        rgb[x * 4 + 2 + y * bmhd_w] = px;

        val = (bit[mtx] & 0x30) >> 4;
        px = fadea[val];
        rgb[x * 4 + 1 + y * bmhd_w] = px;

        val = (bit[mtx] & 0xC0) >> 6;
        px = fadea[val];
        rgb[x * 4 + 0 + y * bmhd_w] = px;

        mtx++;

      }
  }

  /**
   * Returns true once a "cvim" header is found, even for an unknown method, where rgb then stays
   * all zero.
   */
  public boolean load(String f) {
    boolean good = false;
    try {

      File f2 = new File(f);
      if (f2.exists()) {

        //Open Input Stream
        FileInputStream source = new FileInputStream(f2);

        byte[] ra;

        // Reads a 20-byte header: signature at 0-3, then big-endian width at 4-5, height at 6-7,
        // method at 12-13, four bytes at 14-17 and data length at 18-19.
        ra = new byte[20];
        source.read(ra);

        String sig = "" + (char) ra[0] + (char) ra[1] + (char) ra[2] + (char) ra[3];
        if (sig.equals("cvim")) {

          bmhd_w = byte_swap(ra[5], ra[4]);
          bmhd_h = byte_swap(ra[7], ra[6]);
          rgb = new int[bmhd_w * bmhd_h];

          int method = byte_swap(ra[13], ra[12]);
          byte[] fade = new byte[4];
          fade[0] = ra[14];
          fade[1] = ra[15];
          fade[2] = ra[16];
          fade[3] = ra[17];

          int bytes = byte_swap(ra[19], ra[18]);

          System.out.println("Res: " + bmhd_w + " x " + bmhd_h);
          System.out.println("Bytes: " + bytes);

          byte[] buffer = new byte[bytes];
          source.read(buffer);

          byte[] frame_pixels = new byte[bmhd_w * bmhd_h];

          switch (method) {
            case 0:
              bmhd_comp = "Uncompressed";
              System.out.println(bmhd_comp);
              cydraw(buffer);
              break;

            case 1:
              bmhd_comp = "Run Length Encoded";
              System.out.println(bmhd_comp);
              rle_cv1(buffer, frame_pixels);
              cydraw(frame_pixels);
              break;
            case 2:
              bmhd_comp = "Delta";
              System.out.println(bmhd_comp);
              // Delta writes only the bytes it changes, so the buffer first gets the first of the
              // four header bytes everywhere.
              Arrays.fill(frame_pixels, fade[0]);
              dec1_cv1(buffer, frame_pixels);
              cydraw(frame_pixels);
              break;
            case 3:
              bmhd_comp = "Delta II";
              System.out.println(bmhd_comp);
              dec2_cv1(buffer, frame_pixels);
              cydraw(frame_pixels);
              break;
          }

          good = true;
        } else {
          System.out.println("Incorrect CVI header...");
        }
        source.close();
      }

    } catch (IOException e) {
      System.out.println("Problem loading the file!");
      System.out.println(e);
    }
    return good;
  }

  /**
   * Sizes rgb without a file so that decoding can be called directly.
   */
  public void direct_init(int w, int h) {
    bmhd_h = h;
    bmhd_w = w;
    rgb = new int[w * h];
  }

  /**
   * Reads (count, value) pairs and writes the value count times, the count taken as unsigned
   * 0-255; 03 AA gives AA AA AA. A trailing odd byte is ignored, and output stops at the end of
   * im.
   */
  public void rle_cv1(byte[] source, byte[] im) {
    byte bz, bx;
    int di = 0;
    for (int i = 0; i + 1 < source.length; i += 2) {
      bz = source[i];
      bx = source[i + 1];
      for (int f = 0; f < Byte.toUnsignedInt(bz) && di < im.length; f++) {
        im[di] = bx;
        di++;
      }
    }
  }

  /**
   * A signed control byte n >= 0 writes the following byte n times. A negative n skips -n output
   * bytes, leaving them as they were. For example, 02 55 FD writes 55 55 and then skips 3.
   */
  public void dec1_cv1(byte[] r, byte[] r2) {
    int ptr1 = 0;
    int ptr2 = 0;
    int c1;
    while (ptr1 < r.length) {
      c1 = r[ptr1];
      ptr1++;
      if (c1 >= 0) {
        if (ptr1 >= r.length)
          break;
        for (int c4 = 0; c4 < c1 && ptr2 < r2.length; c4++) {
          r2[ptr2] = r[ptr1];
          ptr2++;
        }
        ptr1++;
      } else {
        ptr2 = ptr2 - c1;
      }
    }
  }

  /**
   * Like dec1_cv1, but n >= 0 copies the next n input bytes literally, and a negative n skips -n
   * output bytes.
   */
  public void dec2_cv1(byte[] r, byte[] r2) {
    int ptr1 = 0;
    int ptr2 = 0;
    int c1;
    while (ptr1 < r.length) {
      c1 = r[ptr1];
      ptr1++;
      if (c1 >= 0) {
        for (int c4 = 0; c4 < c1 && ptr1 < r.length && ptr2 < r2.length; c4++) {
          r2[ptr2] = r[ptr1];
          ptr2++;
          ptr1++;
        }
      } else {
        ptr2 = ptr2 - c1;
      }
    }
  }
}

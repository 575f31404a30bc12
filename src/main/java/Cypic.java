/*
 * Loads a Cybiko picture. Bytes 2 and 3 of an 8-byte header give the width and height (0-255),
 * then w*h/4 bytes of 2-bit pixels are read and unpacked into rgb as grey 0xRRGGBB values.
 * direct_init only sizes rgb.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Cypic {

  public int bmhd_w;
  public int bmhd_h;
  public final int bmhd_d = 2;
  public final String bmhd_type = "Cybiko PIC";
  public final String bmhd_comp = "Uncompressed 2bpp";
  public int[] rgb;

  /**
   * Same layout as Cvd1: four pixels per byte, leftmost in the top bits, 0 white to 3 black. r
   * must hold at least h*(w/4) bytes.
   */
  private void cydraw(byte[] r) {
    byte[] bit;
    int i, l, val, ptr, px;
    int w, h;
    w = bmhd_w;
    h = bmhd_h;

    // Four grey levels, one per 2-bit pixel value
    int[] fadea = {0xFFFFFF, 0xC0C0C0, 0x606060, 0x000000};

    bit = r;
    ptr = 0;
    for (i = 0; i < h; i++)
      for (l = 0; l < w / 4; l++) {

        val = (bit[ptr]& 0x03);
        px = fadea[val];
        rgb[l * 4 + 3 + i * bmhd_w] = px;

        val = (bit[ptr]& 0x0C)>>2;
        px = fadea[val];
        rgb[l * 4 + 2 + i * bmhd_w] = px;

        val = (bit[ptr]& 0x30)>>4;
        px = fadea[val];
        rgb[l * 4 + 1 + i * bmhd_w] = px;

        val = (bit[ptr]& 0xC0)>>6;
        px = fadea[val];
        rgb[l * 4 + 0 + i * bmhd_w] = px;

        ptr++;

      }
  }

  /**
   * Returns true when the file exists and no IOException occurs; the header bytes are not
   * validated.
   */
  public boolean load(String f) {
    boolean good = false;

    try {

      File f2 = new File(f);
      if (f2.exists()) {

        //Open Input Stream
        FileInputStream source = new FileInputStream(f2);

        byte[] r;

        r = new byte[8];
        source.read(r);

        bmhd_w = r[2];
        if (bmhd_w < 0)
          bmhd_w = 256 + bmhd_w;

        bmhd_h = r[3];
        if (bmhd_h < 0)
          bmhd_h = 256 + bmhd_h;

        rgb = new int[bmhd_w * bmhd_h];

        System.out.println("Res: " + bmhd_w + " x " + bmhd_h);
        // Four 2-bit pixels per byte, so 160 x 100 reads 4000 bytes.
        byte[] buffer = new byte[(bmhd_w * bmhd_h) / 4];
        source.read(buffer);
        source.close();

        good = true;

        cydraw(buffer);

      }

    } catch (IOException e) {
      System.out.println("Problem loading the file!");
      System.out.println(e);
    }
    return good;
  }

  public void direct_init(int w, int h) {
    bmhd_h = h;
    bmhd_w = w;
    rgb = new int[w * h];
  }
}

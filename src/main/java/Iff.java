/*
 * Decodes an Amiga IFF ILBM picture into rgb, one packed 0xRRGGBB int per pixel in row order. load
 * reads the FORM header, then walks chunks until BODY, taking size and plane count from BMHD, the
 * palette from CMAP and the Extra Half Bright and HAM flags from CAMG, and discarding other
 * chunks. After the loop it builds the halfbright colours, copies the BODY or unpacks its
 * run-length data, and passes the rows of interleaved bitplanes to drawBitplanes. That method
 * turns each byte column into 8 palette, HAM or direct 24-bit pixels. Call load before reading rgb
 * or the bmhd fields; it reports failure by returning false.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Iff {
/**
 * Width, height and plane count, set when load reads BMHD.
 */
public int bmhd_w, bmhd_h, bmhd_d;
public final String bmhd_type = "Amiga ILBM";
public String bmhd_comp_txt = "";
/**
 * Indexed y * width + x; allocated on BMHD and filled by drawBitplanes.
 */
public int rgb[];

/**
 * Expects each row of unc to hold depth planes, plus one mask plane when mask is 1, of
 * needed(width) bytes each. Each column step reads one byte from every plane at the same offset,
 * which covers 8 pixels.
 */
private void drawBitplanes(byte[] unc, int width, int height, int depth) {
    // Lo, Mid, Hi (From the Left!)
    // Considering we know how deep this bitmap SHOULD be we can process
    // the entire bitplane in one tight loop

    // Data left
    int raw_offset = 0, plane_needed = 0;
    // Carry the last HAM colour from pixel to pixel along a line.
    int prev_r = 0, prev_g = 0, prev_b = 0;

    // Planes
    int[] plane_lo = new int[8];  // Red
    int[] plane_mid = new int[8]; // Green
    int[] plane_hi = new int[8];  // Blue

    // data_offset is the byte column in the row's first plane; faux_offset steps from it down
    // through the planes.
    int data_offset = 0;
    int faux_offset;

    plane_needed = needed(width);
    for (int y = 0; y < height; y++) {
        data_offset = raw_offset;

        int x_count = 0;
        // HAM starts each line from the background colour, colour 0
        prev_r = my_rgb_r[0];
        prev_g = my_rgb_g[0];
        prev_b = my_rgb_b[0];

        // Chunky the bitplanes
        for (int p_l = 0; p_l < plane_needed; p_l++) {
            // Clear Planes
            Arrays.fill(plane_lo, 0);
            Arrays.fill(plane_mid, 0);
            Arrays.fill(plane_hi, 0);
            faux_offset = data_offset;

            // Pull bits apart only on first depth bits
            // This works only up to 8 planes as required!
            if (depth < 24) {
                // Most are 6 or 8 bit with 1 plane
                for (int bitcount = 0; bitcount < depth; bitcount++) {
                    // Bit 7 is the leftmost pixel, so b8 goes to pixel 0 and b1 to pixel 7, and
                    // plane number bitcount supplies bit bitcount of each index. With depth 2,
                    // plane bytes 0x80 and 0x80 give pixel 0 index 1 + 2 = 3 and pixels 1-7 index
                    // 0.
                    int b1 = unc[faux_offset] & 0x01;
                    int b2 = (unc[faux_offset] & 0x02) >> 1;
                    int b3 = (unc[faux_offset] & 0x04) >> 2;
                    int b4 = (unc[faux_offset] & 0x08) >> 3;
                    int b5 = (unc[faux_offset] & 0x10) >> 4;
                    int b6 = (unc[faux_offset] & 0x20) >> 5;
                    int b7 = (unc[faux_offset] & 0x40) >> 6;
                    int b8 = (unc[faux_offset] & 0x80) >> 7;

                    plane_lo[0] += b8 << bitcount;
                    plane_lo[1] += b7 << bitcount;
                    plane_lo[2] += b6 << bitcount;
                    plane_lo[3] += b5 << bitcount;
                    plane_lo[4] += b4 << bitcount;
                    plane_lo[5] += b3 << bitcount;
                    plane_lo[6] += b2 << bitcount;
                    plane_lo[7] += b1 << bitcount;

                    // The same column in the next plane lies one plane row further on.
                    faux_offset += plane_needed;
                }
            } else {
                // 24 bit or 32 bit or who knows?
                // So we have rgb planes - which means we read once.
                // Load RED

                for (int bitcount = 0; bitcount < 8; bitcount++) {
                    // Only 24 planes are read here: planes 0-7 build red, 8-15 green and 16-23
                    // blue, with the first plane of each group as the lowest bit.
                    int b1 = unc[faux_offset] & 0x01;
                    int b2 = (unc[faux_offset] & 0x02) >> 1;
                    int b3 = (unc[faux_offset] & 0x04) >> 2;
                    int b4 = (unc[faux_offset] & 0x08) >> 3;
                    int b5 = (unc[faux_offset] & 0x10) >> 4;
                    int b6 = (unc[faux_offset] & 0x20) >> 5;
                    int b7 = (unc[faux_offset] & 0x40) >> 6;
                    int b8 = (unc[faux_offset] & 0x80) >> 7;

                    plane_lo[0] += b8 << bitcount;
                    plane_lo[1] += b7 << bitcount;
                    plane_lo[2] += b6 << bitcount;
                    plane_lo[3] += b5 << bitcount;
                    plane_lo[4] += b4 << bitcount;
                    plane_lo[5] += b3 << bitcount;
                    plane_lo[6] += b2 << bitcount;
                    plane_lo[7] += b1 << bitcount;
                    faux_offset += plane_needed;
                }

                // Load GREEN*8bit
                for (int bitcount = 8; bitcount < 16; bitcount++) {
                    int b1 = unc[faux_offset] & 0x01;
                    int b2 = (unc[faux_offset] & 0x02) >> 1;
                    int b3 = (unc[faux_offset] & 0x04) >> 2;
                    int b4 = (unc[faux_offset] & 0x08) >> 3;
                    int b5 = (unc[faux_offset] & 0x10) >> 4;
                    int b6 = (unc[faux_offset] & 0x20) >> 5;
                    int b7 = (unc[faux_offset] & 0x40) >> 6;
                    int b8 = (unc[faux_offset] & 0x80) >> 7;

                    plane_mid[0] += b8 << (bitcount - 8);
                    plane_mid[1] += b7 << (bitcount - 8);
                    plane_mid[2] += b6 << (bitcount - 8);
                    plane_mid[3] += b5 << (bitcount - 8);
                    plane_mid[4] += b4 << (bitcount - 8);
                    plane_mid[5] += b3 << (bitcount - 8);
                    plane_mid[6] += b2 << (bitcount - 8);
                    plane_mid[7] += b1 << (bitcount - 8);
                    faux_offset += plane_needed;
                }

                // Load BLUE*8bit
                for (int bitcount = 16; bitcount < 24; bitcount++) {
                    int b1 = unc[faux_offset] & 0x01;
                    int b2 = (unc[faux_offset] & 0x02) >> 1;
                    int b3 = (unc[faux_offset] & 0x04) >> 2;
                    int b4 = (unc[faux_offset] & 0x08) >> 3;
                    int b5 = (unc[faux_offset] & 0x10) >> 4;
                    int b6 = (unc[faux_offset] & 0x20) >> 5;
                    int b7 = (unc[faux_offset] & 0x40) >> 6;
                    int b8 = (unc[faux_offset] & 0x80) >> 7;

                    plane_hi[0] += b8 << (bitcount - 16);
                    plane_hi[1] += b7 << (bitcount - 16);
                    plane_hi[2] += b6 << (bitcount - 16);
                    plane_hi[3] += b5 << (bitcount - 16);
                    plane_hi[4] += b4 << (bitcount - 16);
                    plane_hi[5] += b3 << (bitcount - 16);
                    plane_hi[6] += b2 << (bitcount - 16);
                    plane_hi[7] += b1 << (bitcount - 16);
                    faux_offset += plane_needed;
                }
            } // Bit depth 24

            // Output appropriately for 24 bit but there will be less planes
            for (int bit_l = 0; bit_l < 8; bit_l++) {
                int i_red, i_green, i_blue;

                if (depth < 24) {
                    // CMAP bytes are stored signed, so entries above 127 are negative here; the &
                    // 0xff when the pixel is packed brings them back to 0-255.
                    i_red = my_rgb_r[plane_lo[bit_l]];
                    i_green = my_rgb_g[plane_lo[bit_l]];
                    i_blue = my_rgb_b[plane_lo[bit_l]];

                    int upto = 0;

                    // Each HAM pixel takes a palette colour or copies the previous pixel with one
                    // component replaced; the top two bits choose, and 00 keeps the lookup above.
                    // Depths other than 6 and 8 stay plain palette colours.
                    if (HAM == true) {
                        switch (depth) {
                        case 6:
                            upto = 4;
                            // HAM6: 01 sets blue, 10 red and 11 green from the low 4 bits,
                            // repeated in both nibbles to span 0-255: 0x2F gives red 0xF0 + 0x0F =
                            // 255, keeping green and blue.
                            if ((plane_lo[bit_l] & 0x30) == 0x20) {
                                i_red = (plane_lo[bit_l] & 0x0f) << upto;
                                i_red += plane_lo[bit_l] & 0x0f;
                                i_green = prev_g;
                                i_blue = prev_b;
                            }
                            if ((plane_lo[bit_l] & 0x30) == 0x30) {
                                i_red = prev_r;
                                i_green = (plane_lo[bit_l] & 0x0f) << upto;
                                i_green += plane_lo[bit_l] & 0x0f;
                                i_blue = prev_b;
                            }
                            if ((plane_lo[bit_l] & 0x30) == 0x10) {
                                i_red = prev_r;
                                i_green = prev_g;
                                i_blue = (plane_lo[bit_l] & 0x0f) << upto;
                                i_blue += plane_lo[bit_l] & 0x0f;
                            }
                            break;

                        case 8:
                            // HAM8: 01 sets blue, 10 red and 11 green from the low 6 bits shifted
                            // up 2, so 0xBF gives red 63 << 2 = 252.
                            upto = 2;
                            if ((plane_lo[bit_l] & 0xc0) == 0x80) {
                                i_red = (plane_lo[bit_l] & 0x3f) << upto;
                                i_green = prev_g;
                                i_blue = prev_b;
                            }
                            if ((plane_lo[bit_l] & 0xc0) == 0xc0) {
                                i_red = prev_r;
                                i_green = (plane_lo[bit_l] & 0x3f) << upto;
                                i_blue = prev_b;
                            }
                            if ((plane_lo[bit_l] & 0xc0) == 0x40) {
                                i_red = prev_r;
                                i_green = prev_g;
                                i_blue = (plane_lo[bit_l] & 0x3f) << upto;
                            }
                            break;

                        default:
                            break;
                        }

                        // Every HAM pixel, palette or modified, becomes the base for the next one.
                        prev_r = i_red;
                        prev_g = i_green;
                        prev_b = i_blue;
                    }
                } else {
                    // Or just give them to us
                    i_red = plane_lo[bit_l];
                    i_green = plane_mid[bit_l];
                    i_blue = plane_hi[bit_l];
                }

                // Write pixel to buffer
                int result = (((i_red & 0xff) << 16) + ((i_green & 0xff) << 8) + (i_blue & 0xff));
                rgb[(y * width) + x_count] = result;
                x_count++;
                // Stops at the image width so the padding pixels of the final byte column are
                // dropped; the same test also ends the column loop.
                if (x_count == width) {
                    break;
                }
            }

            data_offset++;
            if (x_count == width) {
                break;
            }
        }
        // Skips all planes of the row, the mask plane too: 40 * (5 + 0) = 200 bytes for a
        // 320-pixel, 5-plane image without a mask.
        raw_offset += plane_needed * (depth + mask);
    }
}

/**
 * Bytes per plane row: width / 8 rounded up, then up to an even count, a whole number of 16-bit
 * words. Width 20 gives 3, then 4; width 320 gives 40; width 0 gives 0.
 */
private int needed(int width) {
    int output = 0;
    while (width > 0) {
        width -= 8;
        output++;
    }
    if ((output & 1) == 1) {
        output++;
    }
    return output;
}

/**
 * Builds an int with a as the lowest byte, each taken unsigned; callers pass the file bytes in
 * reverse to read big-endian, so 00 00 01 40 gives 320.
 */
private int swapInt32(byte a, byte b, byte c, byte d) {
    int a1 = a;
    if (a < 0) {
    a1 += 256;
    }
    int b1 = b;
    if (b < 0) {
    b1 += 256;
    }
    int c1 = c;
    if (c < 0) {
    c1 += 256;
    }
    int d1 = d;
    if (d < 0) {
    d1 += 256;
    }
    return a1 + (b1 << 8) + (c1 << 16) + (d1 << 24);
}

/**
 * Callers pass the file's second byte first to read big-endian, so bytes 01 40 give 320.
 */
private int byte_swap(byte ls, byte ms) {
    int ls1 = ls;
    if (ls < 0) {
    ls1 += 256;
    }
    int ms1 = ms;
    if (ms < 0) {
    ms1 += 256;
    }
    return ls1 + (ms1 << 8);
}

/**
 * 256-entry palette, made anew by each load; CMAP fills it from index 0 and Extra Half Bright
 * fills 32-63.
 */
private int[] my_rgb_r;
private int[] my_rgb_g;
private int[] my_rgb_b;

/**
 * Set only by a CAMG chunk with the HAM bit; drawBitplanes then decodes modify pixels.
 */
private boolean HAM;

// 1 where the BMHD's masking is 1: a mask plane follows the bitplanes of each line
private int mask;

/**
 * Returns true once the BODY is copied or unpacked and drawn. A file that does not exist, an
 * unknown compression or any exception, including an array index past its end, gives false.
 */
public boolean load(String fn) {
    boolean result = false;

    try {
        my_rgb_r = new int[256];
        my_rgb_g = new int[256];
        my_rgb_b = new int[256];

        HAM = false;

        File f = new File(fn);
        if (f.exists()) {
            // Where we read from
            FileInputStream s = new FileInputStream(f);

            byte[] header = new byte[12];
            byte[] temp_header = new byte[8];
            byte[] tHeader = new byte[20];
            byte[] t = new byte[0];
            byte compression = 0;
            byte depth = 0;
            int extra_half_bright = 0;
            boolean body_loaded = false;

            byte[] uncompressed;
            int size = 0, img_size = 0;

            // The 12-byte FORM header is read without a check; chunks begin right after it.
            s.read(header);
            String form_quickid;

            // Loop until we are done
            do {
                // Each chunk header is a 4-character id and a big-endian 4-byte size; a short read
                // means the file ended before BODY.
                if (s.read(temp_header) < temp_header.length) {
                    throw new IOException("Unexpected end of file");
                }

                form_quickid = "" + (char) temp_header[0] + (char) temp_header[1] + (char) temp_header[2] + (char) temp_header[3];
                size = swapInt32(temp_header[7], temp_header[6], temp_header[5], temp_header[4]);
                // Rejects a size no chunk of this file can have before any array of that size is
                // made.
                if (size < 0 || size > f.length()) {
                    throw new IOException("Invalid chunk size " + size + " for " + form_quickid);
                }

                switch (form_quickid) {

                case "BMHD":
                    // Bitmap Header
                    s.read(tHeader);
                    // The chunk is read as 20 bytes: width at 0-1 and height at 2-3, both
                    // big-endian, planes at 8, masking at 9 and compression at 10.
                    bmhd_w = byte_swap(tHeader[1], tHeader[0]);
                    bmhd_h = byte_swap(tHeader[3], tHeader[2]);
                    depth = tHeader[8];
                    bmhd_d = depth;
                    mask = (tHeader[9] == 1) ? 1 : 0;
                    compression = tHeader[10];

                    // img_size below is the unpacked BODY length, needed(width) x height x (planes
                    // + mask): 40 x 200 x 5 = 40000 for 320 x 200 with 5 planes.
                    rgb = new int[bmhd_w * bmhd_h];

                    // Calculate data
                    img_size = (needed(bmhd_w) * bmhd_h) * (depth + mask);

                    System.out.println("Loading Bitmap Header");
                    System.out.println("--> Size  : " + size);
                    System.out.println("--> Dimensions  : " + bmhd_w + " x " + bmhd_h + " x " + bmhd_d);
                    System.out.println("--> Compression  : " + compression);
                    System.out.println("--> Mask  : " + mask);
                    System.out.println("--> Pic Bytes  : " + img_size);

                    break;

                case "BODY":
                    // BODY (Data)
                    System.out.println("Loading BODY");
                    System.out.println("--> Size  : " + size);
                    // Reading BODY ends the chunk loop, so BMHD, CMAP and CAMG are used only when
                    // they come before it.
                    t = new byte[size];
                    s.read(t);

                    // We have loaded so skip out
                    body_loaded = true;
                    break;

                case "CMAP":
                    // Color Map
                    System.out.println("Loading Colour Map");
                    System.out.println("--> Size  : " + size);
                    // Three bytes per colour; more than 256 colours would index past the palette
                    // arrays and end load through the catch.
                    int colours = size / 3;
                    System.out.println("--> Colours  : " + colours);

                    byte[] rmap = new byte[size];
                    s.read(rmap);

                    int r_off = 0;
                    for (int c_l = 0; c_l < colours; c_l++) {
                        my_rgb_r[c_l] = rmap[r_off];
                        my_rgb_g[c_l] = rmap[r_off + 1];
                        my_rgb_b[c_l] = rmap[r_off + 2];
                        r_off += 3;
                    }
                    break;

                case "CAMG":
                    // Commodore Amiga Graphics Modes
                    System.out.println("Loading CAMG");
                    System.out.println("--> Size  : " + size);

                    byte[] cflags = new byte[4];
                    s.read(cflags);
                    // Big-endian mode word; only bits 0x80 and 0x800 are tested.
                    int cmod = swapInt32(cflags[3], cflags[2], cflags[1], cflags[0]);
                    if ((cmod & 0x80) == 0x80) {
                        System.out.println("--> Extra Half Bright");
                        extra_half_bright = 1;
                    }
                    if ((cmod & 0x800) == 0x800) {
                        System.out.println("--> Hold And Modify (HAM)");
                        HAM = true;
                    }
                    break;

                default:
                    // Skip over any other chunk
                    System.out.println("Unknown Chunk! " + form_quickid);
                    // Reading and dropping size bytes leaves the stream on the next chunk header.
                    byte[] unknown = new byte[size];
                    s.read(unknown);
                    break;
                }
                // IFF pads a chunk of odd size with one byte that its size does not count
                if ((size & 1) == 1) {
                    // A 3-colour CMAP has size 9 and takes 10 bytes after its header.
                    s.skip(1);
                }
            } while (!body_loaded);
            s.close();

            if (extra_half_bright == 1) {
                // Add halfbright colours after the 32 of the colour map, which may come before or after CAMG
                for (int b_l = 0; b_l < 32; b_l++) {
                    // Each entry is the base colour halved with its low bit dropped: 0xFE and 0xFF
                    // both give 0x7F, and masking with 0xfe also clears the sign of a signed
                    // entry.
                    my_rgb_r[32 + b_l] = ((my_rgb_r[b_l] & 0xfe) >> 1);
                    my_rgb_g[32 + b_l] = ((my_rgb_g[b_l] & 0xfe) >> 1);
                    my_rgb_b[32 + b_l] = ((my_rgb_b[b_l] & 0xfe) >> 1);
                }
            }

            // Check compression type
            uncompressed = new byte[img_size];

            // uncompressed starts as img_size zero bytes; case 0 replaces it with a copy of the
            // BODY at the BODY's own length.
            switch (compression) {
            case 0:
                bmhd_comp_txt = "Uncompressed";
                System.out.println("Not compressed!");
                uncompressed = Arrays.copyOf(t, t.length);
                result = true;
                break;

            case 1:
                bmhd_comp_txt = "Compressed";
                System.out.println("Decompressing!");
                // 0-127 = copy the next n+1 bytes
                // -127 to -1 = repeat the next byte -n+1 times
                // -128 is a no-op

                // Let's decompress here
                int marker = 0;
                // marker is the write position in uncompressed, bytes_decomp the read position in
                // t.
                int bytes_decomp = 0;
                int b_n = 0;

                boolean ended = false;
                byte repeat_me = 0;

                // The control byte is read unsigned, so -127..-1 appear as 129..255 and -128 as
                // 128.
                do {
                    b_n = t[bytes_decomp];
                    if (b_n < 0)
                        b_n += 256;
                    bytes_decomp++;
                    // Stops when the control byte is the body's last byte, with nothing after it
                    // to copy or repeat.
                    if (bytes_decomp < t.length) {
                        // Unpack the block
                        if (b_n <= 127) {
                            // =n+1 bytes
                            for (int f_l = 0; f_l < b_n + 1; f_l++) {
                                // A write past img_size throws, and load then returns false.
                                uncompressed[marker] = t[bytes_decomp];
                                bytes_decomp++;
                                marker++;
                            }
                        }
                        if (b_n == 128) {
                            // No-op: go on with the next byte
                            System.out.println("No-op byte found! " + bytes_decomp + " / " + t.length);
                        }
                        if (b_n > 128) {
                            // Repeat the next byte 257-n times
                            // Read one byte only
                            repeat_me = t[bytes_decomp];
                            // The count is (255 - b_n) + 2 = 257 - b_n: 0xFE (254) gives 3 copies
                            // and 0x81 (129) gives 128.
                            bytes_decomp++;
                            // Program the loop
                            for (int f_l = 0; f_l < (255 - b_n) + 2; f_l++) {
                                uncompressed[marker] = repeat_me;
                                marker++;
                            }
                        }
                    } else {
                        System.out.println("Exit due to size " + bytes_decomp + " / " + t.length);
                        ended = true;
                    }
                } while ((ended == false) && (bytes_decomp < t.length));
                // marker, the unpacked length, is printed only, not compared.
                System.out.println("Uncompressed bytes " + marker + " should be near " + img_size);
                result = true;
                break;

            // result stays false here, yet the zero-filled buffer is still drawn below.
            default:
                System.out.println("Unknown compression method so aborting!");
                break;
            }

            // Draw here
            drawBitplanes(uncompressed, bmhd_w, bmhd_h, depth);
        }
    } catch (Exception e) {
        // Catches every Exception, so bad data at any step above ends load with false.
        System.out.println("Exception " + e);
        result = false;
    }

    return result;
}
}

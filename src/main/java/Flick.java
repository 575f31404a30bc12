/*
 * Plays an FLI or FLC animation frame by frame. run reads the 128-byte file header, sizes the view
 * and fills its info fields, then walks each frame's chunks, updating a 256-entry palette and a
 * width by height buffer of colour indices. After a frame whose last chunk drew pixels, it maps
 * the indices through the palette into the view's image, shows it and sleeps one frame period,
 * waiting while paused. The view's stop and pause flags, checked between frames, control playback,
 * and the finally block hands the view back.
 */
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * Runs as its own thread; call init before start, because run reads fn and frame and would fail on
 * null.
 */
public class Flick extends Thread {

/**
 * Frame size from header bytes 8-11; plot rejects any coordinate outside it.
 */
private int bmhd_w, bmhd_h;
private int bmhd_frames;
/**
 * Derived from the header speed field; each shown frame is followed by a sleep of 1000 / fps ms.
 */
private int bmhd_fps;
private final String bmhd_type = "FLI/FLC Animation";

private String fn;
private View frame;

/**
 * Joins four bytes into a little-endian int with a lowest, so 0x10, 0x02, 0, 0 give 528; a top
 * byte of 0x80 or more gives a negative value, which the chunk size check rejects.
 */
private int swapInt32(byte a, byte b, byte c, byte d) {
    return (Byte.toUnsignedInt(a)) + 
           (Byte.toUnsignedInt(b) << 8) + 
           (Byte.toUnsignedInt(c) << 16) + 
           (Byte.toUnsignedInt(d) << 24);
}

/**
 * Little-endian unsigned 16-bit value, 0..65535: bytes 0x11, 0xAF give 0xAF11, the FLI type code.
 */
private int byte_swap(byte a, byte b) {
    return (Byte.toUnsignedInt(a)) + 
           (Byte.toUnsignedInt(b) << 8);
}

/**
 * Bounds-checked payload read, so a short chunk raises an IOException that run's catch reports
 * before playback ends.
 */
private byte at(byte[] data, int index) throws IOException {
    if (index < 0 || index >= data.length) {
        throw new IOException("Chunk data ends early");
    }
    return data[index];
}

/**
 * pixels is indexed [x][y]; a delta or run packet that steps outside the frame raises an
 * IOException here.
 */
private void plot(int[][] pixels, int x, int y, int colour) throws IOException {
    if (x < 0 || x >= bmhd_w || y < 0 || y >= bmhd_h) {
        throw new IOException("Pixel outside of frame");
    }
    pixels[x][y] = colour;
}

public void init(String in, View incoming) {
    fn = in;
    frame = incoming;
}

@Override
public void run() {
    try {
        // Marks the view busy; the finally block clears the flag however run exits.
        frame.playing_playback = true;
        int[] rgb_r, rgb_g, rgb_b;
        byte[] header;

        // A file that does not exist skips decoding and goes straight to the finally block.
        File f = new File(fn);
        if (f.exists()) {
            // The palette persists across frames: a palette chunk changes only the indices it
            // names, and every later frame uses the result.
            rgb_r = new int[256];
            rgb_g = new int[256];
            rgb_b = new int[256];

            // Where we read from
            FileInputStream s = new FileInputStream(f);

            // Work with header
            int entries, cursor = 0, type;
            header = new byte[128];
            // Only fields in these 128 bytes are used, and the first frame header is read straight
            // after them.
            s.read(header);

            type = byte_swap(header[4], header[5]);

            switch (type) {
            case 0xAF11: // 44817
                // FLI Type
                System.out.println("Old FLI file");
                frame.info_comp = "FLI (0xAF11)";
                entries = byte_swap(header[16], header[17]);
                System.out.println("FPS" + entries);
                // FLI speed counts 1/70 s ticks: speed 5 gives 70 / 5 = 14 fps, and max(..., 1)
                // turns a zero speed into 70 fps instead of dividing by zero.
                bmhd_fps = (70 / Math.max(byte_swap(header[16], header[17]), 1));
                break;

            case 0xAF12: // 44818
                // FLC Type
                frame.info_comp = "FLC (0xAF12)";
                System.out.println("New FLC file");
                // FLC speed is in milliseconds: 40 gives 1000 / 40 = 25 fps.
                bmhd_fps = (1000 / Math.max(byte_swap(header[16], header[17]), 1));
                break;

            default:
                // Unknown type
                frame.info_comp = "Unknown FLI/FLC";
                System.out.println("Unknown FLI/FLC Type" + type);
                // Unknown types take FLC timing, and decoding goes on.
                bmhd_fps = (1000 / Math.max(byte_swap(header[16], header[17]), 1));
                break;
            }

            bmhd_w = byte_swap(header[8], header[9]);
            bmhd_h = byte_swap(header[10], header[11]);
            // Checked in long so the rgb size below cannot overflow int, as 65535 x 65535 x 3
            // would.
            if ((long) bmhd_w * bmhd_h * 3 > Integer.MAX_VALUE) {
                throw new IOException("Frame size too large: " + bmhd_w + " x " + bmhd_h);
            }
            int depth = byte_swap(header[12], header[13]);

            frame.setSize(bmhd_w + 30, bmhd_h + 80);
            System.out.println("Res: " + bmhd_w + " x " + bmhd_h + " x "
                    + depth);

            // pixels keeps its indices between frames, so delta and run chunks draw over the
            // previous frame; rgb holds three ints per pixel for the raster.
            int pixels[][] = new int[bmhd_w][bmhd_h];
            int rgb[] = new int[(bmhd_w * bmhd_h) * 3];
            bmhd_frames = byte_swap(header[6], header[7]);
            System.out.println("Frames: " + bmhd_frames + " @ " + bmhd_fps
                    + " fps");

            frame.info_w = bmhd_w;
            frame.info_h = bmhd_h;
            frame.info_d = depth;
            frame.info_type = bmhd_type;
            frame.info_frames = bmhd_frames;
            frame.info_fps = bmhd_fps;

            int chunk_type = 0, no_chunks;

            // Frame header
            byte[] fheader = new byte[16];

            byte[] cheader =  new byte[6];
            byte[] cpayload = new byte[1];

            // Prepare for output
            int colour;
            frame.bimage = new BufferedImage(bmhd_w, bmhd_h,
                    BufferedImage.TYPE_INT_RGB);
            WritableRaster mbmp = frame.bimage.getRaster();

            // Each frame starts with a 16-byte header whose bytes 6-7 give its chunk count; the
            // rest of that header is not used.
            for (int f_loop = 0; f_loop < bmhd_frames; f_loop++) {
                // Frame header
                s.read(fheader);
                no_chunks = byte_swap(fheader[6], fheader[7]);

                // Frame chunks
                boolean draw = false;
                int chunk_size;
                for (int c_loop = 0; c_loop < no_chunks; c_loop++) {
                    // Each chunk header holds a 32-bit size that counts these 6 header bytes, then
                    // a 16-bit type, so the payload is chunk_size - 6 bytes.
                    s.read(cheader);
                    chunk_size = swapInt32(cheader[0], cheader[1], cheader[2], cheader[3]);
                    chunk_type = byte_swap(cheader[4], cheader[5]);
                    if (chunk_size < 6 || chunk_size - 6 > f.length()) {
                        throw new IOException("Invalid chunk size " + chunk_size);
                    }
                    cursor = 0;
                    // draw is reset for every chunk, so a frame is shown only when its last chunk
                    // is 12, 15 or 16.
                    draw = false;

                    switch (chunk_type) {
                    // 4. Palette (256 levels)
                    // 11. Palette (64 levels)
                    // 12. Line delta
                    // 15. Byte run
                    // 16. Uncompressed copy
                    case 4:
                    case 11:
                        System.out.println(chunk_type == 4 ? "4. Palette Chunk [" + chunk_size + "]" : "11. Color 64 [" + chunk_size + "]");
                        cpayload = new byte[chunk_size - 6];
                        s.read(cpayload);
                        // the 64 levels of chunk 11 are shifted by 2 to the 256 of chunk 4
                        int shift = (chunk_type == 11) ? 2 : 0;
                        // packets of a count of colours to skip, then one of colours to set (0 is 256)
                        int first_colour = 0;
                        // Payload: a 16-bit packet count, then per packet a skip byte, a count
                        // byte and count RGB triples. With chunk 11, skip 2, count 1 and bytes 63
                        // 0 0 set colour 2 to red 252, and the next packet starts at colour 3.
                        cursor = 2;
                        for (int p_l = byte_swap(at(cpayload, 0), at(cpayload, 1)); p_l > 0; p_l--) {
                            first_colour += Byte.toUnsignedInt(at(cpayload, cursor++));
                            entries = Byte.toUnsignedInt(at(cpayload, cursor++));
                            if (entries == 0) {entries = 256;}

                            for (int f_l = first_colour; f_l < first_colour + entries; f_l++) {
                                rgb_r[f_l] = Byte.toUnsignedInt(at(cpayload, cursor++)) << shift;
                                rgb_g[f_l] = Byte.toUnsignedInt(at(cpayload, cursor++)) << shift;
                                rgb_b[f_l] = Byte.toUnsignedInt(at(cpayload, cursor++)) << shift;
                            }
                            first_colour += entries;
                        }
                        break;

                    case 12:
                        cpayload = new byte[chunk_size - 6];
                        s.read(cpayload);

                        // Line delta payload: a 16-bit first line and a 16-bit line count, then
                        // for each line a packet-count byte and its packets.
                        int first_line = byte_swap(at(cpayload, 0), at(cpayload, 1));
                        int line_count = byte_swap(at(cpayload, 2), at(cpayload, 3));

                        cursor = 4;
                        int packets, skip, copy;

                        for (int f_l = first_line; f_l < first_line + line_count; f_l++) {
                            // copy is the x position, restarted at the left edge of every line.
                            copy = 0;
                            packets = at(cpayload, cursor++);

                            // Bytes are read signed, so counts of 128 and above come back
                            // negative; adding 256 restores 0..255.
                            if (packets < 0) {packets += 256;}

                            // Run Length
                            for (int p_l = 0; p_l < packets; p_l++) {
                                // Each packet is an unsigned skip added to x and a signed count: n
                                // > 0 copies n literal indices, n < 0 repeats the next byte -n
                                // times, 0 only skips. From x 0, skip 3, count -4, byte 7 fill x
                                // 3..6 and leave x at 7.
                                skip = at(cpayload, cursor++);
                                if (skip < 0) {skip += 256;}
                                copy += skip;
                                int copy_current = at(cpayload, cursor++);


                                if (copy_current > 0) {
                                    for (int c_l = 0; c_l < copy_current; c_l ++) {
                                        colour = Byte.toUnsignedInt(at(cpayload, cursor++));
                                        plot(pixels, copy, f_l, colour);
                                        copy++;
                                    }
                                } else if (copy_current < 0) {
                                    int run_length = 0 - copy_current;
                                    colour = Byte.toUnsignedInt(at(cpayload, cursor++));
                                    for (int c_l = 0; c_l < run_length; c_l ++) {
                                        plot(pixels, copy, f_l, colour);
                                        copy++;
                                    }
                                }
                            }
                        }
                        draw = true;
                        break;

                    case 16:
                        cpayload = new byte[chunk_size - 6];
                        s.read(cpayload);

                        cursor = 0;

                        // Full frame copy: width x height indices in row order; a short payload
                        // throws through at().
                        for (int y = 0; y < bmhd_h; y++) {
                            for (int x = 0; x < bmhd_w; x++) {
                                colour = Byte.toUnsignedInt(at(cpayload, cursor));
                                pixels[x][y] = colour;
                                cursor++;
                            }
                        }
                        draw = true;
                        break;

                    case 15:
                        cpayload = new byte[chunk_size - 6];
                        s.read(cpayload);

                        cursor = 0;

                        for (int y = 0; y < bmhd_h; y++) {
                            int x = 0;

                            // The per-line packet count is read past and not used; a line ends
                            // once x reaches the width.
                            packets = at(cpayload, cursor++);
                            do {
                                // Signed count: n > 0 repeats the next byte n times, while zero or
                                // negative copies -n literal bytes. So 3 9 gives 9 9 9, and -2 1 2
                                // gives 1 2.
                                int current_packet = at(cpayload, cursor++);

                                if (current_packet > 0) {
                                    colour = Byte.toUnsignedInt(at(cpayload, cursor++));
                                    for (int runcount = 0; runcount < current_packet; runcount++) {
                                        plot(pixels, x, y, colour);
                                        x++;
                                    }
                                } else {
                                    current_packet = 0 - current_packet;
                                    for (int copycount = 0; copycount < current_packet; copycount++) {
                                        colour = Byte.toUnsignedInt(at(cpayload, cursor++));

                                        plot(pixels, x, y, colour);
                                        x++;
                                    }
                                }
                            } while (x < bmhd_w);
                        }
                        draw = true;
                        break;

                    // Skip the data of any other chunk.
                    default:
                        System.out.println(chunk_type + ". Unknown Chunk [" + chunk_size + "]");
                        // Skipping the payload leaves the stream on the next chunk header.
                        s.skip(chunk_size - 6);
                        break;
                    }
                }

                // Draw Frame
                if (draw == true) {
                    int colourpos = 0;

                    // Looks each index up in the palette and interleaves red, green and blue,
                    // since setPixels on a TYPE_INT_RGB raster takes three samples per pixel in
                    // row order.
                    for (int y = 0; y < bmhd_h; y++) {
                        for (int x = 0; x < bmhd_w; x++) {
                            colour = pixels[x][y];

                            rgb[colourpos + 0] = rgb_r[colour];
                            rgb[colourpos + 1] = rgb_g[colour];
                            rgb[colourpos + 2] = rgb_b[colour];
                            colourpos += 3;
                        }
                    }
                    mbmp.setPixels(0, 0, bmhd_w, bmhd_h, rgb);
                    frame.display.setIcon(new ImageIcon(frame.bimage));
                    frame.display.repaint();
                    // Sleeps one frame period at least once, then keeps sleeping in the same steps
                    // while paused and not stopped; stop is then checked after every frame, drawn
                    // or not.
                    do { try { sleep(1000 / Math.max(bmhd_fps, 1));
                    } catch (InterruptedException e) { }
                        } while ((frame.stop_playback == false) && (frame.pause_playback == true)); // Pause also!
                }
                // We can hit stop whenever
                if (frame.stop_playback == true) break;
            }
            s.close();
        }

    } catch (IOException e) {
        // Only IOException is caught here; with any exception the finally block still runs.
        System.out.println("FLC : Problem loading the file!");
        System.out.println(e);
    } finally {
        // Runs on every exit, so the view leaves the playing state and menu items 0 and 3 are
        // enabled again.
        frame.playing_playback = false;
        frame.item[0].setEnabled(true);
        frame.item[3].setEnabled(true);
    }
}
}

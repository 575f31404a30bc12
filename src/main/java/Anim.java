/*
 * Decodes Amiga IFF ANIM files and plays them in a View window on a thread of its own. init must
 * run first: it stores the filename and the View, walks the chunks up to the first bitmap header
 * and fills the viewer's info fields. run then re-reads the file and keeps two frame buffers in
 * interleaved-bitplane layout. It fills them from a BODY chunk and updates them in turn from DLTA
 * chunks. Each frame goes through cydraw into packed RGB in rgb, then into the View's image, with
 * sleeps set by the frame rate between frames. The palette arrays, the HAM flag and the image size
 * are fields shared by the chunk parser and cydraw, so colour and mode chunks only affect frames
 * drawn after those chunks are read.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ImageIcon;

/**
 * File loader for Amiga IFF/ILBM ANIM files
 * and also a Thread used to display these files
 * in the viewer.
 */

public class Anim extends Thread {

        /**
         * run reopens this path from the start of the file, so init must have set it before the
         * thread is started.
         */
        private String fn; // currently loaded filename
               
        /**
         * Supplies the info fields, image, display label, playback flags and menu items that this
         * class writes to and polls. Only init assigns it, so run depends on init having been
         * called.
         */
        private View frame; // The link back to our main class 
                                       
        /**
         * Width, height and depth are filled by both init and run from the BMHD chunk. Depth sets
         * the bytes per line, needed(width) times depth, and decides whether cydraw treats pixels
         * as palette indexes (depth under 24) or as direct colour.
         */
        int bmhd_w; // image width
        int bmhd_h; // image height
        int bmhd_d; // bitplane depth
        /**
         * init reports this value as it stands; run replaces it with the number of frames it
         * showed once playback ends and copies it to the viewer.
         */
        private int bmhd_frames = 1; // amount of frames in the animation
        /**
         * Replaced by 60 divided by the ANHD relative time when that time is non-zero, e.g. a time
         * of 6 gives 10. run never sleeps with a rate below 1.
         */
        int bmhd_fps = 4; // amount of frames per second to display the animation at
        final String bmhd_type = "Amiga ILBM Animation"; // string to display as the file type
        /**
         * Changed to "Uncompressed" when a BMHD compression byte is 0; any other compression value
         * keeps this text.
         */
        String bmhd_comp_txt = "Compressed"; // Compression attributes description
        
        /**
         * Allocated as width times height ints by the BMHD case in run and indexed row-major as
         * y*width+x. cydraw writes each entry as 0xRRGGBB. A BODY that arrives before this
         * allocation ends playback with an IOException.
         */
        private int rgb[]; // RGB values for every pixel in the image
        /**
         * Cleared at the start of run and set only by a CAMG chunk with bit 0x800. cydraw applies
         * it only at depths 6 and 8.
         */
        private boolean HAM; // true = holding and modifying palette method, false on palette standard colour method
            
        /**
         * 256 entries, allocated in run. CMAP bytes are stored sign-extended, so values above 127
         * sit here as negatives until cydraw masks them with 0xff. The half-brite copy writes
         * entries 32 to 63 as positive halved values.
         */
        private int my_rgb_r[]; // entire palette red values
        /**
         * Indexed together with the red array and follows the same range and sign rule, as does
         * the blue array below.
         */
        private int my_rgb_g[]; // entire palette green values
        private int my_rgb_b[]; // entire palette blue values
            
        // Convert interleaved bitplanes to RGB format for the system
        private void cydraw(byte[] body, int body_w, int body_h, int bmhd_d) {
                // Rebuilds pixels 8 at a time. For each byte column of a line it takes that
                // column's byte from every plane row, so bit 7 of each plane forms pixel 0 and bit
                // 0 forms pixel 7, and plane z adds 1<<z to the value. Example at depth 2: plane
                // bytes 0x80 and 0x80 give pixel 0 the index 3. body must hold body_h lines of
                // needed(body_w)*bmhd_d bytes, and rgb and the palette arrays must already exist.
                int ci; // colour index of every pixel read in
                // Starts at this column in plane 0 and steps one plane row (needed bytes) per
                // plane, because the planes of one line follow each other.
                int n_get = 0; // position of the byte read in the current bitplane
                // Start of the current line; it grows by needed*bmhd_d per line, e.g. 40*5 = 200
                // bytes for a 320-pixel image with 5 planes.
                int b_p_w = 0; // byte offset of the current line
                int x = 0, y = 0;
                int r = 0, g = 0, b = 0; // RGB values for each pixel
                // In HAM each pixel takes its unchanged channels from these values, which are
                // reset at the start of every line.
                int last_r = 0, last_g = 0, last_b = 0; // the last RGB values read, used for HAM mode.
                int i = 0; // used for byte counting
                // Index 0 is the leftmost of the 8 pixels in the current byte column.
                int[] byte_val = new int[8]; // palette indexes (or red values) of 8 pixels
                int[] byte2_val = new int[8]; // green values of 8 pixels - used for 24bit RGB colour 
                int[] byte3_val = new int[8]; // blue values of 8 pixels - used for 24bit RGB colour
        
                // find the amount of bytes required to hold our X bits of a line
                int needed = needed(body_w);
                                
                for(y=0; y<body_h; y++) {
                        i = b_p_w; // scroll along to the correct left hand side for this line
                        x=0;
                        // HAM colours restart at the background colour, colour 0, on every line
                        last_r = my_rgb_r[0];
                        last_g = my_rgb_g[0];
                        last_b = my_rgb_b[0];
                        
                        // now we have to decode the picture so as we do this we can store
                        // each palette index into an array
                        for(int b_n=0; b_n< needed; b_n++) {          
                                        // clear the values of the next 8 pixels
                                        for(int n = 0; n < byte_val.length; n++) {
                                                // The values are built up with += rather than
                                                // assigned, so each group of 8 must start from zero,
                                                // or bits from the previous byte column would carry
                                                // over.
                                                byte_val[n] = 0;
                                        }                                                                                 
                
                                        for(int n = 0; n < byte2_val.length; n++) {
                                                byte2_val[n] = 0;
                                        }                                                                                 
                                        
                                        for(int n = 0; n < byte3_val.length; n++) {
                                                byte3_val[n] = 0;
                                        }
                
                                        // Goes back to plane 0 of this byte column; i moves on by
                                        // one byte after each column.
                                        n_get = i;                                        
                                        
                                       // decide what type colour palette to use
                                       if(bmhd_d<24) {
                                                      // Planes 0 to depth-1 give bits 0 to depth-1 of each
                                                      // index, so depth 5 gives indexes 0 to 31.
                                                      for(int z=0;z<bmhd_d;z++) {                                                          
                                                                // Each test reads one bit of the plane byte. The
                                                                // most significant bit belongs to the leftmost
                                                                // pixel, so bit 0 feeds byte_val[7].
                                                                if((body[n_get]&1) != 0) 
                                                                        byte_val[7] += 1<<z;                                            
                                                            if(((body[n_get]&2)>>1) != 0) 
                                                                byte_val[6] += 1<<z;
                                                            if(((body[n_get]&4)>>2) != 0) 
                                                                        byte_val[5] += 1<<z;
                                                            if(((body[n_get]&8)>>3) != 0) 
                                                                byte_val[4] += 1<<z;
                                                            if(((body[n_get]&16)>>4) != 0) 
                                                                byte_val[3] += 1<<z;
                                                                if(((body[n_get]&32)>>5) != 0) 
                                                                byte_val[2] += 1<<z;                                                            
                                                            if(((body[n_get]&64)>>6) != 0) 
                                                                byte_val[1] += 1<<z;
                                                            if(((body[n_get]&128)>>7) != 0) 
                                                                byte_val[0] += 1<<z;
                                
                                                            // Moves to the same column in the next plane's row
                                                            // of this line.
                                                            n_get += needed; 
                                        }                                                                        
                
                                        } else {
                                                // 24 bits means we need to turn the first 8 bitplanes into the first byte,
                                                // the second group of 8 bitplanes into the second byte and the last group
                                                // of 8 bits into our third byte.
                                                //
                                                // first 8 bits into 1st byte
                                                for(int z=0;z<8;z++) {                                                          
                                                                if((body[n_get]&1) != 0) 
                                                                        byte_val[7] += 1<<z;                                            
                                                            if(((body[n_get]&2)>>1) != 0) 
                                                                byte_val[6] += 1<<z;
                                                            if(((body[n_get]&4)>>2) != 0) 
                                                                        byte_val[5] += 1<<z;
                                                            if(((body[n_get]&8)>>3) != 0) 
                                                                byte_val[4] += 1<<z;
                                                            if(((body[n_get]&16)>>4) != 0) 
                                                                byte_val[3] += 1<<z;
                                                                if(((body[n_get]&32)>>5) != 0) 
                                                                byte_val[2] += 1<<z;                                                            
                                                            if(((body[n_get]&64)>>6) != 0) 
                                                                byte_val[1] += 1<<z;
                                                            if(((body[n_get]&128)>>7) != 0) 
                                                                byte_val[0] += 1<<z;
                                
                                                            n_get += needed; 
                                        }     
                                        
                                        // next 8 bits into 2nd byte
                                        for(int z=8;z<16;z++) {                                                          
                                                                // z-8 is the bit position within the green byte, so
                                                                // plane 8 becomes bit 0 of green and plane 15
                                                                // becomes bit 7.
                                                                if((body[n_get]&1) != 0) 
                                                                        byte2_val[7] += 1<<z-8;                                            
                                                            if(((body[n_get]&2)>>1) != 0) 
                                                                byte2_val[6] += 1<<z-8;
                                                            if(((body[n_get]&4)>>2) != 0) 
                                                                        byte2_val[5] += 1<<z-8;
                                                            if(((body[n_get]&8)>>3) != 0) 
                                                                byte2_val[4] += 1<<z-8;
                                                            if(((body[n_get]&16)>>4) != 0) 
                                                                byte2_val[3] += 1<<z-8;
                                                                if(((body[n_get]&32)>>5) != 0) 
                                                                byte2_val[2] += 1<<z-8;                                                            
                                                            if(((body[n_get]&64)>>6) != 0) 
                                                                byte2_val[1] += 1<<z-8;
                                                            if(((body[n_get]&128)>>7) != 0) 
                                                                byte2_val[0] += 1<<z-8;
                                
                                                            n_get += needed; 
                                        }     
                                        
                                        // last 8 bits into 3rd byte
                                        for(int z=16;z<24;z++) {                                                          
                                                                // Plane 16 becomes bit 0 of blue and plane 23
                                                                // becomes bit 7.
                                                                if((body[n_get]&1) != 0) 
                                                                        byte3_val[7] += 1<<z-16;                                            
                                                            if(((body[n_get]&2)>>1) != 0) 
                                                                byte3_val[6] += 1<<z-16;
                                                            if(((body[n_get]&4)>>2) != 0) 
                                                                        byte3_val[5] += 1<<z-16;
                                                            if(((body[n_get]&8)>>3) != 0) 
                                                                byte3_val[4] += 1<<z-16;
                                                            if(((body[n_get]&16)>>4) != 0) 
                                                                byte3_val[3] += 1<<z-16;
                                                                if(((body[n_get]&32)>>5) != 0) 
                                                                byte3_val[2] += 1<<z-16;                                                            
                                                            if(((body[n_get]&64)>>6) != 0) 
                                                                byte3_val[1] += 1<<z-16;
                                                            if(((body[n_get]&128)>>7) != 0) 
                                                                byte3_val[0] += 1<<z-16;
                                
                                                            // Planes past the 24th are not read here; b_p_w
                                                            // still steps over all bmhd_d plane rows per line.
                                                            n_get += needed; 
                                        }                                                                        
                                        }
                
                        // Turns the 8 decoded values into pixels. The check at the end stops at
                        // the right edge, so padding bits in the last byte column are never drawn;
                        // a width of 10 uses 8 pixels from column 0 and 2 from column 1.
                        for(int pi=0;pi<8;pi++) {   
                                
                                
                                if(bmhd_d<24) {
                                        // The modulo keeps the index inside the 256-entry palette.
                                        // Indexes at depth 8 or less are already below 256, so it
                                        // only changes values at depths 9 to 23; for example, 300
                                        // becomes 44.
                                        ci = byte_val[pi] % my_rgb_r.length;
                                        r = my_rgb_r[ci];
                                        g = my_rgb_g[ci];
                                        b = my_rgb_b[ci];    
                                      
                                        // if we are working in Hold And Modify Mode
                                        if(HAM) {
                                                // Depths other than 6 and 8 keep the palette colour
                                                // but still update the HAM history below.
                                                switch(bmhd_d) {
                                                        // mode of palette selection
                                                        case 6:                                                                 
                                                                    // red 
                                                              if((ci & 0x30) == 0x20) {
                                                                                // Top bits 10 set red from the low four bits scaled
                                                                                // up to 8 bits, e.g. ci 0x2A gives red 0xA0, while
                                                                                // green and blue come from the previous pixel.
                                                                                r = (ci&0xf)<<4;
                                                                                g = last_g;
                                                                                b = last_b;
                                                                        }
                                                                        // green
                                                              if((ci & 0x30) == 0x30) {
                                                                                // Top bits 11 set green, e.g. ci 0x3F gives green
                                                                                // 0xF0.
                                                                                g = (ci&0xf)<<4;
                                                                                r = last_r;
                                                                                b = last_b;
                                                                        }
                                                                    // blue 
                                                              if((ci & 0x30) == 0x10) {
                                                                                // Top bits 01 set blue. Top bits 00 (ci below 16)
                                                                                // keep the palette colour fetched above.
                                                                                b = (ci&0xf)<<4;
                                                                                r = last_r;
                                                                                g = last_g;
                                                                        }
                                                            break;
                                                    
                                                    case 8:                                                                 
                                                                    // red 
                                                              if((ci & 0xc0) == 0x80) {
                                                                                // HAM8 uses the top two bits the same way, with six
                                                                                // value bits shifted left by 2, e.g. ci 0x9F gives
                                                                                // red 0x7C.
                                                                                r = (ci&0x3f)<<2;
                                                                                g = last_g;
                                                                                b = last_b;
                                                                        }
                                                                        // green
                                                              if((ci & 0xc0) == 0xc0) {
                                                                                g = (ci&0x3f)<<2;
                                                                                r = last_r;
                                                                                b = last_b;
                                                                        }
                                                                    // blue 
                                                              if((ci & 0xc0) == 0x40) {
                                                                                b = (ci&0x3f)<<2;
                                                                                r = last_r;
                                                                                g = last_g;
                                                                        }
                                                            break;
                                                            
                                                    }
                                                
                                                // Every HAM pixel, including plain palette ones,
                                                // becomes the base for the next pixel's unchanged
                                                // channels.
                                                last_r = r;
                                                last_g = g;
                                                last_b = b;
                                        }
                                } else {
                                        // Truecolour with no palette indexes. Colours go 
                                        // straight into the bytes.
                                        r = byte_val[pi];
                                        // Each channel already holds 0 to 255, built from its own
                                        // 8 planes.
                                        g = byte2_val[pi];
                                        b = byte3_val[pi];
                                }
                                // Packs into the 0xRRGGBB layout used by TYPE_INT_RGB. Masking
                                // with 0xff also turns negative palette bytes back into 0 to 255,
                                // e.g. -16 becomes 240.
                                int n = ((r & 0xff) << 16) +
                                                ((g & 0xff) << 8) +
                                                (b & 0xff);
                                // Row-major index; x stays below body_w here because of the edge
                                // check that follows.
                                rgb[(y * body_w) + x] = n;
                                x++;                                                
                             
                                // if weve finished our line then break out of this cycle
                                if (x == body_w) {
                                        break;
                                }
                        }
                        
                        // start the bytes at the next section
                        i++;                                                
                        // check to see if we've filled the line.
                        if(x == body_w) break;     
                }        
                        // move the byte pointer to the next line
                        b_p_w = b_p_w + (needed*bmhd_d);            
                }
        }
        
        // use the IFF width to find how many bytes are actually required to store the data
        private int needed(int width) {        
                // Counts 8-pixel groups, so a width of 20 gives 3, then rounds an odd count up to
                // the next even one, giving 4: each plane row is padded to a 16-bit word. A width
                // of 320 gives 40, and a width of zero or less gives 0.
                int needed = 0;
            int p_n = width;
            while(p_n>0) {
                p_n = p_n - 8;
                needed++;
            }
            // Odd counts get one extra byte, e.g. a width of 1 needs 2 bytes.
            if((needed&1)==1) needed++;
                return(needed);
        }
        
        // Reverse the given bytes. Required as the Amiga and PC
        // calculate the LSB and MSB the other way around and must
        // be corrected.
        private int swp(byte a,byte b,byte c,byte d) {
                // Assembles a 32-bit int with the first argument as the lowest byte. Callers pass
                // a field's bytes in reverse order, which reads the file's big-endian value, e.g.
                // 00 00 01 2C gives 300. The fourth argument lands in the sign bit, so values of
                // 0x80000000 or more come out negative.
                return (
                                (a & 0xff)
                                + ((b & 0xff) <<  8) 
                                + ((c & 0xff) << 16) 
                                + ((d & 0xff) << 24)
                );
        }
        
        // Reverse the given 2 bytes, see above for comments 
        private int byte_swap(byte x, byte y) {                
                // Works like swp for 16 bits. Callers pass the second file byte first, so 01 40
                // gives 320; both bytes are masked, so the result runs from 0 to 65535.
                return ((x & 0xff)
                                + ((y & 0xff) <<  8));
        }
        
        // Reads the next chunk header and checks that its size fits within the file
        private void read_chunk_header(FileInputStream fis, byte[] block_id, File f) throws IOException {
                // Fills the 8 bytes of block_id: a 4-character ID, then a big-endian size. A short
                // read, a negative size or a size larger than the whole file throws. That also
                // ends the chunk loops in init and run when the file runs out before their stop
                // condition. Callers compute the size again from the same bytes.
                if(fis.read(block_id) < block_id.length)
                        throw new IOException("Unexpected end of file");
                int size = swp(block_id[7],block_id[6],block_id[5],block_id[4]);
                if(size < 0 || size > f.length())
                        throw new IOException("Invalid chunk size " + size);
        }
        
        /**
         * Reads the header of the file and fills in the viewer's file info.
         * Returns true once the bitmap header has been found.
         */
        
        public boolean init(String filename, View frame) {
                // Reads chunks only up to the first BMHD, then closes the stream; run reopens the
                // file later. t becomes true only on reaching that BMHD, so a missing file or an
                // IOException before it returns false. The View's info fields are written only
                // when the file exists and the loop completes.
                boolean t = false;

                this.fn = filename;
                this.frame = frame;

                try {
                        File f = new File(fn);
                        // A missing file returns false and leaves the View's info fields as they
                        // were.
                        if(f.exists()) {
                                FileInputStream fis = new FileInputStream(f);                                        
                                byte form_id[] = new byte[12];
                                byte block_id[] = new byte[8];                                        
                                byte bmhd[] = new byte[20];                                             
                                int size = 0;
                                int mask = 0;
                                byte col[];

                                String id;
                                                        
                                boolean finish = false;
                                                                                        
                                // read the Form Chunk (12bytes [0-11])  
                                fis.read(form_id);
                                                
                                // start reading through individual chunks
                                //
                                do {
                                        // Throws at end of file, so a file with no BMHD ends in
                                        // the catch block instead of looping for ever.
                                        read_chunk_header(fis, block_id, f);
                                        // Builds the 4-character chunk ID used by the switch,
                                        // casting each byte to a char on its own.
                                        id = "" + (char)(block_id[0]) + (char)(block_id[1]) + 
                                        (char)(block_id[2]) + (char)(block_id[3]);
        
                                        size = swp(block_id[7],block_id[6],block_id[5],block_id[4]);
                                                                        
                                        switch(id) {
                                                        case "FORM":
                                                                System.out.println("- Init --------------");
                                                                System.out.println("Loading Frame");
                                                                System.out.println("-> ID  : " + id);
                                                                System.out.println("-> Size  : " + size);                                                                        
                                                                // Only the 4-byte form type is consumed, so the next
                                                                // pass reads the first chunk inside this nested FORM
                                                                // rather than skipping it.
                                                                col = new byte[4];                                        
                                                                fis.read(col);
                                                        break;
                                                        
                                                        // Bitmap Header (Required)
                                                        case "BMHD":
                                                                // Fixed 20-byte read: width at bytes 0 and 1, height
                                                                // at 2 and 3, depth at byte 8 and compression at
                                                                // byte 10, with the 16-bit fields big-endian.
                                                                fis.read(bmhd);
                                                                
                                                                bmhd_w = byte_swap(bmhd[1],bmhd[0]);
                                                                bmhd_h = byte_swap(bmhd[3],bmhd[2]);                                                                        
                                                                int d = bmhd[8];
                                                                int comp = bmhd[10];
                                                                // Bytes for all planes, e.g. 320 by 200 at depth 5
                                                                // gives 40*200*5 = 40000; init only prints it.
                                                                int bplanesize = needed(bmhd_w)*bmhd_h*d;
                        
                                                                System.out.println("Loading Bitmap Header");
                                                                System.out.println("-> Size  : " + size);
                                                                System.out.println("-> Dimensions  : "
                                                                                        + bmhd_w + " x " + bmhd_h + " x " + d);
                                                                System.out.println("-> Compression  : " + comp);

                                                                if(comp==0) bmhd_comp_txt = "Uncompressed";
                                                                                        
                                                                System.out.println("-> Mask  : " + mask);
                                                                System.out.println("-> Pic Bytes  : " + bplanesize);                                                         

                                                                bmhd_d = d;                                                                        
                                                                // Reaching the BMHD is the success condition, and
                                                                // the loop stops before any colour or frame data is
                                                                // read.
                                                                t = true;
                                                                finish = true;
                                                        break;
                                                        
                                                        // Skip unwanted chunk types
                                                        default:
                                                                System.out.println("Skipping Chunk!" + " " + id);
                                                                // Skips the chunk by reading its payload into a
                                                                // throwaway buffer; read_chunk_header has already
                                                                // capped the size at the file length.
                                                                col = new byte[size];
                                                                fis.read(col);
                                                        break;
                                        }
                                        // all data is word aligned, after chunk read extra byte
                                        if((size&1)==1) fis.read(new byte[1]);
                                } while (finish != true);
                                fis.close();
                                //
                                // end of chunk loading
                                
                                frame.info_w = bmhd_w;
                                frame.info_h = bmhd_h;
                                frame.info_d = bmhd_d;
                                frame.info_type = bmhd_type;
                                frame.info_comp = bmhd_comp_txt;
                                // The frame count and rate written here are the current field
                                // values; run overwrites both in the View after playback.
                                frame.info_frames = bmhd_frames;
                                frame.info_fps = bmhd_fps;

                        }
                } 
                catch(IOException e2)  {
                        System.out.println("IFF ANIM : Init problem loading the file!");
                        System.out.println(e2);
                }
                return(t);                                
        }

        /**
         * Plays the animation. The inner loop reads chunks until a frame is complete, meaning a
         * BODY has been read or a DLTA has decoded; the frame is then drawn and shown, and the
         * thread sleeps. The outer loop ends when the View's stop flag is set or when the nested
         * FORM sizes added up reach the outer FORM size. The finally block clears the playing flag
         * and re-enables two menu items on every exit, including after an IOException.
         */
        public void run() {
                try {
                        // Set before any file access so the View sees playback in progress even if
                        // opening fails; the finally block clears it.
                        frame.playing_playback = true;
                        boolean finish;
                        // Reset on each run; only a CAMG chunk with the HAM bit sets it again.
                        HAM=false;
                        File f = new File(fn);
                        if(f.exists()) {
                                FileInputStream fis = new FileInputStream(f);                                        
                                // Delta buffers which are used for decoding
                                byte delta1[] = new byte[0];
                                byte delta2[] = new byte[0];

                                // Palette storage required to store individual plane palettes
                                my_rgb_r = new int[256];
                                my_rgb_g = new int[256];
                                my_rgb_b = new int[256];
                                
                                // whether we use half brightness mode
                                int halfbrite=0; 

                                byte form_id[] = new byte[12];
                                int byte_offset = 0;
                                byte block_id[] = new byte[8];      
                                int size=0;
                                
                                byte bmhd[] = new byte[20];                      
                                int mask = 0;
                                byte comp = 0;
                                String id;                                
                                int frame_counter=0;
                                boolean delta_1=true;
                                int bplanesize=0;
                                byte d = 0;                                
                                
                                // read the Form Chunk (12bytes [0-11])                                          
                                fis.read(form_id);
                                // Outer FORM size, big-endian from bytes 4 to 7; playback stops
                                // once byte_offset reaches it.
                                int form_size = swp(form_id[7],form_id[6],form_id[5],form_id[4]);
                                // Counts the 4-byte form type after the size, so byte_offset
                                // measures how much of the FORM body the nested FORMs have taken
                                // up.
                                byte_offset += 4;

                                // start reading through individual chunks
                                //
                                do {             
                                        // Counts passes of the frame loop, including the one built
                                        // from the BODY.
                                        frame_counter++;                        
                                        finish = false; 
                                        // Reads chunks until this frame is ready. A BODY, or a
                                        // DLTA whose decode returns true, ends the loop; other
                                        // chunks only update state.
                                        do {
                                                // read the chunk details
                                                read_chunk_header(fis, block_id, f);
                                                id = "" + (char)(block_id[0]) + (char)(block_id[1]) + 
                                                (char)(block_id[2]) + (char)(block_id[3]);
                                                size = swp(block_id[7],block_id[6],block_id[5],block_id[4]);
                                                                
                                                switch(id) {
                                                                case "FORM":
                                                                        // Only the form type is read, so the chunks inside
                                                                        // this nested FORM are parsed next, one by one.
                                                                        byte col[] = new byte[4];                                        
                                                                        fis.read(col);     
                                                                        // Adds the whole nested FORM plus its 8-byte header
                                                                        // to the running total, e.g. a nested FORM of size
                                                                        // 500 advances it by 508.
                                                                        byte_offset += size+8;
                                                                break;

                                                                case "ANHD":
                                                                        int reltime=0;
                                                                        // read in the delta header
                                                                        byte anhd[] = new byte[40];
                                                                        // Fixed 40-byte read of the animation header.
                                                                        fis.read(anhd);
                                                                        // compression method of the deltas; they are always decoded as method 5
                                                                        int delta_method = anhd[0];
                                                                        // relative time in 1/60 s; 0 keeps the rate
                                                                        reltime = swp(anhd[17],anhd[16],anhd[15],anhd[14]);
                                                                        // Converts sixtieths of a second into frames per
                                                                        // second: 6 gives 10, and values above 60 give 0,
                                                                        // which the sleep below treats as 1.
                                                                        if(reltime!=0) bmhd_fps = 60/reltime;                                                                        
                                                                break;
                                                                case "DLTA":
                                                                        // Read whole, because decode_delta needs the 64-byte
                                                                        // table of 16 plane offsets at its start.
                                                                        byte dltas[] = new byte[size];                                                                        
                                                                        fis.read(dltas);
                                                                        // The delta goes into the buffer not shown last,
                                                                        // which holds the frame displayed two frames earlier
                                                                        // (or the BODY copy for the first delta). If
                                                                        // decoding fails, the loop moves on to the next
                                                                        // chunk and this delta is dropped.
                                                                        if(delta_1) {
                                                                                if(decode_delta(dltas,5,delta1)) finish=true;
                                                                        } else 
                                                                        if(decode_delta(dltas,5,delta2)) finish=true;
                                                                break;

                                                                // Bitmap Header (Required)
                                                                case "BMHD":
                                                                         fis.read(bmhd);                                                                        
                                                                        bmhd_w = byte_swap(bmhd[1],bmhd[0]);
                                                                        bmhd_h = byte_swap(bmhd[3],bmhd[2]);                                                                        
                                                                        d = bmhd[8];
                                                                        comp = bmhd[10];
                                                                        // Rejects zero or negative sizes, and any size whose
                                                                        // pixel count or plane bytes would not fit in an
                                                                        // int, before arrays are allocated from them. Depth
                                                                        // is a signed byte, so values above 127 count as
                                                                        // negative and are rejected too.
                                                                        if(bmhd_w < 1 || bmhd_h < 1 || d < 1
                                                                                        || (long)bmhd_w*bmhd_h > Integer.MAX_VALUE
                                                                                        || (long)needed(bmhd_w)*bmhd_h*d > Integer.MAX_VALUE)
                                                                                throw new IOException("Unsupported bitmap header");
                                                                        // Reallocated for each BMHD, so a second header
                                                                        // resizes both the pixel array and the image.
                                                                        rgb = new int[bmhd_w * bmhd_h];
                                                                        frame.bimage = new BufferedImage(bmhd_w, bmhd_h,
                                                                                        BufferedImage.TYPE_INT_RGB);
                                                                        // Bytes for all planes of one frame, e.g. 320 by 200
                                                                        // at depth 5 gives 40*200*5 = 40000.
                                                                        bplanesize = needed(bmhd_w)*bmhd_h*d;
                                                                        System.out.println("Loading Bitmap Header");
                                                                        System.out.println("--> Size  : " + size);
                                                                        System.out.println("--> Dimensions  : "
                                                                                        + bmhd_w + " x " + bmhd_h + " x " + d);
                                                                        System.out.println("--> Compression  : " + comp);
                                                                        if(comp==0) bmhd_comp_txt = "Uncompressed";
                                                                        System.out.println("--> Mask  : " + mask);
                                                                        System.out.println("--> Pic Bytes  : " + bplanesize);               
                                                                        bmhd_d = d;                                                                        
                                                                        // Only delta1 is sized here; delta2 takes its size
                                                                        // from the copy made after a BODY decodes.
                                                                        delta1 = new byte[bplanesize];                                                                                
                                                                        // The window is set 30 pixels wider and 80 pixels
                                                                        // taller than the image.
                                                                        frame.setSize(bmhd_w + 30, bmhd_h + 80);                                                                        
                                                                break;
                                                                        // 'BODY' CHUNK - required for every IFF file
                                                                case "BODY":                                                
                                                                                System.out.println("Loading BODY");
                                                                                System.out.println("--> Size  : " + size);
                                                                                // rgb is allocated only by BMHD, so its presence
                                                                                // shows that a valid header came first.
                                                                                if(rgb == null)
                                                                                        throw new IOException("BODY chunk before BMHD");
                                                                                byte bod[] = new byte[size];
                                                                                fis.read(bod); 
                                                                                                                                                           
                                                                                // On success both buffers hold the same first frame,
                                                                                // so the first two deltas each start from it. An
                                                                                // unknown compression leaves delta1 as it was and
                                                                                // skips the copy.
                                                                                if(decode_body(bod,delta1,comp))
                                                                                        delta2 = Arrays.copyOf(delta1,delta1.length);
                                                                                                                                                                 
                                                                                // A BODY always completes a frame, even when
                                                                                // decoding failed.
                                                                                finish = true;
                                                                break;

                                                                case "CAMG":
                                                                        System.out.println("Loading CAMG");
                                                                        System.out.println("--> Size  : " + size);
                                                                        // Load the video modes
                                                                        byte tcamg[] = new byte[4];
                                                                        fis.read(tcamg);                                                                        
                                                                        // Big-endian 32-bit mode word. Bit 0x80 selects
                                                                        // extra half-brite and bit 0x800 selects HAM; both
                                                                        // can be set, and this case clears neither.
                                                                        int camg = swp(tcamg[3],tcamg[2],tcamg[1],tcamg[0]);
                                                                        if((camg&128)==128) {
                                                                                System.out.println("--> Extra Half Bright");
                                                                                halfbrite = 1;
                                                                        }
                                                                        if((camg&2048)==2048) {
                                                                                System.out.println("--> Hold And Modify (HAM)");                                                                        
                                                                                HAM = true;
                                                                        }
                                                                break;
                                                                        
                                                                case "CMAP":                                                                               
                                                                        System.out.println("Loading Colour Map");   
                                                                        System.out.println("--> Size  : " + size);                                                  
                                                                        // Three bytes per colour, capped at 256 entries,
                                                                        // e.g. a size of 96 gives 32 colours; a trailing
                                                                        // partial colour is ignored.
                                                                        int colours = Math.min(size/3, my_rgb_r.length);
                                                                        System.out.println("--> Colours  : " + colours);
                                        
                                                                        byte pal[] = new byte[size];
                                                                        // The whole chunk is read so the stream stays in
                                                                        // step even when the colour count was capped.
                                                                        fis.read(pal);

                                                                        int ri=0; // index for the rgb value in the file
                                        
                                                                        // load palette
                                                                        for(int p=0;p<colours;p++) {                                                                       
                                                                                // Stored as signed bytes; cydraw masks them when it
                                                                                // packs pixels.
                                                                                my_rgb_r[p] = pal[ri];
                                                                                my_rgb_g[p] = pal[ri+1];
                                                                                my_rgb_b[p] = pal[ri+2];                                                                                
                                                                                ri=ri+3;
                                                                        }                                                                        
                                                                break;
                                                                        
                                                                default:
                                                                        System.out.println("Unknown Chunk!" + " " + id);
                                                                        // Unknown chunks are read and discarded; the size
                                                                        // check in read_chunk_header keeps this buffer no
                                                                        // larger than the file.
                                                                        col = new byte[size];
                                                                        fis.read(col);
                                                                break;
                                                }
                                                // all data is word aligned, after chunk read extra byte
                                                if((size&1)==1) fis.read(new byte[1]);
                                        } while (finish != true);

                                        // copy the rgb values to half brite ext mode, once CMAP and CAMG are both read
                                        if(halfbrite==1) {
                                                // Entries 32 to 63 become the first 32 colours at
                                                // half brightness, e.g. red 240 becomes 120. This
                                                // runs after every frame's chunks and reads only
                                                // entries 0 to 31, so repeating it gives the same
                                                // result unless a new CMAP changed them.
                                                for(int p=0;p<32;p++) {
                                                        my_rgb_r[32+p] = (my_rgb_r[p]&0xff)>>1;
                                                        my_rgb_g[32+p] = (my_rgb_g[p]&0xff)>>1;
                                                        my_rgb_b[32+p] = (my_rgb_b[p]&0xff)>>1;
                                                }
                                        }
                                        
                                        // Draws the buffer chosen by the flag, the same one the
                                        // DLTA case writes into. The flag then flips so the next
                                        // delta goes into the other buffer.
                                        if(delta_1) {
                                                cydraw(delta1,bmhd_w,bmhd_h,d);
                                        } else {
                                                cydraw(delta2,bmhd_w,bmhd_h,d);
                                        }
                                        delta_1 = !delta_1;

                                        // Copies pixel by pixel in row-major order, matching the
                                        // y*width+x layout of rgb.
                                        int p = 0;
                                        for (int y1=0; y1 < bmhd_h; y1++) {
                                                for (int x1=0; x1 < bmhd_w; x1++) {                     
                                                        frame.bimage.setRGB(x1, y1, rgb[p++]);
                                                }
                                        }
                                        // A new ImageIcon is set for each frame so the label shows
                                        // the updated image.
                                        frame.display.setIcon(new ImageIcon(frame.bimage));
                                        frame.display.repaint();

                                        // Sleeps one frame time, e.g. 250 ms at the default 4 fps.
                                        // While the View is paused it keeps sleeping in such
                                        // steps, and a stop request ends the wait after the
                                        // current sleep.
                                        do {
                                                try {
                                                        // Math.max avoids division by zero when the ANHD
                                                        // rate works out to 0 or less.
                                                        sleep(1000/Math.max(bmhd_fps, 1));
                                                        if(frame.stop_playback) break;
                                                } catch(InterruptedException someProblem) { }
                                        } while(frame.pause_playback);

                                } while (frame.stop_playback==false && byte_offset<form_size);
                                // Reached only when the loop ends without an exception; the frame
                                // totals are then passed to the View.
                                fis.close();
                                // Counts the frames actually shown, so a stopped playback reports
                                // fewer frames than the file holds.
                                bmhd_frames = frame_counter;
                                frame.info_frames = bmhd_frames;
                                frame.info_fps = bmhd_fps;
                        }
                } catch(IOException e2)  {
                        System.out.println("IFF ANIM : Problem loading the file!");
                        System.out.println(e2);
                } finally {
                        // Runs after a normal end or an IOException, so the View can start
                        // playback again.
                        frame.playing_playback = false;
                        frame.item[0].setEnabled(true);
                        frame.item[3].setEnabled(true);
                }
                System.out.println("Finished IFF ANIM Playback!");
        }

        /**
         * Applies a byte-vertical (method 5) delta to delt, a frame in interleaved layout where
         * each line holds bmhd_d plane rows of needed bytes. It first copies delt into temp_delta
         * with each plane as one block of bmhd_h rows, patches planes there, then copies
         * everything back in interleaved order. Returns true only when a method-5 delta was
         * applied. It returns false when the buffer or data are too short, leaving delt untouched,
         * or when another method is given, in which case delt is rewritten unchanged.
         */
        boolean decode_delta(byte[] dltas, int delta_method, byte[] delt) {
                byte[] temp_delta;
                boolean decoded=false;
                boolean delta_end=false;                        
                int temp_delta_ptr=0;
                int longword=0;
                // Bytes per row of one plane, which is also the stride between rows inside a plane
                // block.
                int needed = needed(bmhd_w);
                // Size of one plane block, e.g. 40*200 = 8000 for a 320 by 200 frame.
                int bplanesize=needed*bmhd_h;
        
                // method 5 delta handling
                // read and decode the delta data
        
                int bplane_line = needed;
                // delt must hold every plane, so an empty delta2 or a buffer sized by a smaller
                // header makes this return false.
                if(bplanesize < 1 || bmhd_d < 1 || (long)bplanesize*bmhd_d > delt.length)
                        return(false);

                temp_delta = new byte[bplanesize*bmhd_d];                        
                                
                int ll=0;
                
                // transfer delta from chunky -> planar
                for(int p=0;p<bmhd_d;p++) {
                        for (int i=0;i<bmhd_h;i++) {
                                for(int n=0;n<needed;n++) {
                                        temp_delta[ll] = delt[(p*(needed)+(i*(needed)*bmhd_d) + n)];
                                        ll++;
                                }                    
                        }
                }
                
                if(delta_method==5) {

                        temp_delta_ptr=0;                
                        // One start offset per plane, counted from the start of the DLTA data; the
                        // 16 entries fill the first 64 bytes.
                        int[] long_delta = new int[16];

                        if(dltas.length < long_delta.length*4)
                                return(false);

                        // read in the offset addresses for each 16 longwords
                        for(int p=0;p<long_delta.length;p++) {
                                // Each offset is read big-endian.
                                long_delta[p] += swp(dltas[temp_delta_ptr+3],dltas[temp_delta_ptr+2],
                                                dltas[temp_delta_ptr+1],dltas[temp_delta_ptr]);
                                temp_delta_ptr+=4;
                        }

                        // work out and place the decompressed info into the
                        // bit plane
                        for(int p=0;p<bmhd_d && p<long_delta.length;p++) {
                        
                                // Zero, negative or out-of-range offsets leave the plane as it
                                // was.
                                temp_delta_ptr = long_delta[p];
                                // a plane without delta data has no change: go on with the next plane
                                if(temp_delta_ptr<=0 || temp_delta_ptr>=dltas.length) {
                                        continue;
                                } else {
                                        delta_end = false;
                                        longword=0;
                                        // one op list per byte column of the plane
                                        do {
                                                // Running out of data ends this plane, and columns
                                                // not yet reached keep their bytes.
                                                if(temp_delta_ptr>=dltas.length) break;
                                                // Number of ops for this column; 0 leaves the column
                                                // unchanged.
                                                int select = dltas[temp_delta_ptr++] & 0xff;
        
                                                if(select==0) {
                                                } else {
                                                        // Each column starts at its top row, at byte offset
                                                        // longword inside the plane block.
                                                        int col_ptr = longword;
                                                        for(int n=0;n<select && temp_delta_ptr<dltas.length;n++) {
                                                                // An op byte of 0 is a run: the next byte is a count
                                                                // and the byte after it is the value written down
                                                                // the column, e.g. 00 03 FF fills three rows with
                                                                // 0xFF.
                                                                if(dltas[temp_delta_ptr]==0) {
                                                                        if(temp_delta_ptr+2>=dltas.length) break;
                                                                        int num_rep = dltas[temp_delta_ptr+1] & 0xff;
                                                                        // Steps onto the count byte so the value sits at
                                                                        // temp_delta_ptr+1; the += 2 below moves past both
                                                                        // count and value.
                                                                        temp_delta_ptr++;
                                                                                for(int xx=0;xx<num_rep;xx++) {
                                                                                        // Writes below the last row are dropped, but the
                                                                                        // position still advances.
                                                                                        if(col_ptr<bplanesize)
                                                                                                temp_delta[p*(bplanesize)+col_ptr] = (byte)dltas[temp_delta_ptr+1];
                                                                                        col_ptr += bplane_line;
                                                                                }                                                                                        
                                                                                temp_delta_ptr += 2;                                                                                        
                                                                }
                                                                else if ((dltas[temp_delta_ptr] & 0x80)==0x80) {
                                                                        // High bit set: the low seven bits count the literal
                                                                        // bytes that follow, one per row, e.g. 82 11 22
                                                                        // writes two rows.
                                                                        int rep_len = (dltas[temp_delta_ptr++] & 0x7f);
                                                                        for(int xx=0;xx<rep_len && temp_delta_ptr<dltas.length;xx++) {
                                                                                if(col_ptr<bplanesize)
                                                                                        temp_delta[p*(bplanesize)+col_ptr] = (byte)dltas[temp_delta_ptr];
                                                                                temp_delta_ptr++;
                                                                                col_ptr += bplane_line;
                                                                        }                                                                                        
                                                                } else {
                                                                        // Any other value from 1 to 127 skips that many
                                                                        // rows, e.g. 02 at width 320 moves the position down
                                                                        // by 80 bytes.
                                                                        int rep_col = dltas[temp_delta_ptr++];
                                                                        col_ptr += bplane_line*rep_col;
                                                                }                       
                                                        }
                                                }
                                                // One op list is consumed per byte column, needed
                                                // lists in all, before the plane is done.
                                                longword++;
                                                if (longword==bplane_line) {
                                                        delta_end = true;
                                                }
                                        }
                                        while(delta_end==false);
                                }
                        }
                        // Set even when no plane had data, so an offset table of all zeros still
                        // counts as a decoded frame.
                        decoded = true;
                }                

                // transfer delta from planar -> chunky
                temp_delta_ptr=0;
                
                for(int p=0;p<bmhd_d;p++) {
                        for (int i=0;i<bmhd_h;i++) {
                                for(int n=0;n<needed;n++) {
                                        // Reverses the first copy with the same index formula,
                                        // putting every plane row back into its line in delt.
                                        delt[(p*(needed) + (i*(needed)*bmhd_d) + n)] = temp_delta[temp_delta_ptr++];
                                }
                        }
                }
                return(decoded);                                
        }
        
        /**
         * Fills delta with a frame's plane bytes from BODY data. Method 0 copies as many bytes as
         * both arrays hold, and method 1 decodes ByteRun1. Output past the end of delta is
         * dropped, and bytes that are not written keep their old values. Returns true for methods
         * 0 and 1; any other method returns false and leaves delta unchanged.
         */
        boolean decode_body(byte[] body, byte delta[], int comp) {
                int length = body.length;
                int bn=0;
                
                switch(comp) {
                        case 0:
                                System.out.println("Not compressed!");
                                System.arraycopy(body, 0, delta, 0, Math.min(body.length, delta.length));
                                bn=2;
                        break;

                        case 1:
                                System.out.println("Decompressing!");
                                // Run Length Decode the BODY
                                int ptr=0;
                                byte y=0;
                                int byte_p=0;
                                while(ptr<length) {
                                        // The control byte is read unsigned, so 0 to 127 are
                                        // literal runs, 128 is a no-op and 129 to 255 are repeats.
                                        int b_code = Byte.toUnsignedInt(body[ptr]);
                                        ptr++;
                                        // A control byte at the very end has no data after it and
                                        // is ignored.
                                        if(ptr>=length) {
                                                System.out.println("Exit due to size " + ptr + " / " + length); 
                                                break;
                                        }
                                        // Copies b_code+1 literal bytes, e.g. 0x02 copies the next
                                        // 3.
                                        if(b_code<=127)
                                                for(int z=0; z<b_code+1 && ptr<length; z++) {
                                                        // Input is still consumed once the output is full,
                                                        // keeping ptr in step with the runs.
                                                        if(byte_p<delta.length)
                                                                delta[byte_p] = body[ptr];
                                                        ptr++;
                                                        byte_p++;
                                                }
                                        // 128 is a no-op
                                        if(b_code==128) {
                                                System.out.println("No-op byte found! " + ptr + " / " + length); 
                                                continue;
                                        }
                                        // Repeats the next byte 257-b_code times, e.g. 0xFE writes
                                        // it 3 times and 0x81 writes it 128 times.
                                        if(b_code>128) {
                                                // The end-of-data check after the control byte
                                                // ensures this byte exists.
                                                y = body[ptr];
                                                ptr++;
                                                for(int z=0;z<255-b_code+2 && byte_p<delta.length; z++) {
                                                        delta[byte_p] = y;
                                                        byte_p++;
                                                }                                                                               
                                        }
                                }
                                System.out.println("Uncompressed bytes " + byte_p +
                                                " should be near "); 
                                bn=2;
                        break;
                        default:
                                System.out.println("Unknown compression method so aborting!");                                        
                        break;
                }
                // bn is 2 only for the two known methods, so it decides the return value.
                if(bn==2) {
                        return(true);
                } else {
                        return(false);
                }        
        }
}

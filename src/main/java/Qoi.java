/*
 * Decodes a QOI image file into packed RGB ints. load reads the whole file and checks the magic
 * and the big-endian width and height at bytes 4 to 11. It then walks the op bytes from offset 14
 * into four per-channel arrays, adding decoded pixels to a 64-slot color cache that QOI_OP_INDEX
 * reads back. Finally the channels are packed into rgb, with bmhd_w and bmhd_h giving the size and
 * bmhd_d set by the last RGB or RGBA op.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Qoi {

	public int bmhd_w;
	public int bmhd_h;
	public int bmhd_d;
	public final String bmhd_type="Quite Okay Image (QOI)";
	public String bmhd_comp_txt="Compressed";

	public int[] rgb;

	/**
	 * Treats its first argument as the lowest byte, so load passes bytes 7 down to 4 to read a
	 * big-endian value: 00 00 01 40 gives 0x40 + (0x01<<8) = 320.
	 */
	private int swapInt32(byte b0, byte b1, byte b2, byte b3){
		int out= Byte.toUnsignedInt(b0) + (Byte.toUnsignedInt(b1)<<8) + (Byte.toUnsignedInt(b2)<<16) + (Byte.toUnsignedInt(b3)<<24);
		return out;
	}

	//---------------------------------------
	private int[] cache_r=new int[64];
	private int[] cache_g=new int[64];
	private int[] cache_b=new int[64];
	private int[] cache_a=new int[64];
	/**
	 * Channels are 0 to 255, so the sum is never negative and the slot is 0 to 63; r=g=b=0 with
	 * a=255 gives 2805 % 64 = 53.
	 */
	private void cache_add(int r,int g,int b,int a){
		int hash=((r*3)+(g*5)+(b*7)+(a*11)) % 64;
		cache_r[hash]=r;
		cache_g[hash]=g;
		cache_b[hash]=b;
		cache_a[hash]=a;
	}

	public boolean load(String path) {
		boolean n=false;
	  try{
	    File file = new File(path);
	    if (!file.exists()){
	      return n;
	    }

	    // get bytes
	    InputStream fis = new FileInputStream(path);
	    byte data[] = fis.readAllBytes();
	    fis.close();

	    // some info.
			int iw=swapInt32(data[7],data[6],data[5],data[4]);
			int ih=swapInt32(data[11],data[10],data[9],data[8]);
	    System.out.println("--> File Size "+data.length);
	    System.out.println("--> Dimensions  : "+iw+" x "+ih);
			String qs="" + (char) data[0] + (char) data[1] + (char) data[2] + (char) data[3];
			if(qs.equals("qoif")==false){
				System.out.println("This does not look like a valid QOI file...");
				System.out.println("Magic: ["+qs+"]");
				bmhd_comp_txt="Invalid QOI header";
				return false;
			}
			if(iw<=0 || ih<=0){
				System.out.println("These dimensions do not seem right...");
				bmhd_comp_txt="Invalid QOI dimensions";
				return false;
			}
			// a single op byte yields at most 62 pixels (QOI_OP_RUN)
			long pixel_count=(long)iw*(long)ih;
			// Rejects sizes whose product overflows an int or that the remaining bytes could not
			// produce; a 100-byte file allows at most 86*62 = 5332 pixels.
			if(pixel_count>Integer.MAX_VALUE || pixel_count>(long)(data.length-14)*62L){
				System.out.println("These dimensions do not seem right...");
				bmhd_comp_txt="Invalid QOI dimensions";
				return false;
			}

			bmhd_w=iw;
			bmhd_h=ih;
			rgb=new int[bmhd_w*bmhd_h];

			boolean run=true;
			int i=0; //out pos
			int in_pos=14;
			int width=iw;
			int height=ih;

			int[] pix_r=new int[width*height];
			int[] pix_g=new int[width*height];
			int[] pix_b=new int[width*height];
			int[] pix_a=new int[width*height];

			do{ //----------------------

				// uncompressed RGB
				boolean c=false;
				int b1=Byte.toUnsignedInt(data[in_pos++]);
				// 0xFE and 0xFF are tested first because their top two bits are 11, which is the
				// run tag.
				switch(b1){
					case 0xFE:
						pix_r[i]=Byte.toUnsignedInt(data[in_pos++]);
						pix_g[i]=Byte.toUnsignedInt(data[in_pos++]);
						pix_b[i]=Byte.toUnsignedInt(data[in_pos++]);
						// RGB keeps the alpha of the previous pixel, opaque at the start
						pix_a[i]=(i>0) ? pix_a[i-1] : 255;
						cache_add(pix_r[i],pix_g[i],pix_b[i],pix_a[i]);
						i++;
						c=true;
						bmhd_d=24;
						break;
					case 0xFF:
						pix_r[i]=Byte.toUnsignedInt(data[in_pos++]);
						pix_g[i]=Byte.toUnsignedInt(data[in_pos++]);
						pix_b[i]=Byte.toUnsignedInt(data[in_pos++]);
						pix_a[i]=Byte.toUnsignedInt(data[in_pos++]);
						cache_add(pix_r[i],pix_g[i],pix_b[i],pix_a[i]);
						i++;
						c=true;
						bmhd_d=32;
						break;
				}

				if(c==false){

					// check top 2 bits
					int tag=(b1 & 0b11000000) >> 6;

					switch(tag){

						case 0x00: // QOI_OP_INDEX

							int index=(b1 & 0b00111111);
							if(index>=0 && index<=63){
								pix_r[i]=cache_r[index];
								pix_g[i]=cache_g[index];
								pix_b[i]=cache_b[index];
								pix_a[i]=cache_a[index];
								cache_add(pix_r[i],pix_g[i],pix_b[i],pix_a[i]);
								i++;
							} break;

						case 0x01: // QOI_OP_DIFF

							// Each delta is 2 bits biased by 2, giving -2 to 1; b1 0x7B gives r
							// +1, g 0, b +1.
							int diff_r=((b1 & 0b00110000)>>4)-2;
							int diff_g=((b1 & 0b00001100)>>2)-2;
							int diff_b=(b1 & 0b00000011)-2;
							// With no previous pixel the deltas apply to zero with opaque alpha; every
							// channel is a byte, so a step wraps modulo 256.
							if((i-1)>=0){
								pix_r[i]=(pix_r[i-1]+diff_r) & 0xFF;
								pix_g[i]=(pix_g[i-1]+diff_g) & 0xFF;
								pix_b[i]=(pix_b[i-1]+diff_b) & 0xFF;
								pix_a[i]=pix_a[i-1];
							} else {
								pix_r[i]=diff_r & 0xFF;
								pix_g[i]=diff_g & 0xFF;
								pix_b[i]=diff_b & 0xFF;
								pix_a[i]=255;
							}
							cache_add(pix_r[i],pix_g[i],pix_b[i],pix_a[i]);
							i++; break;

						case 0x02: // QOI_OP_LUMA

							int b2= Byte.toUnsignedInt(data[in_pos++]);
							// Green moves -32 to 31, and red and blue add a 4-bit offset from b2
							// to that step: b1 0x90 with b2 0x88 gives -16 for every channel.
							diff_g=(b1 & 0b00111111)-32;
							diff_r=((b2 & 0b11110000)>>4)+diff_g-8;
							diff_b=(b2 & 0b00001111)+diff_g-8;
							if((i-1)>=0){
								pix_r[i]=(pix_r[i-1]+diff_r) & 0xFF;
								pix_g[i]=(pix_g[i-1]+diff_g) & 0xFF;
								pix_b[i]=(pix_b[i-1]+diff_b) & 0xFF;
								pix_a[i]=pix_a[i-1];
							} else {
								pix_r[i]=diff_r & 0xFF;
								pix_g[i]=diff_g & 0xFF;
								pix_b[i]=diff_b & 0xFF;
								pix_a[i]=255;
							}
							cache_add(pix_r[i],pix_g[i],pix_b[i],pix_a[i]);
							i++; break;

						case 0x03: // QOI_OP_RUN

							// The low six bits give a run of 1 to 62 copies of the previous pixel,
							// stopped early at the last pixel; run pixels are not added to the
							// cache again.
							int u=b1 & 0b00111111;
							if(u<0){u=256+u;}
							for(int j=0;j<u+1 && i<(width*height);j++){
								if((i-1)>=0){
									pix_r[i]=pix_r[i-1];
									pix_g[i]=pix_g[i-1];
									pix_b[i]=pix_b[i-1];
									pix_a[i]=pix_a[i-1];
								} else {
									pix_r[i]=0;
									pix_g[i]=0;
									pix_b[i]=0;
									pix_a[i]=255;
								}
								i++;
							}
							break;

						default: System.out.println("Unknown tag! "+tag);

					}//switch

				}// c==false

				// Ends when every pixel is filled or the data runs out; pixels never reached stay
				// zero and pack as black.
				run=((i<(width*height)) && in_pos<data.length);

			}while(run);

	    // convert to packed RGB
			i=0;
			for(int dy=0;dy<height;dy++){
				for(int dx=0;dx<width;dx++){
					// Adds opaque alpha.
					rgb[i]=0xFF000000+(pix_r[i]<<16)+(pix_g[i]<<8)+pix_b[i];
					i++;
				}
			}
			return true;

	  }catch(Exception e){
	    // An op whose operand bytes run past the end of data throws and ends up here.
	    System.out.println("Exception "+e);
	  }
		return n;
	}

}

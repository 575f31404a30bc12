/**
 * Decodes a frame of 4x4 blocks with 15-bit colors into packed 24-bit RGB ints. decode_msvc reads
 * two-byte opcodes and moves a block cursor right along each 4-row band, with the bands moving
 * upward from the bottom of the picture. Three painters fill each block. The rgb array must hold
 * sw*sh ints.
 */
public class Msvc {
	public int bmhd_w;
	public int bmhd_h;

	public void direct_init(int w, int h){
		bmhd_h=h;
		bmhd_w=w;
	}

	/**
	 * Joins two bytes, low first, into an unsigned 16-bit value: 0x34 and (byte)0x92 give 52 +
	 * (146<<8) = 0x9234.
	 */
	static public int bytes_to_int(byte low, byte high){
		int low2=low;
		int high2=high;
		if(low2<0){ low2=256+low2; }
		if(high2<0){ high2=256+high2; }
		int val=low2 + (high2<<8);
		return val;
	}

	/**
	 * Bit 15 is never read, and each 5-bit channel lands in the top bits of a byte, so 0x7FFF
	 * gives 0xF8 in each channel, 0xF8F8F8.
	 */
	private int rgb15ToRgb24(int rgb15) {
		// Take each 5-bit component straight into the top bits of an 8-bit value
		int red = (rgb15 & 0x7C00) >> 7;
		int green = (rgb15 & 0x03E0) >> 2;
		int blue = (rgb15 & 0x001F) << 3 & 0xFF;

		// Combine the 8-bit color values to form a 24-bit color value
		int rgb24 = (red << 16) + (green << 8) + blue;

		return rgb24;
	}

	private void cram8c1(int[] rgb,int or,int c0,int ppline){
		int q=or;
		for(int i=0;i<4;i++){
			rgb[q+0]=c0;
			rgb[q+1]=c0;
			rgb[q+2]=c0;
			rgb[q+3]=c0;
			q=q+ppline;
		}
	}

	/**
	 * Paints a 4x2 half block: bits 0-3 of byte0 go left to right on row or, and bits 4-7 on the
	 * row above it; a set bit chooses color1.
	 */
	private void cram8c2(int[] rgb,int or,byte byte0,int color0,int color1,int ppline){
		color1=rgb15ToRgb24(color1);
		color0=rgb15ToRgb24(color0);
		rgb[or+0]=(byte0 & 0b00000001)==1? color1 : color0;
		rgb[or+1]=(byte0 & 0b00000010)==2? color1 : color0;
		rgb[or+2]=(byte0 & 0b00000100)==4? color1 : color0;
		rgb[or+3]=(byte0 & 0b00001000)==8? color1 : color0;
		or-=ppline;
		rgb[or+0]=(byte0 & 0b00010000)==16? color1 : color0;
		rgb[or+1]=(byte0 & 0b00100000)==32? color1 : color0;
		rgb[or+2]=(byte0 & 0b01000000)==64? color1 : color0;
		rgb[or+3]=(byte0 & 0b10000000)==128? color1 : color0;
	}

	/**
	 * Left columns choose between blk0c0 and blk1c0, right columns between blk0c1 and blk1c1; a
	 * set bit takes the blk1 color.
	 */
	private void cram8c4(int[] rgb,int or,byte byte0,int blk0c0,int blk0c1,int blk1c0,int blk1c1,int ppline){
		blk0c0=rgb15ToRgb24(blk0c0);
		blk0c1=rgb15ToRgb24(blk0c1);
		blk1c0=rgb15ToRgb24(blk1c0);
		blk1c1=rgb15ToRgb24(blk1c1);

		rgb[or+0]=(byte0 & 0b00000001)==1? blk1c0 : blk0c0;
		rgb[or+1]=(byte0 & 0b00000010)==2? blk1c0 : blk0c0;
		rgb[or+2]=(byte0 & 0b00000100)==4? blk1c1 : blk0c1;
		rgb[or+3]=(byte0 & 0b00001000)==8? blk1c1 : blk0c1;
		or-=ppline;
		rgb[or+0]=(byte0 & 0b00010000)==16? blk1c0 : blk0c0;
		rgb[or+1]=(byte0 & 0b00100000)==32? blk1c0 : blk0c0;
		rgb[or+2]=(byte0 & 0b01000000)==64? blk1c1 : blk0c1;
		rgb[or+3]=(byte0 & 0b10000000)==128? blk1c1 : blk0c1;
	}

	public void decode_msvc(byte data[],int[] rgb,int sw,int sh){
		int total_decoded=0; //index
		int total=data.length;
		boolean run=true;

		int b[]=new int[2]; // bytes of the current opcode
		byte sb0;
		byte sb1;
		int x=0;
		int dy=sh-1;

		while(run){
			sb0=data[total_decoded+0];
			sb1=data[total_decoded+1];
			b[0]=sb0;
			b[1]=sb1;
			if(b[0]<0){b[0]=256+b[0];}
			if(b[1]<0){b[1]=256+b[1];}
			total_decoded+=2;

			if(b[1]>=132 && b[1]<=135){ //x84-x87: skip 0-3FF blocks
				// Skips 0 to 1023 blocks without touching their pixels; opcode bytes 0x02 0x85
				// give (1<<8)+2 = 258 blocks.
				int repeat_count=((b[1]-132)<<8)+b[0];
				while(repeat_count>0){
					repeat_count--;
					x+=4;
					if(x>=sw){
						dy-=4;
						x=0;
					}
				}
			} else {
				if(b[1]<128){
					int blk0c0=bytes_to_int(data[total_decoded+0],data[total_decoded+1]);
					int blk0c1=bytes_to_int(data[total_decoded+2],data[total_decoded+3]);

					if((blk0c0 & 0x8000)==0x8000){ //if c0 has MSB set, 8c4
						blk0c0=blk0c0 & 0x7fff;
						// Eight colors, four per half. In each half a left pixel takes the first
						// color on a set bit and the second otherwise, and a right pixel takes the
						// third or the fourth.
						int blk0c2=bytes_to_int(data[total_decoded+4],data[total_decoded+5]);
						int blk0c3=bytes_to_int(data[total_decoded+6],data[total_decoded+7]);
						cram8c4(rgb,(dy*sw)+x,sb0,blk0c1,blk0c3,blk0c0,blk0c2,sw);

						int blk1c0=bytes_to_int(data[total_decoded+8],data[total_decoded+9]);
						int blk1c1=bytes_to_int(data[total_decoded+10],data[total_decoded+11]);
						int blk1c2=bytes_to_int(data[total_decoded+12],data[total_decoded+13]);
						int blk1c3=bytes_to_int(data[total_decoded+14],data[total_decoded+15]);
						cram8c4(rgb,((dy-2)*sw)+x,sb1,blk1c1,blk1c3,blk1c0,blk1c2,sw);
						total_decoded+=12;
					} else { //else it's 8c2
						cram8c2(rgb,(dy*sw)+x,sb0,blk0c1,blk0c0,sw);
						cram8c2(rgb,((dy-2)*sw)+x,sb1,blk0c1,blk0c0,sw);
					}
					total_decoded+=4;
				} else { //flat block.
					int c0=(b[1]<<8)+b[0];
					// Starts three rows up, at the band's top row, because cram8c1 moves down the
					// array as it fills.
					cram8c1(rgb,((dy-3)*sw)+x,rgb15ToRgb24(c0),sw);
				}
				x+=4;
				if(x>=sw){
					dy-=4;
					x=0;
				}
			}

			if(total_decoded>=total){ run=false; }
			if(dy<0){ run=false; }

		}// while(run)

	}
}

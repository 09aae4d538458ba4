/*
 * Fixed-size byte ring queue: write copies into the array at wp and read copies out from rp, each
 * advancing and wrapping its index to zero at the end. One slot always stays unused, so wp == rp
 * means empty and a full buffer holds size-1 bytes.
 */
package com.meltano.msc.mobilechinacreator.uitls.voice;

import android.util.Log;

public class RingBuffer {
	private byte buffer[];
	private int size,rp,wp;

	public RingBuffer(int size) {
		this.size = size;
		buffer = new byte[this.size];
		rp = 0; 
		wp = 0;
	}

	//计算返回环形缓冲的空间
	private int checkSpace(boolean writing) {
		//写入时,简单的环形buffer队列,为了区分读与写的指针相等的情况,导致的无法区分是空还是满的情况,所以在写入时做如下判断
		if(writing){
			// Example with size 8, rp 2, wp 6: 8-6+2-1 = 3 free bytes, leaving the slot just
			// before rp empty.
			if( wp>rp ) return size-wp+rp-1;
			if( wp<rp ) return rp-wp-1;
			return size-1;//这里第一次最多是存size-1的数据.
		}else{ 
			if( wp>rp ) return wp-rp;
			if( wp<rp ) return size+wp-rp;
			return 0; //读写指针相等时缓冲为空
		}
	}

	//最多读取size个字节后返回
	public int read(byte[] b, int size) {
		int freesp = checkSpace(false);
		int len = 0;
		if( freesp == 0 ) return 0;
		if( size > freesp )  size = freesp;
		for(int i=0;i<size;i++) {
			b[i] = buffer[rp++];
			len++;
			if( rp == this.size) rp = 0;
		}
		return len;
	}

	//最多写入size个字节后返回
	public int write(byte[] b, int size) {
		int freesp = checkSpace(true);
		int len = 0;
		if( freesp == 0 ) {
			Log.e(RingBuffer.class.getSimpleName(),"Buffer overrun. Data will not be written");
			return 0;
		}
		if( size > freesp ) size = freesp;
		for(int i=0;i<size;i++) {
			buffer[wp++] = b[i];
			len++;
			if( wp == this.size) wp = 0;
		}
		return len;
	}

}

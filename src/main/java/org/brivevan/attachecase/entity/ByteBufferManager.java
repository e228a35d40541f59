/*
 * FIFO byte queue that cuts variable-sized chunks into fixed blocks. add appends bytes, read
 * removes at most maxLength bytes from the head, isAvailable reports that a full block is waiting,
 * and isFinished reports an empty queue. Example with maxLength 32: after 40 bytes are added, one
 * read returns 32 and leaves 8 bytes, which isAvailable rejects but a final read returns.
 */
package org.brivevan.attachecase.entity;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * ZIPで圧縮されたデータのバッファ
 * maxLength バイト以上たまったら、readで maxLength バイト読み出す
 * 最後は余ってるbyteを最大 maxLength バイト読み込む
 *
 */
public class ByteBufferManager {
	private LinkedList<Byte> pool;
	private int maxLength = 32;
	/**
	 * Counts every byte ever added; reads never lower it.
	 */
	private int totalLength = 0;
	
	public ByteBufferManager(int maxLength){
		this.maxLength = maxLength;
		pool = new LinkedList<Byte>();
	}
	
	public void add(byte[] data){
		add(data, data.length);
	}

	public void add(byte[] data, int length){
		for(int i=0; i < length; i++){
			pool.add(data[i]);
		}
		totalLength += length;
	}
	
	public int read(byte[] readBuffer){
		int count = 0;
		
		Iterator<Byte> it = pool.iterator();
		while (count < readBuffer.length && it.hasNext()) {
			readBuffer[count++] = it.next();
			it.remove();
			
			if(count == maxLength){
				break;
			}
		}
		
		return count;
	}

	public int read(byte[] readBuffer, int length){
		int count = 0;
		
		Iterator<Byte> it = pool.iterator();
		while (count < length && it.hasNext()) {
			readBuffer[count++] = it.next();
			it.remove();
			
			if(count == maxLength || count == length){
				break;
			}
		}
		
		return count;
	}
	
	public boolean isAvailable(){
		if(pool.size() >= maxLength)
			return true;
		else
			return false;
	}
	
	public boolean isFinished(){
		if (pool.size() == 0)
			return true;
		else
			return false;
	}
	
	public int getTotalLength(){
		return totalLength;
	}
}

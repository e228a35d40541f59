/*
 * Mutable holder for one CBC pass: the plaintext block, the previous cipher block used for the
 * XOR, and the running and total byte counts. length stays 0 until setLength is called.
 */
package org.brivevan.attachecase.entity;

import java.util.Arrays;

public class Buffers {
	private int length;
	private byte[] sourceBuffer;
	private byte[] chainBuffer;
	private long totalSize;
	private long allTotalSize;
	
	/**
	 * Stores the arrays by reference, so clearSourceBuffer and the caller act on the same array.
	 */
	public Buffers(byte[] sourceBuffer, byte[] chainBuffer, long totalSize, long allTotalSize){
		this.sourceBuffer = sourceBuffer;
		this.chainBuffer = chainBuffer;
		this.totalSize = totalSize;
		this.allTotalSize = allTotalSize;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte[] getSourceBuffer() {
		return sourceBuffer;
	}

	public void setSourceBuffer(byte[] sourceBuffer) {
		this.sourceBuffer = sourceBuffer;
	}

	public byte[] getChainBuffer() {
		return chainBuffer;
	}

	public void setChainBuffer(byte[] chainBuffer) {
		this.chainBuffer = chainBuffer;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getAllTotalSize() {
		return allTotalSize;
	}

	public void setAllTotalSize(long allTotalSize) {
		this.allTotalSize = allTotalSize;
	}
	
	public void clearSourceBuffer(){
		Arrays.fill(sourceBuffer, (byte)0);
	}
}

/*
 * Adds seeks relative to the end or the current position, and little-endian integer reads, to the
 * JDK random access file.
 */
package org.brivevan.attachecase.io;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 下位バイトから並んだ整数を読めるランダムアクセスファイル
 */
public class RandomAccessFile extends java.io.RandomAccessFile {

	public RandomAccessFile(String name, String mode) throws FileNotFoundException {
		super(name, mode);
	}

	/**
	 * The offset is normally negative; e.g. -16 moves to 16 bytes before the end.
	 */
	public void seekFromEnd(long offset) throws IOException {
		seek(length() + offset);
	}

	public void seekFromCurrent(long offset) throws IOException {
		seek(getFilePointer() + offset);
	}

	/** 4バイトを符号なしで読む */
	public long readIntFromByte() throws IOException {
		return readLittleEndian(4);
	}

	public long readLongFromByte() throws IOException {
		return readLittleEndian(8);
	}

	/**
	 * Builds the value from the last byte down, so bytes 01 02 03 04 give 0x04030201; an 8-byte
	 * value with its top bit set comes out negative, and readFully throws EOFException when fewer
	 * than size bytes remain.
	 */
	private long readLittleEndian(int size) throws IOException {
		byte[] data = new byte[size];
		readFully(data);
		long value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[i] & 0xff);
		}
		return value;
	}
}

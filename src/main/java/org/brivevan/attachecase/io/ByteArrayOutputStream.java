/*
 * Extends the JDK byte buffer with little-endian int writes and a header size slot that can be
 * patched once the size is known.
 */
package org.brivevan.attachecase.io;

/**
 * ヘッダー作成用のバイト配列ストリーム。整数は下位バイトから書く
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	/** ヘッダサイズを書く位置。未確定なら -1 */
	private int headerSizePosition = -1;

	/**
	 * write keeps only the low 8 bits, so 0x12345678 goes out as 78 56 34 12.
	 */
	public void writeInt(int value) {
		for (int i = 0; i < 4; i++) {
			write(value >>> (8 * i));
		}
	}

	/**
	 * 初回は仮の値を書き、2回目以降は同じ位置を書き換える
	 */
	public void writeHeaderSize(int size) {
		if (headerSizePosition == -1) {
			headerSizePosition = count;
			writeInt(size);
		} else {
			writeIntToPosition(size, headerSizePosition);
		}
	}

	/**
	 * Writes into the internal buffer without growing it, so position + 4 must not exceed the
	 * bytes already written.
	 */
	public void writeIntToPosition(int value, int position) {
		for (int i = 0; i < 4; i++) {
			buf[position + i] = (byte) (value >>> (8 * i));
		}
	}
}

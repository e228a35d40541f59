/*
 * Compresses written bytes into an in-memory buffer that callers drain with readAll between
 * writes.
 */
package org.brivevan.attachecase.io;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * 書き込んだデータを圧縮し、圧縮済みのデータを取り出せるストリーム
 */
public class ZipDeflateOutputStream extends DeflaterOutputStream {

	/**
	 * nowrap true gives raw deflate data without the zlib header and checksum.
	 */
	public ZipDeflateOutputStream(int level, boolean nowrap) {
		super(new java.io.ByteArrayOutputStream(), new Deflater(level, nowrap));
	}

	public void write(byte[] data, int length) throws IOException {
		write(data, 0, length);
	}

	/** 取り出せる圧縮データがあるか */
	public boolean canRead() {
		// The Deflater may hold data back, so this can be false right after a write; finish()
		// pushes out the rest before the last readAll.
		return ((java.io.ByteArrayOutputStream) out).size() > 0;
	}

	/** これまでの圧縮データを取り出す */
	public byte[] readAll() {
		java.io.ByteArrayOutputStream compressed = (java.io.ByteArrayOutputStream) out;
		byte[] data = compressed.toByteArray();
		compressed.reset();
		return data;
	}
}

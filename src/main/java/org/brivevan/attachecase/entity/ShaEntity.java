/*
 * Carries a hash and a header as byte arrays and strings; the array setters store clones, while
 * the getters return the stored arrays themselves.
 */
package org.brivevan.attachecase.entity;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class ShaEntity implements Serializable {
	private static final long serialVersionUID = -4329326185874854313L;
	private byte[] hashArray;
	private byte[] headerArray;
	private String hashString = null;
	private String headerString =  null;

	public ShaEntity() {
	}
	public byte[] getHashArray() {
		return hashArray;
	}
	public void setHashArray(byte[] hashArray) {
		this.hashArray = hashArray.clone();
	}
	public String getHashString() {
		return hashString;
	}
	/**
	 * Keeps the bytes up to the first zero byte and decodes them as UTF-8, so {0x61, 0x62, 0x00,
	 * 0x63} gives "ab"; if decoding throws, the string stays empty.
	 */
	public void setHashString(byte[] array) {
		hashString = "";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 0x00) {
				break;
			}
			os.write(array[i]);
		}
		byte[] buffer = os.toByteArray();
		try {
			hashString = new String(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getHeaderString() {
		return headerString;
	}
	public void setHeaderString(String headerString) {
		this.headerString = headerString;
	}
	public byte[] getHeaderArray() {
		return headerArray;
	}
	public void setHeaderArray(byte[] headerArray) {
		this.headerArray = headerArray.clone();
	}
}

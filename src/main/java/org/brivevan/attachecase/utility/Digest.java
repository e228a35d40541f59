/*
 * Hashes files with MessageDigest, streaming them in 8 KB blocks: getHash builds the password-file
 * key material, and getSha256 gives a hex checksum string.
 */
package org.brivevan.attachecase.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.brivevan.attachecase.entity.ShaEntity;

/**
 * パスワードファイルとチェックサムのハッシュ
 */
public class Digest {
	/** パスワードファイルの先頭から鍵に使うバイト数 */
	private static final int HEADER_SIZE = 12;

	/**
	 * ファイル全体の SHA-1 と先頭 12 バイト(合わせて 32 バイトの鍵になる)
	 */
	public ShaEntity getHash(String file) throws IOException {
		ShaEntity entity = new ShaEntity();
		byte[] header = new byte[HEADER_SIZE];
		try (InputStream in = new FileInputStream(file)) {
			// readNBytes stops at end of file, so a 5-byte file leaves the last 7 header bytes
			// zero; the file is then opened a second time for the digest.
			in.readNBytes(header, 0, HEADER_SIZE);
		}
		entity.setHashArray(digest("SHA-1", file));
		entity.setHeaderArray(header);
		return entity;
	}

	/** ファイルの SHA-256 を小文字の16進で */
	public String getSha256(String file) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest("SHA-256", file)) {
			// Two hex digits per byte, so a SHA-256 string is 64 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** 読めない場合は空文字 */
	public String getSha256ByString(String path) {
		try {
			return getSha256(path);
		} catch (IOException e) {
			return "";
		}
	}

	private byte[] digest(String algorithm, String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				md.update(buffer, 0, length);
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 and SHA-256 are required on every Java platform, so this path is not expected
			// to run.
			throw new IllegalStateException(e);
		}
	}
}

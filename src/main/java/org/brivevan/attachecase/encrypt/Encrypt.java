/*
 * Holds the state shared by encryption and decryption workers: the 32-byte key, the Options and
 * Confirm they use, the progress listener and the completion flag that callers read after a run.
 * The key is filled either from a password string or from a password file's hash followed by its
 * first bytes. Subclasses supply run(); run(ProgressListener) only stores the listener and calls
 * it on the current thread.
 */
package org.brivevan.attachecase.encrypt;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.ProgressListener;
import org.brivevan.attachecase.entity.ShaEntity;

/**
 * 暗号化・復号の共通部分
 */
public abstract class Encrypt implements Runnable {
	/** パスワードから作る 32 バイトの鍵 */
	protected byte[] key = new byte[32];
	protected BlockCipher blockCipher;
	/** ver3 で鍵から導出した暗号鍵と初期ベクター */
	protected byte[] aesKey;
	protected byte[] aesIV;
	protected Options options;
	protected Confirm confirm;
	protected boolean silent = false;
	protected ProgressListener listener;
	protected int progress;
	protected boolean complete = false;
	protected String currentFileName;

	public void setOptions(Options options) {
		this.options = options;
	}

	/** パスワードを Windows-31J のバイト列で鍵にする。null なら鍵はそのまま */
	public void setPassword(String password) {
		setKey(password, Charset.forName("Windows-31J"));
	}

	public void setPasswordByUTF8(String password) {
		setKey(password, StandardCharsets.UTF_8);
	}

	/** 32 バイトに満たない分は 0、超える分は切り捨て */
	private void setKey(String password, Charset charset) {
		if (password == null) {
			return;
		}
		// Zeroed first so a shorter password leaves no bytes of an earlier one; e.g. secret fills
		// 6 bytes followed by 26 zeros, while a 40-byte password keeps only its first 32.
		Arrays.fill(key, (byte) 0);
		byte[] bytes = password.getBytes(charset);
		System.arraycopy(bytes, 0, key, 0, Math.min(bytes.length, key.length));
	}

	/** パスワードファイルのハッシュと先頭部分を鍵にする */
	public void setSha(ShaEntity sha) throws IOException {
		byte[] hash = sha.getHashArray();
		byte[] header = sha.getHeaderArray();
		Arrays.fill(key, (byte) 0);
		// With a 20-byte SHA-1 hash, the 12 header bytes fill the remaining 12 key bytes exactly.
		System.arraycopy(hash, 0, key, 0, hash.length);
		System.arraycopy(header, 0, key, hash.length, Math.min(header.length, key.length - hash.length));
	}

	/** 呼び出したスレッドで処理する */
	public void run(ProgressListener listener) {
		this.listener = listener;
		run();
	}

	public boolean isComplete() {
		return complete;
	}
}

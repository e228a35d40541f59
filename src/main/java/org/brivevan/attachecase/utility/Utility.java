/*
 * Static helpers for the workers: disk space lookup, message placeholders, path and platform
 * checks, random salt, restoring file times and the read-only flag from file-list entries, and
 * string encryption with an AES key derived from a key string. FileAttribute3 entries store whole
 * days counted from the origin parsed by get00010101Time plus seconds; other entries store days
 * plus milliseconds relative to ATC_OFFSET.
 */
package org.brivevan.attachecase.utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.brivevan.attachecase.entity.FileAttribute;
import org.brivevan.attachecase.entity.FileAttribute3;

public class Utility {
	/**
	 * Milliseconds in one day.
	 */
	public static final long ONEDATE = 86400000L;
	/** ver2 の日付の起点 */
	public static final long ATC_OFFSET = -62135802000000L;

	/**
	 * 空き容量。まだないファイルは、存在する一番近いフォルダで測る
	 */
	public static long getDiskFreeSpace(String path) {
		File f = new File(path).getAbsoluteFile();
		// Walks up to the nearest existing ancestor; e.g. for out/new/a.atc where only out exists,
		// the space is measured on out.
		while (!f.exists() && f.getParentFile() != null) {
			f = f.getParentFile();
		}
		return f.getUsableSpace();
	}

	/**
	 * {0}, {1}... を values の値で置き換える
	 */
	public static String replacePlaceHolder(String s, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			// String.replace changes every occurrence and a null value prints as null; e.g. "{0}
			// of {1}" with a and 3 gives "a of 3".
			s = s.replace("{" + i + "}", String.valueOf(values[i]));
		}
		return s;
	}

	/** ver2 のファイルリストの2行目 */
	public static String getDateTime(Date date) {
		// Formatted in the default time zone.
		return "LastDateTime:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}

	public static String includeTrailingPathDelimiter(String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static byte[] getRandomSalt(int size) {
		byte[] salt = new byte[size];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	/**
	 * ファイルリストの更新日時をファイルに付ける。FileAttribute(3).setModifyedTimeStamp の逆
	 * @param creationTime 作成日時は付けない(呼び出し元はすべて false)
	 */
	public static void setFileTimeStamp(String fileName, FileAttribute attr, boolean creationTime) {
		// The result of setLastModified is ignored, so a failure silently leaves the old time.
		new File(fileName).setLastModified(toMillis(attr));
	}

	private static long toMillis(FileAttribute attr) {
		// Both parts arrive as doubles; the non-FileAttribute3 branch truncates them with long
		// casts, takes time as milliseconds and uses the raw zone offset, which leaves out
		// daylight saving.
		double date = attr.getModifiedDate();
		double time = attr.getModifiedTime();
		if (attr instanceof FileAttribute3) {
			// 0001/01/01 からの日数と、その日の 0 時からの秒数
			long utcDay = (long) date + 1 + get00010101Time() / ONEDATE;
			// その UTC の日の中にあるローカルの 0 時
			Calendar cal = Calendar.getInstance();
			// Starts 1 ms before the UTC start of day utcDay, drops to local midnight of that
			// local date and adds a day, giving the first local midnight at or after that UTC
			// start; adding the day through Calendar follows daylight saving shifts.
			cal.setTimeInMillis(utcDay * ONEDATE - 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// Here time is seconds, so 3600.5 adds 3600500 ms; anything below a millisecond is
			// rounded.
			return cal.getTimeInMillis() + Math.round(time * 1000);
		}
		// 前日補正とタイムゾーン補正を戻す
		return (long) date * ONEDATE + (long) time + ATC_OFFSET + ONEDATE + TimeZone.getDefault().getRawOffset();
	}

	/** 読み取り専用の属性を付ける */
	public static void setFileAttribute(String fileName, FileAttribute attr) {
		// Only bit 0 is looked at, and the read-only flag is never cleared.
		if ((attr.getAttribute() & 1) != 0) {
			new File(fileName).setReadOnly();
		}
	}

	public static long get00010101Time() {
		try {
			// Parsed with the default time zone and calendar, so the value depends on the
			// machine's zone; it is recomputed on every call.
			return new SimpleDateFormat("yyyy/MM/dd").parse("0001/01/01").getTime();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * key から作った AES 鍵で text を暗号化し、Base64 で返す
	 */
	public static String encrypt(String key, String text) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String key, String text) {
		try {
			// Bad Base64 or a padding error from a different key surfaces as
			// IllegalStateException.
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
			return new String(data, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// The key string is hashed with SHA-256 and its first 16 bytes form an AES-128 key, so a
		// key of any length works.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}
}

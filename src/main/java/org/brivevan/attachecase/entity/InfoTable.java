/*
 * Locates and reads the plain header of an encrypted file. The constructor records the file
 * length, scans for a data token or a broken-data token, notes where the header starts and
 * restores the file pointer. readFromFile must come after it: it seeks to that start, reads the
 * plain header size, token and data version, then the rest in the version 2 or version 3 layout.
 * Several settings are packed into the plain header size and unpacked by the bit helpers.
 */
package org.brivevan.attachecase.entity;

import java.io.EOFException;
import java.io.IOException;

import org.brivevan.attachecase.AttacheCaseConstant;
import org.brivevan.attachecase.exception.FileDestroyedException;
import org.brivevan.attachecase.exception.NotEncryptFileException;
import org.brivevan.attachecase.io.RandomAccessFile;

public class InfoTable implements AttacheCaseConstant{

	//ファイル内情報テーブル
	private RandomAccessFile fs;
	/**
	 * Packed value: low byte is the data subversion, low 16 bits the app version, bits 16-23 the
	 * type limit, bits 24-31 the destroy flag. For 0x01050006: subversion 6, limit 5, destroy
	 * true.
	 */
	private int  planeHeaderSize; 	  		//平文ヘッダサイズ PHSize
	private int  encryptHeaderSize; 		//暗号化ヘッダサイズ HShize
	private byte[] token = new byte[16];    //「_AttacheCaseData」
	private int  dataVersion;       			//データバージョン
	private int algorismType;  				//暗号アルゴリズム
	private long allTotalSize;
	private long totalSize;
	private int typeLimits; 						//対応タイプ制限数
	private boolean fileDestory;						//ファイル実行後破棄フラグ
	private byte[] randomSalt = new byte[8];			//ランダム生成ソルト

	/**
	 * Set only when the token ends past offset 20, so that other data precedes the header in the
	 * file.
	 */
	private boolean executable = false;
	private boolean broken = false;
	//トークンが見つかったか
	private boolean existToken = false;
	/**
	 * Offset of the plain header size int, which sits 4 bytes before the token.
	 */
	private long headerTop = 0;
	/**
	 * File length, used by checkFile to decide whether a later region exists to jump to.
	 */
	private long lastPointer = 0;
	private int appVersion = 0;

	/**
	 * コンストラクタ
	 * @param fs
	 * @throws Exception
	 */
	public InfoTable(RandomAccessFile fs) throws Exception {
		this.fs = fs;
		if (fs != null) {
			//カレントポインタを取得
			long currentPointer = fs.getFilePointer();
			//最終位置を取得
			fs.seekFromEnd(0);
			lastPointer = fs.getFilePointer();
			//カレントポインタの位置に戻す
			fs.seek(currentPointer);

			try {
				// An EOFException means the end was reached without a whole token; a partial match
				// may have set existToken, so it is cleared here.
				checkFile(fs);
			} catch (EOFException e) {
				//ファイルの最後までトークンがなかった
				this.existToken = false;
			}

			//カレントポインタの位置に戻す
			fs.seek(currentPointer);
		}
	}


	/*
	 *
	 * プロパティ
	 *
	 */
	public int getTypeLimits() {
		return typeLimits;
	}

	public int getPlaneHeaderSize() {
		return planeHeaderSize;
	}

	public void setPlaneHeaderSize(int planeHeaderSize) {
		this.planeHeaderSize = planeHeaderSize;
	}

	public int getEncryptHeaderSize() {
		return encryptHeaderSize;
	}

	public void setEncryptHeaderSize(int headerSize) {
		this.encryptHeaderSize = headerSize;
	}

	public byte[] getToken() {
		return token;
	}

	public void setToken(byte[] token) {
		this.token = token;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public int getAlgorismType() {
		return algorismType;
	}

	public void setAlgorismType(int algorismType) {
		this.algorismType = algorismType;
	}

	public long getAllTotalSize() {
		return allTotalSize;
	}

	public void setAllTotalSize(long allTotalSize) {
		this.allTotalSize = allTotalSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public boolean isMatchToken() {
		return this.existToken;
	}

	/**
	 * Compares each character with the token bytes last read by readFromFile, not with the fixed
	 * token text.
	 */
	public boolean isMatchToken(String str) {
		boolean match = true;
		if (str == null || str.length() != token.length) {
			match = false;
		} else {
			for (int i = 0; i < token.length; i++) {
				byte ch = token[i];
				if (str.charAt(i) != (char) ch) {
					match = false;
					break;
				}
			}
		}
		return match;
	}


	/**
	 * ファイルからデータを読み出す
	 *
	 * @throws Exception
	 * @throws NotEncryptFileException 暗号化ファイルではないときにスロー
	 */
	public void readFromFile() throws Exception {

		// Both flags come from the constructor's scan, so no header is read unless a token was
		// found.
		if (!existToken) { throw new NotEncryptFileException(); }
		if (broken) { throw new FileDestroyedException(); }

		fs.seek(headerTop);

		//平文ヘッダサイズを取得
		long work;
		work = fs.readIntFromByte();
		// A value that does not fit a positive int is taken as a sign the file is not encrypted.
		if (work > 0x7fffffff) {
			throw new NotEncryptFileException();
		}

		planeHeaderSize = (int) work;
		fs.read(token);
		//データバージョンを取得
		work = fs.readIntFromByte();
		if (work > 0x7fffffff) {
			throw new NotEncryptFileException();
		}

		dataVersion = (int) work;

		// Versions below 0x82 use the version 2 layout and 0x82 up to below 0xc8 the version 3
		// layout, so 0x85 reads version 3; any other version stops after the data version.
		if (work < 0x82L) {
			this.readFromVersion2();
		} else if (work >= 0x82L && dataVersion < 0xc8L) {
			this.readFromVersion3();
		}
	}

	private void readFromVersion3()
	throws NotEncryptFileException, IOException {
		long work;

		//暗号化ヘッダサイズの取得
		work = fs.readIntFromByte();
		if (work > 0x7fffffff) {
			throw new NotEncryptFileException();
		}

		this.encryptHeaderSize = (int) work;

		// Version 3 has no algorithm field; the 8-byte salt follows the encrypted header size.
		fs.read(this.randomSalt, 0, 8);

		this.typeLimits = getTypeLimitsFromPlaneHeaderSize();
		this.fileDestory = getDestoryFlagFromPlaneHeaderSize();

		// A limit outside 1 to 10 falls back to 3.
		if (this.typeLimits < 1 || 10 < this.typeLimits) {
			this.typeLimits = 3;
		}
		getAppVersion();
		return;
	}

	private int getAppVersion() {
		appVersion = planeHeaderSize & 0xffff;
		return appVersion;
	}

	private void readFromVersion2()
	throws NotEncryptFileException, IOException {
		long work;
		//アルゴリズムの取得
		algorismType = (int) fs.readIntFromByte();

		//暗号化ヘッダサイズ取得
		work = fs.readIntFromByte();
		if (work > 0x7fffffff) {
			throw new NotEncryptFileException();
		}

		this.encryptHeaderSize = (int) work;

		// Only subversion 6 carries the type limit and destroy flag; other subversions get the
		// defaults.
		if (getDataSubversionFromPlaneHeaderSize() == 6) {
			//対応ファイル種類制限数の取得
			typeLimits = getTypeLimitsFromPlaneHeaderSize();
			//ファイル破棄機能の取得
			fileDestory = getDestoryFlagFromPlaneHeaderSize();
			if (typeLimits < 1 || 10 < typeLimits) {
				typeLimits = 3;
			}
		} else {
			typeLimits = 3;  //デフォルトの値を設定
			fileDestory = false;  //デフォルトの値を設定
		}
		return;
	}

	/**
	 * 暗号化ファイルのチェックを行う
	 *
	 * @param fs
	 * @throws IOException
	 */
	private void checkFile(RandomAccessFile fs)
	throws IOException {
		byte data = fs.readByte();
		// Both tokens start with '_', which the mismatch path relies on to retry the same byte as
		// a broken token.
		byte[] token = "_AttacheCaseData".getBytes();
		byte[] brokenToken = "_Atc_Broken_Data".getBytes();
		for (;;) {
			if (data == token[0]) {
				this.existToken = true;
				for (int i = 1; i < token.length; i++) {
					data = fs.readByte();
					if (data != token[i]) {
						this.existToken = false;
						// 一致した先頭の次に戻り、壊れたトークンを先頭から調べる
						fs.seekFromCurrent(-i);
						data = token[0];
						break;
					}
				}
				if (this.existToken) {
					// The token ends 20 bytes after the header start, so a token at offset 4 ends
					// at 20, leaving headerTop 0 and executable false.
					if (fs.getFilePointer() > 20) {
						executable = true;
						this.headerTop = fs.getFilePointer() - 20;
					}
					break;
				}
			}

			// A broken-data token sets broken and ends the scan too.
			if (!this.existToken && data == brokenToken[0]) {
				this.existToken = true;
				for (int i = 1; i < brokenToken.length; i++) {
					data = fs.readByte();
					if (data != brokenToken[i]) {
						this.existToken = false;
						fs.seekFromCurrent(-i);
						break;
					}
				}
				if (this.existToken) {
					if (fs.getFilePointer() > 20) {
						executable = true;
						this.headerTop = fs.getFilePointer() - 20;
					}
					broken = true;
					break;
				}
			}

			// Only three windows are scanned: the first 513 bytes, then 221184 (0x36000) up to
			// 0x37000, then 0x7f400 to just past 0x80000; each jump needs the file to reach past
			// its target, otherwise the scan stops.
			long filePointer = fs.getFilePointer();
			if (filePointer > 512 && filePointer < 13824) {
				if (this.lastPointer > 221184) {
					fs.seek(221184);
				} else {
					break;
				}
			} else if (filePointer >= 0x37000 && filePointer < 0x7f400) {
				if (this.lastPointer > 0x7f400) {
					fs.seek(0x7f400);
				} else {
					break;
				}
			} else if (filePointer > 0x80000) {
				break;
			}
			data = fs.readByte();
		}
	}

	/**
	 * ファイルから全体サイズ等の情報を読み出す
	 *
	 * @throws IOException
	 */
	@Deprecated
	public void readFromFile(RandomAccessFile fs)throws IOException
	{
		if(fs == null) {
			return;
		}

		// Reads from the given stream's current pointer rather than from headerTop.
		planeHeaderSize = (int)fs.readIntFromByte();
		fs.read(token);

		// isMatchToken() returns the constructor's scan result, not a comparison with the token
		// just read, so the trailer path runs whenever no token was found.
		if(!isMatchToken())
		{
			//ファイルの終端位置から情報テーブル位置の取得
			fs.seekFromEnd(-8);
			// The last 8 bytes hold a size; seeking that far plus 8 back from the end lands on the
			// plain header.
			allTotalSize = fs.readLongFromByte();
			//全体サイズとファイル先頭からの計算で暗号化ヘッダ始端位置を取得
			fs.seekFromEnd(- (allTotalSize + 8));
			planeHeaderSize = (int)fs.readIntFromByte();
			fs.read(token);
		}

		// Reads the version 2 field order whatever version was read.
		dataVersion = (int)fs.readIntFromByte();
		algorismType = (int)fs.readIntFromByte();
		//暗号化ヘッダサイズ取得
		encryptHeaderSize = (int)fs.readIntFromByte();

		if(getDataSubversionFromPlaneHeaderSize() == 6) {
			//対応ファイル種類制限数の取得
			typeLimits = getTypeLimitsFromPlaneHeaderSize();
			//ファイル破棄機能の取得
			fileDestory = getDestoryFlagFromPlaneHeaderSize();
			if(typeLimits<1 || 10<typeLimits) {
				typeLimits = 3;
			}
		}
		else {
			typeLimits = 3;  //デフォルトの値を設定
			fileDestory = false;  //デフォルトの値を設定
		}
	}

	public boolean isFileDestroy() {
		return fileDestory;
	}

	public void setFileDestroy(boolean fDestroy) {
		this.fileDestory = fDestroy;
	}

	public void setTypeLimits(int typeLimits) {
		this.typeLimits = typeLimits;
	}

	/**
	 * Bits 16-23 of the packed value, so 0x00050000 gives 5.
	 */
	private int getTypeLimitsFromPlaneHeaderSize() {
		int work = planeHeaderSize & (0xff0000);
		work = work>>>16;
		work = work & (0x00ff);
		return work;
	}

	public int getDataSubversionFromPlaneHeaderSize() {
		return planeHeaderSize & (0xff);
	}

	/**
	 * Any nonzero bit in the top byte sets the flag.
	 */
	private boolean getDestoryFlagFromPlaneHeaderSize() {
		int work = planeHeaderSize & (0xff000000);
		work = work>>>24;
		work = work & (0x00ff);
		if(work != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 暗号化ファイルを実行可能かどうか
	 *
	 * @return
	 */
	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	/**
	 * トークンが存在するか
	 *
	 * @return
	 */
	public boolean isExistToken() {
		return this.existToken;
	}

	public void setExistToken(boolean existToken) {
		this.existToken = existToken;
	}

	public byte[] getRandomSalt() {
		return randomSalt;
	}

	public long getHeaderTop() {
		return headerTop;
	}
}

/*
 * Packs one or more files and folders into encrypted archives, one archive per input name or a
 * single archive for all of them. run builds the file lists, picks and checks each output name,
 * writes a plain header, encrypts the file list with a fresh chain vector, then streams each file
 * through Deflater and a 256-bit-block Rijndael chain. The cipher in blockCipher and the total
 * size in allTotalSize are shared instance state: allTotalSize must be set before writeToAtcFile
 * so progress can be computed, and the cipher is reset between the list and the data.
 */
package org.brivevan.attachecase.encrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.Deflater;

import javax.crypto.KeyGenerator;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.ConsoleConfirm;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.entity.ByteBufferManager;
import org.brivevan.attachecase.entity.FileAttribute;
import org.brivevan.attachecase.exception.AttachecaseException;
import org.brivevan.attachecase.exception.DiskSpaceException;
import org.brivevan.attachecase.exception.ProcessBreakException;
import org.brivevan.attachecase.io.ByteArrayOutputStream;
import org.brivevan.attachecase.io.FileDeletion;
import org.brivevan.attachecase.utility.Utility;

/**
 * ファイル暗号化処理クラス.
 */
public class FileEncrypt extends Encrypt {

	/** 暗号化ファイル名 */
	protected String encryptFileName;

	/** サイズ合計 */
	protected long allTotalSize;

	/** すべてはいフラグ */
	protected boolean overwirteYesToAll;

	/**
	 * コンストラクタ.
	 * @param createSuspended false 直ちに処理を開始する。
	 */
	public FileEncrypt(boolean createSuspended) {
		// Uses default Options and a console-based Confirm, so prompts and errors go to the
		// terminal.
		this(createSuspended, new Options(), new ConsoleConfirm());
	}

	/**
	 * コンストラクタ.
	 * @param createSuspended false 直ちに処理を開始する。
	 * @param options 暗号化のオプション情報を保持したインスタンス。
	 */
	public FileEncrypt(boolean createSuspended, Options options) {
		this(createSuspended, options, new ConsoleConfirm());
	}

	/**
	 * コンストラクタ.
	 * @param createSuspended false 直ちに処理を開始する。
	 * @param options 暗号化のオプション情報を保持したインスタンス。
	 * @param confirm 確認クラスのインスタンス。
	 */
	public FileEncrypt(boolean createSuspended, Options options, Confirm confirm) {
		// Options is set before any other state, because run, getFileLists and getEncryptFileName
		// all read it.
		setOptions(options);
		this.confirm = confirm;
	}

	@Override
	public void run() {
		BufferedOutputStream fos = null;

		if(!silent) {
			System.out.println(
					ResourceBundle.getBundle("org.brivevan.attachecase.resource").
						getString("MSG_ENCRYPT_START"));
		}
		try {
			// The block size is 256 bits, so every buffer below works on 32-byte blocks; the same
			// engine encrypts both the file list and the data.
			blockCipher = new RijndaelEngine(256);
			blockCipher.init(true, new KeyParameter(key));

			List<List<FileAttribute>> lists = getFileLists();

			for(List<FileAttribute> list : lists) {
				// A null name means the list is empty, and that group is skipped.
				this.encryptFileName = getEncryptFileName(list);
				if(encryptFileName == null) {
					continue;
				}
				// This may replace encryptFileName with a user-chosen path, so the self-overwrite
				// check must run after it.
				checkFileNotExist();

				// 暗号化するファイル名と同じファイル名のものがリストにある
				if(isExistMyself(list, encryptFileName)) {
					confirm.showErrorMessageByBundle("MSG_ERROR_WRITE_TO_MYSELF");
					throw new ProcessBreakException();
				}

				ByteArrayOutputStream bos = createHeader();

				// The file list is encrypted into bos right after the plain header, and its
				// encrypted size is written back into that header.
				addFileList(bos, list);
				// The sum is reused as the progress denominator in writeToAtcFile, so it must be
				// computed before writing starts.
				allTotalSize = getAllTotalSize(list);
				// The free-space check covers only the summed input sizes, before compression and
				// header overhead.
				long freeSpaceSize = Utility.getDiskFreeSpace(encryptFileName);
				if(allTotalSize > freeSpaceSize) {
					throw new DiskSpaceException(freeSpaceSize, allTotalSize);
				}

				fos = new BufferedOutputStream(new FileOutputStream(encryptFileName));
				fos.write(bos.toByteArray());
				bos.close();

				// Resets the engine state between the encrypted list and the data section.
				blockCipher.reset();

				writeToAtcFile(fos, list);
				fos.close();
				// Clearing the reference marks the archive as finished, so the finally block will
				// not close it again.
				fos = null;

				if(options.isKeepTimestamp()) {
					// The timestamp comes from the first entry of the list, which is the first
					// name given to the group.
					File orignal = new File(list.get(0).getFileNameOnly());
					File atc = new File(encryptFileName);
					atc.setLastModified(orignal.lastModified());
				}

				if(options.isDeleteOriginalFile()) {
					if(!silent) {
						confirm.showMessageByBundle("MSG_DELETE_START");
					}
					// Originals are deleted only after the archive for this group is fully written
					// and closed.
					FileDeletion deletion = new FileDeletion(options);
					deletion.setFileListByAttribute(list);
					deletion.run(listener);
					if(!silent) {
						confirm.showMessageByBundle("MSG_DELETE_END");
					}
				}
			}
			// This is set only after every group succeeds; any exception leaves it false.
			complete = true;
		} catch(InvalidKeyException e) {
			e.printStackTrace();
			confirm.showErrorMessage(e.getMessage());
		} catch(ProcessBreakException e) {
			e.printStackTrace();
		} catch(DiskSpaceException e) {
			e.printStackTrace();
			confirm.showErrorMessage(e.getErrorMessage());
		} catch(AttachecaseException e) {
			e.printStackTrace();
			confirm.showErrorMessageByBundle(e.getBundle());
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			String msg = Confirm.resources.getString("MSG_ERROR_OUT_FILE_OPEN");
			Object[] obj = {encryptFileName};
			confirm.showErrorMessage(Utility.replacePlaceHolder(msg, obj));
		} catch(IOException e) {
			e.printStackTrace();
			confirm.showErrorMessageByBundle("MSG_ERROR_OUT_FILE_WRITE");
		} catch(SecurityException e) {
			confirm.showErrorMessage(e.getMessage());
		} catch(Exception e) {
			e.printStackTrace();
			confirm.showErrorMessage(e.getMessage());
		} finally {
			if(fos != null) {
				try {fos.close();} catch(IOException e) {}
			}
		}
		// 書きかけのファイル(この実行で作ったもの)だけを消す
		if(!complete && fos != null) {
			File deleteFile = new File(encryptFileName);
			deleteFile.delete();
		}
	}

	/**
	 * ファイルから読み出したデータを暗号化し書き出す。
	 * @param os 出力ストリーム。
	 * @param list 暗号化対象のファイルリスト。
	 * @throws Exception 暗号化に失敗した、または処理を中断した。
	 */
	protected void writeToAtcFile(OutputStream os, List<FileAttribute> list) throws Exception {
		long totalSize = 0L;
		blockCipher.reset();
		// A new random 32-byte vector is written first, so the same input never yields the same
		// output twice.
		byte[] chainBuffer = getInitalizationVector();
		byte[] encryptBuffer = new byte[32];

		Deflater comp = new Deflater(options.getCompressRate(), false);

		// Raw reads are gathered into 1024-byte units for the compressor, and compressed bytes are
		// gathered into 32-byte units, one cipher block each.
		ByteBufferManager readBufferManger = new ByteBufferManager(1024);
		ByteBufferManager compBufferManger = new ByteBufferManager(32);
		int length = 0;
		BufferedInputStream ios = null;
		FileAttribute attr = null;
		try {
			os.write(chainBuffer);
			byte[] readBuffer = new byte[1024];
			byte[] compBuffer = new byte[256];
			byte[] sourceBuffer = new byte[32];

			for(int i = 0; i < list.size(); i++) {
				attr = list.get(i);
				// Directory entries carry size -1 and no data, so they only appear in the file
				// list.
				if(attr.isDirectory()) continue;
				if(listener != null) {
					listener.publishFileName(
					  Confirm.resources.getString("MSG_ENCRYPT_CONTINUE") + attr.getFileNameOnly());
					// Cancellation is checked once per file, not within a file's read loop.
					if(listener.isCancel()) {
						listener.publishFileName(
							Confirm.resources.getString("MSG_ENCRYPT_STOPPED"));
						throw new ProcessBreakException();
					}
				}
				try {
					ios = new BufferedInputStream(new FileInputStream(attr.getFileNameOnly()));
				} catch(FileNotFoundException e) {
					String s = Confirm.resources.getString("MSG_ERROR_NOT_FILE_EXIST").
						replace('\n', ' ') + Confirm.resources.getString("MSG_CONFIRM_CONTINUE");
					Object[] obj = {attr.getFileNameOnly()};
					int result = confirm.confirmYesNo(Utility.replacePlaceHolder(s, obj), false);
					// Declining aborts the whole run through the generic Exception handler in run.
					if(result == -1) throw new Exception();
					// 続ける場合は、ファイルリストにあるサイズ分をゼロで埋めて後のファイルの位置を保つ
					ios = new BufferedInputStream(new ByteArrayInputStream(new byte[(int) attr.getFileSize()]));
				}
				while((length = ios.read(readBuffer)) != -1) {
					totalSize += length;
					// For example, after 512 of 2048 bytes have been read, progress is
					// 100*512/2048 = 25.
					progress = (int) ((100 * totalSize) / allTotalSize);
					if(listener != null) listener.publishProgress(progress);

					readBufferManger.add(readBuffer, length);
					// 圧縮
					while(readBufferManger.isAvailable()) {
						readBufferManger.read(readBuffer);
						comp.setInput(readBuffer);
					}
					// Deflate is drained until it returns no more output, so compressed bytes do
					// not pile up inside the Deflater between reads.
					while(! comp.finished()) {
						int count = comp.deflate(compBuffer);
						if(count == 0) break;
						compBufferManger.add(compBuffer, count);
					}
					while(compBufferManger.isAvailable()) {
						int count = compBufferManger.read(sourceBuffer);
						// 暗号化
						for(int j = 0; j < count; j++) {
							// Each plaintext block is XORed with the previous cipher block, or the
							// vector for the first block, before encryption, chaining every block
							// to the one before.
							sourceBuffer[j] ^= chainBuffer[j];
						}
						blockCipher.processBlock(sourceBuffer, 0, encryptBuffer, 0);
						os.write(encryptBuffer);
						System.arraycopy(encryptBuffer, 0, chainBuffer, 0, count);
						// The block is cleared so that a short read does not carry stale bytes
						// into the next block.
						Arrays.fill(sourceBuffer, (byte) 0);
					}
				}
				ios.close();
				if(!silent) {
					System.out.printf(
						ResourceBundle.getBundle("org.brivevan.attachecase.resource").
							getString("MSG_ENCRYPT_FILE"), attr.getFileNameOnly());
				}

			}
			// 圧縮処理の最終処理 truncate したデータの処理
			while(! readBufferManger.isFinished()) {
				int count = readBufferManger.read(readBuffer);
				comp.setInput(readBuffer, 0, count);
			}
			// finish makes Deflater emit its remaining output and end-of-stream data, and the loop
			// below runs until finished reports true.
			comp.finish();
			while(! comp.finished()) {
				int count = comp.deflate(compBuffer);
				compBufferManger.add(compBuffer, count);
			}
			// 最後のデータ処理
			while(! compBufferManger.isFinished()) {
				int count = compBufferManger.read(sourceBuffer);
				// パディング処理
				if(count < 32) {
					byte padding = (byte) (32 - count);
					for(int j = count; j < 32; j++) sourceBuffer[j] = padding;
				}
				for(int j = 0; j < 32; j++) {
					sourceBuffer[j] ^= chainBuffer[j];
				}
				blockCipher.processBlock(sourceBuffer, 0, encryptBuffer, 0);
				os.write(encryptBuffer);
				System.arraycopy(encryptBuffer, 0, chainBuffer, 0, count);
			}

		} finally {
			if(ios != null) {
				try {ios.close();} catch(IOException e) {}
			}
		}
		if(! silent) confirm.showMessageByBundle("MSG_ENCRYPT_END");
	}

	/**
	 * ファイル情報をリストからストリームに出力する。
	 * @param os 出力ストリーム。
	 * @param list 暗号化対象のファイルリスト。
	 * @throws Exception 暗号化に失敗した。
	 */
	protected void addFileList(ByteArrayOutputStream os, List<FileAttribute> list) throws Exception {
		// The file list gets its own random vector, written in plaintext before its encrypted
		// blocks.
		byte[] chainBuffer = getInitalizationVector();
		os.write(chainBuffer);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for(int i = 0; i < 1; i++) {
			// Each entry is written as attr.toString() encoded in Windows-31J and ended by CRLF,
			// after a fixed first line and a date line.
			bos.write("Passcode:AttacheCase\n".getBytes());
			bos.write(Utility.getDateTime(new Date()).getBytes());
			bos.write('\n');

			for(FileAttribute attr : list) {
				try {
					if(i == 1) attr.setSuffix("U_");
					String s = attr.toString();
					bos.write(s.getBytes(i == 0 ? "Windows-31J" : "UTF-8"));
					bos.write('\r');
					bos.write('\n');
				} catch(UnsupportedEncodingException e) {
					// 発生しない
				} catch(IOException e) {
				}
			}
		}
		int pos = 0;
		int headerSize = 0;
		byte[] data = bos.toByteArray();
		bos.close();
		byte[] buffer = new byte[32];
		byte[] outBuffer = new byte[32];

		while(pos < data.length) {
			// The final chunk may be shorter than 32 bytes; for example, 70 bytes of list make
			// chunks of 32, 32 and 6.
			int length = pos + 32 > data.length ? data.length - pos : 32;
			System.arraycopy(data, pos, buffer, 0, length);

			if(length < 32) {
				int padding = 32 - length;
				// The buffer is filled with the pad value before the data is copied back over it,
				// so the 6-byte tail gets 26 bytes of value 26. A list whose length is an exact
				// multiple of 32 gets no padding block.
				Arrays.fill(buffer, (byte) padding);
				System.arraycopy(data, pos, buffer, 0, length);
			}

			pos += 32;

			for(int i = 0; i < 32; i++) {
				buffer[i] ^= chainBuffer[i];
			}
			blockCipher.processBlock(buffer, 0, outBuffer, 0);
			os.write(outBuffer);

			// headerSize counts encrypted bytes only; in the 70-byte example it ends at 96.
			headerSize += 32;
			System.arraycopy(outBuffer, 0, chainBuffer, 0, 32);
			Arrays.fill(buffer, (byte)0);
		}
		// This size is stored in the header placeholder written by createHeader.
		os.writeHeaderSize(headerSize);
	}

	/**
	 * 初期化ベクターを生成する。
	 * @return byte[] 生成した初期化ベクター。
	 */
	private byte[] getInitalizationVector() {
		byte[] buffer = null;
		try {
			// The encoded bytes of a fresh 256-bit AES key give 32 random bytes, matching the
			// cipher block size. The method returns null if the algorithm lookup fails.
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			generator.init(256, random);
			Key key = generator.generateKey();
			buffer = key.getEncoded();
		} catch(Exception e) {

		}
		return buffer;
	}

	/**
	 * ファイル属性情報のリストを取得する.
	 * @return List<List<FileAttribute>> - ファイルリスト。
	 */
	protected List<List<FileAttribute>> getFileLists() {
		List<List<FileAttribute>> lists = new ArrayList<List<FileAttribute>>();
		List<FileAttribute> list = null;
		// Without packing, every input name starts a new list. For example, names a and b give two
		// lists unpacked, and one list holding both when packed.
		for(int i = 0; i < options.getEncryptFileNames().size(); i++) {
			if(i == 0 || options.isAllFilePacked() == false) {
				if(list != null) {
					addIndexNumber(list);
					lists.add(list);
				}
				list = new ArrayList<FileAttribute>();
			}
			File f = new File(options.getEncryptFileNames().get(i));
			// Directories are walked recursively here, and entries are stored relative to the
			// input's parent folder.
			list.addAll(getFileInfomation(f, f.getParent()));
		}
		if(list != null) {
			addIndexNumber(list);
		}
		// The last list is added outside the loop, since the loop only adds a list when the next
		// one starts.
		lists.add(list);
		return lists;
	}

	/**
	 * インデックス番号を振る.
	 * @param list ファイル属性リスト
	 */
	private void addIndexNumber(List<FileAttribute> list) {
		for(int i = 0; i < list.size(); i++) {
			// Indexes restart at 0 in each list, so they number entries within one archive.
			list.get(i).setIndex(i);
		}
	}

	/**
	 * 既に同名ファイルがあるかどうかチェックする。
	 * @throws ProcessBreakException 処理中断。
	 */
	private void checkFileNotExist() throws ProcessBreakException {
		File f = new File(encryptFileName);
		if(! f.exists()) {
			return;
		}
		// With no confirmation, or after "yes to all", an existing file is overwritten silently.
		if(options.isConfirmOverwirte() && !overwirteYesToAll) {
			Object[] values = {f.getAbsoluteFile()};
			String msg = Utility.replacePlaceHolder(
				ResourceBundle.getBundle("org.brivevan.attachecase.resource").
					getString("MSG_CONFIRM_OVER_WRITE_SAME_FILE"), values);
			int result = confirm.confirmYesNoCancel(msg, false);
			switch(result) {
			// Falls through to the plain yes case after remembering the choice for later groups.
			case 2: // はい：すべて
				overwirteYesToAll = true;
			case 1: // はい
				break;
			case -1:// いいえ
				// The new name is not checked for existence again.
				String anotherPath = confirm.inputFileName(f);
				if(anotherPath == null) {
					throw new ProcessBreakException();
				}
				this.encryptFileName = FilenameUtils.normalize(anotherPath);
				break;
			case -2:// 取消
				throw new ProcessBreakException();
			}
		}
	}

	/**
	 * 暗号化ファイル名を取得する.
	 * @param list 暗号化対象のファイルリスト。
	 * @return String 暗号化ファイル名。リストが空の場合は null。
	 */
	private String getEncryptFileName(List<FileAttribute> list) {
		if(list.size() == 0) {
			return null;
		}
		File f = new File(list.get(0).getFileNameOnly());
		// For example, /home/u/report.txt with the extension excluded and no camouflage becomes
		// /home/u/report.atc.
		String baseName = options.isIncludeExtension() ? f.getName() : FilenameUtils.getBaseName(f.getAbsolutePath());
		String extension = options.isCamouflageExtention() ? options.getExtensionString() : ".atc";
		File dir = f.getAbsoluteFile().getParentFile();
		String encodeFolder = options.getEncodeFolderPath();
		// 出力先フォルダが指定されている場合はそちらに出力する
		if(options.isEncodeToSameFolder() && encodeFolder != null && encodeFolder.length() != 0) {
			dir = new File(encodeFolder);
		}
		f = new File(dir, baseName + extension);
		// The result is normalized so that isExistMyself can compare it as a string with
		// normalized input paths.
		return FilenameUtils.normalize(f.getAbsolutePath());
	}

	/**
	 * ヘッダー情報を生成し返却する.
	 * @return ByteArrayOutputStream - ヘッダー情報。
	 */
	protected ByteArrayOutputStream createHeader() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(6); // バージョン番号 10進数
		os.write(0); // 予備
		os.write(options.getMaxMistake()); // 最大パスワード誤り回数
		os.write(options.isFileBrakeOption() ? 1 : 0); // ファイルを開くときにブレーキをかける。
		try {
			os.write("_AttacheCaseData".getBytes("Windows-31J"));
		} catch(Exception e) {}
		// Written with writeInt, so these fields are wider than the single-byte fields above.
		os.writeInt(105); // 本体ファイル作成時のAttacheCaseのバージョン 10進数3桁
		os.writeInt(1); // ファイルデータの圧縮設定を行っているか 0=しない/1=する
		os.writeHeaderSize(0); // ヘッダ部分のサイズ：暗号化処理後に設定
		return os;
	}

	/**
	 * ファイルの属性情報を取得し、ファイルリストに加える。
	 * @param f ファイルオブジェクト。
	 * @param parentPath 親ディレクトリのパス。
	 * @return List<FileAttribute> ファイル属性情報を加えたファイルリスト。
	 */
	protected List<FileAttribute> getFileInfomation(File f, String parentPath) {
		List<FileAttribute> list = new ArrayList<FileAttribute>();
		// A hidden item is skipped together with everything under it when hidden files are
		// excluded.
		if(f.isHidden() && ! options.isIncludeHidden()) {
			return list;
		}

		FileAttribute attr = new FileAttribute();
		if(parentPath != null) {
			// Every entry in a recursive walk gets the top-level parent as its base, so names stay
			// relative to the folder the user picked.
			attr.setBase(Utility.includeTrailingPathDelimiter(parentPath));
		}
		// ディレクトリの場合は -1
		if(f.isDirectory()) {
			attr.setFileSize(-1);
		} else {
			attr.setFileSize(f.length());
		}
		attr.setFileName(f.getPath());
		attr.setModifyedTimeStamp(f.lastModified());
		attr.setCreateTimeStamp(f.lastModified());
		int permission = 0;
		// Bit 1 marks a read-only item, and bit 2 marks a dot-named item on systems other than
		// Windows.
		if(! f.canWrite()) {
			permission = permission | 1;
		}
		if(f.getName().startsWith(".") && ! Utility.isWindows()) {
			permission = permission | 2;
		}
		attr.setAttribute(permission);

		list.add(attr);
		if(f.isDirectory()) {
			for(File dirFile : f.listFiles()) {
				String name = dirFile.getName();
				if(name.compareTo(".") == 0 || name.compareTo("..") == 0) {
					continue;
				}
				list.addAll(getFileInfomation(dirFile, parentPath));
			}
		}
		return list;
	}

	/**
	 * 暗号化の対象のファイルサイズを取得し合計を返す。
	 * @param list 暗号化対象のファイルリスト。
	 * @return long ファイルサイズ合計。
	 */
	private long getAllTotalSize(List<FileAttribute> list) {
		long size = 0L;
		for(FileAttribute attr : list) {
			// Directories are skipped so that their -1 size does not lower the total.
			if(! attr.isDirectory()) {
				size += attr.getFileSize();
			}
		}
		return size;
	}

	/**
	 * ファイルリストに暗号化ファイルが含まれているかをチェックする。
	 * @param list 暗号化対象のファイルリスト。
	 * @return boolean 暗号化するファイル名と同じファイル名のものがリストにある。
	 */
	private boolean isExistMyself(List<FileAttribute> list, String encryptFileName) {
		boolean exist = false;
		for(FileAttribute attr : list) {
			// This is an exact match of normalized absolute paths, which stops the archive from
			// overwriting one of its own inputs.
			if(FilenameUtils.normalize(new File(attr.getFileNameOnly()).getAbsolutePath()).equals(encryptFileName)) {
				exist = true;
				break;
			}
		}
		return exist;
	}
}

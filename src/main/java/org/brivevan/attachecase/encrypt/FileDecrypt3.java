/*
 * Decrypts every file named in the options as a version-3 archive and writes its entries under the
 * save path. For each file, run loops over password attempts: setPassword picks the key bytes, the
 * info table is read, and PBKDF2 derives a Rijndael-256 key and IV. getFileNameList CBC-decrypts
 * the header into entry names, and isSuccess judges the password from them. On success, decrypt
 * CBC-decrypts and inflates the data section and checks each file's SHA-256 checksum. aesKey,
 * aesIV, fsIn, countOfTrials and failPasswordFile are fields shared by these steps. fsIn is opened
 * read-write so that isSuccess can mark the header as broken.
 */
package org.brivevan.attachecase.encrypt;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.ConsoleConfirm;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.entity.Buffers;
import org.brivevan.attachecase.entity.ByteBufferManager;
import org.brivevan.attachecase.entity.FileAttribute;
import org.brivevan.attachecase.entity.FileAttribute3;
import org.brivevan.attachecase.entity.FileInformation;
import org.brivevan.attachecase.entity.FileInformation3;
import org.brivevan.attachecase.entity.InfoTable;
import org.brivevan.attachecase.exception.AttachecaseException;
import org.brivevan.attachecase.exception.ChecksumErrorException;
import org.brivevan.attachecase.exception.DiskSpaceException;
import org.brivevan.attachecase.exception.FileDestroyedException;
import org.brivevan.attachecase.exception.LowerVersionException;
import org.brivevan.attachecase.exception.NotEncryptFileException;
import org.brivevan.attachecase.exception.PasswordException;
import org.brivevan.attachecase.exception.ProcessBreakException;
import org.brivevan.attachecase.exception.UpperVersionException;
import org.brivevan.attachecase.io.FileDeletion;
import org.brivevan.attachecase.io.RandomAccessFile;
import org.brivevan.attachecase.utility.Digest;
import org.brivevan.attachecase.utility.Utility;

/**
 * ver3 復号クラス
 * 
 * @see FileDecrypt2
 */
public class FileDecrypt3 extends FileDecrypt2 {
	
	/**
	 * FileDecrypt3 コンストラクタ(Options, Confirmのデフォルト値を使用する)
	 * @param createSuspended
	 */
	public FileDecrypt3(boolean createSuspended) {
		// Delegates to the full constructor with a fresh Options and a console-based Confirm.
		this(createSuspended, new Options(), new ConsoleConfirm());
	}
	
	/**
	 * FileDecrypt3 コンストラクタ(Confirmのデフォルト値を使用する)
	 * @param createSuspended
	 * @param options
	 */
	public FileDecrypt3(boolean createSuspended, Options options) {
		this(createSuspended, options, new ConsoleConfirm());
	}
	
	/**
	 * FileDecrypt3 コンストラクタ
	 * @param createSuspended
	 * @param options
	 * @param confirm
	 */
	public FileDecrypt3(boolean createSuspended, Options options, Confirm confirm) {
		// All state setup is done by the parent; this class only changes how the run and the
		// decryption proceed.
		super(createSuspended, options, confirm);
	}
	
	/** run */
	@Override
	public void run() {

		// complete becomes true only at the end of the file loop, so any exception or the cancel
		// return leaves it false.
		complete = false;
		
		if (!silent)
			System.out.println(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_DECRYPT_START"));
		
		// Once the user answers YES ALL for one missing file, later missing files are skipped
		// without asking.
		boolean ignoreFileNotExist = false;
		try {
			
			for (String fname : options.getDecryptFileNames()) {
				atcFilePath = fname;
				// 試行回数はファイルごと
				countOfTrials = 0;
				// Reset per file so each archive first tries the configured password source before
				// falling back to prompting.
				failPasswordFile = false;
				
				File f = new File(atcFilePath);
				if (!f.exists() && ignoreFileNotExist) {
					continue;
				}
				else if (!f.exists() && !ignoreFileNotExist) {
					String msg;
					Object[] values = { atcFilePath };
					msg = Utility.replacePlaceHolder(
						ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_ERROR_NOT_FILE_EXIST"), values
					);
					msg = msg + ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_CONTINUE");
					// A result of 2 skips this and all later missing files, and 1 skips only this
					// one. Any other answer throws FileNotFoundException, which the IOException
					// handler reports and which ends the whole run.
					int result = this.confirm.confirmYesNoAllCancel(msg, false);
					if (result == 2) {			// YES ALL
						ignoreFileNotExist = true;
						continue;
					}
					else if (result == 1) {		// YES
						continue;
					}

					// NO, CANCEL  --> Exception
					throw new FileNotFoundException(msg);
				}

				FileInformation fileInfomation = null;
				List<String> fileNameList = null;

				String mode = "rw";				// read&write = ブロック削除のため
				fsIn = new RandomAccessFile(atcFilePath, mode);
				// Each pass is one password attempt. The loop ends by break after a successful
				// decryption or by an exception. A failed pass rewinds fsIn to 0 so the next pass
				// rereads the info table from the start.
				do { 
					setPassword();					// password設定 
					infoTable = new InfoTable(fsIn);
					infoTable.readFromFile();

					// 不正ファイル
					if (!infoTable.isMatchToken()) {
						// The input is released first. A token equal to the broken-data marker
						// that isSuccess writes is reported as a destroyed file, and any other
						// token means the file is not an archive.
						destroy();
						if (infoTable.isMatchToken("_Atc_Broken_Data")) {
							throw new FileDestroyedException();
						}
						throw new NotEncryptFileException();
					}

					// バージョンチェック
					int dataVersion = infoTable.getDataVersion();
					// Only data versions 106 through 200 inclusive are accepted; for example 105
					// is too low and 201 too high.
					if (dataVersion <= 105) {
						throw new LowerVersionException();
					} else if (dataVersion > 200) {
						throw new UpperVersionException();
					}
					
					// Rijndael & CBC
					this.blockCipher = new RijndaelEngine(256);

					
					// 暗号鍵生成 PBES2
					PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
					// PBKDF2 with HMAC-SHA1 and 1000 iterations. The password is the key bytes set
					// by setPassword, and the salt comes from the info table.
					gen.init(key, infoTable.getRandomSalt(), 1000);
					// 512 bits gives 64 bytes, split into a 32-byte key and a 32-byte IV. The IV
					// is 32 bytes because Rijndael here uses 256-bit blocks, not the 16-byte
					// blocks of AES.
					byte[] dk = ((KeyParameter)gen.generateDerivedParameters(512)).getKey();
					
					// 暗号鍵部分と初期ベクターを取り出す
					aesKey = Arrays.copyOfRange(dk, 0, 32);		// レコードコピーで使い回す
					aesIV = Arrays.copyOfRange(dk, 32, 64);		// 同上
					// false selects decryption mode. The engine receives a copy of the key, so
					// aesKey itself is not handed out.
					this.blockCipher.init(false, new KeyParameter(Arrays.copyOf(aesKey, aesKey.length)));

					// ファイル名取得
					fileNameList = getFileNameList(fsIn);
					fileInfomation = new FileInformation3(fileNameList);
					// With a wrong key the header decrypts to garbage, so isSuccess rejects it and
					// also counts the attempt.
					boolean success = isSuccess(fileNameList);
					
					// 復号
					if (success) {
						
						// ドライブルートパスの空きをチェック
						long driveFreeSize = Utility.getDiskFreeSpace(getSavePath());
						// The total size of all entries must fit in the free space of the save
						// path's drive, or DiskSpaceException stops the run.
						if (fileInfomation.getAllTotalSize() > driveFreeSize) {
							throw new DiskSpaceException(driveFreeSize, fileInfomation.getAllTotalSize());
						}

						// (paramクラス)直ちにファイルを開くか否かの確認を取る
						if (options != null && options.isOpenFile() 
								&& fileInfomation.getFileListSize() > 4 && compare == false) {
							// Only asked when there are more than 4 entries. -1 turns off opening
							// the files; -2 returns from run, and the finally block still calls
							// destroy.
							int result = confirm.confirmYesNoCancel("MSG_CONFIRM_OPEN_DECRYPTED_FILES", true);
							if (result == -1) {			// NO
								options.setOpenFile(false);
							}
							else if (result == -2) {	// CANCEL
								confirm.showMessageByBundle("MSG_PROCESS_CANCELED");
								return;
							}
						}

						decrypt(fsIn, fileInfomation);
						destroy();					// 次のファイルを開く前、削除する前に閉じる
						if (!silent)
							System.out.print(Confirm.resources.getString("MSG_DECRYPT_END"));

						// 暗号ファイルの削除
						if (options.isDeleteEncryptoFile()) {
							// Deletion runs only after destroy, so the archive is no longer held
							// open while it is deleted.
							FileDeletion deletion = new FileDeletion(options);
							deletion.setDeleteFile(atcFilePath);
							if (!silent)
								confirm.showMessageByBundle("MSG_DELETE_START");
							deletion.run(listener);
							if (!silent)
								confirm.showMessageByBundle("MSG_DELETE_END");
						}
						// Leaves the attempt loop and moves on to the next file name.
						break;
					}
										
					// 成功しなかった場合で、試行回数が上限に達したら終了
					if (infoTable.getTypeLimits() <= countOfTrials) {
						throw new PasswordException();
					}

					// ファイルポインタを元に戻す(0から再設定)
					fsIn.seek(0);
					
					// パスワードファイルで失敗した場合、次回は入力を求める
					if (options.isUsePasswordFile())
						failPasswordFile = true;
				} while (true);		// read loop
			}	// end of loop (from options.getDecryptFile)
			
			complete = true;

		/*******************************************************
			例外処理
		*******************************************************/
		} catch (IOException e) {
			e.printStackTrace();			// デバッグ用
			confirm.showErrorMessage(e.getMessage());
		} catch (InvalidKeyException e) {
			e.printStackTrace();			// デバッグ用
		} catch (DiskSpaceException e) {	// Project Specific Exception
			e.printStackTrace();			// デバッグ用
			confirm.showErrorMessage(e.getErrorMessage());
		} catch (ProcessBreakException e) {	// Project Specific Exception
			e.printStackTrace();			// デバッグ用
		} catch (FileDestroyedException e) {
			confirm.showErrorMessageByBundle(e.getBundle());
		} catch (AttachecaseException e) {
			confirm.showErrorMessageByBundle(e.getBundle());
			if (e instanceof PasswordException) {
			}
		} catch (Exception e) {
			e.printStackTrace();			// デバッグ用
			confirm.showErrorMessageByBundle(e.getMessage());
		}
		/*******************************************************
			例外処理終了
		*******************************************************/
		finally {
			// Runs on every exit, including the cancel return, and closes whatever input is still
			// open.
			destroy();
		}
	}
	
	/** 
	 * パスワード関連の処理
	 *
	 * <ol>
	 * <li>入力が必要な場合、またはパスワードファイルで失敗した後は入力を求める
	 * <li>パスワードファイル使用
	 * <li>それ以外はオプションのパスワード
	 * </ol>
	 */
	private void setPassword() throws IOException, PasswordException {

		// パスワードの取得
		if (options.isDecryptPasswordRequired() || failPasswordFile) {
			// 入力必須、またはパスワードファイルでの失敗後
			File f = new File(atcFilePath);
			// A null result means the user cancelled the prompt, which ends the attempts with
			// PasswordException.
			String password = confirm.inputPassword(f.getName(), 1);
			if (password == null)
				throw new PasswordException();

			setPasswordByUTF8(password);
		}
		else if (options.isUsePasswordFile() && options.getDecryptPasswordFileName() != null
			&& options.getDecryptPasswordFileName().length() > 0) {

			Digest digest = new Digest();
			// In password-file mode the key bytes come from Digest.getSha256 applied to the
			// configured password file name, not from a typed string.
			setPassword(digest.getSha256(options.getDecryptPasswordFileName()));
		}
		else {
			// Default source: the password stored in the options, encoded as UTF-8.
			setPasswordByUTF8(options.getDecryptPassword());
		}
	}
	
	
	/**
	 * ファイル名リストを取得
	 * 
	 * 暗号化ヘッダーを復号し、ファイル名を取り出す
	 * 
	 * @param fs
	 * @return
	 * @throws Exception
	 */
	private List<String> getFileNameList(RandomAccessFile fs) throws Exception {

		ArrayList<String> fileNames = new ArrayList<String>();
		
		int len = 0;
		// Works on a copy of the IV so that aesIV keeps its value for decrypt.
		byte[] chainBuffer = Arrays.copyOf(aesIV, aesIV.length);				// CBC用
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		// Reads whole 32-byte blocks until at least the header size is covered. For example, a
		// 100-byte header takes 4 blocks (128 bytes), and the extra 28 bytes are cut off
		// afterwards. The read leaves fs at the start of the data section, which decrypt relies
		// on.
		while (len < infoTable.getEncryptHeaderSize()) {

			// データ読み込み
			byte[] sourceBuffer = new byte[32];
			// A short read of the last block leaves zeros in it. Reaching the end of the file
			// before the whole header is read means the file is cut short.
			int count = fs.read(sourceBuffer);
			if (count == -1) {
				throw new FileDestroyedException();
			}
			len += count;
			
			// The ciphertext is kept before processing because it becomes the chain value for the
			// next block.
			byte[] tempBuffer = sourceBuffer.clone();
			byte[] outBuffer = new byte[32];
			
			blockCipher.processBlock(sourceBuffer, 0, outBuffer, 0);
			
			for (int i=0 ; i < 32 ; i++) {
				// CBC decryption: plaintext = D(cipher block) XOR previous cipher block, with the
				// IV used for the first block.
				outBuffer[i] = (byte) (outBuffer[i] ^ chainBuffer[i]);
				chainBuffer[i] = tempBuffer[i];
			}
			os.write(outBuffer);
		}
		
		byte[] header = Arrays.copyOfRange(os.toByteArray(), 0, infoTable.getEncryptHeaderSize());
		String fileNamesString = new String(header, "UTF-8");
		os.close();
		
		// Names are separated by CR or LF. Empty pieces, such as the gap inside a CRLF, are
		// dropped.
		for (String name : fileNamesString.split("(\n|\r)")) {
			if (name.length() != 0)
				fileNames.add(name);
		}
		return fileNames;
	}
	
	/**
	 * 試行回数を加算
	 * 
	 * <p>
	 * 
	 * 回数制限を超えるとファイルを無効化
	 * 
	 * @throws IOException
	 * @param list
	 * @return boolean
	 */
	private boolean isSuccess(List<String> list) throws IOException {

		// 試行回数を加算
		countOfTrials++;
		boolean success = true;

		// A correct password yields a first name containing "atc3". A null or empty list also
		// counts as a failed attempt.
		if (list == null || list.size() == 0 || list.get(0).indexOf("atc3") == -1) {
			
			success = false;

			// 回数制限を超えた場合はファイルを無効化
			if (infoTable.isFileDestroy() && countOfTrials >= infoTable.getTypeLimits()) {
				// When the retry limit is reached and the file is flagged for destruction, this
				// overwrites the token (after the 4-byte field at the header top) with the
				// broken-data token and zeroes the 8-byte salt after the version and list size.
				// A later run then finds the broken token and reports FileDestroyedException
				// instead of asking for a password again. Those writes are why fsIn is opened
				// with mode "rw".
				fsIn.seek(infoTable.getHeaderTop() + 4);
				fsIn.write("_Atc_Broken_Data".getBytes());
				fsIn.seek(infoTable.getHeaderTop() + 28);
				fsIn.write(new byte[8]);
			}
		}
		return success;
	}
	
	/**
	 * 暗号ファイルの復号
	 * 
	 * <br><ul>
	 * <li>タイムスタンプ操作
	 *      options.isTimestampNowが true　の場合は操作しない。
	 *      それ以外の場合は、ファイルは書き込み終了時に、<br/>
	 *      ディレクトリは全ファイルの処理終了後に行う
	 * <li>属性の復元
	 * </ul>
	 * 
	 * @param fs
	 * @param info
	 * @throws IOException
	 * @throws AttachecaseException
	 */
	@Override
	protected void decrypt(RandomAccessFile fs, FileInformation info) throws IOException, AttachecaseException {
		
		
		// 丸めたときに余計なゼロをを削除するためのカウンター
		long writeLength = 0;
		// Counts passes that produce no write after all input has been consumed.
		int errorCount = 0;
		
		blockCipher = new RijndaelEngine(256);
		// A fresh engine in decryption mode with a copy of aesKey, independent of the engine used
		// for the header.
		blockCipher.init(false, new KeyParameter(Arrays.copyOf(aesKey, aesKey.length)));
		
		// 解凍ストリーム
		Inflater decompresser = new Inflater(true);
		
		// The data section's CBC chain starts again from the IV rather than continuing from the
		// last header block.
		byte[] chainBuffer = Arrays.copyOf(aesIV, aesIV.length);		// CBC用
		byte[] sourceBuffer = new byte[32];			// レコード読み込み用バッファ
		// Inflate output goes through 2048-byte chunks, and file output through 1024-byte chunks.
		byte[] decompBuffer = new byte[0x800];
		byte[] writeBuffer = new byte[0x400];				// ファイルIO用バッファ
		
		// 復号ファイルの総容量
		long allTotalSize = fs.length() - fs.getFilePointer();
		
		// allTotalSize is the byte count left after the header, because getFileNameList left the
		// file pointer at the data start.
		long totalSize = 0;
		String saveDirPath = getSavePath();
		
		makeSaveDir(saveDirPath);
		
		List<FileAttribute> dirList = new ArrayList<FileAttribute>();
				
		// Buffers carries the source block, the CBC chain and the read counters across inputBuffer
		// calls.
		Buffers buffers = new Buffers(sourceBuffer, chainBuffer, totalSize, allTotalSize);
		// Holds inflated bytes that have not yet been written to an entry. Leftovers stay here for
		// the next entry.
		ByteBufferManager expandBuffer = new ByteBufferManager(256);
		
		Iterator<FileAttribute> it = info.getFiles().iterator();
		FileAttribute3 attr = null;
		BufferedOutputStream os = null;		// ファイル出力ストリーム
		
		String writeFileName = null;
		
		try {
		
			// Continues while entries remain or a file is still open and waiting for more data.
			while (it.hasNext() || os != null) {
	
				// バッファにデータを読み込む
				totalSize = inputBuffer(fsIn, buffers);
				
				// errorCount rises each pass once the input is used up, and every write resets it.
				// After 30 passes without a write the data is taken as truncated and
				// FileDestroyedException is thrown.
				if (totalSize == allTotalSize)
					errorCount++;					// エラー回数のインクリメント
				
				// 進行状況をパブリッシュ
				progress = (int)(totalSize * 100 / Math.max(allTotalSize, 1));
				if (this.listener != null) {
					// Progress is a percentage of the data section read; Math.max avoids dividing
					// by zero when that section is empty.
					this.listener.publishProgress(progress);
					if (this.listener.isCancel()) {
						throw new ProcessBreakException();
					}
				}
	
				if (buffers.getLength() >= 0) {
					
					// 解凍ストリームに入力する
					decompresser.setInput(buffers.getSourceBuffer(), 0, buffers.getLength());
					
					// 解凍できる分を展開バッファに追加
					while (!decompresser.finished()) {
						
						try {
							// 0 means the inflater needs more input, so control returns to read
							// the next buffer.
							int count = decompresser.inflate(decompBuffer);
							if (count == 0)
								break;
							expandBuffer.add(decompBuffer, count);
						} catch (DataFormatException e) {
							e.printStackTrace();
							throw new AttachecaseException();
						}
					}
				}

				if (os == null) {
					// A new entry is taken only when no output file is open, so entries are
					// written strictly in header order.
					attr = (FileAttribute3) it.next();
					currentFileName = attr.getFileNameOnly();
					if (this.listener != null)
						this.listener.publishFileName(Confirm.resources.getString("MSG_DECRYPT_CONTINUE") + currentFileName);
					
					String fileName = saveDirPath + currentFileName;
					// ヘッダーのファイル名が保存先ディレクトリ内に収まっているか検査
					if (!isInsideDirectory(saveDirPath, new File(fileName)))
						throw new AttachecaseException();
					File f = new File(fileName);						
	
					// ディレクトリ判定、ファイル存在および上書き確認
					if (attr.isDirectory()) {
						
						// 上書き確認ステップ
						if (f.exists() && options.isConfirmOverwirte() && overwirteYesToAll == false) {
							String msg;
							Object[] values = {currentFileName};
							msg = Utility.replacePlaceHolder(
								ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_OVER_WRITE_SAME_DIR"), values
							);
							int result = confirm.confirmYesNoAllCancel(msg, false);
				
							// -2 aborts. -1 asks for another directory, and that choice replaces
							// saveDirPath for all later entries and for the directory
							// post-processing. 2 stops all further overwrite prompts.
							switch (result) {
								case -2 :			// CANCEL
									throw new ProcessBreakException();
								case -1 :			// NO
									saveDirPath = Utility.includeTrailingPathDelimiter(confirm.inputDirName(f.getParentFile()));
									fileName = saveDirPath + currentFileName;
									f = new File(fileName);
									break;
								case 2 :			// YES ALL
									overwirteYesToAll = true;
									break;
								default:			// YES
									break;
							}
						}

						// ディレクトリ(フォルダ)作成
						f.mkdirs();
						
						// タイムスタンプを後処理
						if (!options.isTimestampNow()) {
							// Directory timestamps are set only after all files are written,
							// because creating files inside a directory would change its time.
							dirList.add(attr);
						}
						// A directory consumes no data. The next pass reads more input before
						// opening the following entry, and anything already inflated stays
						// buffered.
						continue;
					}
	
					// 上書き確認ステップ
					if (f.exists() && options.isConfirmOverwirte() && overwirteYesToAll == false) {
						String msg;
						Object[] values = {currentFileName};
						msg = Utility.replacePlaceHolder(
							ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_OVER_WRITE_SAME_FILE"), values
						);
						int result = confirm.confirmYesNoAllCancel(msg, false);
			
						switch (result) {
							case -2 :			// CANCEL
								throw new ProcessBreakException();
							case -1 :			// NO
								// The new name is used as given if absolute; otherwise it is
								// joined to saveDirPath and normalized.
								currentFileName = confirm.inputFileName(f);
								if (new File(currentFileName).isAbsolute()) {
									fileName = currentFileName;
								}
								else {
									fileName = saveDirPath + currentFileName;
									fileName = FilenameUtils.normalize(fileName);
								}
								break;
							case 2 :			// YES ALL
								overwirteYesToAll = true;
								break;
							default:			// YES
								break;
						}
					}
				
					// ここでヘッダーに書き込まれたファイル名を検査
					if (fileName.indexOf("../") != -1)
						throw new AttachecaseException();
					else
						os = new BufferedOutputStream(new FileOutputStream(fileName));
					
					// アーカイヴファイル書き出し処理(ファイルリストループの先頭)
					writeFileName = fileName;
					// Counts the bytes written to the current file; it decides when the file is
					// complete.
					writeLength = 0;
				}
				
				// ファイル出力部
				// 空のファイルは展開済みのデータがなくても閉じる
				while (!expandBuffer.isFinished() || attr.getFileSize() == 0)
				{
					// Writes at most 1024 bytes and never past the file size. For example, with
					// size 2500 and 2048 written, 2048+1024 is not below 2500, so length is 452.
					// An empty file gets length 0 and is closed at once.
					int length = ((writeLength + writeBuffer.length) < attr.getFileSize())
							? writeBuffer.length : (int)(attr.getFileSize() - writeLength);
					// May return fewer bytes than asked when less inflated data is buffered.
					length = expandBuffer.read(writeBuffer, length);
					os.write(writeBuffer, 0, length);
					writeLength += length;
					
					if (writeLength < attr.getFileSize())
					{
						// Any write that leaves the file incomplete still counts as progress and
						// clears the stall counter.
						errorCount = 0;
					}
					// アーカイヴファイル書き出し処理(ファイルリストループの最後)
					else
					{
						os.close();
						os = null;
						errorCount = 0;

						// タイムスタンプ
						File f = new File(writeFileName);
						if (f.exists())
							if (!options.isTimestampNow())
								Utility.setFileTimeStamp(writeFileName, attr, false);
		
						// 属性(パーミッション)
						// ファイルであることが前提
						Utility.setFileAttribute(writeFileName, attr);

						// A SHA-256 of the written file must match the checksum stored in the
						// header; otherwise decryption fails with ChecksumErrorException.
						String checksum = getChecksum(writeFileName);
						if (!checksum.equals(attr.getChecksum())) {
							throw new ChecksumErrorException();
						}
						if (!silent)
							System.out.printf(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_DECRYPT_FILE"), currentFileName);
						// Leaves the write loop with the current entry done. Any remaining
						// inflated bytes belong to the next entry.
						break;
					}
				}

				// For example, once all input is consumed, a 31st pass in a row without a write
				// declares the file truncated.
				if (errorCount > 30)
					throw new FileDestroyedException();
			}
			
			// ディレクトリ書き込み後処理
			for (FileAttribute attribute : dirList) {
				// Uses the current saveDirPath, including any directory the user chose after a NO
				// answer.
				String fileName = saveDirPath + attribute.getFileNameOnly();
				Utility.setFileTimeStamp(fileName, attribute, false);
				Utility.setFileAttribute(fileName, attribute);
			}
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			// Frees the inflater's native memory. An output file left open by an error is closed,
			// and a failure to close it is ignored.
			decompresser.end();
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					
				}
			}
		}
	}
	
	/**
	 * チェックサムを取得
	 * @param path ファイルパス
	 * @return チェックサム
	 */
	private String getChecksum(String path) {
		Digest digest = new Digest();
		// The checksum is computed by Digest over the file at this path, in the same string form
		// as the stored one.
		return digest.getSha256ByString(path);
	}

	/**
	 * パスがディレクトリ内にあるか判定
	 * @param baseDir ディレクトリパス
	 * @param target 判定するファイル
	 * @return ディレクトリ内であれば true
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(String baseDir, File target) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison.
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /out/data2 from matching the base
		// /out/data; the base itself also counts as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

}

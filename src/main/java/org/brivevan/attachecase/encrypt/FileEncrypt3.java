/*
 * Writes an encrypted archive in three steps that must run in order. createHeader writes a fixed
 * header, a zeroed list-size slot and a fresh 8-byte salt. addFileList derives a key and IV from
 * the password and that salt, encrypts the text file list, and patches the list's length into the
 * slot. writeToAtcFile deflates the bytes of the listed files and encrypts the result. Both
 * encryptions use Rijndael with 32-byte blocks in CBC mode, and each chain starts from the same
 * derived IV. getFileInfomation builds the FileAttribute3 list that the last two steps read.
 */
package org.brivevan.attachecase.encrypt;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.ConsoleConfirm;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.entity.ByteBufferManager;
import org.brivevan.attachecase.entity.FileAttribute;
import org.brivevan.attachecase.entity.FileAttribute3;
import org.brivevan.attachecase.entity.ShaEntity;
import org.brivevan.attachecase.exception.ProcessBreakException;
import org.brivevan.attachecase.io.ByteArrayOutputStream;
import org.brivevan.attachecase.io.ZipDeflateOutputStream;
import org.brivevan.attachecase.utility.Digest;
import org.brivevan.attachecase.utility.Utility;

public class FileEncrypt3 extends FileEncrypt {
	/**
	 * Offset of the list-size int inside the header stream; createHeader sets it and addFileList
	 * overwrites the int there.
	 */
	private int headerSizePosition = 0;
	/**
	 * Salt made by createHeader; addFileList needs it for key derivation, so createHeader must run
	 * first.
	 */
	private byte[] randomSalt = null;
	
	public FileEncrypt3(boolean createSuspended) {
		super(createSuspended,  new Options(), new ConsoleConfirm());
	}
	
	public FileEncrypt3(boolean createSuspended, Options options) {
		super(createSuspended,  options, new ConsoleConfirm());
	}
	
	public FileEncrypt3(boolean createSuspended, Options options, Confirm confirm) {
		super(createSuspended,  options, confirm);
	}
	
	/**
	 * Writes, in order: 4 bytes (two fixed bytes, the max-mistake count narrowed to its low 8
	 * bits, then 1 or 0 for the break option), a 16-byte marker, the int 130, a zero list-size
	 * placeholder and the 8-byte salt.
	 */
	@Override
	protected ByteArrayOutputStream createHeader() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// ヘッダー: 識別子, 種別, 最大ミス回数, 破壊オプション
		byte[] header = { (byte)0x8C, (byte)0x0C, (byte)options.getMaxMistake(), (byte)(options.isFileBrakeOption() ? 1 : 0) };

		try{
			os.write(header);
			os.write("_AttacheCaseData".getBytes());	// 16バイト
			os.writeInt(130);
			// リストサイズは後で書き込む
			headerSizePosition = os.size();
			os.writeInt(0);
			
			randomSalt = Utility.getRandomSalt(8);
			if(randomSalt.length == 8){
				os.write(randomSalt);
			}
		}catch(Exception e){
		}
		return os;
	}
	
	/**
	 * 再帰的に呼ばれるメソッド
	 */
	@Override
	protected List<FileAttribute> getFileInfomation(File f, String parentPath) {
		// Returns this entry and then, depth-first, every entry below it, with each parent before
		// its children. When hidden files are excluded, a hidden entry returns an empty list, so
		// its whole subtree is skipped. parentPath is passed down unchanged, so every entry from
		// one scan shares the same base.
		List<FileAttribute> list = new ArrayList<FileAttribute>();
		if(f.isHidden() == true 	// 隠し
				&& options.isIncludeHidden() == false){	// 隠しファイル含むか否かをチェック	
			return list;
		}

		FileAttribute3 attr = new FileAttribute3();
		if(parentPath != null){
			attr.setBase(Utility.includeTrailingPathDelimiter(parentPath));
		}
		
		attr.setFileName(f.getPath());
		// 作成日時には更新日時を使う
		attr.setModifyedTimeStamp(f.lastModified());
		attr.setCreateTimeStamp(f.lastModified());
		
		if(f.isDirectory()){
			attr.setDirectory();
		}
		else{
			attr.setFileSize(f.length());
		}
		
		// ファイルの属性を取得
		// LSB(読み取り専用)
		// 第2ビット(隠し)
		int permission = 0;
		// Bit 1 marks an entry this process cannot write, and bit 2 marks a dot-named entry off
		// Windows; for example, an unwritable .profile on Linux gets 3.
		if(f.canWrite() == false){
			permission = permission | 1;
		}
		if(f.getName().startsWith(".") && Utility.isWindows() == false){	// ドットはつくものの windows ではない場合
			permission = permission | 2;
		}
		attr.setAttribute(permission);
		list.add(attr);
		
		if(f.isDirectory()){
			// folder だった場合、再帰的にファイルをスキャンする
			for(File dirFile :  f.listFiles()){
				String name = dirFile.getName();
				// Skips the self and parent entries so that the recursion never climbs back up.
				if(name.compareTo(".") != 0
						&& name.compareTo("..") != 0){
					list.addAll(getFileInfomation(dirFile, parentPath));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * This must run after createHeader and after the key is set, and it fills aesKey and aesIV for
	 * writeToAtcFile. The text is "atc3\n" followed by each attribute's toString in UTF-8 plus a
	 * newline. It is zero-padded to a multiple of 32 before encryption, but the header records the
	 * unpadded length. Example: 70 bytes make three blocks, the last holding 6 bytes plus 26
	 * zeros, so 96 bytes are written and 70 is patched in.
	 */
	@Override
	protected void addFileList(ByteArrayOutputStream os, List<FileAttribute> list) throws Exception {
		blockCipher = new RijndaelEngine(256);

		SHA1Digest digest = new SHA1Digest();
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest);
		gen.init(key, randomSalt, 1000);
		// PBKDF2 with HMAC-SHA1 and 1000 iterations yields 64 bytes: the first 32 are the key and
		// the last 32 the IV, matching the 256-bit block size.
		byte[] dk = ((KeyParameter) gen.generateDerivedParameters(512)).getKey();
		aesKey = Arrays.copyOfRange(dk, 0, 32);
		aesIV = Arrays.copyOfRange(dk, 32, 64);

		blockCipher.init(true, new KeyParameter(aesKey));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write("atc3\n".getBytes());
		for(FileAttribute attr : list){
			try {
				String s = attr.toString();
				bos.write(s.getBytes("UTF-8"));
				bos.write('\n');
			}catch (UnsupportedEncodingException e) {
			}catch (IOException e) {
			}
		}

		int pos = 0;
		byte[] data = bos.toByteArray();
		bos.close();

		byte[] buffer = new byte[32];
		byte[] outBuffer = new byte[32];
		// Copies the IV so the chain updates below leave aesIV unchanged for writeToAtcFile.
		byte[] chainBuffer = Arrays.copyOf(aesIV, aesIV.length);
		while(pos < data.length){
			int length = (pos + 32) > data.length ? data.length - pos : 32;
			// サイズが満杯じゃない場合
			if(length < 32){
				// バッファ０に
				Arrays.fill(buffer, (byte)0);
				System.arraycopy(data, pos, buffer, 0, length);
			}
			else{
				System.arraycopy(data, pos, buffer, 0, length);
			}
			// pos advances a full block even after a short last block, which ends the loop.
			pos += 32;
			
			// CBC: 前のブロックと XOR
			for(int i=0; i < 32; i++)
				buffer[i] ^= chainBuffer[i];
			
			blockCipher.processBlock(buffer, 0, outBuffer, 0);
			os.write(outBuffer);
			System.arraycopy(outBuffer, 0, chainBuffer, 0, 32);
			Arrays.fill(buffer, (byte)0);
		}
		// リストのサイズをヘッダーに書き込む
		os.writeIntToPosition(data.length, headerSizePosition);
	}
	
	/**
	 * The chain restarts from aesIV; it does not continue from the list's chain. Directories are
	 * skipped. Every file feeds one raw (nowrap) deflate stream, so the output is a single
	 * compressed stream over their concatenation. Compressed bytes wait in the buffer manager
	 * until a full 32-byte block is ready, so a remainder carries over to the next file or to the
	 * final flush.
	 */
	@Override
	protected void writeToAtcFile(OutputStream os, List<FileAttribute> list) throws Exception {
		long totalSize = 0;
		blockCipher = new RijndaelEngine(256);
		blockCipher.init(true, new KeyParameter(aesKey));
		byte[] chainBuffer = Arrays.copyOf(aesIV, aesIV.length);
		byte[] encryptBuffer = new byte[32];
		
		// 圧縮済みデータを 32 バイト単位で取り出すためのバッファ
		ByteBufferManager compBufferManger = new ByteBufferManager(32);

		int length = 0;
		BufferedInputStream ios = null;
		FileAttribute attr = null;
		ZipDeflateOutputStream comp = null;
		
		try{
			boolean nowrap = true;
			comp = new ZipDeflateOutputStream(options.getCompressRate(), nowrap);
			byte[] readBuffer = new byte[1024];
			byte[] sourceBuffer = new byte[32];
			for(int i=0; i < list.size(); i++){
				attr = list.get(i);
				if(attr.isDirectory() == false){
					if(listener != null){
						// フォルダは表示しない
						listener.publishFileName(Confirm.resources.getString("MSG_ENCRYPT_CONTINUE") + attr.getFileNameOnly());
						// Cancellation is checked once per file, before the file is opened; the
						// finally block then closes any open streams.
						if(listener.isCancel()){
							listener.publishFileName(Confirm.resources.getString("MSG_ENCRYPT_STOPPED"));
							throw new ProcessBreakException();
						}
					}
					
					try{
						ios = new BufferedInputStream(new FileInputStream(attr.getFileNameOnly()));
					}catch(FileNotFoundException e){
						// 何らかの原因でファイルが開けなかった場合
						String s =  Confirm.resources.getString("MSG_ERROR_NOT_FILE_EXIST").replace('\n', ' ')
							+Confirm.resources.getString("MSG_CONFIRM_CONTINUE");
						Object [] obj = {attr.getFileNameOnly()};
						int result = confirm.confirmYesNo(Utility.replacePlaceHolder(s, obj), false);
						// A result of -1 aborts the whole run; any other answer continues.
						if(result == -1){
							throw new Exception();
						}
						// 続ける場合は、リストにあるサイズ分をゼロで埋めて後のファイルの位置を保つ
						ios = new BufferedInputStream(new ByteArrayInputStream(new byte[(int)attr.getFileSize()]));
					}
					while((length = ios.read(readBuffer)) != -1){

						totalSize += length;
						
						// Percent of all bytes read so far; for example, 512 read of 2048 gives
						// 25.
						progress = (int)(((totalSize * 100) / allTotalSize) );
						if(listener != null){
							listener.publishProgress(progress);
						}
						comp.write(readBuffer, length);
						while(comp.canRead()){
							byte[] compressedData = comp.readAll();
							if(compressedData == null || compressedData.length == 0){
								continue;
							}
							compBufferManger.add(compressedData);
						}
						
						// ３２バイト以上になってたら吐き出す、３２バイト未満のデータは最後に持ち越し
						while(compBufferManger.isAvailable()){
							int count = compBufferManger.read(sourceBuffer);
							for(int j=0; j < count; j++)
								sourceBuffer[j] ^= chainBuffer[j];
							
							blockCipher.processBlock(sourceBuffer, 0, encryptBuffer, 0);
							os.write(encryptBuffer);
							Arrays.fill(sourceBuffer, (byte)0);
							System.arraycopy(encryptBuffer, 0, chainBuffer, 0, count);
						}
					}
					ios.close();
					if(silent != true){
						System.out.printf(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_ENCRYPT_FILE"),  attr.getFileNameOnly());
					}
				}
			}
			// 圧縮データの残りを吐き出す
			comp.finish();
			while(comp.canRead()){
				byte[] compressedData = comp.readAll();
				if(compressedData.length == 0)
					continue;
				compBufferManger.add(compressedData);
			}
			// Zero-fills past count so that every block written is a full 32 bytes.
			while(compBufferManger.isFinished() == false){
				int count = compBufferManger.read(sourceBuffer);

				if(count < 32){
					for(int j=count; j < 32; j++)
						sourceBuffer[j] = 0;
				}
				
				for(int i=0; i < 32; i++)
					sourceBuffer[i] ^= chainBuffer[i];
				
				blockCipher.processBlock(sourceBuffer, 0, encryptBuffer, 0);
				os.write(encryptBuffer);
				System.arraycopy(encryptBuffer, 0, chainBuffer, 0, count);
			}
		}finally {
			if(ios != null) {
				try {ios.close();} catch (IOException e) {}
			}
			if(comp != null){
				comp.close();
			}
		}
		if(silent != true){
			confirm.showMessageByBundle("MSG_ENCRYPT_END");
		}
	}
	
	@Override
	public void setPassword(String password) {
		setPasswordByUTF8(password);
	}

	/**
	 * The password becomes the SHA-256 string that Digest returns for
	 * options.getDecryptPasswordFileName(), passed through setPassword; the sha argument is not
	 * read.
	 */
	@Override
	public void setSha(ShaEntity sha) throws IOException {
		Digest digest = new Digest();
		setPassword(digest.getSha256(options.getDecryptPasswordFileName()));
	}
}

/*
 * Decrypts each encrypted archive named in the options and restores the files and directories it
 * holds into a save directory. For each input, run opens it, reads the InfoTable header and sets a
 * key from a password, a password file or a prompt. It then decrypts the file-name header with a
 * 256-bit-block Rijndael engine in CBC chaining, retrying while the first name lacks "AttacheCase"
 * and the trial limit is not reached. decrypt then streams the body block by block through
 * inputBuffer, inflates it with a zlib Inflater, and cuts the inflated bytes into output files in
 * the order and sizes that FileInformation lists. fsIn, infoTable, blockCipher, countOfTrials and
 * failPasswordFile are shared between these steps, so run must set them up before decrypt is
 * called.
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
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.brivevan.attachecase.Confirm;
import org.brivevan.attachecase.ConsoleConfirm;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.entity.Buffers;
import org.brivevan.attachecase.entity.ByteBufferManager;
import org.brivevan.attachecase.entity.FileAttribute;
import org.brivevan.attachecase.entity.FileInformation;
import org.brivevan.attachecase.entity.InfoTable;
import org.brivevan.attachecase.entity.ShaEntity;
import org.brivevan.attachecase.exception.AttachecaseException;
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

public class FileDecrypt2 extends Encrypt {

	protected static final boolean DEBUG = false;


	/**
	 * Shared by every instance through the static getter and setter; the retry limits in run and
	 * isSuccess read infoTable.getTypeLimits() instead.
	 */
	protected static int typeLimits = 0;
	
    protected RandomAccessFile fsIn;
    protected InfoTable infoTable;
	/**
	 * Set when the user answers "all" (2) to an overwrite prompt; nothing here resets it, so later
	 * files and later inputs of the same instance are overwritten without asking.
	 */
	protected boolean overwirteYesToAll;

	/**
	 * Password attempts for the current input; run resets it to zero per input and isSuccess
	 * increments it on every check.
	 */
	protected int countOfTrials = 0;
	protected String atcFilePath;
	
	/**
	 * When true, run skips the prompt about opening more than four decrypted files; nothing in
	 * this class sets it.
	 */
	protected boolean compare;
	/**
	 * Set after a failed attempt while a password file is in use, so the next setPassword call
	 * prompts instead of hashing the same file again.
	 */
	protected boolean failPasswordFile = false;

	public FileDecrypt2 (boolean createSuspended)
	{
		this(createSuspended,new Options(),new ConsoleConfirm());
	}
	
	public FileDecrypt2 (boolean createSuspended,Options options)
	{
		this(createSuspended,options,new ConsoleConfirm());
	}

	public FileDecrypt2 (boolean createSuspended,Options options,Confirm confirm)
	{
		
		// Clears the inherited key buffer to zeros before any password is applied.
		for(int i = 0; i < key.length ; i++)
			key[i] = 0;
		
		this.setOptions(options);
		this.confirm = confirm;
	}


	public static int getTypeLimits() {
		return typeLimits;
	}

	public static void setTypeLimits(int typeLimits) {
		FileDecrypt2.typeLimits = typeLimits;
	}

	public String getAtcFilePath() {
		return atcFilePath;
	}

	public void setAtcFilePath(String atcFilePath) {
		this.atcFilePath = atcFilePath;
	}

	/**
	 * Closes fsIn and nulls it, so repeated calls (after each input, on a bad header and in run's
	 * finally) close the file only once.
	 */
	protected void destroy()
    {
		try
        {
            if(fsIn != null)
            {
                fsIn.close();
                fsIn = null;
            }
        }
        catch( IOException e)
        {
            confirm.showErrorMessage(e.getMessage());
        }
    }

	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	@Override
	public void run()
    {
		complete = false;

		if(!silent)
			System.out.println(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_DECRYPT_START"));
		
		boolean ignoreFileNotExist = false;
		
        try
        {
        	//エンコードファイルを一つずつ処理
        	for(String fname : options.getDecryptFileNames())
        	{
        		atcFilePath = fname;
        		// 試行回数はファイルごと
        		countOfTrials = 0;
        		failPasswordFile = false;
        		File f = new File(atcFilePath);
        		// Once the user has answered "all" for a missing file, every later missing input
        		// is skipped without a prompt.
        		if(!f.exists() && ignoreFileNotExist)
        			continue;

        		if(!f.exists() && !ignoreFileNotExist)
        		{
        			Object[] values = {atcFilePath};
        			String msg =Utility.replacePlaceHolder(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_ERROR_NOT_FILE_EXIST"),values);
        			msg +=  ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_CONTINUE");
        			
        			// Answer codes: 2 skips this file and all later missing ones, 1 skips only
        			// this one, any other value aborts the whole run through the IOException
        			// handler.
        			int result = confirm.confirmYesNoAllCancel(msg,false);
        			
        			if(result == 2)
        			{
        				ignoreFileNotExist = true;
            			continue;
        			}
        			else if(result == 1)
        				continue;
        			else
        				throw new FileNotFoundException(msg);
        		}

        		FileInformation fileInfomation = null;
        		List<String> fileNameList = null;
        		String mode = "rw";	//ファイルオープンモード
                
        		// Opened read-write because isSuccess may overwrite part of the file with the
        		// destruction marker.
        		fsIn = new RandomAccessFile(atcFilePath, mode);

                //パスワード入力
                //パスワードが一致しなければリトライ
                while(true){
                	setPassword();
                	infoTable = new InfoTable(fsIn);
                	infoTable.readFromFile();

                	//マッチトークンが一致しない場合
                	if(false == infoTable.isMatchToken()){
                		destroy();

                		// This marker is what isSuccess writes when the trial limit is reached on
                		// a file flagged for destruction.
                		if(infoTable.isMatchToken("_Atc_Broken_Data"))
                			throw new FileDestroyedException() ;
                		else
                			throw new NotEncryptFileException();
                	}

                	//バージョンが新しすぎるとき
                	int dataVersion = infoTable.getDataVersion();
                	// Versions 106 to 199 are rejected as too new and anything up to 103 as too
                	// old; for example 105 or 200 passes both checks.
                	if(dataVersion > 105 && dataVersion < 200)
                		throw new UpperVersionException() ;

                	//バージョンが古すぎるとき
                	if(dataVersion <= 103)
                		throw new LowerVersionException();

                	// The cipher is rebuilt on every attempt so it uses the key just set, passed
                	// as a copy from getKeyArray.
                	blockCipher = new RijndaelEngine(256);
                	blockCipher.init(false, new KeyParameter(getKeyArray()));

                	//ファイルリストを調べる
                	fileNameList = getFileNameList(fsIn);
                	fileInfomation = new FileInformation(fileNameList);

                	//パスワード一致チェック
                	boolean success = isSuccess(fileNameList);

                	// With a limit of 3, the third failed check makes countOfTrials 3 and throws;
                	// a limit of 0 or less throws on the first failure.
                	if(success)
                		break;
                	else if(infoTable.getTypeLimits() <= countOfTrials )
                	{
                		throw new PasswordException();
                	}

                	fsIn.seek(0);
                	
                	if(options.isUsePasswordFile())
                		failPasswordFile = true;
                	
                }


                //存在する空きスペースを確認
                long driveFreeSize = Utility.getDiskFreeSpace(getSavePath());
                if(fileInfomation.getAllTotalSize() > driveFreeSize)
                    throw new DiskSpaceException(driveFreeSize,fileInfomation.getAllTotalSize());

                // Answer -1 keeps decrypting but no longer opens the files; -2 stops the run, and
                // the finally block still closes fsIn while complete stays false.
                if(options != null && options.isOpenFile() && fileInfomation.getFileListSize() > 4 && !compare)
                {
                	int result = confirm.confirmYesNoCancel("MSG_CONFIRM_OPEN_DECRYPTED_FILES", true);
                	if(result == -1)
                		options.setOpenFile(false);
                	else if(result == -2)
                	{
                		confirm.showMessageByBundle("MSG_PROCESS_CANCELED");
                		return ;
                	}
                }
                
                //本体の復号化
                decrypt(fsIn,fileInfomation);
                //次のファイルを開く前、削除する前に閉じる
                destroy();
                
                
                if(!silent)
                System.out.print(Confirm.resources.getString("MSG_DECRYPT_END"));

                //元ファイル削除
                if(options.isDeleteEncryptoFile())
                {
                    //削除オブジェクト作成
                	FileDeletion deletion = new FileDeletion(options);
                	//削除オブジェクトに対象ファイル設定
                	deletion.setDeleteFile(atcFilePath);
                	if(!silent)
                		confirm.showMessageByBundle("MSG_DELETE_START");
                	
                	deletion.run(listener);
                	
                	if(!silent)
                		confirm.showMessageByBundle("MSG_DELETE_END");
                }
                
        	} //forここまで
        	
        	// Reached only when every input was processed or skipped; any exception leaves
        	// complete false.
        	complete = true;
        }
        catch (IOException e) {
			confirm.showErrorMessage(e.getMessage());
		}
    	catch (InvalidKeyException e) {
		}
        catch (DiskSpaceException e) {
            confirm.showErrorMessage( e.getErrorMessage() );
        }
        catch (ProcessBreakException e)
        {
        }
        catch ( AttachecaseException e)
        {
        	confirm.showErrorMessageByBundle(e.getBundle());
        }
        catch (Exception e) {
        	confirm.showErrorMessageByBundle(e.getMessage());
		}
        finally
        {
        	destroy();
        }
    }

	/**
	 * ファイル名リストの復号化
	 * @param fs 暗号化ファイル
	 * @return ファイル名のリスト
	 * @throws IOException
	 * @throws InvalidKeyException
	 */
	private List<String> getFileNameList(RandomAccessFile fs) throws IOException, InvalidKeyException, FileDestroyedException
	{
		// Header layout: a 32-byte chain block, then encrypted 32-byte blocks until at least
		// getEncryptHeaderSize bytes are read. A size of 40 therefore consumes two blocks (64
		// bytes) plus the chain block.
		List<String> fileNames = new ArrayList<String>();
		int len = 0;
		
		byte[] chainBuffer = new byte[32];
		fs.read(chainBuffer);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while(len < infoTable.getEncryptHeaderSize())
		{
			byte[] sourceBuffer = new byte[32];
			int count = fs.read(sourceBuffer);
			//ヘッダーの途中でファイルが終わっている
			if(count == -1)
				throw new FileDestroyedException();
			len += count;

			// Keeps this block's ciphertext, which becomes the XOR mask for the next block in CBC
			// decryption.
			byte[] tempBuffer = sourceBuffer.clone();
			byte[] outBuffer = new byte[32];
			
			blockCipher.processBlock(sourceBuffer, 0, outBuffer, 0);

            for( int i = 0; i < 32; i++)
            {
                // 暗号プロックの復号と前ブロックとの XOR
            	outBuffer[i] ^= chainBuffer[i];
                // 位置合わせ(チェイニング)
                chainBuffer[i] = tempBuffer[i];
            }
			os.write(outBuffer);
		}
		// Names are decoded as Windows-31J and split on either line-break character; empty pieces
		// are dropped, so a CRLF pair yields no blank entry.
		String fileNamesString = new String(os.toByteArray(),"Windows-31J");
		os.close();
		for( String name : fileNamesString.split("(\n|\r)") )
		{
			if(name.length() == 0)
				continue;
			fileNames.add(name);
		}
		return fileNames;
	}
    
    /**
     * パスワードが一致しているかをチェックします。
     * 
     * @return 一致していればtrue、していなければfalse
     * @throws IOException 
     */
    private boolean isSuccess( List<String> list ) throws IOException
    {
    	// Counted here, so every call, including a successful one, uses up one trial.
    	countOfTrials++;
    	
        boolean success = true;
        
        if(list != null && list.size() > 0){
        	// The first entry only has to contain "AttacheCase" at any position; an empty or null
        	// list always fails.
        	if(list.get(0).indexOf("AttacheCase") != -1){  //AttacheCaseが先頭に来なければいけない
        	}else{
        		success = false;
        	}
        	
        }else{
        	success = false;
        }
        
        //暗号化ファイル破壊の処理
        if(success == false){
        	if(infoTable.isFileDestroy()){
        		if(countOfTrials >= infoTable.getTypeLimits()){
        			// Runs only when the file is flagged for destruction and this failure reached
        			// the trial limit. After the 32 zero bytes are written, seeking back 60 puts
        			// the marker 28 bytes before where the zeros began. The zeros replace the data's
        			// chaining block, so a later decryption cannot inflate the data and reports a
        			// destroyed file.
        			fsIn.write(new byte[32]);
        			fsIn.seekFromCurrent(-60);
        			fsIn.write("_Atc_Broken_Data".getBytes());
        		}
        	}
        }
        
        return success;
    }
    
    /**
     * 保存するディレクトリを取得します。 
     * 保存先の指定がなければエンコードファイルと同じディレクトリ
     * @return
     */
    protected String getSavePath()
    {
    	// The configured decode folder is used only when isDecodeToSameFolder is true and the path
    	// is non-empty. Otherwise the archive's own folder is used, e.g. "/data/a.atc" gives
    	// "/data/". The result always ends with a delimiter so names can be appended directly.
    	String path = (options != null) ? options.getDecodeFolderPath() : null;
    	if(options == null || !options.isDecodeToSameFolder() || path == null || path.length() == 0)
    	{
    		File f = new File(atcFilePath);
        	path = f.getAbsoluteFile().getParent();
    	}
    	
    	return Utility.includeTrailingPathDelimiter(FilenameUtils.normalize(path));
    }

    /**
     * 鍵配列をコピーして取得します
     * @return
     */
    protected byte[] getKeyArray(){
    	// Hands the cipher its own array, so the KeyParameter does not share the key buffer.
    	return Arrays.copyOf(key, key.length);
    }
    
    /**
     * 
     * @param fs
     * @param buffers
     * @return
     * @throws IOException
     */
    protected long inputBuffer(RandomAccessFile fs,Buffers buffers) throws IOException
    {
    	// The running count of bytes consumed, chain block included; when it is returned unchanged
    	// the caller sees the input as exhausted.
    	long size = buffers.getTotalSize();
    	buffers.clearSourceBuffer();

    	// The parameter is only tested for null here; the read below goes through the fsIn field.
    	if(fs == null)	//ソースファイルの復号が完了
    	{
    		//サイズをクリア
    		buffers.setLength(0);
			return size;
    	}
    	
    	// Once all bytes are consumed, every call returns the same size with length 0; decrypt
    	// counts these calls to detect a truncated body.
    	if(size >= buffers.getAllTotalSize())
    	{
    		//サイズをクリア
    		buffers.setLength(0);
    		return size;
    	}

    	byte[] sourceBuffer = buffers.getSourceBuffer();
    	// Reads one 32-byte block into the shared source buffer, which is decrypted in place
    	// below.
    	size += fsIn.read(sourceBuffer);
		byte[] tempBuffer = sourceBuffer.clone();
		byte[] outBuffer = new byte[32];

		blockCipher.processBlock(sourceBuffer, 0, outBuffer, 0);
		
		byte[] chainBuffer = buffers.getChainBuffer();

		for(int i = 0; i < 32; i++)
		{
			sourceBuffer[i] = (byte) (outBuffer[i] ^ chainBuffer[i]);
		}

		// The ciphertext just read becomes the chain for the next block, as in getFileNameList.
		buffers.setChainBuffer(tempBuffer.clone());
		
		//最終ブロックの場合パディング分のサイズ補正
		int length = 32;
		// Padding is checked only when the running size passes allTotalSize. If the last byte is 4
		// and the last four bytes are all 4, length becomes 28. A last byte of zero or less, or
		// any mismatch, keeps all 32 bytes.
		if(size > buffers.getAllTotalSize())
		{
			boolean pkcs = false;
			int paddingNum = sourceBuffer[31];
			for(int i=0;i < paddingNum ;i++)
			{
				if(sourceBuffer[31-i] != paddingNum)
				{
					pkcs = false;
					break;
				}
				pkcs = true;
			}
			
			if(pkcs)
				length = 32 - paddingNum;
		}
		
		buffers.setLength(length);
		buffers.setTotalSize(size);
		
    	return size;
    }
    
    /**
     * ファイルを復号化します。
     * @param fs 暗号化ファイル
     * @param info ファイル情報
     * @throws IOException
     * @throws AttachecaseException
     */
    protected void decrypt(RandomAccessFile fs,FileInformation info) throws IOException, AttachecaseException
    {
		// A false argument makes the Inflater expect a zlib header and checksum around the deflate
		// data.
		Inflater decompresser = new Inflater(false);

		byte[] chainBuffer = new byte[32];
		byte[] sourceBuffer = new byte[32];
		byte[] decompBuffer = new byte[2048];
		byte[] writeBuffer = new byte[1024];
		
		// Bytes from the end of the header to the end of the file, including the chain block read
		// on the next line, so totalSize starts at 32.
		long allTotalSize = fs.length() - fs.getFilePointer();
		long totalSize = fs.read(chainBuffer);
		String saveDirPath = getSavePath();

		//復号化先ディレクトリを作成します。
		makeSaveDir(saveDirPath);

		List<FileAttribute> dirList = new ArrayList<FileAttribute>();
		Buffers buffers = new Buffers(sourceBuffer,chainBuffer,totalSize,allTotalSize);
		// Holds inflated bytes that are not yet written, possibly spanning the end of one file and
		// the start of the next.
		ByteBufferManager expandBuffer = new ByteBufferManager(0x100);
		Iterator<FileAttribute> it = info.getFiles().iterator();
		FileAttribute attr = null;

		//復号ファイル関連
		BufferedOutputStream os = null;
		long writeLength = 0;
		int errorCount = 0;
		String writeFileName = null;
		try{

			// Keeps running while files remain in the list or the current output file is still
			// short of its size.
			while(it.hasNext() || os != null){

				//バッファにxワード読み込み
				totalSize = inputBuffer(fsIn,buffers);
				// Incremented on each pass after the input is used up; any write resets it, and
				// more than 30 such passes with no completed write throw FileDestroyedException.
				if(totalSize == allTotalSize){
					errorCount++;
				}
				//進歩状況を通知
				this.progress = (int) ((totalSize * 100 ) / allTotalSize);
				
				if(listener != null)
				{
					listener.publishProgress(progress);
					if(listener.isCancel())
						throw new ProcessBreakException();
				}

				//バッファに長さがある場合
				if(buffers.getLength() >= 0)
				{
					decompresser.setInput(buffers.getSourceBuffer(),0,buffers.getLength());
					while(!decompresser.finished())
					{
						try
						{
							int count = decompresser.inflate(decompBuffer);
							// Zero means the Inflater needs more input, so the loop waits for the
							// next block.
							if(count == 0)
								break;

							expandBuffer.add(decompBuffer, count);
						}
						catch(DataFormatException e)
						{
							//展開できないデータは破壊されている
							throw new FileDestroyedException();
						}
					}
				}

				//復号ファイル出力ストリームがnullの場合（初回やファイル変わり目）
				if(os == null)
				{
					//ファイル情報を取得
					attr = it.next();
                	this.currentFileName = attr.getFileNameOnly();

                	if(listener != null)
                	listener.publishFileName(Confirm.resources.getString("MSG_DECRYPT_CONTINUE") + currentFileName);	

					//存在する同名ファイル/ディレクトリを確認
    				String fileName = saveDirPath + currentFileName;
    				File f = new File(fileName);
    				// Rejects names from the archive that resolve outside the save directory,
    				// before any overwrite prompt can change the target.
    				if(!isInsideDir(saveDirPath, f)){
    					//暗号化ファイル内のパスが保存先ディレクトリの外を指している場合
    					throw new AttachecaseException();
    				}

    				// Directories are only created; the loop then continues and reads another
    				// block before taking the next entry.
    				if(attr.isDirectory())
    				{

    					//同名のファイル/ディレクトリが存在する場合は確認する。
	    				if(f.exists() && options.isConfirmOverwirte())
	    				{
	    					if(!this.overwirteYesToAll)
	    					{
	    						Object[] values = {currentFileName};
		    					String msg =Utility.replacePlaceHolder(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_OVER_WRITE_SAME_DIR"), values);
		    					
		    					int result = confirm.confirmYesNoAllCancel(msg,false);
		    					// Answer 2 overwrites this and all later items, -1 asks for
		    					// another parent directory, -2 cancels; any other value proceeds
		    					// with the existing name.
		    					switch(result){
		    						case 2:
		    							this.overwirteYesToAll = true;
		    							break;
		    						case -1:
		    							// The new directory replaces saveDirPath for every later
		    							// entry and for the timestamp pass over dirList.
		    							saveDirPath = Utility.includeTrailingPathDelimiter(confirm.inputDirName(f.getParentFile()));
		    							fileName = saveDirPath + currentFileName;
		    							f = new File(fileName);
				    					break;
		    						case -2:
		    							throw new ProcessBreakException();
		    					}
	    					}
	    				}

	    				//同名のディレクトリが存在しても上書き処理なので問題なしと判断
    					//すべての確認が終わったため、全てのディレクトリを作成して次に移る
    					f.mkdirs();
    					//全ファイルの復号終了後、ディレクトリにタイムスタンプと属性をつける
    					//ディレクトリをスタックしておく。
    			    	if(!options.isTimestampNow()){
    			    		dirList.add(attr);
    			    	}

    			    	continue;
    				}
    				
    				if(f.exists() && options.isConfirmOverwirte()){
    					if(!this.overwirteYesToAll){
	    					Object[] values = {currentFileName};
	    					String msg =Utility.replacePlaceHolder(ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_CONFIRM_OVER_WRITE_SAME_FILE"), values);
	    					
	    					int result = confirm.confirmYesNoAllCancel(msg, false);
	    					switch(result){
	    						case 2:
	    							this.overwirteYesToAll = true;
	    							break;
	    						case -1:
	    							//上書き保存禁止の場合
	    							currentFileName = confirm.inputFileName(f);
	    							//絶対パスが含まれている場合
	    							if(new File(currentFileName).isAbsolute())
	    								fileName = currentFileName;
				    				else
				    				{
				    					fileName = saveDirPath + currentFileName;
				    					fileName = FilenameUtils.normalize(fileName);
				    				}

	    					    	break;
	    						case -2:
	    							throw new ProcessBreakException();
	    					}
    					}
    				}
    				if(fileName.indexOf("../") != -1){
    					//暗号化ファイルに「../」等が含まれていた場合のtrap処理。System32フォルダ等に強制的に保存され得る。
    					throw new AttachecaseException();
    				}
    				
    				os = new BufferedOutputStream(new FileOutputStream(fileName));
    				writeFileName = fileName;
    				writeLength = 0;
				}

				// 空のファイルは展開済みのデータがなくても閉じる
				while(!expandBuffer.isFinished() || attr.getFileSize() == 0)
				{
					// Caps each write at what remains of the current file, so bytes of the next
					// file stay in expandBuffer; with a size of 1500 and 1024 written, length
					// becomes 476.
					int length = writeLength + writeBuffer.length < attr.getFileSize() ? writeBuffer.length : (int)(attr.getFileSize() - writeLength);
					length = expandBuffer.read(writeBuffer,length);
					os.write(writeBuffer,0,length);
					writeLength += length;
					if(writeLength >= attr.getFileSize())
					{
						os.close();
						os = null;
						errorCount = 0;
						
	    				//タイムスタンプと属性を付ける
    					File f = new File(writeFileName);
    					if(f.exists())
    					{
    						if(!options.isTimestampNow()){
    							Utility.setFileTimeStamp(writeFileName,attr,false);
    						}
        			 	}
    					
    					Utility.setFileAttribute(writeFileName,attr);
    					
    			    	if(!silent)
    			    	System.out.printf(
                                ResourceBundle.getBundle("org.brivevan.attachecase.resource").getString("MSG_DECRYPT_FILE"),
                                this.currentFileName
                                );
    			    	
                    	// Leaving here makes the next outer pass read another block and then take
                    	// the next entry from the iterator.
                    	break;
					}
					else{
						errorCount = 0;
					}
				}
				
				//一度ファイルに書き込みが行われたことを確認できなかったら
				if(errorCount > 30){
					throw new FileDestroyedException();
				}
			}

			//ディレクトリの編集日と属性をつけ直す。
			for(FileAttribute attribute : dirList)
			{
				String fileName = saveDirPath + attribute.getFileNameOnly();
				Utility.setFileTimeStamp(fileName,attribute,false);
				Utility.setFileAttribute(fileName,attribute);
			}
		}
		catch(IOException e){
			throw e;
		}
		finally{
			// Releases the Inflater's native memory on every exit path; an output file left open
			// by an exception is closed and its close error ignored.
			decompresser.end();
			if(os != null){
				try{os.close();}catch(IOException e2){}
			}
		}
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The separator is
     * appended so that "/out2/x" is not taken as inside "/out", while "/out" itself counts as
     * inside.
     */
    private static boolean isInsideDir(String dirPath, File file) throws IOException
    {
    	String base = new File(dirPath).getCanonicalPath();
    	String target = file.getCanonicalPath();
    	if(target.equals(base))
    		return true;
    	if(!base.endsWith(File.separator))
    		base += File.separator;
    	return target.startsWith(base);
    }

    /**
     * Creates only the last directory level, and its result is ignored; a missing parent makes
     * later file writes fail instead.
     */
    protected void makeSaveDir(String path)
    {
    	File f = new File(path);
    	if(f.exists())
    	    	return;

    	f.mkdir();
    }
    
    private void setPassword() throws IOException, PasswordException
    {
		// Without a required prompt and before any password-file failure, the key comes from the
		// hash of the password file if one is named, else from the option password. The option
		// password is reused on every retry, since only password-file use sets failPasswordFile.
		if(!options.isDecryptPasswordRequired() && !failPasswordFile)
		{
			if(options.isUsePasswordFile() && options.getDecryptPasswordFileName() != null && options.getDecryptPasswordFileName().length() > 0 )
			{
				Digest digest = new Digest();
				ShaEntity shaEntity = digest.getHash(options.getDecryptPasswordFileName());
				setSha(shaEntity);
			}
			else
				setPassword(options.getDecryptPassword());
		}
		else
		{
			File f = new File(this.atcFilePath);
			// A null answer from the prompt, such as a cancel, ends the attempt with
			// PasswordException.
			String password = confirm.inputPassword(f.getName(), 1);
			if(password == null)
				throw new PasswordException();
			setPassword(password);
		}
    }
}

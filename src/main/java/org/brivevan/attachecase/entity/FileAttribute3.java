/*
 * List entry used by FileEncrypt3. A directory has a trailing separator and size 0, times are
 * seconds within the local day, and each file line ends with a checksum. Both timestamp setters
 * share calcTimeStamp, and getAttributeByString writes the line that goes into the encrypted list.
 */
package org.brivevan.attachecase.entity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivevan.attachecase.utility.Digest;
import org.brivevan.attachecase.utility.Utility;

/**
 * .atmファイルの属性行に相当するクラス
 *
 */
public class FileAttribute3 extends FileAttribute {

	public static final String FILE_SEPARATER = File.separatorChar + "";
	
	public FileAttribute3() {
	}

	public FileAttribute3(String s){
		super(s);
	}

	@Override
	public boolean isDirectory(){
		if(fileName.endsWith(FILE_SEPARATER) && fileSize == 0){
			return true;
		}
		return false;
	}
	

	/**
	 * fileName must already be set, because this method appends to it.
	 */
	public void setDirectory() {
		fileSize = 0;
		if (this.fileName.endsWith(FILE_SEPARATER) == false) {
			this.fileName = fileName + FILE_SEPARATER;
		}
	}
	
	@Override
	public void setModifyedTimeStamp(long date){
		double[] dateAndTime = calcTimeStamp(date);
		modifiedDate = (int)dateAndTime[0];
		modifiedTime =  dateAndTime[1];
	}
	
	@Override
	public void setCreateTimeStamp(long date){
		double[] dateAndTime = calcTimeStamp(date);
		createDate = (int)dateAndTime[0];
		createTime =  dateAndTime[1];
	}
	
	/**
	 * 0001/01/01 からの日数と、その日の 0 時からの秒数を求める
	 */
	private double[] calcTimeStamp(long date){
		// Formatting to yyyy/MM/dd and parsing back gives local midnight in the default zone. time
		// is the seconds since then, so 13:30:15.5 gives 48615.5. The day count is measured from
		// Utility.get00010101Time(). On any exception both values stay 0.
		Date d = new Date(date);
		double[] dateAndTime = {0 , 0};
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			String dayOnlyStr =  df.format(d);
			Date dayOnly = df.parse(dayOnlyStr);
			double time =  (date - dayOnly.getTime()) / 1000.0;
			double day = (dayOnly.getTime() / Utility.ONEDATE)
						- (Utility.get00010101Time() / Utility.ONEDATE) - 1;
			dateAndTime[0] = day;
			dateAndTime[1] = time;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateAndTime;
	}

	
	@Override
	public String getAttributeByString(){
		final char SEPARATOR = File.separatorChar;
		
		StringBuilder sb = new StringBuilder();
		sb.append(index);
		sb.append(':');
		
		// f keeps the platform separators, so isAbsolute is judged before the conversion.
		String name = getFileNameOnly();
		
		File f = new File(name);
		
		// windows / mac 対策
		name = name.replace(SEPARATOR, '\\');
		if(base != null){
			base = base.replace(SEPARATOR, '\\');
		}
		
		// 文字列比較して、baseと長い名前別のところなら短い名前つける
		if(base != null){
			String baseWithOutDrive = "";
			// windows ではドライブレターを削除
			if(Utility.isWindows() && base.indexOf(':') != -1){
				baseWithOutDrive = base.substring(base.indexOf(':') + 1);
			}
			else{
				baseWithOutDrive = base;
			}
			if(name.startsWith(baseWithOutDrive)){
				name = name.substring(baseWithOutDrive.length());
			}
		}
		if(f.isAbsolute()){	// 絶対パスだったら
			if(Utility.isWindows()){	// OS 端末対策
				int pos = name.indexOf('\\', 0);
				while(name.charAt(pos + 1) == '\\'){
					pos = name.indexOf('\\', pos + 1);
				}
				name = name.substring(pos + 1);
			}
			else{	// windows 以外では先頭の / (ここでは \ に置き換え済み)だけ除く
				// Drops a single leading backslash.
				name = name.substring(name.startsWith("\\") ? 1 : 0);
			}
		}
		else if(name.startsWith("..\\")){
			name = name.substring(3);
		}
		else if(name.startsWith(".\\")){
			name = name.substring(2);
		}

		sb.append(name);
		// A directory writes size 0 and attribute 0x30 and ends after the created time, with no
		// checksum.
		if(isDirectory()){
			sb.append("\t0\t");
		}else{
			sb.append('\t');
			sb.append(fileSize);
			sb.append('\t');
		}
		sb.append(isDirectory() ? 0x30 : attribute & 0x20);	// ディレクトリは 0x30
		sb.append('\t');
		sb.append((int)modifiedDate);
		sb.append('\t');
		sb.append(modifiedTime);
		sb.append('\t');
		sb.append((int)createDate);
		sb.append('\t');
		sb.append(createTime);
		if(isDirectory()){
			return sb.toString();
		}
		sb.append('\t');
		// A file ends with Digest.getSha256ByString(fileName), which is also stored in checksum.
		Digest digest = new Digest();
		checksum = digest.getSha256ByString(fileName);
		sb.append(checksum);
		return sb.toString();
	}

}

/*
 * Holds one entry of an archive's file list and converts it to and from a tab-separated line. The
 * string constructor parses a stored line, while the setters and timestamp methods fill an entry
 * from the file system. getAttributeByString writes the entry out with its path made relative to
 * base and with backslash separators. A file size of -1 marks a directory.
 */
package org.brivevan.attachecase.entity;

import java.io.File;
import java.util.TimeZone;

import org.brivevan.attachecase.utility.Utility;

/**
 * .atmファイルの属性行に相当するクラス
 *
 */
public class FileAttribute {
	protected String fileName;
	protected int attribute;
	protected double modifiedDate;
	protected double modifiedTime;
	protected double createDate;
	protected double createTime;
	protected long fileSize;
	protected int index;
	/**
	 * Prefix written before the index unless the name already starts with Fn_ or U_.
	 */
	protected String suffix = "Fn_";
	/**
	 * Directory prefix removed from names on output; getAttributeByString rewrites this field in
	 * place.
	 */
	protected String base;
	protected String checksum = "";
	
	public FileAttribute(){}
	/**
	 * Fields in order are name, size, attribute, modified date and time, created date and time,
	 * and an optional checksum. With fewer than 7 fields nothing is set and fileName stays null. A
	 * number that fails to parse becomes -1, so a bad size marks the entry as a directory.
	 */
	public FileAttribute(String s){
		String[] elements = s.split("\t");
		if(elements.length < 7)	// なにもセットせず返す
			return;
		int i = 0;
		setFileName(elements[i++]);
		fileSize = (long) parseDouble(elements[i++]);	// 2GB を超えるサイズも読む
		attribute = parseInt(elements[i++]);
		modifiedDate = parseDouble(elements[i++]);
		modifiedTime = parseDouble(elements[i++]);
		createDate = parseDouble(elements[i++]);
		createTime = parseDouble(elements[i++]);
		if(elements.length > 7){
			checksum =  elements[i++];
		}
	}
	
	protected int parseInt(String s){
		int value = 0;
		try{
			value = Integer.parseInt(s);
		}catch(NumberFormatException e){
			value = -1;
		}
		return value;
	}

	protected double parseDouble(String s){
		double value = 0;
		try{
			value = Double.parseDouble(s);
		}catch(NumberFormatException e){
			value = -1;
		}
		return value;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Drops everything through the first ':', so "3:docs/a.txt" gives "docs/a.txt", and then
	 * strips leading ./ and ../. A name ending in ':' gives "".
	 */
	public String getFileNameOnly() {
		int pos = fileName.indexOf(':');
		if(pos == -1){
			return rejectPathTraversal(fileName);
		}
		else if(pos == fileName.length() - 1){	// 末尾にある場合
			return "";
		}
		return rejectPathTraversal(fileName.substring(pos + 1));
	}
	
	/**
	 * .atm からフルパスを取得する際に、区切りストリングが\のままなので、これをOS対応の区切り文字に変換する
	 * windows ↔ mac でのファイル受け渡し
	 */
	public void setFileName(String fileName) {
		fileName = fileName.replace('\\', File.separatorChar);
		this.fileName = fileName;
	}
	public int getAttribute() {
		return attribute;
	}
	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}
	public double getModifiedDate() {
		return modifiedDate;
	}
	public void setModifiedDate(double modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public double getModifiedTime() {
		return modifiedTime;
	}
	public void setModifiedTime(double modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	public double getCreateDate() {
		return createDate;
	}
	public void setCreateDate(double createDate) {
		this.createDate = createDate;
	}
	public double getCreateTime() {
		return createTime;
	}
	public void setCreateTime(double createTime) {
		this.createTime = createTime;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isDirectory(){
		if(fileSize == -1){
			return true;
		}
		return false;
	}
public boolean isFolder(){
	return isDirectory();
}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
	
	/**
	 * Moves date back by one Utility.ONEDATE plus the zone's raw offset, which ignores daylight
	 * saving. It then splits the distance from Utility.ATC_OFFSET into whole ONEDATE units and a
	 * remainder.
	 */
	public void setModifyedTimeStamp(long date){
		// 前日補正とタイムゾーン補正
		TimeZone tz = TimeZone.getDefault();
		date -= Utility.ONEDATE + tz.getRawOffset();
		modifiedDate = (int)((date - Utility.ATC_OFFSET)/ Utility.ONEDATE);
		modifiedTime = (int)((date - Utility.ATC_OFFSET) % Utility.ONEDATE);
		
	}

	public void setCreateTimeStamp(long date){
		// 前日補正とタイムゾーン補正
		TimeZone tz = TimeZone.getDefault();
		date -=  Utility.ONEDATE + tz.getRawOffset();
		createDate = (int)((date - Utility.ATC_OFFSET)/ Utility.ONEDATE);
		createTime = (int)((date - Utility.ATC_OFFSET) % Utility.ONEDATE);
	}

	/**
	 * Builds "prefix index:name" followed by tab-separated size, attribute and four truncated
	 * date/time values, ending with a tab. A directory gets a trailing backslash, "*" as its size
	 * and 0x10 as its attribute; a file keeps only bit 0x20 of its attribute.
	 */
	public String getAttributeByString(){
		final char SEPARATOR = File.separatorChar;
		
		StringBuilder sb = new StringBuilder();
		
		if(fileName.startsWith("Fn_") == false && fileName.startsWith("U_") == false
				&& suffix != null){
			sb.append(suffix);
		}
		sb.append(index);
		sb.append(':');
		
		String name = rejectPathTraversal(getFileNameOnly());
		// windows / mac 対策
		if(Utility.isWindows() == false){
			name = name.replace(SEPARATOR, '\\');
			if(base != null){
				base = base.replace(SEPARATOR, '\\');
			}
		}
		
		// f is built before base stripping, so isAbsolute judges the full name.
		File f = new File(name);
		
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
		// Skips past the first run of backslashes; for example, \\srv\d\a becomes srv\d\a.
		if(f.isAbsolute()){	// 絶対パスだったら
			if(Utility.isWindows()){	// OS 端末対策
				int pos = name.indexOf('\\', 0);
				while(name.charAt(pos + 1) == '\\'){
					pos = name.indexOf('\\', pos + 1);
				}
				name = name.substring(pos + 1);
			}
			else{	// windows 以外では最初の / だけ除く
				name = name.substring(name.indexOf('/') + 1);
			}
		}else if(name.startsWith("..\\")){
			name = name.substring(3);
		}else if(name.startsWith(".\\")){
			name = name.substring(2);
		}

		sb.append(name);
		if(isDirectory()){
			sb.append("\\\t*\t");
		}else{
			sb.append('\t');
			sb.append(fileSize);
			sb.append('\t');
		}
		sb.append(isDirectory() ? 0x10 : attribute & 0x20);
		sb.append('\t');
		sb.append((int)modifiedDate);
		sb.append('\t');
		sb.append((int)modifiedTime);
		sb.append('\t');
		sb.append((int)createDate);
		sb.append('\t');
		sb.append((int)createTime);
		sb.append('\t');
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return getAttributeByString();
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getChecksum() {
		return checksum;
	}
	
	/**
	 * Removes leading ../ and ./ repeatedly, so ../.././x becomes x; only the forward-slash forms
	 * match.
	 */
	protected String rejectPathTraversal(String path){
		while(path.startsWith("../") || path.startsWith("./")){
			if(path.startsWith("../")){
				path = path.substring("../".length());
			}else if(path.startsWith("./")){
				path = path.substring("./".length());
			}
		}
		return path;
	}
}

/*
 * Holds the parsed file list of an archive header: a header line, a creation-date text and
 * FileAttribute entries built from text lines. The list constructor fills all three from one
 * sequence of lines, preferring lines prefixed "Fn_" and falling back to "U_" lines only when none
 * exist. The date and total-size getters derive their values from these fields on each call.
 */
package org.brivevan.attachecase.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileInformation {
	protected String header;
	protected String atcFileCreateDateString;
	protected List <FileAttribute> files;
	/**
	 * Set only through setSize and not kept in step with files; getFileListSize counts the entries
	 * instead.
	 */
	protected int size = 0;

	public FileInformation() {
		header = null;
		atcFileCreateDateString = null;
		files = new ArrayList <FileAttribute>();
	}

	/**
	 * Index 0 is the header, index 1 the creation-date text, and file lines start at index 2. Any
	 * exception is swallowed, so a short list keeps only the fields assigned before it failed,
	 * and an empty file list.
	 */
	public FileInformation(List <String> list) {
		files = new ArrayList <FileAttribute>();
		try {
			header = list.get(0);
			atcFileCreateDateString = list.get(1);

			for (int i = 2; i < list.size(); i++) {
				String str = list.get(i);
				if (str.startsWith("Fn_")) {
					FileAttribute attr = new FileAttribute(str);
					files.add(attr);
				}
			}

			// The "U_" lines are used only when no "Fn_" line was found, so a list holding both
			// yields only the "Fn_" entries.
			if (files.size() == 0) {
				for (int i = 2; i < list.size(); i++) {
					String str = list.get(i);
					if (str.startsWith("U_")) {
						// Encodes the line to Windows-31J bytes and decodes them again with the
						// platform default charset before parsing it.
						str = new String(str.getBytes("Windows-31J"));
						FileAttribute attr = new FileAttribute(str);
						files.add(attr);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getAtcFileCreateDateString() {
		return atcFileCreateDateString;
	}

	public void setAtcFileCreateDateString(String atcFileCreateDateString) {
		this.atcFileCreateDateString = atcFileCreateDateString;
	}

	public List <FileAttribute> getFiles() {
		return files;
	}

	public void setFiles(List <FileAttribute> files) {
		this.files = files;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getFileListSize() {
		return files.size();
	}

	public long getAtcFileCreateDate() {
		long timestamp = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Takes the text after the first ':'; with no colon, indexOf gives -1 and the whole string
		// is parsed. An unparsable date leaves the result 0.
		String dateString =
				atcFileCreateDateString.substring(atcFileCreateDateString.indexOf(':') + 1);
		try {
			Date date = df.parse(dateString);
			timestamp = date.getTime();
		} catch (ParseException e) {
		}
		return timestamp;
	}

	public long getAllTotalSize() {
		long size = 0;
		for (FileAttribute attr: files) {
			// Entries reporting -1 have no known size and are left out of the sum.
			if (attr.getFileSize() != -1) {
				size += attr.getFileSize();

			}
		}
		return size;
	}
}

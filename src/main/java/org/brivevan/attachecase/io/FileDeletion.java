/*
 * Collects paths and deletes them in the reverse of the order they were added, reporting each name
 * to an optional listener.
 */
package org.brivevan.attachecase.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.ProgressListener;
import org.brivevan.attachecase.entity.FileAttribute;

/**
 * 元ファイルや暗号化ファイルの削除
 */
public class FileDeletion {
	private List<String> fileNames = new ArrayList<String>();

	public FileDeletion(Options options) {
	}

	public void setFileListByAttribute(List<FileAttribute> list) {
		for (FileAttribute attr : list) {
			fileNames.add(attr.getFileNameOnly());
		}
	}

	public void setDeleteFile(String fileName) {
		fileNames.add(fileName);
	}

	/**
	 * The list is not cleared, so a second run tries the same names again.
	 */
	public void run(ProgressListener listener) {
		// フォルダの中身から先に消すため逆順
		for (int i = fileNames.size() - 1; i >= 0; i--) {
			if (listener != null) {
				listener.publishFileName(fileNames.get(i));
			}
			// File.delete fails quietly on a non-empty folder and its result is ignored, so a
			// folder must be added before its contents for the reverse pass to empty it first.
			new File(fileNames.get(i)).delete();
		}
	}
}

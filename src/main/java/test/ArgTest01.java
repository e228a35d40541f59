/*
 * Prints the absolute path of the first argument's file in the same folder, with its extension
 * replaced by .atc.
 */
package test;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ArgTest01 {
	public static void main(String[] args) {
		// 引数を取得してファイル名を表示するだけ
		File f = new File(args[0]);
		f = new File(f.getParentFile(),
				FilenameUtils.getBaseName(f.getAbsolutePath())+".atc");
		System.out.println(f.getAbsolutePath());
	}
}

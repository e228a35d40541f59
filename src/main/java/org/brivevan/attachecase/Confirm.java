package org.brivevan.attachecase;

import java.io.File;
import java.util.ResourceBundle;

/**
 * 利用者への表示と確認。
 * 確認の答えは 2:すべてはい 1:はい -1:いいえ -2:取消
 */
public abstract class Confirm {
	/**
	 * Loaded once when the class is first used and shared by every subclass and by
	 * DiskSpaceException.
	 */
	public static ResourceBundle resources = ResourceBundle.getBundle("org.brivevan.attachecase.resource");

	public abstract void showErrorMessage(String message);

	/** key がバンドルにない場合は、その文字列をそのまま表示する */
	public abstract void showErrorMessageByBundle(String key);

	public abstract void showMessageByBundle(String key);

	/** isBundle が true なら message はバンドルのキー */
	public abstract int confirmYesNo(String message, boolean isBundle);

	public abstract int confirmYesNoCancel(String message, boolean isBundle);

	/**
	 * Only this variant offers 2, yes to all.
	 */
	public abstract int confirmYesNoAllCancel(String message, boolean isBundle);

	/** 取消の場合は null */
	public abstract String inputFileName(File file);

	public abstract String inputDirName(File dir);

	/**
	 * @param fileName 対象のファイル名
	 * @param count 入力させる回数。2 なら確認のためもう一度入力させる
	 * @return 入力されなかった場合は null
	 */
	public abstract String inputPassword(String fileName, int count);
}

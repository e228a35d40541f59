/*
 * Each confirm method returns the one preset answer, 1 unless a test changes it, and passwords
 * come from a queue that yields null once empty, which workers see as no input.
 */
package org.brivevan.attachecase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * テスト用の確認。決まった答えを返し、表示したメッセージを記録する
 */
public class TestConfirm extends Confirm {
	public final LinkedList<String> passwords = new LinkedList<String>();
	public final List<String> messages = new ArrayList<String>();
	public int answer = 1;
	public String fileName;

	@Override
	public void showErrorMessage(String message) {
		messages.add(message);
	}

	@Override
	public void showErrorMessageByBundle(String key) {
		// Stores the key itself, not the bundle text, so tests compare keys.
		messages.add(key);
	}

	/**
	 * Plain messages are dropped, so messages holds only errors.
	 */
	@Override
	public void showMessageByBundle(String key) {
	}

	@Override
	public int confirmYesNo(String message, boolean isBundle) {
		return answer;
	}

	@Override
	public int confirmYesNoCancel(String message, boolean isBundle) {
		return answer;
	}

	@Override
	public int confirmYesNoAllCancel(String message, boolean isBundle) {
		return answer;
	}

	@Override
	public String inputFileName(File file) {
		return fileName;
	}

	@Override
	public String inputDirName(File dir) {
		// Null, so any folder-name question is answered with cancel.
		return null;
	}

	@Override
	public String inputPassword(String fileName, int count) {
		return passwords.poll();
	}
}

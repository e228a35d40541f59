/*
 * Implements the user dialog and progress output on a text console. Messages go to standard output
 * or standard error, and every answer is one line read from standard input through the private
 * input method, which prints the prompt without a line break and flushes it first. The three
 * confirm methods share ask, which repeats the prompt until it gets a valid choice and turns end
 * of input into a fallback code. Passwords go through readPassword, which hides typing only when a
 * console device is attached. The same object is also the ProgressListener, printing file names
 * and progress in 10 percent steps.
 */
package org.brivevan.attachecase;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.brivevan.attachecase.utility.Utility;

/**
 * コンソールでの表示と確認。標準入力から1行ずつ答えを読む
 */
public class ConsoleConfirm extends Confirm implements ProgressListener {
	/** すべてのインスタンスで共有する標準入力 */
	private static final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Starts at -10 so that -10 / 10 = -1 differs from the decade of any first value from 0 to 9,
	 * and the first progress call always prints.
	 */
	private int lastProgress = -10;

	@Override
	public void showErrorMessage(String message) {
		// A null message falls back to the bundle text for MSG_ERROR.
		System.err.println(message != null ? message : resources.getString("MSG_ERROR"));
	}

	@Override
	public void showErrorMessageByBundle(String key) {
		showErrorMessage(key != null && resources.containsKey(key) ? resources.getString(key) : key);
	}

	@Override
	public void showMessageByBundle(String key) {
		System.out.println(resources.getString(key));
	}

	@Override
	public int confirmYesNo(String message, boolean isBundle) {
		return ask(message, isBundle, "y/n", -1);
	}

	@Override
	public int confirmYesNoCancel(String message, boolean isBundle) {
		return ask(message, isBundle, "y/n/c", -2);
	}

	@Override
	public int confirmYesNoAllCancel(String message, boolean isBundle) {
		return ask(message, isBundle, "y/a/n/c", -2);
	}

	/**
	 * 選択肢のどれかが入力されるまで聞く。入力が終わったら atEnd を返す
	 */
	private int ask(String message, boolean isBundle, String choices, int atEnd) {
		String text = isBundle ? resources.getString(message) : message;
		for (;;) {
			String answer = input(text + " [" + choices + "] ");
			// End of input or a read error returns atEnd: -1 (no) for yes/no questions and -2
			// (cancel) where cancel is offered, so a closed standard input cannot loop forever.
			if (answer == null) {
				return atEnd;
			}
			answer = answer.trim().toLowerCase();
			// Only a single character found in choices ends the loop; an empty line or a word such
			// as yes is asked again. Example: " Y " is trimmed and lowered to y and returns 1.
			if (answer.length() == 1 && choices.contains(answer)) {
				switch (answer) {
				case "a":
					return 2;
				case "y":
					return 1;
				case "n":
					return -1;
				default:
					return -2;
				}
			}
		}
	}

	@Override
	public String inputFileName(File file) {
		return inputName("MSG_INPUT_FILE_NAME", file);
	}

	@Override
	public String inputDirName(File dir) {
		return inputName("MSG_INPUT_DIR_NAME", dir);
	}

	private String inputName(String key, File file) {
		Object[] values = {file};
		String name = input(Utility.replacePlaceHolder(resources.getString(key), values));
		// A blank or whitespace-only line counts as cancel and gives null; otherwise the trimmed
		// name is returned.
		return name == null || name.trim().length() == 0 ? null : name.trim();
	}

	@Override
	public String inputPassword(String fileName, int count) {
		Object[] values = {fileName};
		String password = readPassword(Utility.replacePlaceHolder(resources.getString("MSG_INPUT_PASSWORD"), values));
		// 2回目は確認のための入力
		if (password != null && count > 1
				&& !password.equals(readPassword(resources.getString("MSG_INPUT_PASSWORD_AGAIN")))) {
			// The mismatch is reported here and null is returned, so the caller handles it like a
			// missing password.
			showErrorMessageByBundle("MSG_ERROR_PASSWORD_MISMATCH");
			return null;
		}
		return password;
	}

	private String readPassword(String prompt) {
		Console console = System.console();
		// Without a console device, such as when input is piped, the password is read as a visible
		// line from the shared reader.
		if (console == null) {
			return input(prompt);
		}
		// The prompt is passed as the argument to %s so that a percent sign in a file name is not
		// read as a format code.
		char[] chars = console.readPassword("%s", prompt);
		return chars == null ? null : new String(chars);
	}

	private String input(String prompt) {
		System.out.print(prompt);
		System.out.flush();
		try {
			return reader.readLine();
		} catch (IOException e) {
			// A read error is handled like end of input.
			return null;
		}
	}

	@Override
	public void publishFileName(String fileName) {
		System.out.println(fileName);
	}

	@Override
	public void publishProgress(int progress) {
		// 10% ごとに表示する
		if (progress / 10 != lastProgress / 10) {
			System.out.println(progress + "%");
		}
		// Stored on every call, so a drop to a lower decade, e.g. 95 then 40, also prints.
		lastProgress = progress;
	}

	@Override
	public boolean isCancel() {
		// Console runs cannot be cancelled, so processing goes on.
		return false;
	}
}

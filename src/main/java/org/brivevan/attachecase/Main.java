/*
 * Parses the command line, checks that every named path exists, then either encrypts all paths in
 * one FileEncrypt or FileEncrypt3 run or splits them for decryption between FileDecrypt2 and
 * FileDecrypt3 by the data version each file reports. One Options instance, loaded from
 * options.properties in the working directory, carries file names and password settings to the
 * workers, and one ConsoleConfirm serves as both dialog and progress listener. run returns the
 * exit code that main hands to System.exit.
 */
package org.brivevan.attachecase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brivevan.attachecase.encrypt.FileDecrypt2;
import org.brivevan.attachecase.encrypt.FileDecrypt3;
import org.brivevan.attachecase.encrypt.FileEncrypt;
import org.brivevan.attachecase.encrypt.FileEncrypt3;
import org.brivevan.attachecase.entity.InfoTable;
import org.brivevan.attachecase.io.RandomAccessFile;
import org.brivevan.attachecase.utility.Digest;
import org.brivevan.attachecase.utility.Utility;

/**
 * コンソールからの起動
 * java -jar security.jar [-d] [-3] [-p PASSWORD | -k PASSWORD_FILE] FILE...
 */
public class Main {

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * @return 0: 完了 1: 失敗
	 */
	public static int run(String[] args) {
		Options options = new Options();
		ConsoleConfirm console = new ConsoleConfirm();
		boolean decrypt = false;
		boolean version3 = false;
		String password = null;
		List<String> files = new ArrayList<String>();
		// -p and -k take the next argument only when one exists; a trailing -p is kept as a file
		// name instead. Any other argument, including an unknown option, is a file name.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-d")) {
				decrypt = true;
			} else if (args[i].equals("-3")) {
				version3 = true;
			} else if (args[i].equals("-p") && i + 1 < args.length) {
				password = args[++i];
			} else if (args[i].equals("-k") && i + 1 < args.length) {
				options.setDecryptPasswordFileName(args[++i]);
			} else {
				files.add(args[i]);
			}
		}
		if (files.isEmpty()) {
			System.err.println(Confirm.resources.getString("MSG_USAGE"));
			return 1;
		}
		for (String file : files) {
			// A single missing path stops the run with exit code 1 before any work starts.
			if (!new File(file).exists()) {
				Object[] values = {file};
				console.showErrorMessage(Utility.replacePlaceHolder(Confirm.resources.getString("MSG_ERROR_NOT_FILE_EXIST"), values));
				return 1;
			}
		}
		if (decrypt) {
			return decrypt(files, password, options, console) ? 0 : 1;
		}

		// Encryption handles all paths in one run; -3 picks the version 3 writer.
		FileEncrypt encrypt = version3 ? new FileEncrypt3(false, options, console) : new FileEncrypt(false, options, console);
		options.setEncryptFileNames(files);
		// A password file given with -k takes precedence over -p: its SHA-1 hash and first bytes
		// become the key.
		if (options.isUsePasswordFile()) {
			try {
				encrypt.setSha(new Digest().getHash(options.getDecryptPasswordFileName()));
			} catch (IOException e) {
				console.showErrorMessage(e.getMessage());
				return 1;
			}
		} else {
			if (password == null) {
				// Asked twice so a typo is caught; the first file name is shown in the prompt.
				password = console.inputPassword(files.get(0), 2);
			}
			if (password == null) {
				console.showErrorMessageByBundle("MSG_ERROR_PASSWORD");
				return 1;
			}
			encrypt.setPassword(password);
		}
		encrypt.run(console);
		return encrypt.isComplete() ? 0 : 1;
	}

	/**
	 * ver3 のファイルは FileDecrypt3、それ以外は FileDecrypt2 で復号する
	 */
	private static boolean decrypt(List<String> files, String password, Options options, ConsoleConfirm console) {
		// A -p password is used for every file without asking; with neither -p nor -k the workers
		// prompt per file; with -k they build the key from the password file.
		if (password != null) {
			options.setDecryptPassword(password);
		} else if (!options.isUsePasswordFile()) {
			// 間違えたら回数の上限まで聞き直す
			options.setDecryptPasswordRequired(true);
		}
		List<String> version2Files = new ArrayList<String>();
		List<String> version3Files = new ArrayList<String>();
		for (String file : files) {
			(isVersion3(file) ? version3Files : version2Files).add(file);
		}
		// Version 2 files run first, then version 3; the second group still runs if the first
		// failed, and the result is true only if every group that ran completed.
		boolean complete = true;
		if (!version2Files.isEmpty()) {
			// Options is shared, so its file list is replaced before each worker is created.
			options.setDecryptFileNames(version2Files);
			FileDecrypt2 decrypt = new FileDecrypt2(false, options, console);
			decrypt.run(console);
			complete = decrypt.isComplete();
		}
		if (!version3Files.isEmpty()) {
			options.setDecryptFileNames(version3Files);
			FileDecrypt3 decrypt = new FileDecrypt3(false, options, console);
			decrypt.run(console);
			complete = complete && decrypt.isComplete();
		}
		return complete;
	}

	/** FileDecrypt3 が扱うデータバージョンか。読めないファイルは FileDecrypt2 がエラーにする */
	private static boolean isVersion3(String file) {
		try (RandomAccessFile fs = new RandomAccessFile(file, "r")) {
			InfoTable infoTable = new InfoTable(fs);
			infoTable.readFromFile();
			// Versions 106 through 200 inclusive go to FileDecrypt3; a file reporting 105 or 201
			// goes to FileDecrypt2.
			return infoTable.getDataVersion() >= 106 && infoTable.getDataVersion() <= 200;
		} catch (Exception e) {
			return false;
		}
	}
}

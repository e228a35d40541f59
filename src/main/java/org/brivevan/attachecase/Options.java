/*
 * Holds the settings for one encryption or decryption run. Values that may come from a properties
 * file are read once in the constructor, with the field initializers as defaults; the file lists,
 * decryption password, password-required flag, password file and openFile are set only through
 * setters. Main and the tests hand one instance to the worker objects, so a setter called between
 * runs changes what the next worker sees.
 */
package org.brivevan.attachecase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 設定。作業ディレクトリの options.properties があれば読み込む
 */
public class Options {
	/**
	 * Resolved against the working directory by the no-argument constructor, so the settings
	 * depend on where the program is started.
	 */
	public static final String FILE_NAME = "options.properties";

	// 暗号化
	private List<String> encryptFileNames = new ArrayList<String>();
	private boolean allFilePacked = false;
	private boolean keepTimestamp = false;
	private boolean deleteOriginalFile = false;
	private int compressRate = 6;
	private boolean confirmOverwirte = true;
	private boolean includeExtension = false;
	private boolean camouflageExtention = false;
	private String extensionString = ".dat";
	private boolean encodeToSameFolder = false;
	private String encodeFolderPath = "";
	private int maxMistake = 3;
	private boolean fileBrakeOption = false;
	private boolean includeHidden = false;

	// 復号
	private List<String> decryptFileNames = new ArrayList<String>();
	private String decryptPassword = null;
	/**
	 * Set by Main when neither -p nor -k is given, so workers prompt for the password.
	 */
	private boolean decryptPasswordRequired = false;
	/**
	 * Becomes true only through setDecryptPasswordFileName and has no way back to false in this
	 * class.
	 */
	private boolean usePasswordFile = false;
	private String decryptPasswordFileName = null;
	private boolean timestampNow = false;
	private boolean openFile = false;
	private boolean deleteEncryptoFile = false;
	private boolean decodeToSameFolder = false;
	private String decodeFolderPath = "";

	public Options() {
		this(new File(FILE_NAME));
	}

	/**
	 * 指定した設定ファイルを読み込む。なければ既定値
	 */
	public Options(File file) {
		// A missing file leaves every field at its initializer value.
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		// Read as UTF-8 through a Reader, so non-ASCII folder paths load as written;
		// Properties.load from an InputStream would assume ISO 8859-1.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(reader);
			allFilePacked = flag(p, "allFilePacked", allFilePacked);
			keepTimestamp = flag(p, "keepTimestamp", keepTimestamp);
			deleteOriginalFile = flag(p, "deleteOriginalFile", deleteOriginalFile);
			// A non-numeric compressRate throws here and skips every assignment after it: keys
			// read before it keep their loaded values, later keys keep their defaults. maxMistake
			// behaves the same way.
			compressRate = Integer.parseInt(p.getProperty("compressRate", "" + compressRate).trim());
			confirmOverwirte = flag(p, "confirmOverwirte", confirmOverwirte);
			includeExtension = flag(p, "includeExtension", includeExtension);
			camouflageExtention = flag(p, "camouflageExtention", camouflageExtention);
			// Values are trimmed, so trailing spaces in the file are ignored; a key present with
			// an empty value gives an empty string rather than the default.
			extensionString = p.getProperty("extensionString", extensionString).trim();
			encodeToSameFolder = flag(p, "encodeToSameFolder", encodeToSameFolder);
			encodeFolderPath = p.getProperty("encodeFolderPath", encodeFolderPath).trim();
			maxMistake = Integer.parseInt(p.getProperty("maxMistake", "" + maxMistake).trim());
			fileBrakeOption = flag(p, "fileBrakeOption", fileBrakeOption);
			includeHidden = flag(p, "includeHidden", includeHidden);
			timestampNow = flag(p, "timestampNow", timestampNow);
			deleteEncryptoFile = flag(p, "deleteEncryptoFile", deleteEncryptoFile);
			decodeToSameFolder = flag(p, "decodeToSameFolder", decodeToSameFolder);
			decodeFolderPath = p.getProperty("decodeFolderPath", decodeFolderPath).trim();
		} catch (Exception e) {
			// 読めなかった設定は既定値のまま
			e.printStackTrace();
		}
	}

	/**
	 * Boolean.parseBoolean accepts only true in any letter case, so yes or 1 read as false; an
	 * absent key returns the current value.
	 */
	private static boolean flag(Properties p, String name, boolean value) {
		return Boolean.parseBoolean(p.getProperty(name, "" + value).trim());
	}

	public List<String> getEncryptFileNames() {
		return encryptFileNames;
	}

	public void setEncryptFileNames(List<String> encryptFileNames) {
		// Keeps the given list itself, not a copy.
		this.encryptFileNames = encryptFileNames;
	}

	public boolean isAllFilePacked() {
		return allFilePacked;
	}

	public boolean isKeepTimestamp() {
		return keepTimestamp;
	}

	public boolean isDeleteOriginalFile() {
		return deleteOriginalFile;
	}

	public int getCompressRate() {
		return compressRate;
	}

	public boolean isConfirmOverwirte() {
		return confirmOverwirte;
	}

	public boolean isIncludeExtension() {
		return includeExtension;
	}

	public boolean isCamouflageExtention() {
		return camouflageExtention;
	}

	public String getExtensionString() {
		return extensionString;
	}

	public boolean isEncodeToSameFolder() {
		return encodeToSameFolder;
	}

	public String getEncodeFolderPath() {
		return encodeFolderPath;
	}

	public int getMaxMistake() {
		return maxMistake;
	}

	public boolean isFileBrakeOption() {
		return fileBrakeOption;
	}

	public boolean isIncludeHidden() {
		return includeHidden;
	}

	public List<String> getDecryptFileNames() {
		return decryptFileNames;
	}

	public void setDecryptFileNames(List<String> decryptFileNames) {
		this.decryptFileNames = decryptFileNames;
	}

	public void setDecryptFilenames(String decryptFileName) {
		// Arrays.asList gives a fixed-size list holding one name.
		setDecryptFileNames(Arrays.asList(decryptFileName));
	}

	public String getDecryptPassword() {
		return decryptPassword;
	}

	public void setDecryptPassword(String decryptPassword) {
		this.decryptPassword = decryptPassword;
	}

	public boolean isDecryptPasswordRequired() {
		return decryptPasswordRequired;
	}

	public void setDecryptPasswordRequired(boolean decryptPasswordRequired) {
		this.decryptPasswordRequired = decryptPasswordRequired;
	}

	public boolean isUsePasswordFile() {
		return usePasswordFile;
	}

	public String getDecryptPasswordFileName() {
		return decryptPasswordFileName;
	}

	/** パスワードファイルを指定すると、パスワードはそのファイルから作る */
	public void setDecryptPasswordFileName(String decryptPasswordFileName) {
		// Switches usePasswordFile on, even when the name is null.
		this.decryptPasswordFileName = decryptPasswordFileName;
		usePasswordFile = true;
	}

	public boolean isTimestampNow() {
		return timestampNow;
	}

	public void setTimestampNow(boolean timestampNow) {
		this.timestampNow = timestampNow;
	}

	public boolean isOpenFile() {
		return openFile;
	}

	public void setOpenFile(boolean openFile) {
		this.openFile = openFile;
	}

	public boolean isDeleteEncryptoFile() {
		return deleteEncryptoFile;
	}

	public boolean isDecodeToSameFolder() {
		return decodeToSameFolder;
	}

	public String getDecodeFolderPath() {
		return decodeFolderPath;
	}
}

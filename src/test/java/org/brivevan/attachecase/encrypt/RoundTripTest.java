/*
 * Round-trips files through the encryptors and decryptors of both formats inside a JUnit temporary
 * directory, then compares trees. Sources live under dir/src; the encrypt helper moves each .atc
 * into dir/out so decryption restores there without meeting the originals, and assertSameTree
 * checks every source path against out. All workers share one TestConfirm, whose preset answers
 * and password queue steer overwrite questions and password prompts and whose messages list
 * collects the error keys raised. The nested class covers password limits and damaged input.
 */
package org.brivevan.attachecase.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.TestConfirm;
import org.brivevan.attachecase.entity.InfoTable;
import org.brivevan.attachecase.exception.FileDestroyedException;
import org.brivevan.attachecase.io.RandomAccessFile;
import org.brivevan.attachecase.utility.Digest;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class RoundTripTest {
	@TempDir
	Path dir;

	/**
	 * JUnit creates a new test instance per method by default, so answers and messages never carry
	 * over between tests.
	 */
	TestConfirm confirm = new TestConfirm();

	Options options(String... settings) throws IOException {
		// Each call rewrites the same test.properties, one setting per line, and loads it through
		// Options(File), so the working directory file is not read.
		return new Options(Files.write(dir.resolve("test.properties"), Arrays.asList(settings)).toFile());
	}

	Path src(String name) throws IOException {
		// Creates only dir/src; the returned path itself is not created.
		return Files.createDirectories(dir.resolve("src")).resolve(name);
	}

	/** 2つのファイルとサブフォルダを持つフォルダ */
	Path folder() throws IOException {
		// The parent of folder/sub is folder, so one call makes both levels.
		Path folder = Files.createDirectories(src("folder/sub")).getParent();
		Files.writeString(folder.resolve("a.txt"), "hello world\n".repeat(300));
		// The decimal digits of 5000 seeded random ints give fixed content that compresses less
		// than the repeated text.
		Files.write(folder.resolve("sub/b.bin"), new java.util.Random(1).ints(5000).mapToObj(Integer::toString).collect(Collectors.joining()).getBytes());
		Files.setLastModifiedTime(folder.resolve("a.txt"), FileTime.fromMillis(1588336496000L));
		return folder;
	}

	FileEncrypt encryptor(boolean version3, Options options) {
		// The declared types let the version 3 classes stand in for their version 2 bases, so
		// tests pick the format with one flag.
		return version3 ? new FileEncrypt3(false, options, confirm) : new FileEncrypt(false, options, confirm);
	}

	FileDecrypt2 decryptor(boolean version3, Options options) {
		return version3 ? new FileDecrypt3(false, options, confirm) : new FileDecrypt2(false, options, confirm);
	}

	/** 暗号化して、できたファイルを out フォルダへ移す */
	Path encrypt(FileEncrypt encrypt, Options options, Path... files) throws IOException {
		options.setEncryptFileNames(Stream.of(files).map(Path::toString).collect(Collectors.toList()));
		// A null listener: the worker runs on the calling thread without progress callbacks.
		encrypt.run(null);
		assertTrue(encrypt.isComplete(), confirm.messages.toString());
		// The expected output is the first input's base name plus .atc beside it; e.g. src/a.txt
		// gives src/a.atc and src/empty1 gives src/empty1.atc.
		Path atc = files[0].resolveSibling(FilenameUtils.getBaseName(files[0].toString()) + ".atc");
		return Files.move(atc, Files.createDirectories(dir.resolve("out")).resolve(atc.getFileName()));
	}

	boolean decrypt(FileDecrypt2 decrypt, Options options, Path... atc) {
		options.setDecryptFileNames(Stream.of(atc).map(Path::toString).collect(Collectors.toList()));
		decrypt.run(null);
		return decrypt.isComplete();
	}

	/** パスワードで暗号化・復号し、src と out を比べる */
	void assertRoundTrip(boolean version3, Options options, Path... files) throws IOException {
		FileEncrypt encrypt = encryptor(version3, options);
		encrypt.setPassword("secret");
		Path atc = encrypt(encrypt, options, files);
		options.setDecryptPassword("secret");
		assertTrue(decrypt(decryptor(version3, options), options, atc), confirm.messages.toString());
		// Compares all of src with out, so every file a test writes under src must come back.
		assertSameTree(dir.resolve("src"), atc.getParent());
	}

	/** 中身と更新日時(秒)が同じか */
	public static void assertSameTree(Path expected, Path actual) throws IOException {
		List<Path> files = new ArrayList<Path>();
		// Paths are collected and the walk stream closed before any assertion runs.
		try (Stream<Path> walk = Files.walk(expected)) {
			walk.forEach(files::add);
		}
		for (Path path : files) {
			// Folders are only checked for existence, and extra files in actual go unnoticed.
			Path other = actual.resolve(expected.relativize(path).toString());
			assertTrue(Files.exists(other), other.toString());
			if (Files.isRegularFile(path)) {
				assertArrayEquals(Files.readAllBytes(path), Files.readAllBytes(other), path.toString());
				// Times compare in whole seconds by integer division, so 1000 ms and 1999 ms both
				// count as second 1.
				assertEquals(Files.getLastModifiedTime(path).toMillis() / 1000, Files.getLastModifiedTime(other).toMillis() / 1000, path.toString());
			}
		}
	}

	@Test
	void version2FolderComesBack() throws Exception {
		assertRoundTrip(false, options(), folder());
	}

	@Test
	void version3FolderComesBackWithPasswordFile() throws Exception {
		Path folder = folder();
		// An 11-byte key file, so the 12-byte header that Digest reads ends with one zero byte.
		Path key = Files.writeString(dir.resolve("key.txt"), "my key file");
		Options options = options();
		// Switches usePasswordFile on, so decryption builds its key from this file and no password
		// is set.
		options.setDecryptPasswordFileName(key.toString());
		FileEncrypt encrypt = new FileEncrypt3(false, options, confirm);
		encrypt.setSha(new Digest().getHash(key.toString()));
		Path atc = encrypt(encrypt, options, folder);

		assertTrue(decrypt(new FileDecrypt3(false, options, confirm), options, atc), confirm.messages.toString());
		// folder.getParent() is src, the same root that assertRoundTrip compares.
		assertSameTree(folder.getParent(), atc.getParent());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void emptyFilesFirstInTheMiddleAndLastComeBack(boolean version3) throws Exception {
		// Empty files at the start, middle and end of one packed archive, which the encrypt helper
		// expects as empty1.atc.
		Path[] files = {src("empty1"), src("a.txt"), src("empty2"), src("b.txt"), src("empty3")};
		for (Path file : files) {
			Files.writeString(file, file.toString().contains("empty") ? "" : "text of " + file);
		}
		assertRoundTrip(version3, options("allFilePacked=true"), files);
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void fiftySmallFilesComeBack(boolean version3) throws Exception {
		Path folder = Files.createDirectories(src("small"));
		for (int i = 0; i < 50; i++) {
			// Sizes run from 5 to 50 bytes: 5 times (1 + i % 10).
			Files.writeString(folder.resolve("f" + i + ".txt"), "line\n".repeat(1 + i % 10));
		}
		assertRoundTrip(version3, options(), folder);
	}

	@Test
	void cancelledOverwriteKeepsTheExistingFile() throws Exception {
		Path atc = Files.writeString(src("a.atc"), "existing");
		Files.writeString(src("a.txt"), "new");
		Options options = options();
		options.setEncryptFileNames(List.of(src("a.txt").toString()));
		// -2 answers the overwrite question for the existing a.atc with cancel; no password is set
		// because the run must stop before writing.
		confirm.answer = -2;
		FileEncrypt encrypt = encryptor(false, options);
		encrypt.run(null);
		assertFalse(encrypt.isComplete());
		assertEquals("existing", Files.readString(atc));
	}

	@Test
	void encryptingOntoASourceFileKeepsIt() throws Exception {
		Path atc = Files.writeString(src("a.atc"), "existing");
		Files.createDirectories(src("sub"));
		Options options = options();
		// Through sub/.. the name differs from a.atc only until it is normalized, and encrypting
		// it would write a.atc over itself.
		options.setEncryptFileNames(List.of(src("sub/../a.atc").toString()));
		FileEncrypt encrypt = encryptor(false, options);
		encrypt.run(null);
		// Exactly one error key is expected.
		assertEquals(List.of("MSG_ERROR_WRITE_TO_MYSELF"), confirm.messages);
		assertEquals("existing", Files.readString(atc));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void filesBeforeAnUnreadableOneAreKept(boolean version3) throws Exception {
		Files.writeString(src("a.txt"), "first");
		Files.writeString(src("b.txt"), "second");
		// A symbolic link to a path that does not exist, so its target cannot be read.
		Path link = Files.createSymbolicLink(src("gone.lnk"), dir.resolve("nowhere"));
		Options options = options("allFilePacked=true");
		FileEncrypt encrypt = encryptor(version3, options);
		encrypt.setPassword("secret");
		// The helper still asserts that encryption completed with the broken link last.
		Path atc = encrypt(encrypt, options, src("a.txt"), src("b.txt"), link);
		options.setDecryptPassword("secret");
		// Its result is not checked; only the two files before the link must come back.
		decrypt(decryptor(version3, options), options, atc);
		assertEquals("first", Files.readString(atc.resolveSibling("a.txt")));
		assertEquals("second", Files.readString(atc.resolveSibling("b.txt")));
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void fileKeptUnderAnotherNameIsReportedByThatName(boolean version3) throws Exception {
		Options options = options();
		FileEncrypt encrypt = encryptor(version3, options);
		encrypt.setPassword("secret");
		// Encrypted without the move, so a.atc sits next to a.txt and decryption meets the
		// existing file.
		options.setEncryptFileNames(List.of(Files.writeString(src("a.txt"), "text").toString()));
		encrypt.run(null);
		options.setDecryptPassword("secret");
		// -1 declines the overwrite, and the test expects the decryptor then to ask for a name,
		// which TestConfirm answers with new.txt.
		confirm.answer = -1;
		confirm.fileName = "new.txt";
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Standard output is captured and restored in finally, so a failure cannot leave it
		// redirected.
		System.setOut(new PrintStream(printed));
		try {
			assertTrue(decrypt(decryptor(version3, options), options, src("a.atc")));
		} finally {
			System.setOut(out);
		}
		// The printed line must carry the new name, not a.txt.
		assertTrue(printed.toString().contains("Decrypted: new.txt" + System.lineSeparator()), printed.toString());
		assertEquals("text", Files.readString(src("new.txt")));
	}

	@Nested
	class WrongPasswordsAndDamagedFiles {
		/** maxMistake=3 の暗号化ファイルを作り、パスワードを入力させる設定を返す */
		Options encryptWithLimit(boolean version3, Path file, String... settings) throws IOException {
			Files.writeString(file, "some text\n".repeat(100));
			Options options = options(settings);
			FileEncrypt encrypt = encryptor(version3, options);
			encrypt.setPassword("secret");
			encrypt(encrypt, options, file);
			// Makes the decryptor ask TestConfirm for each password instead of using a stored one.
			options.setDecryptPasswordRequired(true);
			return options;
		}

		@Test
		void version3IsDestroyedAfterTheLastWrongPassword() throws Exception {
			Options options = encryptWithLimit(true, src("a.txt"), "maxMistake=3", "fileBrakeOption=true");
			// Three wrong tries use up maxMistake; secret stays in the queue for the second run,
			// which must find the file destroyed instead of decrypting it.
			confirm.passwords.addAll(List.of("w1", "w2", "w3", "secret"));
			assertFalse(decrypt(decryptor(true, options), options, dir.resolve("out/a.atc")));
			assertFalse(decrypt(decryptor(true, options), options, dir.resolve("out/a.atc")));
			// Only two keys: wrong tries before the limit add no message.
			assertEquals(List.of("MSG_ERROR_PASSWORD", "MSG_ERROR_FILE_DESTROYED"), confirm.messages);
		}

		@Test
		void version2DestroyedFileEndsWithoutHanging() throws Exception {
			Options options = encryptWithLimit(false, src("a.txt"), "maxMistake=3", "fileBrakeOption=true");
			confirm.passwords.addAll(List.of("w1", "w2", "w3", "secret"));
			assertFalse(decrypt(decryptor(false, options), options, dir.resolve("out/a.atc")));
			// A preemptive timeout fails the test instead of hanging if reading the destroyed file
			// never ends.
			assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> assertFalse(decrypt(decryptor(false, options), options, dir.resolve("out/a.atc"))));
			assertEquals(List.of("MSG_ERROR_PASSWORD", "MSG_ERROR_FILE_DESTROYED"), confirm.messages);
		}

		@ParameterizedTest
		@ValueSource(booleans = {false, true})
		void fileCutInItsHeaderIsDestroyed(boolean version3) throws Exception {
			Options options = encryptWithLimit(version3, src("a.txt"));
			Path atc = dir.resolve("out/a.atc");
			// Keeps only the first 70 bytes, cutting the file inside its header.
			Files.write(atc, Arrays.copyOf(Files.readAllBytes(atc), 70));
			confirm.passwords.add("secret");
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertFalse(decrypt(decryptor(version3, options), options, atc)));
			assertEquals(List.of("MSG_ERROR_FILE_DESTROYED"), confirm.messages);
		}

		@Test
		void destroyedTokenIsFound() throws Exception {
			byte[] data = new byte[600];
			// The token goes at offset 4 of 600 zero bytes, and InfoTable must report the file as
			// destroyed.
			System.arraycopy("_Atc_Broken_Data".getBytes(), 0, data, 4, 16);
			Path file = Files.write(src("broken.atc"), data);
			try (RandomAccessFile fs = new RandomAccessFile(file.toString(), "r")) {
				assertThrows(FileDestroyedException.class, () -> new InfoTable(fs).readFromFile());
			}
		}

		@Test
		void shortTextFileIsNotAnEncryptedFile() throws Exception {
			// 100 bytes of text, given straight to the version 2 decryptor.
			Path text = Files.writeString(src("text.atc"), "x".repeat(100));
			Options options = options();
			options.setDecryptPassword("secret");
			assertFalse(decrypt(decryptor(false, options), options, text));
			assertEquals(List.of("MSG_ERROR_NOT_ENCRYPT_FILE"), confirm.messages);
		}

		@ParameterizedTest
		@ValueSource(booleans = {false, true})
		void eachFileHasItsOwnNumberOfTries(boolean version3) throws Exception {
			encryptWithLimit(version3, src("a.txt"), "maxMistake=3");
			// Both files are encrypted with the same settings, so the second Options serves for
			// decrypting both.
			Options options = encryptWithLimit(version3, src("b.txt"), "maxMistake=3");
			// Two wrong passwords then the right one for each file: four wrong tries in all, over
			// the limit of 3, so both can pass only if the count restarts per file.
			confirm.passwords.addAll(List.of("w1", "w2", "secret", "w1", "w2", "secret"));
			assertTrue(decrypt(decryptor(version3, options), options, dir.resolve("out/a.atc"), dir.resolve("out/b.atc")),
					confirm.messages.toString());
		}
	}
}

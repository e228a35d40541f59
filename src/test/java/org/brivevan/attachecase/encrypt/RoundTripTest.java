package org.brivevan.attachecase.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.brivevan.attachecase.Options;
import org.brivevan.attachecase.TestConfirm;
import org.brivevan.attachecase.utility.Digest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RoundTripTest {
	@TempDir
	Path dir;

	TestConfirm confirm = new TestConfirm();

	Options options(String... settings) throws IOException {
		return new Options(Files.write(dir.resolve("test.properties"), Arrays.asList(settings)).toFile());
	}

	/** 2つのファイルとサブフォルダを持つフォルダ */
	Path folder() throws IOException {
		Path folder = Files.createDirectories(dir.resolve("src/folder/sub"));
		Files.writeString(folder.resolveSibling("a.txt"), "hello world\n".repeat(300));
		Files.write(folder.resolve("b.bin"), new java.util.Random(1).ints(5000).mapToObj(Integer::toString).collect(Collectors.joining()).getBytes());
		Files.setLastModifiedTime(folder.resolveSibling("a.txt"), FileTime.fromMillis(1588336496000L));
		return folder.getParent();
	}

	/** 暗号化して、できたファイルを out フォルダへ移す */
	Path encrypt(FileEncrypt encrypt, Options options, List<String> files) throws IOException {
		options.setEncryptFileNames(files);
		encrypt.run(null);
		assertTrue(encrypt.isComplete(), confirm.messages.toString());
		Path atc = Path.of(files.get(0)).resolveSibling(FilenameUtils.getBaseName(files.get(0)) + ".atc");
		return Files.move(atc, Files.createDirectories(dir.resolve("out")).resolve(atc.getFileName()));
	}

	boolean decrypt(FileDecrypt2 decrypt, Options options, Path... atc) {
		options.setDecryptFileNames(Stream.of(atc).map(Path::toString).collect(Collectors.toList()));
		decrypt.run(null);
		return decrypt.isComplete();
	}

	/** 中身と更新日時(秒)が同じか */
	public static void assertSameTree(Path expected, Path actual) throws IOException {
		List<Path> files = new ArrayList<Path>();
		try (Stream<Path> walk = Files.walk(expected)) {
			walk.forEach(files::add);
		}
		for (Path path : files) {
			Path other = actual.resolve(expected.relativize(path).toString());
			assertTrue(Files.exists(other), other.toString());
			if (Files.isRegularFile(path)) {
				assertArrayEquals(Files.readAllBytes(path), Files.readAllBytes(other), path.toString());
				assertEquals(Files.getLastModifiedTime(path).toMillis() / 1000, Files.getLastModifiedTime(other).toMillis() / 1000, path.toString());
			}
		}
	}

	@Test
	void version2FolderComesBack() throws Exception {
		Path folder = folder();
		Options options = options();
		FileEncrypt encrypt = new FileEncrypt(false, options, confirm);
		encrypt.setPassword("secret");
		Path atc = encrypt(encrypt, options, List.of(folder.toString()));

		options.setDecryptPassword("secret");
		assertTrue(decrypt(new FileDecrypt2(false, options, confirm), options, atc), confirm.messages.toString());
		assertSameTree(folder, atc.resolveSibling("folder"));
	}

	@Test
	void version3FolderComesBackWithPasswordFile() throws Exception {
		Path folder = folder();
		Path key = Files.writeString(dir.resolve("key.txt"), "my key file");
		Options options = options();
		options.setDecryptPasswordFileName(key.toString());
		FileEncrypt encrypt = new FileEncrypt3(false, options, confirm);
		encrypt.setSha(new Digest().getHash(key.toString()));
		Path atc = encrypt(encrypt, options, List.of(folder.toString()));

		assertTrue(decrypt(new FileDecrypt3(false, options, confirm), options, atc), confirm.messages.toString());
		assertSameTree(folder, atc.resolveSibling("folder"));
	}
}

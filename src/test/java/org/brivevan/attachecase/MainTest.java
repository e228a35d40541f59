/*
 * Runs Main.run end to end on a temporary folder and checks exit codes. Main builds its Options
 * from options.properties in the working directory, so a file there changes these runs.
 */
package org.brivevan.attachecase;

import static org.brivevan.attachecase.encrypt.RoundTripTest.assertSameTree;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	@TempDir
	Path dir;

	@Test
	void encryptMoveAndDecryptInBothFormats() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("folder/sub")).getParent();
		Files.writeString(folder.resolve("a.txt"), "hello\n");
		Files.writeString(folder.resolve("sub/b.txt"), "world\n".repeat(1000));
		// The first round writes version 2 and the second adds -3; the array length, 3 or 4, names
		// a separate out folder per round.
		for (String[] encrypt : new String[][] {{"-p", "secret", folder.toString()}, {"-3", "-p", "secret", folder.toString()}}) {
			assertEquals(0, Main.run(encrypt));
			Path out = Files.createDirectories(dir.resolve("out" + encrypt.length));
			// Moving the .atc away lets decryption write folder under out instead of next to the
			// source.
			Path atc = Files.move(dir.resolve("folder.atc"), out.resolve("folder.atc"));
			assertEquals(0, Main.run(new String[] {"-d", "-p", "secret", atc.toString()}));
			assertSameTree(folder, out.resolve("folder"));
		}
	}

	@Test
	void missingOrNotEncryptedFileEndsWithOne() throws Exception {
		assertEquals(1, Main.run(new String[] {"-d", "-p", "secret", dir.resolve("missing.atc").toString()}));
		Path text = Files.writeString(dir.resolve("text.atc"), "not encrypted\n".repeat(100));
		assertEquals(1, Main.run(new String[] {"-d", "-p", "secret", text.toString()}));
		// No arguments print the usage text and return 1.
		assertEquals(1, Main.run(new String[0]));
	}
}

/*
 * Checks that FileInformation parses a file entry whose size does not fit in an int.
 */
package org.brivevan.attachecase.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class FileInformationTest {
	@Test
	void fileAboveTwoGigabytesKeepsItsSize() {
		FileInformation info = new FileInformation(List.of("Passcode:AttacheCase", "2026/12/13 10:00:00",
				"Fn_0:big.bin\t3000000000\t0\t739597\t36000000\t739597\t36000000\t"));
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so this passes only if the size is
		// parsed and summed as a long.
		assertEquals(3000000000L, info.getAllTotalSize());
		assertFalse(info.getFiles().get(0).isDirectory());
	}
}

/*
 * Checks that ByteBufferManager reads at most the caller's buffer length per call and hands back
 * the leftover bytes on the next read.
 */
package org.brivevan.attachecase.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteBufferManagerTest {
	@Test
	void readFillsNoMoreThanTheBufferItIsGiven() {
		ByteBufferManager manager = new ByteBufferManager(32);
		manager.add(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		byte[] buffer = new byte[10];
		assertEquals(10, manager.read(buffer));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, buffer);
		// Twelve bytes were added and ten consumed above, so only bytes 11 and 12 remain; the
		// second read returns 2.
		assertEquals(2, manager.read(new byte[10]));
	}
}

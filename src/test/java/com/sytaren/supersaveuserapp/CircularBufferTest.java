/*
 * Checks CircularBuffer's read, write, peek and size over a wrap-around and an overflow, using a
 * capacity of 10.
 */
package com.sytaren.supersaveuserapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircularBufferTest {
	@Test
	public void keepsByteOrderAcrossTheWrapAndDropsWhatDoesNotFit() {
		CircularBuffer buffer = new CircularBuffer(10);
		buffer.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8);
		byte[] out = new byte[5];
		assertEquals(5, buffer.read(out, 5));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out);

		// After reading 5 of 8 bytes, 3 remain and 7 slots are free, so all 6 fit and room for one
		// more is left.
		assertEquals(6, buffer.write(new byte[] {9, 10, 11, 12, 13, 14}, 6));
		// Only 15 fits, so write returns 1 and 16 is dropped instead of overwriting older bytes.
		assertEquals(1, buffer.write(new byte[] {15, 16}, 2));
		byte[] all = new byte[10];
		// peek copies all 10 bytes without removing them, as the size of 10 and the full read
		// after it show.
		assertEquals(10, buffer.peek(all, 10));
		assertEquals(10, buffer.size());
		assertEquals(10, buffer.read(all, 10));
		assertArrayEquals(new byte[] {6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, all);
		assertEquals(0, buffer.size());
	}
}

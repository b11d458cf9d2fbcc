/*
 * Tests ThreeDes. main, given a PIN, must print the decrypted text equal to that PIN and report
 * success; System.out is captured as UTF-8 so the Chinese text compares correctly. decryptMode
 * must return input it can't decrypt unchanged, such as a plain PIN or 128 zero hex digits.
 */
package com.solrobex.ebank.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ThreeDesTest {

	@Test
	void mainEncryptsAndDecryptsThePin() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			ThreeDes.main(new String[] { "123456" });
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString(StandardCharsets.UTF_8);
		assertTrue(printed.contains("解密后的字符串:123456"), printed);
		assertTrue(printed.contains("解密测试成功"), printed);
	}

	@Test
	void decryptModeReturnsTextItCannotDecryptUnchanged() {
		assertEquals("123456", ThreeDes.decryptMode("123456"));
		String notCipher = "00".repeat(64);
		assertEquals(notCipher, ThreeDes.decryptMode(notCipher));
	}
}

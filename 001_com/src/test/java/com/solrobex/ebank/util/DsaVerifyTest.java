/*
 * Checks that DsaVerify.verifyPassword accepts a signature only for the exact user and password it
 * was made over. The sign helper reads a serialized private key from the classpath resource
 * ibskey.private, signs the text with SHA1withDSA and returns the signature as hex.
 */
package com.solrobex.ebank.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DsaVerifyTest {

	static String sign(String text) throws Exception {
		PrivateKey key;
		try (ObjectInputStream in = new ObjectInputStream(
				DsaVerifyTest.class.getClassLoader().getResourceAsStream("ibskey.private"))) {
			key = (PrivateKey) in.readObject();
		}
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initSign(key);
		dsa.update(text.getBytes());
		return HexFormat.of().formatHex(dsa.sign());
	}

	@Test
	void verifyPasswordAcceptsTheSignatureOfThatPasswordOnly() throws Exception {
		// The user name and password are joined with no separator, and that single string is what
		// gets signed.
		String sig = sign("user01" + "pass1234");

		assertTrue(DsaVerify.verifyPassword("user01", "pass1234", sig));
		assertFalse(DsaVerify.verifyPassword("user01", "pass9999", sig));
		// A signature that isn't hex, or is empty, must give false rather than throw.
		assertFalse(DsaVerify.verifyPassword("user01", "pass1234", "not hex"));
		assertFalse(DsaVerify.verifyPassword("user01", "pass1234", ""));
	}
}

/*
 * Checks that hsmcli.getEbankHSMpw encrypts a PIN under a hex RSA modulus. Decrypting the Base64
 * result with raw RSA (c^d mod n) must give a 128-byte block that starts with the two-digit PIN
 * length and then the PIN, for example 06123456.
 */
package com.solrobex.ebank.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class hsmcliTest {

	@Test
	void pinBlockDecryptsToLengthAndPin() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		RSAPrivateKey key = (RSAPrivateKey) gen.generateKeyPair().getPrivate();

		String block = new hsmcli().getEbankHSMpw("123456", key.getModulus().toString(16));

		byte[] cipher = Base64.getMimeDecoder().decode(block);
		assertEquals(128, cipher.length);
		byte[] plain = new BigInteger(1, cipher).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
		assertEquals(128, plain.length);
		assertEquals("06123456", new String(plain, 0, 8));
	}
}

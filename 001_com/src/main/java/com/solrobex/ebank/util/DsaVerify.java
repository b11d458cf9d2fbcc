/*
 * Checks a hex-encoded signature over a user ID followed directly by a password against a public
 * key read, as a serialized Java object, from the class-path resource "ibskey.public". The key is
 * loaded into the shared static field pub when the class initializes, and verify reloads it only
 * if that field is still null. Each failure is printed to standard error and becomes a false
 * result or a null key instead of an exception.
 */
package com.solrobex.ebank.util;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DsaVerify {

	/**
	 * This initializer runs before the static block below, so the key is read before the
	 * BouncyCastle provider is registered.
	 */
	public static PublicKey pub = getPublicKey();

	static {
		try {
			Security.addProvider(new BouncyCastleProvider());
		} catch (Exception e) {

			System.err.println("load BouncyCastle provider failed");
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aff" gives 0x0a and (byte) 0xff; an odd
	 * trailing digit is dropped, and a non-hex pair throws NumberFormatException, which verify
	 * catches.
	 */
	private static byte[] hexToByte(String inbuf) {
		int len = inbuf.length() / 2;
		byte[] outbuf = new byte[len];
		for (int i = 0; i < len; i++) {
			String tmpbuf = inbuf.substring(i * 2, i * 2 + 2);
			outbuf[i] = (byte) Integer.parseInt(tmpbuf, 16);
		}
		return outbuf;
	}
	private static boolean verify(String inbuf, String sign, String keyName,
			String signatureAlgorithm) {

		try {

			Signature dsa = Signature.getInstance(signatureAlgorithm);
			if (pub == null) {
				pub = getPublicKey();
			}
			dsa.initVerify(pub);
			// getBytes uses the platform default charset, so the signer must encode non-ASCII
			// input the same way.
			dsa.update(inbuf.getBytes());
			byte[] sig = hexToByte(sign);
			return dsa.verify(sig);

		} catch (Exception e) {

			System.err.println("Caught exception " + e);
			return false;
		}

	}
	/**
	 * Returns true only when cryptograph is a valid SHA/DSA signature, in hex, of the plain
	 * concatenation; e.g. "u1" and "pw" are checked as "u1pw".
	 */
	public static boolean verifyPassword(String userId, String password,
			String cryptograph) {

		if (verify(userId + password, cryptograph, "ibskey.public", "SHA/DSA"))
		{
			return true;
		}
		return false;
	}

	private static PublicKey getPublicKey() {

		try {
			DsaVerify tmpp = new DsaVerify();
			ClassLoader loader = tmpp.getClass().getClassLoader();
			InputStream in = null;
			if (loader != null)
				in = loader.getResourceAsStream("ibskey.public");
			else
				in = ClassLoader.getSystemResourceAsStream("ibskey.public");

			// A missing resource leaves in null, and the constructor then throws, which ends in a
			// null key below.
			ObjectInputStream p = new ObjectInputStream(in);
			PublicKey pub = (PublicKey) p.readObject();
			p.close();
			return pub;

		} catch (Exception e) {

			e.printStackTrace();
			System.err.println("Caught exception " + e);
			return null;
		}
	}
}

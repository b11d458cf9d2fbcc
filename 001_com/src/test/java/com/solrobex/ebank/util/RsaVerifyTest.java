/*
 * Tests RsaVerify and Pkcs7Helper against PKCS#7 (CMS) signed data built with BouncyCastle.
 * makeSigner runs once before any test and fills the static fields with a self-signed certificate
 * and a SHA256withRSA signer. sign wraps bytes with that signer, either embedding them or leaving
 * them detached, and b64 turns the DER into the Base64 text the code under test reads.
 */
package com.solrobex.ebank.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaVerifyTest {

	static X509Certificate cert;
	static ContentSigner signer;

	@BeforeAll
	static void makeSigner() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=ebank user");
		Date now = new Date();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate());
		// Issuer and subject are the same name, so the new key signs its own certificate. The
		// certificate has serial 1 and is valid for 86400000 ms, one day from now.
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, pair.getPublic()).build(signer);
		cert = new JcaX509CertificateConverter().getCertificate(holder);
	}

	static CMSSignedData sign(byte[] content, boolean attached) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		// The certificate goes into the signed data so the signer's certificate can be found in
		// the message itself.
		gen.addCertificates(new JcaCertStore(List.of(cert)));
		// true embeds the content in the message; false leaves it out, so a verifier must be given
		// the original bytes separately.
		return gen.generate(new CMSProcessableByteArray(content), attached);
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	@Test
	void verifySignAcceptsTheSignedTextOnly() throws Exception {
		byte[] orig = "transfer 100.00 to 6222".getBytes();
		String attached = b64(sign(orig, true).getEncoded());
		String detached = b64(sign(orig, false).getEncoded());

		// A result of 0 means the signature verified, and both the attached and the detached form
		// must pass.
		assertEquals(0, RsaVerify.verifySign(orig, attached).m_nResult);
		assertEquals(0, RsaVerify.verifySign(orig, detached).m_nResult);
		assertNotEquals(0, RsaVerify.verifySign("transfer 900.00 to 6222".getBytes(), detached).m_nResult);
		assertNotEquals(0, RsaVerify.verifySign(orig, "bm90IGEgc2lnbmF0dXJl").m_nResult);
	}

	@Test
	void fileVerifySignChecksTheBase64OfTheFileDigest() throws Exception {
		byte[] file = "statement 2026-12".getBytes();
		// The signed text is the Base64 of the file's SHA-1 digest rather than the file, so
		// fileVerifySign must hash and encode the file in the same way before checking it.
		byte[] signedText = Base64.getEncoder().encode(MessageDigest.getInstance("SHA-1").digest(file));
		String sig = b64(sign(signedText, false).getEncoded());

		assertEquals(0, RsaVerify.fileVerifySign(file, sig).m_nResult);
		assertNotEquals(0, RsaVerify.fileVerifySign("statement 2026-11".getBytes(), sig).m_nResult);
	}

	@Test
	void pkcs7HelperReturnsTheParts() throws Exception {
		byte[] orig = "login 20261217".getBytes();
		CMSSignedData signed = sign(orig, true);
		String sig = b64(signed.getEncoded());

		// Each part comes back as Base64: the first signer's raw signature value, the DER
		// certificate, and the embedded original content.
		assertEquals(b64(signed.getSignerInfos().getSigners().iterator().next().getSignature()),
				Pkcs7Helper.SignedData(sig));
		assertEquals(b64(cert.getEncoded()), Pkcs7Helper.SignedCert(sig));
		assertEquals(b64(orig), Pkcs7Helper.OriginData(sig));
	}

	@Test
	void getCertReadsACertificateOrGivesNull() throws Exception {
		assertEquals(cert, RsaVerify.getCert(b64(cert.getEncoded())));
		// Text that does not parse as a certificate must give null rather than throw.
		assertNull(RsaVerify.getCert("bm90IGEgY2VydA=="));
	}
}

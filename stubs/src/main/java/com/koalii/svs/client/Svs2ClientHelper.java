/*
 * Stand-in for the client of the signature verification server, which can't be had here.
 * It keeps the server settings but opens no connection: the PKCS#7 work is done in-process
 * with BouncyCastle. Only the members that the project calls are here.
 */
package com.koalii.svs.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class Svs2ClientHelper {

	public static final int SVS_OK = 0;
	public static final int SVS_BAD_PKCS7 = -1;
	public static final int SVS_VERIFY_FAILED = -2;

	private static final Svs2ClientHelper instance = new Svs2ClientHelper();

	private String ip;
	private int port;
	private int timeout;

	public static class SvsResultData {
		public int m_nResult = SVS_BAD_PKCS7;
		public String m_b64SignedData;
		public String m_b64SignedCert;
		public byte[] m_originData;
	}

	public static Svs2ClientHelper getInstance() {
		return instance;
	}

	public void init(String ip, int port, int timeout) {
		this.ip = ip;
		this.port = port;
		this.timeout = timeout;
	}

	public SvsResultData parsePkcs7(String base64sign) {
		return process(base64sign, null);
	}

	public SvsResultData pkcs7Verify(String base64sign, byte[] orig) {
		return process(base64sign, orig);
	}

	// Reads the first signer of the PKCS#7; with orig, also checks its signature over orig.
	private SvsResultData process(String base64sign, byte[] orig) {
		SvsResultData ret = new SvsResultData();
		try {
			byte[] der = Base64.getMimeDecoder().decode(base64sign);
			CMSSignedData signed = new CMSSignedData(der);
			if (signed.getSignedContent() != null)
				ret.m_originData = (byte[]) signed.getSignedContent().getContent();
			if (orig != null)
				signed = new CMSSignedData(new CMSProcessableByteArray(orig), der);
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			ret.m_b64SignedData = Base64.getEncoder().encodeToString(signer.getSignature());
			ret.m_b64SignedCert = Base64.getEncoder().encodeToString(holder.getEncoded());
			ret.m_nResult = orig == null || signer.verify(
					new JcaSimpleSignerInfoVerifierBuilder().build(holder)) ? SVS_OK
					: SVS_VERIFY_FAILED;
		} catch (Exception e) {
			ret.m_nResult = ret.m_b64SignedCert == null ? SVS_BAD_PKCS7 : SVS_VERIFY_FAILED;
		}
		return ret;
	}

	public static byte[] digest(byte[] data, int alg) throws NoSuchAlgorithmException {
		if (alg != 2)
			throw new NoSuchAlgorithmException("digest algorithm " + alg);
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	public static byte[] base64Encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}

/*
 * Three static accessors each pass a Base64 string to parsePkcs7 on one shared Svs2ClientHelper
 * instance and return one field of the result. The parse runs again on every call, so reading two
 * fields parses the input twice.
 */
package com.solrobex.ebank.util;

import com.koalii.svs.client.Svs2ClientHelper;

import java.util.Base64;

public class Pkcs7Helper {
	public static Svs2ClientHelper helper = Svs2ClientHelper.getInstance();
	public static String SignedData(String base64sign){
		Svs2ClientHelper.SvsResultData nret = helper.parsePkcs7(base64sign);
		return nret.m_b64SignedData;
	}
	public static String SignedCert(String base64sign){
		Svs2ClientHelper.SvsResultData nret = helper.parsePkcs7(base64sign);
		return nret.m_b64SignedCert;
	}
	public static String OriginData(String base64sign){
		Svs2ClientHelper.SvsResultData nret = helper.parsePkcs7(base64sign);
		// The MIME encoder splits output into 76-character lines joined by CRLF, while the two
		// other accessors return their field as stored.
		Base64.Encoder bas64encoder=Base64.getMimeEncoder();
		String s=bas64encoder.encodeToString(nret.m_originData);
		return s;
	}
}

/*
 * Hands Base64 signatures and their original data to pkcs7Verify on one shared Svs2ClientHelper
 * instance, and turns a Base64 certificate into an X509Certificate. When the class initializes, it
 * registers the BouncyCastle provider, reads Ip, Port and TimeOut_Sec from the class-path resource
 * RsaVerify.properties and passes them to init on the helper; both verify methods depend on that
 * init having run. On failure the stack trace is printed and the fields keep whatever was assigned
 * before the error.
 */
package com.solrobex.ebank.util;

import com.koalii.svs.client.Svs2ClientHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.util.Base64;

public class RsaVerify {
	public static Svs2ClientHelper helper = Svs2ClientHelper.getInstance();

	    /**
	     * These defaults last only until the static block overwrites them from the properties
	     * file.
	     */
	    public static String Ip = "10.14.15.29"; 

	    public static int Port =5000; 
	    
	    public static int TimeOut_Sec =5000; 

	static {
		try {
		     Security.addProvider(new BouncyCastleProvider());
		    }
		    catch(Exception e) {
		    	 System.err.println("load BouncyCastle provider failed");
		    }

		 try { 
			 RsaVerify tmpp= new RsaVerify(); 
			 ClassLoader loader = tmpp.getClass().getClassLoader(); 
			 InputStream in = null; 
			 if (loader != null) 
				 in = loader.getResourceAsStream("RsaVerify.properties"); 
			 else 
				 in = ClassLoader.getSystemResourceAsStream("RsaVerify.properties"); 
			 Properties tmp = new Properties(); 
			 tmp.load(in); 
			 Ip = tmp.getProperty("Ip"); 
			 String port=tmp.getProperty("Port"); 
			 String timeout = tmp.getProperty("TimeOut_Sec"); 
			 // A missing key gives null and a non-numeric value throws NumberFormatException, and
			 // either way init and close below are skipped.
			 Port = Integer.parseInt(port); 
			 TimeOut_Sec = Integer.parseInt(timeout); 
			 
			 helper.init(Ip,Port,TimeOut_Sec);
			 in.close();
		 } 
		 catch (Exception e) { 
		   e.printStackTrace(); 
		   System.err.println("init  Svs2Client failed"); 
		  } 

		}
	public static Svs2ClientHelper.SvsResultData verifySign(byte[] orig,String base64sign){
		Svs2ClientHelper.SvsResultData nret = helper.pkcs7Verify(base64sign, orig);
		return nret;
		
	}
	/**
	 * Verifies against a Base64 encoding of a digest of orig rather than orig itself, with the
	 * argument 2 selecting the digest; if hashing or encoding throws, the raw bytes are passed
	 * instead.
	 */
	public static Svs2ClientHelper.SvsResultData fileVerifySign(byte[] orig,String base64sign){
		
		byte[] base64 = null;
		try {
			byte[] hash = Svs2ClientHelper.digest(orig, 2);
			base64 = Svs2ClientHelper.base64Encode(hash);
		} catch (Exception e) {
			e.printStackTrace();
			base64 = orig;
		}
		Svs2ClientHelper.SvsResultData nret = helper.pkcs7Verify(base64sign, base64);
		
		return nret;
	}
	/**
	 * The MIME decoder ignores line breaks in the input; undecodable text or bytes that are not an
	 * X.509 certificate print a stack trace and yield null.
	 */
	public static X509Certificate getCert(String base64cert){
		X509Certificate cert = null;
		try{
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] btestcert = decoder.decode(base64cert);
			InputStream in = new ByteArrayInputStream(btestcert);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(in);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return cert;
	}
	
}

/*
 * Encrypts a PIN with RSA-style modular exponentiation: the PIN gets a two-digit length header and
 * random filler up to 128 bytes, is read as a big integer, raised to the exponent 65537 modulo a
 * key given as hex digits, and returned as MIME Base64. getEbankHSMpw is the public entry point
 * and repeats the encryption until the hex result has exactly 256 digits. The fields pin_b and in
 * are overwritten on every attempt, so they are mutable state shared by all calls on one instance.
 */
package com.solrobex.ebank.util;

import java.math.BigInteger;
import java.security.SecureRandom;

import java.util.Base64;

public class hsmcli {        
	    BigInteger e = new BigInteger("65537");       
	    BigInteger n;
	    BigInteger in;    
	    int pinMaxLen = 128;
	    byte[] pin_b;
	    private static final SecureRandom random = new SecureRandom();
		/**
		 * Parses all three strings as decimal numbers and returns Pin to the power k modulo m, in
		 * hex.
		 */
		private String Decrypt(String Pin, String k, String m) {
		        BigInteger in = new BigInteger(Pin);	        BigInteger e = new BigInteger(k);
		        BigInteger n = new BigInteger(m);			        return mod(in,e,n).toString(16);
		}		   
		private String genRandom(int len) {
		        byte[] bb = new byte[len];
		       
		        for (int i=0;i<len;i++) {
		                // nextInt(57) yields 0 to 56, so each filler byte lies between 65 and 121
		                // inclusive.
		                bb[i] = (byte) (random.nextInt(57)+65);
		        }
		        return new String(bb);
		}
		/**
		 * Combines two hex digits into one value, e.g. 'a' and 'f' give 10*16+15 = 175.
		 */
		private int get_int(char a, char b) {        
		        int aa=Character.digit(a,16);          
		        int bb=Character.digit(b,16);         
		        return bb+aa*16;
		}
		/**
		 * Reads hex pairs as a big-endian two's-complement number, so pk_s needs an even length,
		 * or pk_c[i+1] runs past the end.
		 */
		private BigInteger get_pk(String pk_s) {
		       
		        int len = pk_s.length();
		        char[] pk_c = new char[len];
		        byte[] pk_b = new byte[len/2];
		        pk_s.getChars(0,len,pk_c,0);
		       
		        int ii=0;
		        for (int i=0;i<len;i++,i++) {
		                pk_b[ii]= (byte) get_int(pk_c[i],pk_c[i+1]);
		                ii++;
		        }
		        BigInteger m = new BigInteger(pk_b);
		        return m;
		}        
		private void init() {        
		        pinMaxLen = 128;
		        e = new BigInteger("65537");
		}
		/**
		 * Returns null instead of throwing when modulus is not positive, so a caller that calls
		 * toString on the result then throws NullPointerException.
		 */
		private BigInteger mod(BigInteger a, BigInteger exp, BigInteger modulus) {
		       
		        BigInteger result = null;
		        try {
		               result = a.modPow(exp, modulus);
		        } catch (java.lang.ArithmeticException e){        
		               return null;
		        }
		        return result;
		}        
		private String PkEncryptApin(String Pin, String ms) throws Exception {
		       
		        int plen = Pin.length();
		        // With pinMaxLen at 128, any PIN of 126 or more characters returns null.
		        if (plen >= pinMaxLen-2)  return null;
		        // two-digit length header, then the PIN, then random padding up to pinMaxLen
			   	byte[]  head={(byte) (plen/10+48),(byte) (plen%10+48)};
		        // E.g. a 6-character PIN gives header "06" and 120 filler bytes, 128 in all,
		        // provided each PIN character encodes to one byte.
		        String filledPin = new String(head)+Pin+
		                                    genRandom(pinMaxLen-plen-2);
		       
		        pin_b = filledPin.getBytes();
		        in = new BigInteger(pin_b);
		        
		        // The leading zero byte keeps the modulus positive even when its first hex digit
		        // is 8 or above.
		        String m_s="00"+ms;
		        BigInteger n = get_pk(m_s);

		        
		        // toString(16) drops leading zeros, so a small result has fewer than 256 digits,
		        // which is why the caller retries with fresh filler.
		        String result = mod(in,e,n).toString(16);
		       
		        return result;
		}
		public String getEbankHSMpw(String pass, String key) throws Exception
		{
			String s = "";
			int i=0;
			// retry until the hex result has the full 256 digits
			s = PkEncryptApin(pass,key);
			if (s == null)
				throw new Exception("密码加密错误！");
			// Each retry draws new filler and so a new result; after the first try and 20 retries,
			// 21 attempts in all, it throws.
			while(s.length()!=256)
			{
				i++;
				if (i>20)
					throw new Exception("密码加密错误！");
				s = PkEncryptApin(pass,key);
			}
			Base64.Encoder bas64encoder=Base64.getMimeEncoder();
			// 256 hex digits make 128 bytes, which MIME Base64 writes as 172 characters in lines
			// of 76, 76 and 20.
			s=bas64encoder.encodeToString(hexToByte(s));
			return s;
		}
	   private static byte[] hexToByte(String inbuf)
	   {
	        int len = inbuf.length() / 2;
	        byte[] outbuf = new byte[len];
	        for (int i = 0; i < len; i++) {
	            String tmpbuf = inbuf.substring(i * 2, (i * 2 + 2));
	            outbuf[i] = (byte) Integer.parseInt(tmpbuf, 16);
	        }
	        return outbuf;
	   }
}

/*
 * Converts a short string to and from uppercase hex ciphertext with DESede, using the static key
 * and a JCE provider picked once at class load from the JVM vendor. encryptMode builds a 128-byte
 * block: the text's byte length as two ASCII digits, the text itself, then random ASCII digits as
 * filler. It encrypts that block and hex-encodes it with byte2hex. decryptMode hex-decodes with
 * hexToByte, decrypts, and uses the length prefix to cut the text back out. main runs this round
 * trip on its first argument.
 */
package com.solrobex.ebank.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ThreeDes {

    //定义 加密算法,可用 DES,DESede,Blowfish
    private static final String Algorithm = "DESede";

    //ThreeDes最大长度为128个字节
    static int pinMaxLen=128;
    private static final byte[] keybyte = new byte[]{0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F,0x10,0x11,0x12,0x13,0x14,0x15,0x16,0x17,0x18};
    
    //jvm供应商类型
    private static int iProviderType = 0;//0--->sunjvm
    private static final String ibmJavaVmVendor  = "IBM Corporation";
    private static final String sunJavaVmVendor  = "Sun Microsystems Inc.";
    
    private static String provider="SunJCE";  
    static{getVendorType();}//首先判定当前的JVM厂商模式
    
    /**
     * 获取当前jvm厂商做不同的初始化
     */
    private static int getVendorType(){
        String jvm_Vendor = System.getProperties().getProperty("java.vm.vendor");
        if(jvm_Vendor.equals(ibmJavaVmVendor)){
            iProviderType = 1;
            provider = "IBMJCE"; 
        }else{
            iProviderType = 0;
            provider = "SunJCE";
        }
        // Logs the chosen provider type and the raw vendor string to stderr once, during static
        // initialisation.
        System.err.println("common_infoCurrent Jvm Vendor Type is :["+iProviderType+"]"+"["+jvm_Vendor+"]");
        return iProviderType;
    }
    

    /**
     * 加密模式
     */
    private static String encryptMode(String pin){
        try {
            int pinLen = pin.getBytes().length;
            // Rejects text of 126 bytes or more, so the two prefix bytes and the text fit in 128
            // bytes with at least one filler byte left.
            if (pinLen>=(pinMaxLen-2)){
                return null;
            }
            byte[] bPinLen=new byte[2];
            // The length becomes two ASCII digits. For example, "abc" has length 3 and gives
            // '0','3'.
            bPinLen[0] = (byte) (pinLen/10+0x30);
            bPinLen[1] = (byte) (pinLen%10+0x30);

            byte[] bPlainText = new byte[pinMaxLen];
            System.arraycopy(bPinLen, 0, bPlainText, 0, 2);
            System.arraycopy(pin.getBytes(), 0, bPlainText, 2, pinLen);
            // Fills the rest of the block, 128 - pinLen - 2 bytes, so every plaintext is exactly
            // 128 bytes long whatever the text's length.
            System.arraycopy(genRandom(ThreeDes.pinMaxLen-pinLen-2),0,bPlainText,2+pinLen,ThreeDes.pinMaxLen-pinLen-2);
            //生成秘密密钥
            SecretKey deskey = new SecretKeySpec(keybyte, Algorithm);
            //Cipher类为加密与解密提供密码功能
            Cipher c1 =Cipher.getInstance(Algorithm, provider);
            //初始化为加密模式
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            byte[] encryptedText = c1.doFinal(bPlainText);
            pin = byte2hex(encryptedText);
            return pin;
        } catch (java.security.NoSuchAlgorithmException e1) {// 捕获异常
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Reached only after an exception, so callers get null both for over-long input and for
        // any crypto failure.
        return null;
    }

    /**
     * 解密函数
     */
    public static String decryptMode(String cipherText) {
        // Encrypted output is at least 128 bytes, so its hex form is at least 256 characters.
        // Shorter input is returned unchanged.
        if ((cipherText.length())<128){
            return cipherText;
        }
        try {
            byte[] bCipherText = hexToByte(cipherText);
            //生成秘密密钥
            SecretKey deskey = new SecretKeySpec(keybyte, Algorithm);
            Cipher c1 = Cipher.getInstance(Algorithm, provider);
            c1.init(Cipher.DECRYPT_MODE, deskey);// 初始化为解密模式
            byte[] clearByte = c1.doFinal(bCipherText);
            // Reverses the prefix from encryptMode. For example, '0','3' gives 3 bytes of text
            // starting at index 2.
            int decryLen = (clearByte[0]-0x30)*10+(clearByte[1]-0x30);
            return (new String(clearByte,2,decryLen));
        } catch (java.security.NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (javax.crypto.NoSuchPaddingException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // On any failure, such as bad hex or a wrong block size, the input string is returned as
        // it was.
        return cipherText;
    }


    private static String byte2hex(byte[] b) { //将字节转换为16进制
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF maps negative bytes into 0..255. For example, -1 becomes "ff"
            // instead of "ffffffff".
            stmp = Integer.toHexString(b[n] & 0XFF);
            // Pads single-digit values so every byte takes exactly two hex characters, which
            // hexToByte relies on.
            if (stmp.length() == 1) {
                hs += "0" + stmp;
            } else {
                hs += stmp;
            }

        }
        return hs.toUpperCase();
    }

    private static byte[] hexToByte(String hex) {
        // An odd trailing character is dropped. Non-hex pairs make parseInt throw, and decryptMode
        // catches that.
        int max = hex.length() / 2;
        byte[] bytes = new byte[max];
        for (int i = 0; i < max; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i + 1) * 2),16);
        }
        return bytes;
    }


    private static byte[] genRandom(int max) {
        byte[] bTmp = new byte[max];
        for (int j=0;j<max;j++){
            float f1 = (float) Math.random() * 10000.0F;
            // Each filler byte is an ASCII digit '0' to '9'.
            bTmp[j] = (byte) ((int) f1 % 10 + 0x30);
        }

        return bTmp;

    }

    //测试
    public static void main(String[] args) {
        // Needs at least one command-line argument.
        String szSrc = args[0];//程序可接受一个参数是pin
          System.out.println("加密前的字符串:" + szSrc);

          String encryptPin =ThreeDes.encryptMode(szSrc);
          System.out.println("加密后的字符串:" + encryptPin);

          long lbegin = System.currentTimeMillis();

          String decryptPin =ThreeDes.decryptMode(encryptPin);

          long lUseTime = System.currentTimeMillis() - lbegin;
          System.out.println("解密花费的时间:"+lUseTime+"毫秒");
          
          System.out.println("解密后的字符串:" + decryptPin);
          // The round trip succeeds only if the decrypted text equals the input exactly.
          if(szSrc.equals(decryptPin))
              System.out.println("解密测试成功");
          else
              System.out.println("解密测试失败");

    }
}

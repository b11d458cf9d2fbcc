/*
 * Converts and encrypts customer passwords by sending length-prefixed command strings over TCP to
 * two services: a device at HSMIP:HSMPort and a platform at PHSMIP:PHSMPort. The static
 * initializer loads both addresses, the key indexes and the ZPK, TZPK and PVK values from
 * hsm.properties, then fetches the atk and PIK working keys. Each public entry point formats the
 * account number, calls getKeys where a working key is needed, builds a command and frames it with
 * getSendData. It then sends it through sendReceive, sendEbankReceive or psendReceive and cuts the
 * result out of fixed reply positions. Some flows chain two steps, with the output of getCreditPwd
 * fed into getPinConv. All settings and keys are static, so they are shared by every caller and
 * every instance, and setProperties rewrites them for all.
 */
package com.util;

import com.solrobex.ebank.util.hsmcli;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

import java.util.Base64;

/**
 * 加解密机相关处理类
 */

public class HSMUtilS {
	/**
	 * Used only by the sendReceive overloads and sendEbankReceive; PHSMIP and PHSMPort are used
	 * only by psendReceive.
	 */
	private static String HSMIP;
	private static int HSMPort;
	private static String PHSMIP;
	private static int PHSMPort   ;

	/**
	 * Key indexes are put into command strings exactly as read from the properties, so their width
	 * must match what each command expects.
	 */
	private static String privateIndex;
	private static String atkIndex;
	private static String bmkIndex;
	private static String pikIndex;
	/**
	 * Working key returned by getAtk for atkIndex and used by convertPin; PIK is fetched the same
	 * way for pikIndex and used by convertEBANKPin.
	 */
	private static String atk;
	private static String PIK;
	private static String ZPK;
	private static String TZPK;
	private static String PVK;
	/**
	 * Inserted between bmkIndex and PIK in the S2 command built by convertEBANKPin.
	 */
	private static String PIKtype = "X";
	/**
	 * Per-instance inputs filled by the setters; the three fields after them cache the last result
	 * of the matching getter.
	 */
	private String hsmEbankpassword;
	private String hsmEbankID;
	private String hsmCCardpassword;
	private String hsmAcpassword;
	private String ebankpassword;
	private String ccardpassword;
	private String acpassword;

	static {
		// init leaves this empty if hsm.properties cannot be read, and parseInt(null) below then
		// throws NumberFormatException, so the class fails to initialize.
		Properties rbIBSCFG = new Properties();
		init(rbIBSCFG);
	
        PHSMIP = rbIBSCFG.getProperty("PHSMIP");
        String pport = rbIBSCFG.getProperty("PHSMPort");
        PHSMPort = Integer.parseInt(pport);
		
        HSMIP = rbIBSCFG.getProperty("HSMIP");
		String port = rbIBSCFG.getProperty("HSMPort");
		HSMPort = Integer.parseInt(port);
        privateIndex = rbIBSCFG.getProperty("PrivateIndex");
        bmkIndex = rbIBSCFG.getProperty("BmkIndex");
        atkIndex = rbIBSCFG.getProperty("AtkIndex");
        pikIndex = rbIBSCFG.getProperty("pikIndex");
        ZPK   =rbIBSCFG.getProperty("ZPK"); 
        TZPK  =rbIBSCFG.getProperty("TZPK");
        PVK =  rbIBSCFG.getProperty("PVK");
		// Key fetch failures are only printed: atk and PIK stay null and are fetched again before
		// the next command that uses them (getKeys).
		try {
			// Runs after the address and the indexes are set, because getAtk sends to
			// HSMIP:HSMPort using bmkIndex.
			atk = getAtk(bmkIndex, atkIndex);
			PIK = getAtk(bmkIndex, pikIndex);
		} catch (Exception e) {

			System.err.println("取atk出错");
		}

	}

	/**
	 * Rewrites the static settings shared by every caller, then refetches both keys; if that fails
	 * the old keys are dropped. The platform address and the ZPK, TZPK and PVK values are left as
	 * loaded.
	 */
	public void setProperties(String hsmip, String port, String privateindex,
			String bmkindex, String atkindex, String pikindex) {

		HSMIP = hsmip;
		HSMPort = Integer.parseInt(port);
		privateIndex = privateindex;
		bmkIndex = bmkindex;
		atkIndex = atkindex;
        pikIndex = pikindex;

		try {
			atk = getAtk(bmkIndex, atkIndex);
			PIK = getAtk(bmkIndex, pikIndex);

		} catch (Exception e) {

			System.err.println("取atk出错");
			atk = null;
			PIK = null;

		}

	}

	/**
	 * Builds upper-case hex with two digits per byte; for example {0x0A, 0xFF} gives "0AFF". The &
	 * 0XFF makes negative bytes print as 80 to FF rather than as sign-extended ints.
	 */
	public static String byte2hex(byte[] b) {

		String hs = "";

		String stmp = "";

		for (int n = 0; n < b.length; n++) {

			stmp = Integer.toHexString(b[n] & 0XFF);

			if (stmp.length() == 1)

				hs = hs + "0" + stmp;

			else

				hs = hs + stmp;

		}

		return hs.toUpperCase();

	}

	// 指令41：密码转加密
	private static String convertPin(String privateKeyIndex, String bmkIndex,
			String atk, String creditCardNo, String passWord) throws Exception {
		// The ASCII command is followed in the frame by the 128 raw bytes decoded from passWord;
		// getSendData puts the combined length in front.
		String cmdData = "41" + privateKeyIndex + bmkIndex + atk + creditCardNo;
		byte[] byteCmdData = cmdData.getBytes();
		byte[] bytePassWord = base64TByte(passWord);

		String hsmResult = null;
		try {
			hsmResult = sendReceive(getSendData(byteCmdData, bytePassWord), 22);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}
		// The reply starts with the 6-byte head, and characters 2 to 4 hold the result code; on
		// "00" the remainder is returned, trimmed.
		if (hsmResult.substring(2, 4).equals("00"))
			return hsmResult.substring(4).trim();
		else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			System.err.println("hsmResult:" + hsmResult);
			throw new Exception(hsmResult.substring(2, 4) + "加密机处理错误！");

		}
	}

	// 网上银行密码加密
	private static String convertEBANKPin(String privateKeyIndex,
			String bmkIndex, String PIKtype, String PIK, String acctno,
			String passWord) throws Exception {
		String acctLength;
		// The account field is sent with a two-digit length, so 9 becomes "09" and 15 stays "15";
		// lengths over 20 are rejected before anything is sent.
		int acctlength = acctno.length();

		if (acctlength > 20) {
			throw new Exception("证件长度错误，证件长度不能大于20！");
		}
		if (acctlength >= 10) {
			acctLength = Integer.toString(acctlength);
		} else {
			acctLength = "0" + Integer.toString(acctlength);
		}
		String cmdData = "S2" + privateKeyIndex + "0" + bmkIndex + PIKtype
				+ PIK + acctLength + acctno;

		byte[] byteCmdData = cmdData.getBytes();
		byte[] bytePassWord = base64TByte(passWord);

		String hsmResult = null;
		try {
			hsmResult = sendEbankReceive(getSendData(byteCmdData, bytePassWord), 40);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}
		// Drops the first two characters, so the code checked next is at characters 4 to 6 of the
		// raw reply, the same bytes sendEbankReceive tested.
		hsmResult = hsmResult.substring(2);
		if (hsmResult.substring(2, 4).equals("00")){
			// Two digits after the code give the password length, which must be 4 to 20; a
			// non-numeric value throws NumberFormatException instead.
			if ((Integer.parseInt(hsmResult.substring(4, 6))) > 20
					|| (Integer.parseInt(hsmResult.substring(4, 6))) < 4)
				throw new Exception("密码长度错误，输入密码必须为4-20位长度！");
			return hsmResult.substring(6).trim();			
		}
		else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			System.err.println("hsmResult:" + hsmResult);
			throw new Exception(hsmResult.substring(2, 4) + "加密机处理错误！");

		}
	}

	// 指令3F：账户密码转加密
	private static String convertSDBPin(String privateKeyIndex,
			String cipherPin) throws Exception {
		// Only the command code and key index are ASCII; cipherPin goes through base64TByte, so it
		// must decode to exactly 128 bytes.
		String normalCmdData = "3F" + privateKeyIndex;

		String hsmResult = null;
		try {
			hsmResult = sendReceive(
					getSendData(normalCmdData.getBytes(), base64TByte(cipherPin)), 12);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}

		if (hsmResult.substring(2, 4).equals("00"))
			return hsmResult.substring(4).trim();
		else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			throw new Exception(hsmResult.substring(2, 4) + "加密机处理错误！");

		}
	}

	private static String decryptPin(String bmkIndex, String pik,
			String cipherPin, String padInfo) throws Exception {
		// Unlike the other commands, everything here is ASCII text, so the one-argument
		// getSendData frames it.
		String cmdData = "68" + bmkIndex + pik + cipherPin + padInfo;

		String hsmResult = null;
		try {
			hsmResult = sendReceive(getSendData(cmdData.getBytes()), 22);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}

		if (hsmResult.substring(2, 4).equals("00"))
			return hsmResult.substring(4).trim();
		else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			throw new Exception(hsmResult.substring(2, 4) + "加密机处理错误！");

		}
	}

	// 账户密码加密
	public static String getAcPwd(String passWord) throws Exception {
		// Needs no working key, so getKeys is not called.
		return convertSDBPin(privateIndex, passWord);
	}

	// 账户密码加密后上送加密平台
	public static String getAcPwd2phsm(String passWord, String acctNoOrCardNo)
			throws Exception {
		// Pads to 16 characters, so "12345" becomes "0000000000012345"; longer values pass through
		// unchanged.
		String Acctformat = leftFill(acctNoOrCardNo, '0', 16);
		// Step one encrypts on the device, with the account reshaped again inside getCreditPwd;
		// step two converts that result on the platform using ZPK and PVK.
		String tmpPass = getCreditPwd(passWord, Acctformat);

		return getPinConv(tmpPass, Acctformat, ZPK, PVK);
	}

	// 临柜连接柜面交易密码加密
	public static String getAcPwd4counter(String passWord,
			String acctNoOrCardNo, String seqNo) throws Exception {
		String Acctformat = leftFill(acctNoOrCardNo, '0', 16);
		// Characters 7 to 11 of ZPK are appended, so ZPK must be at least 11 characters long. With
		// seqNo "01" and ZPK "abcdefg1234xyz" the name is "pinPad.011234".
		String counterZPK = "pinPad." + seqNo + ZPK.substring(7, 11);
		System.out.println("Acctformat:[" + Acctformat + "]");
		System.out.println("counterZPK:[" + counterZPK + "]");
		return getPinConv(passWord, Acctformat, counterZPK, PVK);
	}

	public static String getAcPwd4counter2(String passWord,
			String acctNoOrCardNo, String PK) throws Exception {
		String Acctformat = leftFill(acctNoOrCardNo, '0', 16);
		// The value returned by getEbankHSMpw replaces passWord as the input to getCreditPwd; from
		// there the flow matches getAcPwd2phsm.
		hsmcli test = new hsmcli();
		String s = test.getEbankHSMpw(passWord, PK);
		String tmpPass = getCreditPwd(s, Acctformat);

		return getPinConv(tmpPass, Acctformat, ZPK, PVK);
	}

	private static String getAtk(String bmkIndex, String atkIndex)
			throws Exception {
		// Combines bmkIndex with the given index, so the same command yields atk or PIK depending
		// on which index the caller passes.
		String sendData = "32" + bmkIndex + atkIndex;

		String hsmResult = null;
		try {
			hsmResult = sendReceive(getSendData(sendData.getBytes()), 22);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}

		// Unlike the other commands, the key is returned untrimmed, so any padding in the 22-byte
		// reply stays in the key used later.
		if (hsmResult.substring(2, 4).equals("00"))
			return hsmResult.substring(4);
		else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			throw new Exception(hsmResult.substring(2, 4) + "密码加密错误!");

		}
	}

	// 工作密钥未取到时（加密机当时不可用）在使用前重取，仍取不到则抛出异常
	private static void getKeys() throws Exception {
		// Both keys are fetched together, so if either one is missing both are requested again.
		if (atk == null || PIK == null) {
			atk = getAtk(bmkIndex, atkIndex);
			PIK = getAtk(bmkIndex, pikIndex);
		}
	}

	// 信用卡密码加密
	public static String getCreditPwd(String passWord) throws Exception {
		getKeys();
		// Passes a fixed 16-character card field to convertPin; the two-argument overload derives
		// that field from the account instead.
		return convertPin(privateIndex, bmkIndex, atk, "0000567890123456",
				passWord);
	}

	// 网上银行密码加密
	public static String getEbankPwd(String passWord, String acctno)
			throws Exception {
		// 传给加密机的证件号（即acctno）长度最长为20位

		getKeys();
		return convertEBANKPin(privateIndex, bmkIndex, PIKtype, PIK, acctno,
				passWord);
	}

	// 信用卡密码加密
	public static String getCreditPwd(String passWord, String acctNoOrCardNo)
			throws Exception {
		// Keeps characters 3 to 14 and prefixes four zeros, so the input must be at least 15
		// characters long. For example "1234567890123456" gives "0000456789012345".
		acctNoOrCardNo = "0000" + acctNoOrCardNo.substring(3, 15);
		getKeys();
		return convertPin(privateIndex, bmkIndex, atk, acctNoOrCardNo,
				passWord);
	}

	private static String getRSAPubKey(String privateKeyLen,
			String privateKeyIndex) throws Exception {
		String sendData = "34" + privateKeyLen + privateKeyIndex;

		String hsmResult = null;
		try {
			// Uses the single-read overload with hex output, so every reply byte becomes two
			// characters in hsmResult.
			hsmResult = sendReceive(getSendData(sendData.getBytes()), 5600, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密机处理错误！");
		}
		int hsmResultLen = hsmResult.length();
		// Because each byte is two hex digits, this drops the first two reply bytes.
		hsmResult = hsmResult.substring(4, hsmResultLen);

		// "3030" is the hex form of the ASCII text "00", so this is the result code of the hex
		// reply.
		if (hsmResult.substring(4, 8).equals("3030")) {
			hsmResult = hsmResult.substring(8);
			return hsmResult.substring(8);
		} else {
			System.err.println("Send to HSM error! ErrorCode: "
					+ hsmResult.substring(2, 4));
			throw new Exception(hsmResult.substring(2, 4) + "密码加密错误!");

		}
	}

	// 送加密平台密码转换
	private static String getPinConv(String pinCrpt, String Acct, String ZPK,
			String PVK) throws Exception {
		// Each value is sent with a 4-digit length prefix; a 32-character ZPK gives "0032".
		String lenofZPK = Integer.toString(ZPK.length());
		String lenofPVK = Integer.toString(PVK.length());

		// Built from fixed command tokens around the length-prefixed ZPK and PVK, then the PIN
		// data and the 16-character account, in that order.
		String sendData = "NE5271004001" + leftFill(lenofZPK, '0', 4) + ZPK
				+ "002" + leftFill(lenofPVK, '0', 4) + PVK + "0330016"
				+ pinCrpt + "041" + "0016" + Acct;

		String hsmResult = null;
		try {
			hsmResult = psendReceive(getSendData(sendData.getBytes()), 36);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密平台处理错误！");
		}
		int hsmResultLen = hsmResult.length();
		System.err.println("hsmResultlen: " + hsmResultLen);
		// The platform reply carries a six-character result code at positions 7 to 13, where
		// success is "000000".
		if (hsmResult.substring(7, 13).equals("000000")) {
			// The 4-digit field must parse as an integer, or NumberFormatException escapes to the
			// caller.
			String pinlen = hsmResult.substring(19, 23);
			System.err.println("pinlen:[" + pinlen + "]");
			Integer.parseInt(pinlen);
			hsmResult = hsmResult.substring(23, 29);

			return hsmResult;
		} else {
			System.err.println("Send to hsm platform error! ErrorCode: "
					+ hsmResult.substring(7, 13));
			throw new Exception(hsmResult.substring(7, 13) + "密码平台加密错误!");

		}
	}

	private static String getNetPinConv(String pinCrpt, String acctNoOrCardNo,
			String seqNo, String cstTranNo) throws Exception {
		// Uses the same 16-character padding and counter key name as getAcPwd4counter, so ZPK
		// again needs at least 11 characters.
		String Acctformat = leftFill(acctNoOrCardNo, '0', 16);
		String counterZPK = "pinPad." + seqNo + ZPK.substring(7, 11);

		String lenofCounterZPK = Integer.toString(counterZPK.length());
		String lenofTZPK = Integer.toString(TZPK.length());
		String lenofCstNo = Integer.toString(cstTranNo.length());

		// Like getPinConv's request, but it carries the counter key, TZPK and a length-prefixed
		// cstTranNo; a 12-character transaction number is sent as "0012" and then the number.
		String sendData = "NE52510050330016" + pinCrpt + "001"
				+ leftFill(lenofCounterZPK, '0', 4) + counterZPK + "002"
				+ leftFill(lenofTZPK, '0', 4) + TZPK + "041" + "0016"
				+ Acctformat + "042" + leftFill(lenofCstNo, '0', 4) + cstTranNo;

		String hsmResult = null;
		try {
			hsmResult = psendReceive(getSendData(sendData.getBytes()), 56);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("加密平台处理错误！");
		}
		int hsmResultLen = hsmResult.length();
		System.err.println("hsmResultlen: " + hsmResultLen);
		if (hsmResult.substring(7, 13).equals("000000")) {
			String pinlen = hsmResult.substring(19, 23);
			System.err.println("pinlen:[" + pinlen + "]");
			int len = Integer.parseInt(pinlen);
			// Returns exactly pinlen characters after position 23; "0016" returns characters 23 to
			// 39. The reply must be at least that long, or substring throws.
			hsmResult = hsmResult.substring(23, 23 + len);

			return hsmResult;
		} else {
			System.err.println("Send to hsm platform error! ErrorCode: "
					+ hsmResult.substring(7, 13));
			throw new Exception(hsmResult.substring(7, 13) + "密码平台加密错误!");

		}
	}

	public static String getNetPwd4Counter(String pinCrpt,
			String acctNoOrCardNo, String seqNo, String cstTranNo)
			throws Exception {
		return getNetPinConv(pinCrpt, acctNoOrCardNo, seqNo, cstTranNo);
	}

	/**
	 * Prefixes a 2-byte big-endian length. For 300 bytes the prefix is 0x01, 0x2C (1 × 256 + 44).
	 * Lengths of 65536 or more wrap, because each half is cast to a byte.
	 */
	private static byte[] getSendData(byte[] hsmCmd) {
		byte[] dataLen = new byte[2];
		dataLen[0] = (byte) (hsmCmd.length / 256);
		dataLen[1] = (byte) (hsmCmd.length % 256);
		byte[] sendToHsm = new byte[dataLen.length + hsmCmd.length];
		System.arraycopy(dataLen, 0, sendToHsm, 0, dataLen.length);
		System.arraycopy(hsmCmd, 0, sendToHsm, dataLen.length, hsmCmd.length);
		return sendToHsm;
	}

	private static byte[] getSendData(byte[] normalCmdData, byte[] hexCmdData) {
		byte[] dataLen = new byte[2];
		// The prefix counts both parts, so the ASCII command and the raw password bytes form one
		// frame.
		dataLen[0] = (byte) ((normalCmdData.length + hexCmdData.length) / 256);
		dataLen[1] = (byte) ((normalCmdData.length + hexCmdData.length) % 256);
		byte[] sendToHsm = new byte[dataLen.length + normalCmdData.length
				+ hexCmdData.length];
		System.arraycopy(dataLen, 0, sendToHsm, 0, dataLen.length);
		System.arraycopy(normalCmdData, 0, sendToHsm, dataLen.length,
				normalCmdData.length);
		System.arraycopy(hexCmdData, 0, sendToHsm, dataLen.length
				+ normalCmdData.length, hexCmdData.length);
		return sendToHsm;
	}

	/**
	 * Reads two hex digits per byte, so "0AFF" gives {10, -1}; an odd last digit is ignored, and a
	 * non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexToByte(String inbuf) {
		int len = inbuf.length() / 2;
		byte[] outbuf = new byte[len];
		for (int i = 0; i < len; i++) {
			String tmpbuf = inbuf.substring(i * 2, i * 2 + 2);
			outbuf[i] = (byte) Integer.parseInt(tmpbuf, 16);
		}
		return outbuf;
	}

	public static byte[] base64TByte(String inbuf) throws Exception {
		// The MIME decoder skips line breaks and other non-alphabet characters, so wrapped Base64
		// input is accepted.
		Base64.Decoder dd = Base64.getMimeDecoder();
		byte[] outbuf = dd.decode(inbuf);
		// Every password block must decode to exactly 128 bytes; any other length is refused
		// before a socket is opened.
		if (outbuf.length == 128) {
			return outbuf;
		} else {
			throw new Exception("8009：密码加密错误");
		}
	}

	public static String rightFill(String src, char fill, int width) {
		// Measures length in default-charset bytes, not characters, so multi-byte characters count
		// for more than one and get less padding.
		int len = src.getBytes().length;
		if (len >= width)
			return src;
		char[] fa = new char[width - len];
		for (int i = 0; i < fa.length; i++)
			fa[i] = fill;
		return src + new String(fa);
	}

	public static String leftFill(String src, char fill, int width) {
		// Same byte-length rule as rightFill but pads in front, so leftFill("123", '0', 5) gives
		// "00123".
		int len = src.getBytes().length;
		if (len >= width)
			return src;
		char[] fa = new char[width - len];
		for (int i = 0; i < fa.length; i++)
			fa[i] = fill;
		return new String(fa) + src;
	}

	public static void main(String args[]) {
		hsmcli test = new hsmcli();
		try {
			// Manual run: one value is produced through hsmcli, then passed to getAcPwd2phsm, so
			// the device and the platform must both be reachable.
			String s = test
					.getEbankHSMpw(
							"111111",
							"C979990C2EB28976C304C3259E5551DED52465B115F1AE23C3FD3539ADC37CFB9A123770245FC7282E96510BDCB097DC409FA179A19F04434D0D7C8ED2FC40500285FEA06ABF875C25654C5DC0C59FCDCC12C5A5BD608C8B6885C95DF37B545135EBE4C777E4B81DEABE243D401517D73FA77A3FB788858237E706A9AAD46065");
			System.err.println("sbase64=[" + s + "]");

			String s1 = getAcPwd2phsm(s, "9988000000000052");
			System.err.println("s1=[" + s1 + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String sendReceive(byte[] hsmCmd, int resLen)
			throws Exception {

		Socket hsmSocket = null;
		try {
			hsmSocket = new Socket(HSMIP, HSMPort);
			// Any read that waits more than 3 seconds throws SocketTimeoutException, which the
			// IOException handler turns into the 8009 error.
			hsmSocket.setSoTimeout(3000);
			DataInputStream inputStream = new DataInputStream(hsmSocket
					.getInputStream());
			DataOutputStream outputStream = new DataOutputStream(hsmSocket
					.getOutputStream());

			byte[] rcvDatahead = new byte[6];
			// resLen covers the whole reply, so resLen must be more than 6; the first 6 bytes are
			// read as the head and the rest as the body.
			byte[] rcvData = new byte[resLen - 6];

			outputStream.write(hsmCmd);
			outputStream.flush();

			// at most 10 reads; the data must be complete after the 9th
			int byteCount = 0;
			for (int i = 0; byteCount < 6; i++) {
				byteCount += inputStream.read(rcvDatahead, byteCount,
						(6 - byteCount));
				if (i + 1 >= 10)
					throw new Exception("8009：密码加密错误");
			}
			// The head is trimmed, and the body is read only when everything after its first two
			// characters is exactly "00".
			String resulthead = new String(rcvDatahead).trim();
			if (resulthead.substring(2).equals("00")) {
				byteCount = 0;
				for (int i = 0; byteCount < resLen - 6; i++) {
					byteCount += inputStream.read(rcvData, byteCount,
							resLen - 6 - byteCount);
					if (i + 1 >= 10)
						throw new Exception("8009：密码加密错误");
				}
				String resultdata = new String(rcvData).trim();
				String result = resulthead + resultdata;

				return result;
			} else {
				// On a non-zero code only the head comes back, which is still enough for callers
				// to read the code at characters 2 to 4.
				return resulthead;
			}

		} catch (IOException e) {
			System.err.println("HSMIP" + HSMIP);
			System.err.println("HSMPort" + HSMPort);
			System.err.println("Send to HSM error!" + e);
			throw new Exception("8009：密码加密错误");
		} finally {
			if (hsmSocket != null) {
				hsmSocket.close();
			}
		}

	}

	private static String sendEbankReceive(byte[] hsmCmd, int resLen)
			throws Exception {
		Socket hsmSocket = null;
		try {
			hsmSocket = new Socket(HSMIP, HSMPort);
			hsmSocket.setSoTimeout(3000);
			DataInputStream inputStream = new DataInputStream(hsmSocket
					.getInputStream());
			DataOutputStream outputStream = new DataOutputStream(hsmSocket
					.getOutputStream());

			byte[] rcvDatahead = new byte[6];
			byte[] rcvData = new byte[resLen - 6];

			outputStream.write(hsmCmd);
			outputStream.flush();

			// at most 10 reads; the data must be complete after the 9th
			int byteCount = 0;
			for (int i = 0; byteCount < 6; i++) {
				byteCount += inputStream.read(rcvDatahead, byteCount,
						(6 - byteCount));
				if (i + 1 >= 10)
					throw new Exception("8009：密码加密错误");
			}
			// The head is not trimmed here, so the code is taken by fixed position from bytes 4
			// and 5.
			String resulthead = new String(rcvDatahead);
			if (resulthead.substring(4).equals("00")) {
				byteCount = 0;
				for (int i = 0; byteCount < resLen - 6; i++) {
					byteCount += inputStream.read(rcvData, byteCount,
							resLen - 6 - byteCount);
					if (i + 1 >= 10)
						throw new Exception("8009：密码加密错误");
				}
				String resultdata = new String(rcvData).trim();
				String result = resulthead + resultdata;

				return result;
			} else {
				return resulthead;
			}

		} catch (IOException e) {
			System.err.println("HSMIP" + HSMIP);
			System.err.println("HSMPort" + HSMPort);
			System.err.println("Send to HSM error!" + e);
			throw new Exception("8009：密码加密错误");
		} finally {
			if (hsmSocket != null) {
				hsmSocket.close();
			}
		}
	}

	private static String sendReceive(byte[] hsmCmd, int resLen, boolean isAsc)
			throws Exception {
		Socket hsmSocket = null;
		try {
			hsmSocket = new Socket(HSMIP, HSMPort);
			hsmSocket.setSoTimeout(3000);
			DataInputStream inputStream = new DataInputStream(hsmSocket
					.getInputStream());
			DataOutputStream outputStream = new DataOutputStream(hsmSocket
					.getOutputStream());

			// The whole reply goes into one buffer of resLen bytes, with no separate head and
			// body.
			byte[] rcvData = new byte[resLen];

			outputStream.write(hsmCmd);
			outputStream.flush();

			String result = "";
			// A single read, which times out after 3 seconds. Bytes that have not arrived stay zero,
			// and trim removes trailing zeros in the ASCII case.
			inputStream.read(rcvData, 0, resLen);
			if (isAsc) {
				result = new String(rcvData).trim();
			} else {
				// The hex form keeps every byte, including zeros that the ASCII branch would trim.
				result = byte2hex(rcvData);
			}

			hsmSocket.close();
			return result;
		} catch (IOException e) {
			System.err.println("Send to HSM error!" + e);
			throw new Exception("8009：密码加密错误");
		} finally {
			if (hsmSocket != null) {
				hsmSocket.close();
			}
		}

	}

	private static String psendReceive(byte[] hsmCmd, int resLen)
			throws Exception {
		Socket hsmSocket = null;
		try {
			hsmSocket = new Socket(PHSMIP, PHSMPort);
			hsmSocket.setSoTimeout(3000);
			DataInputStream inputStream = new DataInputStream(hsmSocket
					.getInputStream());
			DataOutputStream outputStream = new DataOutputStream(hsmSocket
					.getOutputStream());

			byte[] rcvData = new byte[resLen];

			outputStream.write(hsmCmd);
			outputStream.flush();

			String result = "";
			// Reads into a 36- or 56-byte buffer until it is full or the platform ends its reply.
			// Bytes not received stay zero and are trimmed off below.
			int byteCount = 0;
			for (int n; byteCount < resLen
					&& (n = inputStream.read(rcvData, byteCount, resLen - byteCount)) != -1;)
				byteCount += n;
			// The text is decoded with the default charset before the callers cut it at fixed
			// positions.
			result = new String(rcvData).trim();

			hsmSocket.close();
			return result;
		} catch (IOException e) {
			System.err.println("Send to PHSM error!" + e);
			throw new Exception("8109：密码平台加密错误");
		} finally {
			if (hsmSocket != null) {
				hsmSocket.close();
			}
		}
	}

	/**
	 * Fills p from hsm.properties on the class path, using this class's loader or the system
	 * loader when there is none; any failure is only printed.
	 */
	private static void init(Properties p) {
		try {

			// The instance exists only to reach the class loader; instance fields play no part in
			// loading.
			HSMUtilS o = new HSMUtilS();
			ClassLoader loader = o.getClass().getClassLoader();
			InputStream in = null;
			if (loader != null)
				in = loader.getResourceAsStream("hsm.properties");
			else
				in = ClassLoader.getSystemResourceAsStream("hsm.properties");
			// If the resource is missing, in is null and load throws NullPointerException, which
			// is caught below.
			p.load(in);
			in.close();
		} catch (Exception e) {
			System.err.println("Exception in FileProperties(String): " + e
					+ " for filename=hsm.properties");
		}
	}

	/**
	 * The setters store the raw inputs; nothing is sent until the matching getter is called.
	 */
	public void setHsmEbankpassword(String hsmEbankpassword) throws Exception {
		this.hsmEbankpassword = hsmEbankpassword;

	}

	public void setHsmEbankID(String hsmEbankID) throws Exception {
		this.hsmEbankID = hsmEbankID;
	}

	public void setHsmCCardpassword(String hsmCCardpassword) throws Exception {
		this.hsmCCardpassword = hsmCCardpassword;

	}

	public void setHsmAcpassword(String hsmAcpassword) throws Exception {
		this.hsmAcpassword = hsmAcpassword;

	}

	public String getEbankpassword() throws Exception {
		// Sends a new request on every call, using the password and ID set earlier; if either
		// setter has not been called, the null value fails inside the conversion path.
		ebankpassword = getEbankPwd(hsmEbankpassword, hsmEbankID);
		return ebankpassword;
	}

	/**
	 * Uses the fixed card field of the one-argument getCreditPwd, not an account number.
	 */
	public String getCcardpassword() throws Exception {
		ccardpassword = getCreditPwd(hsmCCardpassword);
		return ccardpassword;
	}

	/**
	 * Needs no working key; the value set by setHsmAcpassword must decode to 128 bytes in
	 * base64TByte.
	 */
	public String getAcpassword() throws Exception {
		acpassword = getAcPwd(hsmAcpassword);
		return acpassword;
	}
}

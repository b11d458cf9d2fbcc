/*
 * Runs HSMUtilS against HsmStandIn, which is started once before all tests and answers HSM
 * commands on 18001 and PIN platform requests on 18002. block encrypts a PIN with hsmcli under
 * that listener's RSA modulus, giving the Base64 PIN block that the conversion methods take. Each
 * test checks a result by its form and by whether changing one input changes it. Two tests alter
 * settings held by HSMUtilS for every test, and both restore them in finally blocks.
 */
package com.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrobex.ebank.util.hsmcli;

import hsm.HsmStandIn;

// The stand-in starts before HSMUtilS loads: its class initialiser fetches the working keys.
class HSMUtilSTest {

	static final String ACCT = "6222020200112233";
	static final String ID = "110101199001011234";
	static HsmStandIn devices;

	@BeforeAll
	static void startDevices() throws Exception {
		// The field is static so that block can reach the listener's modulus from any test.
		devices = new HsmStandIn(18001, 18002);
	}

	static String block(String pin) throws Exception {
		return new hsmcli().getEbankHSMpw(pin, devices.modulus());
	}

	@Test
	void getAcPwdConvertsThroughCommand3F() throws Exception {
		assertTrue(HSMUtilS.getAcPwd(block("123456")).matches("[0-9A-F]{6}"));
	}

	@Test
	void getCreditPwdConvertsThroughCommand41() throws Exception {
		String pin = block("123456");
		String fixedCard = HSMUtilS.getCreditPwd(pin);
		assertTrue(fixedCard.matches("[0-9A-F]{16}"), fixedCard);
		// The one-argument form must match the two-argument form for one account and differ for
		// ACCT, so the account takes part in the conversion.
		assertNotEquals(fixedCard, HSMUtilS.getCreditPwd(pin, ACCT));
		assertEquals(fixedCard, HSMUtilS.getCreditPwd(pin, "9995678901234569"));
	}

	@Test
	void getEbankPwdConvertsThroughCommandS2() throws Exception {
		String pwd = HSMUtilS.getEbankPwd(block("pass1234"), ID);
		assertTrue(pwd.matches("[0-9A-F]{32}"), pwd);
		// A one-character change in the PIN must change the 32-hex-digit result, so the PIN feeds
		// the conversion and not only the ID.
		assertNotEquals(pwd, HSMUtilS.getEbankPwd(block("pass1235"), ID));
	}

	@Test
	void getEbankPwdEnforcesItsRules() throws Exception {
		// A 21-character ID and a three-character PIN are each rejected with their own message
		// prefix.
		Exception longId = assertThrows(Exception.class,
				() -> HSMUtilS.getEbankPwd(block("pass1234"), "1".repeat(21)));
		assertTrue(longId.getMessage().startsWith("证件长度错误"), longId.getMessage());
		Exception shortPin = assertThrows(Exception.class, () -> HSMUtilS.getEbankPwd(block("123"), ID));
		assertTrue(shortPin.getMessage().startsWith("密码长度错误"), shortPin.getMessage());

		// A block encrypted under some other modulus can't be decrypted by the listener. The
		// listener answers status 01, and getEbankPwd turns that into an exception whose message
		// begins with 01.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		String otherModulus = ((RSAPublicKey) gen.generateKeyPair().getPublic()).getModulus().toString(16);
		String otherBlock = new hsmcli().getEbankHSMpw("pass1234", otherModulus);
		Exception device = assertThrows(Exception.class, () -> HSMUtilS.getEbankPwd(otherBlock, ID));
		assertEquals("01加密机处理错误！", device.getMessage());
	}

	@Test
	void getAcPwd2phsmConvertsThrough41AndThePlatform() throws Exception {
		assertTrue(HSMUtilS.getAcPwd2phsm(block("123456"), "9988000000000052").matches("\\d{6}"));
	}

	@Test
	void getAcPwd4counterConvertsWithThePinPadKey() throws Exception {
		// Changing the last argument must change the PIN. A 10-character first argument makes the
		// platform answer status 000015, which comes back as the start of the exception message.
		String pin = HSMUtilS.getAcPwd4counter("0123456789ABCDEF", ACCT, "0012");
		assertTrue(pin.matches("\\d{6}"), pin);
		assertNotEquals(pin, HSMUtilS.getAcPwd4counter("0123456789ABCDEF", ACCT, "0013"));
		Exception badCrpt = assertThrows(Exception.class,
				() -> HSMUtilS.getAcPwd4counter("0123456789", ACCT, "0012"));
		assertEquals("000015密码平台加密错误!", badCrpt.getMessage());
	}

	@Test
	void getAcPwd4counter2EncryptsConvertsAndSendsToThePlatform() throws Exception {
		assertTrue(HSMUtilS.getAcPwd4counter2("123456", ACCT, devices.modulus()).matches("\\d{6}"));
	}

	@Test
	void getNetPwd4CounterConvertsThroughNE525() throws Exception {
		String pin = HSMUtilS.getNetPwd4Counter("0123456789ABCDEF", "9988000000000052", "0012", "20261217000001");
		assertTrue(pin.matches("\\d{6}"), pin);
	}

	@Test
	void setPropertiesFetchesTheWorkingKeysAgain() throws Exception {
		// These settings are loaded so they can be reapplied exactly at the end.
		Properties p = new Properties();
		p.load(HSMUtilSTest.class.getClassLoader().getResourceAsStream("hsm.properties"));
		String pin = block("123456");
		String before = HSMUtilS.getCreditPwd(pin);
		HSMUtilS util = new HSMUtilS();
		int down;
		// Binding port 0 and closing at once gives a local port with nothing listening, which
		// plays an HSM that is down.
		try (ServerSocket free = new ServerSocket(0)) {
			down = free.getLocalPort();
		}
		try {
			// Only AtkIndex changes, to 009, and the credit conversion result must change with it,
			// so setProperties fetches the working keys again.
			util.setProperties(p.getProperty("HSMIP"), p.getProperty("HSMPort"), p.getProperty("PrivateIndex"),
					p.getProperty("BmkIndex"), "009", p.getProperty("pikIndex"));
			assertNotEquals(before, HSMUtilS.getCreditPwd(pin));
			// keys that could not be fetched while the HSM was down are fetched when it is back
			util.setProperties("127.0.0.1", String.valueOf(down), p.getProperty("PrivateIndex"),
					p.getProperty("BmkIndex"), p.getProperty("AtkIndex"), p.getProperty("pikIndex"));
			// The listener starts only after setProperties failed to reach that port, so the
			// matching result shows the keys are fetched on a later call once the device answers.
			// Port 0 lets the platform side take any free port.
			new HsmStandIn(down, 0);
			assertEquals(before, HSMUtilS.getCreditPwd(pin));
		} finally {
			// Reapplies the loaded settings even if an assertion failed, so later tests see the
			// original keys.
			util.setProperties(p.getProperty("HSMIP"), p.getProperty("HSMPort"), p.getProperty("PrivateIndex"),
					p.getProperty("BmkIndex"), p.getProperty("AtkIndex"), p.getProperty("pikIndex"));
		}
		assertEquals(before, HSMUtilS.getCreditPwd(pin));
	}

	// A reply that comes in two segments is read whole; a platform that never answers times out.
	@Test
	void platformReplyIsReadToItsEndAndASilentPlatformTimesOut() throws Exception {
		// PHSMPort is a static field of HSMUtilS. It is pointed at a local server here and reset
		// in finally.
		Field port = HSMUtilS.class.getDeclaredField("PHSMPort");
		port.setAccessible(true);
		int platformPort = port.getInt(null);
		try (ServerSocket platform = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port.setInt(null, platform.getLocalPort());
			// The first connection gets its reply in two writes 200 ms apart. The second is read
			// until the client closes and never gets an answer.
			Thread t = new Thread(() -> {
				try {
					try (Socket s = platform.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// Consumes the 2-byte length and the request body before replying.
						in.readFully(new byte[in.readUnsignedShort()]);
						OutputStream out = s.getOutputStream();
						out.write("NE52810000000".getBytes());
						out.flush();
						Thread.sleep(200);
						// Together the two writes make NE528, 10, status 000000, a count of 001
						// and field 033 with length 0006 and value 123456.
						out.write("0010330006123456".getBytes());
					}
					try (Socket silent = platform.accept()) {
						silent.getInputStream().readAllBytes();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// A daemon thread can't keep the JVM running if it stays blocked on the silent
			// connection.
			t.setDaemon(true);
			t.start();
			assertEquals("123456", HSMUtilS.getAcPwd4counter("0123456789ABCDEF", ACCT, "0012"));
			// HSMUtilS must give up on the silent platform and throw within 10 seconds. If it
			// hangs, assertTimeoutPreemptively aborts the call.
			Exception silent = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(Exception.class,
					() -> HSMUtilS.getAcPwd4counter("0123456789ABCDEF", ACCT, "0012")));
			assertEquals("加密平台处理错误！", silent.getMessage());
		} finally {
			port.setInt(null, platformPort);
		}
	}

	@Test
	void beanPropertiesRunTheSameConversions() throws Exception {
		String pin = block("pass1234");
		HSMUtilS util = new HSMUtilS();
		util.setHsmEbankpassword(pin);
		util.setHsmEbankID(ID);
		util.setHsmCCardpassword(pin);
		util.setHsmAcpassword(pin);
		// The bean getters must give the same results as the static calls on the same inputs.
		assertEquals(HSMUtilS.getEbankPwd(pin, ID), util.getEbankpassword());
		assertEquals(HSMUtilS.getCreditPwd(pin), util.getCcardpassword());
		assertEquals(HSMUtilS.getAcPwd(pin), util.getAcpassword());
	}

	@Test
	void mainConvertsItsSamplePin() {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main writes to System.err, so the stream is swapped for a buffer and restored in
		// finally. The pattern needs an sbase64 value and a six-digit s1.
		System.setErr(new PrintStream(buf, true));
		try {
			HSMUtilS.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().matches("(?s).*sbase64=\\[.+\\].*s1=\\[\\d{6}\\].*"), buf.toString());
	}

	@Test
	void helpers() throws Exception {
		// base64TByte rejects 127 bytes and accepts 128, the size of a 1024-bit RSA block, even
		// when the Base64 carries MIME line breaks.
		Exception notABlock = assertThrows(Exception.class,
				() -> HSMUtilS.base64TByte(Base64.getEncoder().encodeToString(new byte[127])));
		assertEquals("8009：密码加密错误", notABlock.getMessage());
		assertEquals(128, HSMUtilS.base64TByte(Base64.getMimeEncoder().encodeToString(new byte[128])).length);
		assertEquals("0123", HSMUtilS.leftFill("123", '0', 4));
		// leftFill never truncates: a value longer than the width comes back unchanged.
		assertEquals("12345", HSMUtilS.leftFill("12345", '0', 4));
		assertEquals("12  ", HSMUtilS.rightFill("12", ' ', 4));
		assertEquals("0AFF", HSMUtilS.byte2hex(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("", HSMUtilS.byte2hex(new byte[0]));
		// A trailing odd hex digit is dropped, so ABC gives one byte.
		assertArrayEquals(new byte[] { (byte) 0xAB }, HSMUtilS.hexToByte("ABC"));
	}
}

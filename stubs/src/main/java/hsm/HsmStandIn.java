/*
 * Stand-in for the two devices on the bank's network that HSMUtilS talks to and that can't be had
 * here: the hardware security module (commands 32, 41, 3F, S2) and the PIN platform (NE527, NE525).
 * It listens on 127.0.0.1 and answers only those commands, in the layout that HSMUtilS reads. The
 * keys and PINs it returns are digests of the request, not cryptograms; only S2 decrypts, with the
 * RSA key pair made at start, whose modulus main prints.
 *
 * Requests: a 2-byte big-endian length, then the command.
 * HSM replies: a 2-byte length, a 2-character reply code, a 2-character status ("00" when all
 * went well) and the data; a failure is the header alone.
 * Platform replies: a 5-character reply code, "10", a 6-digit status ("000000" when all went well),
 * then the field count and one field, tag 033, with the 4-digit PIN length and the PIN.
 */
package hsm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.HexFormat;

public class HsmStandIn {

	private final RSAPrivateKey key;

	public HsmStandIn(int hsmPort, int platformPort) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		key = (RSAPrivateKey) gen.generateKeyPair().getPrivate();
		listen(hsmPort, true);
		listen(platformPort, false);
	}

	public String modulus() {
		return key.getModulus().toString(16).toUpperCase();
	}

	private void listen(int port, boolean hsm) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] req = new byte[in.readUnsignedShort()];
					in.readFully(req);
					s.getOutputStream().write(hsm ? hsm(req) : platform(new String(req, ISO_8859_1)));
				} catch (Exception e) {
					System.err.println("HsmStandIn: " + e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private byte[] hsm(byte[] req) throws IOException {
		String cmd = new String(req, 0, 2, ISO_8859_1);
		String status = "00";
		String data = "";
		switch (cmd) {
		case "32":
		case "41":
			data = digest(req).substring(0, 16);
			break;
		case "3F":
			data = digest(req).substring(0, 6);
			break;
		case "S2":
			// the PIN block is the last 128 bytes: 2-digit PIN length, PIN, padding
			byte[] text = Arrays.copyOf(req, req.length - 128);
			byte[] pin = new BigInteger(1, Arrays.copyOfRange(req, text.length, req.length))
					.modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
			if (pin.length != 128 || !Character.isDigit(pin[0]) || !Character.isDigit(pin[1])) {
				status = "01";
				break;
			}
			int len = (pin[0] - '0') * 10 + pin[1] - '0';
			ByteArrayOutputStream idAndPin = new ByteArrayOutputStream();
			idAndPin.write(text);
			idAndPin.write(pin, 2, len);
			data = new String(pin, 0, 2, ISO_8859_1) + digest(idAndPin.toByteArray()).substring(0, 32);
			break;
		default:
			status = "99";
		}
		String body = cmd.charAt(0) + String.valueOf((char) (cmd.charAt(1) + 1)) + status + data;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		new DataOutputStream(reply).writeShort(body.length());
		reply.write(body.getBytes(ISO_8859_1));
		return reply.toByteArray();
	}

	// Fields after the 5-character command, "1" and a 3-digit count: 3-digit tag, 4-digit length, value.
	private byte[] platform(String req) {
		String cmd = req.substring(0, 5);
		String status = "000000";
		String field = "";
		try {
			if (!cmd.equals("NE527") && !cmd.equals("NE525"))
				throw new IllegalArgumentException(cmd);
			int count = Integer.parseInt(req.substring(6, 9));
			int pos = 9;
			for (int i = 0; i < count; i++) {
				Integer.parseUnsignedInt(req.substring(pos, pos + 3));
				pos += 7 + Integer.parseUnsignedInt(req.substring(pos + 3, pos + 7));
			}
			if (pos != req.length())
				throw new IllegalArgumentException("fields end at " + pos);
			long pin = Long.parseLong(digest(req.getBytes(ISO_8859_1)).substring(0, 12), 16) % 1000000;
			field = "001" + "033" + "0006" + String.format("%06d", pin);
		} catch (RuntimeException e) {
			status = "000015";
		}
		return (cmd.substring(0, 4) + (char) (cmd.charAt(4) + 1) + "10" + status + field).getBytes(ISO_8859_1);
	}

	private static String digest(byte[] data) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		HsmStandIn devices = new HsmStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18001,
				args.length > 1 ? Integer.parseInt(args[1]) : 18002);
		System.out.println("modulus=" + devices.modulus());
		Thread.currentThread().join();
	}
}

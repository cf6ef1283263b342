/*
 * Stand-in for the NU32 board's bootloader, run by stubs/nu32-board on the far side of the
 * bootloader's pseudo serial port. It reads the frames that the sketch's message() sends on its
 * standard input (SOH, the payload and its CRC with 0x10 before each 0x01, 0x04 or 0x10, EOT),
 * checks the CRC and answers a good frame framed the same way on its standard output.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NU32Board {

	static final int SOH = 0x01, EOT = 0x04, DLE = 0x10;
	static final int MAJOR = 1, MINOR = 3; // the bootloader version told on connect

	public static void main(String[] args) throws IOException {
		InputStream in = System.in;
		ByteArrayOutputStream frame = null; // null while outside a frame
		int b;
		while ((b = in.read()) >= 0) {
			if (frame == null) {
				if (b == SOH) {
					frame = new ByteArrayOutputStream();
				}
			}
			else if (b == EOT) {
				answer(frame.toByteArray());
				frame = null;
			}
			else {
				frame.write(b == DLE ? in.read() : b);
			}
		}
	}

	static void answer(byte[] frame) throws IOException {
		int length = frame.length - 2;
		if (length < 1 || crc(frame, length) != ((frame[length] & 0xFF) | (frame[length + 1] & 0xFF) << 8)) {
			System.err.println("board: frame with a wrong CRC, no answer");
			return;
		}
		switch (frame[0]) {
		case 0x01:
			System.err.println("board: connect");
			send(0x01, MAJOR, MINOR);
			break;
		case 0x02:
			System.err.println("board: erase flash");
			// Answered at once without erasing anything, unlike a real bootloader, which erases
			// its flash before it replies.
			send(0x02);
			break;
		case 0x03:
			System.err.println("board: program " + (length - 1) + " bytes");
			send(0x03);
			break;
		case 0x05:
			System.err.println("board: run the user program");
			break;
		default:
			System.err.println("board: unknown command " + frame[0]);
		}
	}

	// CRC-16, polynomial 0x1021, initial value 0, most significant bit first
	static int crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	static void send(int... payload) throws IOException {
		byte[] data = new byte[payload.length + 2];
		for (int i = 0; i < payload.length; i++) {
			data[i] = (byte) payload[i];
		}
		int crc = crc(data, payload.length);
		data[payload.length] = (byte) crc; // low byte first
		data[payload.length + 1] = (byte) (crc >> 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(SOH);
		for (byte b : data) {
			if (b == SOH || b == EOT || b == DLE) {
				out.write(DLE);
			}
			out.write(b);
		}
		out.write(EOT);
		System.out.write(out.toByteArray());
		System.out.flush();
	}
}

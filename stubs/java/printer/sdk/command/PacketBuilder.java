/*
 * Stand-in for the printer SDK's packet framing: the printer takes each job as
 * STX, command, length (2 bytes, little endian), data, XOR checksum of the data, ETX.
 */
package printer.sdk.command;

public final class PacketBuilder {

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;

	private PacketBuilder() {
	}

	/** Frames {@code length} bytes of {@code data} from {@code offset} under {@code command} ('D' = print data). */
	public static byte[] build(byte command, byte[] data, int offset, int length) {
		byte[] out = new byte[length + 6];
		out[0] = STX;
		out[1] = command;
		out[2] = (byte) length;
		out[3] = (byte) (length >> 8);
		byte sum = 0;
		for (int i = 0; i < length; i++) {
			out[4 + i] = data[offset + i];
			sum ^= data[offset + i];
		}
		out[4 + length] = sum;
		out[5 + length] = ETX;
		return out;
	}
}

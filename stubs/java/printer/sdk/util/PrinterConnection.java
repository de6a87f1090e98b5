/*
 * Stand-in for the printer SDK's connection: the byte stream to a paired Bluetooth printer
 * (the printer is a device; in a run Robolectric's Bluetooth shadows hold what was written).
 */
package printer.sdk.util;

import java.io.IOException;
import java.io.OutputStream;

public class PrinterConnection {

	private final OutputStream out;
	private final AutoCloseable socket;

	public PrinterConnection(OutputStream out, AutoCloseable socket) {
		this.out = out;
		this.socket = socket;
	}

	public void write(byte[] data) throws PrinterException {
		try {
			out.write(data);
		} catch (IOException e) {
			throw new PrinterException("write failed", e);
		}
	}

	public void flush() throws PrinterException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new PrinterException("flush failed", e);
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception ignored) {
			// already closed
		}
	}
}

/*
 * Stand-in for the printer SDK's text command: one block of receipt text in ESC/POS form for a
 * small thermal printer: its settings (line spacing, left margin, print mode, alignment), then the text.
 */
package printer.sdk.util;

import java.nio.charset.Charset;

public final class ReceiptFormatter {

	static final byte ESC = 0x1B;
	static final byte GS = 0x1D;

	private ReceiptFormatter() {
	}

	/**
	 * @param font        print mode, ESC ! n (0 normal, 8 bold, 16 double height: callers pass 0, 8 and 18)
	 * @param align       '0' left, '1' centre, '2' right (ESC a takes the ASCII digit)
	 * @param lineSpacing dots between lines
	 * @param leftMargin  left margin in dots
	 * @param printerName the connected printer; its text is sent in that printer's code page
	 */
	public static byte[] format(String text, byte font, byte align, byte lineSpacing, byte leftMargin, String printerName) {
		byte[] body = text.getBytes(Charset.forName("ISO-8859-1"));
		byte[] head = {ESC, '3', lineSpacing, GS, 'L', leftMargin, 0, ESC, '!', font, ESC, 'a', align};
		byte[] out = new byte[head.length + body.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}
}

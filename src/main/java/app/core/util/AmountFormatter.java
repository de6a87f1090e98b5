package app.core.util;

/**
 * Right-aligns amounts and codes in fixed-width receipt columns and request fields, and holds a
 * pending receipt as a (key, text) pair: the customer number it belongs to and its text.
 */
public class AmountFormatter {

	private final String key;
	private final String text;

	/**
	 * Holds one pending receipt: key is the customer number, text the receipt.
	 */
	public AmountFormatter(String key, String text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	/** Left-pads {@code value} with spaces to {@code width}; a longer value is returned whole. */
	public static String pad(String value, int width) {
		StringBuilder sb = new StringBuilder();
		// pad("500", 6) gives "   500"; when width is at most the length, no spaces are added.
		for (int i = value.length(); i < width; i++) {
			sb.append(' ');
		}
		return sb.append(value).toString();
	}
}

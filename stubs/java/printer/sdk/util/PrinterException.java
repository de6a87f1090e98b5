/* Stand-in for the printer SDK's checked error: a write to the printer failed. */
package printer.sdk.util;

public class PrinterException extends Exception {

	public PrinterException(String message, Throwable cause) {
		super(message, cause);
	}
}

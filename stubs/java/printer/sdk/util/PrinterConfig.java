/*
 * Stand-in for the receipt printer maker's SDK (a device library that can't be had): the printer
 * state the payment screens share. Set by the printer-connect screen bluebamboo.pockdata.util.MainActivity.
 */
package printer.sdk.util;

public final class PrinterConfig {

	/** The connected printer, or null. */
	public static PrinterConnection printer;

	/** Name of the connected printer, shown in each payment screen and passed to the formatter. */
	public static String printerName = "";

	/** "ya" once a printer is connected: receipts are then printed. */
	public static String autoPrint = "tidak";

	private PrinterConfig() {
	}
}

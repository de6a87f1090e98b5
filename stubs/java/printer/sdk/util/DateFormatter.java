/* Stand-in for the printer SDK's date helper: a time stamp in the given pattern for receipt headers. */
package printer.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

	private DateFormatter() {
	}

	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}
}

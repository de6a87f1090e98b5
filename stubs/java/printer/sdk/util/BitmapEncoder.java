/* Stand-in for the printer SDK's image command: a bitmap as an ESC/POS raster image (GS v 0), dark pixels printed. */
package printer.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class BitmapEncoder {

	private BitmapEncoder() {
	}

	public static byte[] encode(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight(), rowBytes = (w + 7) / 8;
		byte[] out = new byte[8 + rowBytes * h];
		out[0] = ReceiptFormatter.GS; out[1] = 'v'; out[2] = '0'; out[3] = 0;
		out[4] = (byte) rowBytes; out[5] = (byte) (rowBytes >> 8);
		out[6] = (byte) h; out[7] = (byte) (h >> 8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = bitmap.getPixel(x, y);
				int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
				if (Color.alpha(c) > 127 && lum < 128) {
					out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return out;
	}
}

package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import bluebamboo.pockdata.util.MainActivity;
import printer.sdk.util.PrinterConfig;

/** The receipt printer in runs: a paired Bluetooth printer whose received bytes are kept, and read back as text. */
public final class Printer {

	/**
	 * Static helpers only; never instantiated.
	 */
	private Printer() {
	}

	/** Pairs a printer "P25", and makes the Bluetooth socket the app will open keep what it is sent. */
	public static ByteArrayOutputStream pair() throws Exception {
		// These runtime permissions gate the Bluetooth calls on newer Android versions; without
		// them the adapter calls can throw SecurityException.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The app lists bonded devices of an enabled adapter, so the printer "P25" is its only
		// choice.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("P25");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The shadow socket takes a PipedOutputStream. Both write methods are overridden so no
		// pipe has to be connected, and every byte ends in printed.
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				printed.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				printed.write(b, off, len);
			}
		});
		return printed;
	}

	/** Connects the paired printer through the printer-connect screen, as the user does; returns what it will print. */
	public static ByteArrayOutputStream connect() throws Exception {
		ByteArrayOutputStream printed = pair();
		// setup() runs the screen through resume, so its device list is filled before it is
		// clicked.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);
		assertEquals("ya", PrinterConfig.autoPrint);
		return printed;
	}

	/** The text a printer prints from {@code bytes}: the packets' data without the printer commands (logo images skipped). */
	public static String text(byte[] bytes) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Each packet has 4 header bytes, bytes 2 and 3 a little-endian data length, then the data
		// and 2 trailing bytes. Header xx xx 05 00 gives 5 data bytes; the next packet starts 11
		// bytes further on.
		for (int p = 0; p + 4 <= bytes.length; ) {
			if (bytes[p] == 0x1D && bytes[p + 1] == 'v') {
				// a logo, sent on its own as GS v 0 m xL xH yL yH raster (BitmapEncoder), not in a packet
				p += 8 + ((bytes[p + 4] & 0xff) | (bytes[p + 5] & 0xff) << 8) * ((bytes[p + 6] & 0xff) | (bytes[p + 7] & 0xff) << 8);
				continue;
			}
			int length = (bytes[p + 2] & 0xff) | (bytes[p + 3] & 0xff) << 8;
			int end = p + 4 + length;
			for (int i = p + 4; i < end; i++) {
				byte b = bytes[i];
				if (b == 0x1B) {
					// With the loop's own i++, this skips all three bytes.
					i += 2; // ESC x n
				} else if (b == 0x1D && bytes[i + 1] == 'L') {
					i += 3; // GS L nL nH
				} else if (b == 0x1D && bytes[i + 1] == 'v') {
					int w = (bytes[i + 4] & 0xff) | (bytes[i + 5] & 0xff) << 8, h = (bytes[i + 6] & 0xff) | (bytes[i + 7] & 0xff) << 8;
					// The loop's i++ makes this 8 header bytes plus w×h raster bytes.
					i += 7 + w * h; // GS v 0 m xL xH yL yH raster
				} else {
					text.write(b);
				}
			}
			p = end + 2;
		}
		// ISO-8859-1 maps each byte to exactly one character, so none is dropped or merged.
		return new String(text.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}

/*
 * Stand-in for the printer maker's printer-connect screen: lists the paired Bluetooth devices,
 * connects to the one picked over the serial port profile and hands the connection to
 * PrinterConfig, so that the payment screens print their receipts on it.
 */
package bluebamboo.pockdata.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterConnection;

public class MainActivity extends Activity {

	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pilih Printer");
		ArrayList<String> names = new ArrayList<>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device);
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}
		if (devices.isEmpty()) {
			Toast.makeText(this, "Tidak ada printer terpasang", Toast.LENGTH_SHORT).show();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener((parent, view, position, id) -> connect(devices.get(position)));
		setContentView(list);
	}

	private void connect(BluetoothDevice device) {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			PrinterConfig.printer = new PrinterConnection(socket.getOutputStream(), socket);
			PrinterConfig.printerName = device.getName();
			PrinterConfig.autoPrint = "ya";
			Toast.makeText(this, "Printer terkoneksi: " + device.getName(), Toast.LENGTH_SHORT).show();
			finish();
		} catch (Exception e) {
			Toast.makeText(this, "Gagal konek printer: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}

package com.zennodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zennodor.R;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.util.ArrayList;

/**
 * Train booking confirmation between the schedule list (kij) and the ticket receipt (kip): shows the
 * train picked in kij, books and pays it for the passenger named, and opens kip with the payment's
 * reply. kij's "confirm" is jumlah|name - @ number|from10|to10|departure|arrival|class|subclass|price,
 * "inq" is from10 + to10 + ddMMyyyy.
 */
public class kic extends Activity {

	public SocketClient client;
	public ArrayList<String> booking = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaiconfirm);
		Intent i = getIntent();
		// "[|]" matches a literal '|', since a bare "|" would be an empty regex alternation.
		final String[] c = i.getStringExtra("confirm").split("[|]");
		final String origin = i.getStringExtra("origin");
		final String jumlah = i.getStringExtra("jumlah");
		final String inq = i.getStringExtra("inq");
		final String[] po = getResources().getStringArray(R.array.po);
		final String pp = getSharedPreferences("kodepp", MODE_PRIVATE).getString("pp", "kodepp");

		// inq holds from (0-9), to (10-19), then ddMMyyyy from 20, so "...25122024" shows as
		// "25-12-2024".
		booking.add("KERETA    : " + c[1] + "\nKELAS     : " + c[6] + " (" + c[7] + ")\nBERANGKAT : " + c[4].replace("\n", " ")
				+ "\nTIBA      : " + c[5].replace("\n", " ") + "\nTANGGAL   : " + inq.substring(20, 22) + "-" + inq.substring(22, 24)
				+ "-" + inq.substring(24) + "\nPENUMPANG : " + jumlah + " orang\nHARGA     : Rp. " + c[8] + " /orang");
		ListView list = findViewById(R.id.list);
		list.setAdapter(new ReceiptAdapter(this, booking));

		// The payment's reply opens the receipt; a refusal ("00000;text%") is shown.
		client = new SocketClient(this, reply -> runOnUiThread(() -> {
			// The length check also keeps substring(0, 6) in range for short replies.
			if (reply.length() > 20 && reply.substring(0, 6).equalsIgnoreCase(po[36])) {
				Intent receipt = new Intent(kic.this, kip.class);
				receipt.putExtra("rcpayment", reply);
				receipt.putExtra("orig", origin);
				startActivity(receipt);
				finish();
				// The receipt screen is started first; the connection is closed afterwards on this
				// same client.
				client.send("1");
				client.disconnect();
			} else if (reply.startsWith(po[6])) {
				// The text shown is what follows the first ';', with '%' removed.
				Toast.makeText(kic.this, reply.split("[;]")[1].replace("%", ""), Toast.LENGTH_LONG).show();
			}
		}));
		client.startReader();

		final EditText name = findViewById(R.id.nama);
		// Takes the text after the last "@ " of c[1], so "ARGO - @ 7" gives "7".
		findViewById(R.id.button).setOnClickListener(v -> client.send(":  " + po[35] + c[1].substring(c[1].lastIndexOf("@ ") + 2)
				+ "|" + c[7] + "|" + inq + "|" + jumlah + "|" + name.getText().toString().trim() + po[12] + pp + "@" + po[34]));
	}

	@Override
	public void onBackPressed() {
		// Back closes the connection the same way a successful payment does.
		client.send("1");
		client.disconnect();
		super.onBackPressed();
	}
}

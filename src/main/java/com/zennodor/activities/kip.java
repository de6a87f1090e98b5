/*
 * Builds a payment receipt from the "rcpayment" extra and shows it as the only row of a
 * ReceiptAdapter list. It then asks in a dialog whether to save it; confirming passes the receipt
 * text and a drawable to the adapter's saveReceiptImage. No exception handling is done here, so a
 * malformed reply makes onCreate throw. Back opens KeretaApiActivity.
 */
package com.zennodor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zennodor.R;

import app.booking.BookingFragment;
import app.core.util.AmountFormatter;
import app.client.ReceiptAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class kip extends Activity {

	public ReceiptAdapter adapter;
	
	public ArrayList<String> receipt;
	public ArrayList<AmountFormatter> result2 = new ArrayList<>() ;
	public ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

	  @Override
       public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.kaipayment);
        Intent i = getIntent();
    	// The reply needs at least one '%', and its second segment needs at least nine '|' fields.
    	String reply = i.getStringExtra("rcpayment");
    	String org = i.getStringExtra("orig");
	   receipt = new ArrayList<>();
		ListView listview = findViewById(R.id.list);
		adapter=new ReceiptAdapter(this, receipt);	
		listview.setAdapter(adapter);
  
		receipt.clear();
       
		final String[] kai = reply.split("[%]");
		// Field map: 1 departure date, 2 train number, 3 train name, 4 price, 5 reference, 6
		// booking code, 7 passenger name, 8 seat.
		final String[] kaii = kai[1].split("[|]");
		final String bookingCode = kaii[6];
    	final String passengerName = kaii[7];
    	final String trainName = kaii[3];
	   DecimalFormat df = new DecimalFormat();
	   // Default DecimalFormat uses the default locale's grouping, so 100000 may show as
	   // "100,000".
	   df.setDecimalSeparatorAlwaysShown(false);
	   final String price = kaii[4];
    	final String booking = kaii[5];
    	final String trainnom = kaii[2];
    	final String seatnom = kaii[8];
       // A fixed 7500 admin fee is subtracted from the price; for example "57500" gives 50000. A
       // non-numeric price throws NumberFormatException.
       final String total = df.format(Double.valueOf(price) - Double.valueOf(7500));
	   final String amountpay = df.format(Double.valueOf(price));
	   org.split("[|]");
        final String dprtr = kaii[1];
        // The route is the first 20 characters of the same segment; a shorter segment throws.
        final String rt = kai[1].substring(0,20);
    	

       final String receiptText = "STRUK PEMBAYARAN TIKET KERETA API (MLPO Q-NETS)\n"+ "KODE BOOKING     : "+ bookingCode +"\n"+
				   "NAMA             : "+ passengerName +"\n"+"NAMA KERETA      : "+ trainName +"\n"+
				   "NOMOR KERETA     : "+ trainnom +"\n"+"NO KURSI         : "+ seatnom +"\n"+"TGL KEBERANGKATAN: "+ dprtr +"\n"+
				   "RUTE             : "+ rt +"\n"+
				   "JUMLAH BAYAR     : "+ "Rp. "+ total +"\n"+"ADMIN BANK       : "+ "Rp. "+ df.format(7500) +"\n"+"TOTAL BAYAR      : "+ "Rp. "+ amountpay +"\n"+
				   "MLPO REFF.       : "+ booking +"\n\n"+
       	     "TUKARKAN STRUK INI DENGAN TIKET DI STASIUN ONLINE PALING LAMBAT 1 JAM SEBELUM KEBERANGKATAN \nINFO LEBIH LANJUT HUBUNGI CONTACT Center KAI 121 ";
		// The adapter reads this list, so the receipt becomes its only row.
		receipt.add(receiptText);

	   showSaveDialog(receiptText,bookingCode,findViewById(R.id.list).getRootView());

}
       /**
        * The path built here only appears in the toast; saveReceiptImage receives the activity,
        * the drawable and the receipt text with a header in front.
        */
       public final void showSaveDialog(final String receiptText, final String bookingCode, final View rootView) {
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setTitle("Konfirmasi Struk...");
		   builder.setMessage("Simpan Struk to file..?");
		   builder.setIcon(R.drawable.konfirm);
		   builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Booking code plus a millisecond timestamp gives each save a different name.
					String savedFile = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + bookingCode + "_" + System.currentTimeMillis() + ".jpeg";
					Toast.makeText(getApplicationContext(), "File Capture disave:" + savedFile, Toast.LENGTH_LONG).show();
					adapter.saveReceiptImage(kip.this, R.drawable.tmpstr, "STRUK PEMBAYARAN TIKET KERETA API (MLPO Q-NETS)\n\n" + receiptText);
				}
			});
		   builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only closes the dialog and saves nothing.
					dialog.cancel();
				}
			});
		   builder.show();
	   }

	@Override
    public void onBackPressed() {
		// Back always opens KeretaApiActivity and finishes this screen.
		Intent in = new Intent(getApplicationContext(), KeretaApiActivity.class);
	    startActivity(in) ;
	    this.finish();
	    
    }
	
	
}

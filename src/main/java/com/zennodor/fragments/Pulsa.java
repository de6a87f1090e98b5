/*
 * Runs an Android screen for buying phone credit, data packages and wallet or card top-ups over a
 * socket link. onCreate reads the product name from the "status" extra and a phone number from
 * "kontakn", sets the logo, and starts a PulsaRequestTask that opens a SocketClient whose replies
 * go to handleResponse. A price query's reply (starting "71002") labels up to twelve price
 * buttons; tapping one copies the code in the label's parentheses into Denom. The buy button
 * checks Denom and the number, asks for confirmation, then builds a purchase request from the po
 * resource strings and sends it. Each send resets isLoading and calls addButtonListener, whose
 * progress dialog closes when a reply sets isLoading or reconnects after a time-out. Leaving the
 * screen or opening the contact picker sends "1", disconnects and cancels the task.
 */
package com.zennodor.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import task.BackgroundTask;

import contactpicker.ContactsPickerActivity;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.home.RecordDatabase;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Pulsa extends AppCompatActivity {

	/**
	 * Twelve price buttons. A price reply sets each label to "name\n(code)\n\n\nHarga: price\n",
	 * and the click handlers read the code back from the parentheses.
	 */
	public Button priceButton1,priceButton2,priceButton3,priceButton4,priceButton5,priceButton6,priceButton7,priceButton8,priceButton9,priceButton10,priceButton11,priceButton12;
	public Button pulsaButton, dataButton;
	/**
	 * Created in onCreate after the task is started. It only receives empty messages and is the
	 * queue that cancelPendingRequests clears.
	 */
	public Handler uiHandler;
	/**
	 * addButtonListener replaces this on every send, and handleResponse dismisses whichever one is
	 * current.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Assigned by PulsaRequestTask on its background thread, so it stays null until the connection
	 * exists. Every send path checks it first and does nothing while it is null.
	 */
	public SocketClient client;
	public ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
	/**
	 * Only ever set to false in the code shown; the task builds a new client only while it is
	 * false.
	 */
	public boolean isBusy ;
	/**
	 * Amount added per tick. With max 100 and one tick every 500 ms, 2 per tick takes 50 ticks,
	 * about 25 seconds, to reach the time-out.
	 */
	public int progressBarStatus = 2;
	/**
	 * Set false just before each send and true by the response listener; the watcher thread in
	 * addButtonListener polls it to stop early.
	 */
	public boolean isLoading = false;
	public String indentifier ="0";
	public String pulsaname = "";
	public RecordDatabase RCdatabase;
	/**
	 * Product name from the "status" extra. It picks the logo, goes into every price query, and
	 * picks the suffix of a purchase request.
	 */
	public String pulsa = "";
	/**
	 * A new activity instance starts this at 0, so the check in onCreate always lets the first
	 * task start.
	 */
	public int countLaunch = 0;
	/**
	 * String-array resource. Entries 14 to 18 build purchase requests and entry 17 is compared
	 * with the start of success replies.
	 */
	public String[] po;
	/**
	 * Code of the selected price button. An empty value means nothing has been chosen, and the buy
	 * button refuses to go on.
	 */
	public String Denom = "";
	public int sp = 0;
	public int check =  0;
	public ImageView imagepulsa;
	public ImageView imgcol;
	public BackgroundTask asyncTask ;
	public ArrayAdapter<String> adapterspin;
	public ReceiptAdapter priceadapter;
	/**
	 * Fixed nominal labels shown in the spinner.
	 */
	public ArrayList<String> list;
	/**
	 * Rows of the price ListView. Row 0 is a header, and each price reply appends one multi-line
	 * row, so earlier replies stay listed.
	 */
	public ArrayList<String> pricelist;


	/**
	 * Built with the no-argument constructor during construction, so it runs on the main thread.
	 * Each message adds progressBarStatus to the current dialog, and any exception there is
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandlerProgBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				progressDialog.incrementProgressBy(progressBarStatus);

			} catch (Exception e) {
			}
		}
	};
	/**
	 * Cleared when a reply is handled and set when the watcher times out.
	 */
	public boolean loadingStatus =false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulsa);
		// With permitAll, StrictMode does not flag network use on the main thread. The click
		// handlers call client.send directly on that thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Opens the local record store that handleResponse writes message replies into; it is
		// closed in onBackPressed and onDestroy.
		RCdatabase = new RecordDatabase(this, "RECORDDB.sqlite", null, 1);

		if (client != null)
			client.disconnect();


		// po must be loaded before any click handler or reply handler runs, because both index
		// into it.
		po  = getResources().getStringArray(R.array.po);

		imagepulsa = (ImageView) findViewById(R.id.imagepulsa);
		Button btnok = (Button)findViewById(R.id.button);
		Button btncontact = (Button)findViewById(R.id.buttoncontact);
		Button btnCekHarga = (Button)findViewById(R.id.btncekharga);
		Spinner denomspinner = (Spinner)findViewById(R.id.denomspinner);
		EditText etxt = (EditText)findViewById(R.id.nohp);

		imgcol = (ImageView)findViewById(R.id.imgcol);

		list = new ArrayList<>();

		pricelist = new ArrayList<>();

		pricelist.add("DAFTAR HARGA :");

		priceButton1= (Button)findViewById(R.id.btn1);
		priceButton2= (Button)findViewById(R.id.btn2);
		priceButton3= (Button)findViewById(R.id.btn3);
		priceButton4= (Button)findViewById(R.id.btn4);
		priceButton5= (Button)findViewById(R.id.btn5);
		priceButton6= (Button)findViewById(R.id.btn6);
		priceButton7= (Button)findViewById(R.id.btn7);
		priceButton8= (Button)findViewById(R.id.btn8);
		priceButton9= (Button)findViewById(R.id.btn9);
		priceButton10= (Button)findViewById(R.id.btn10);
		priceButton11= (Button)findViewById(R.id.btn11);
		priceButton12= (Button)findViewById(R.id.btn12);
		pulsaButton= (Button)findViewById(R.id.btnpulsa);
		dataButton= (Button)findViewById(R.id.btnpulsadata);
		// Hidden by default; only the phone-operator cases of the switch below show it again.
		dataButton.setVisibility(View.GONE);

		// Example of the clean-up: "+62 812-3456" loses "-" to give "+62 8123456", "+62" becomes
		// "0" to give "0 8123456", and spaces go to give "08123456".
		String kontak =getIntent().getStringExtra("kontakn");
		// The intent must carry "status": the switch below on a null String throws
		// NullPointerException.
		pulsa =getIntent().getStringExtra("status");
		if (kontak != null)
		kontak = kontak.trim().replace("-","").replace("+62","0").replace(" ","") ;

		 final ListView listView = (ListView) findViewById(R.id.list);
		 
		 // The adapter is given pricelist itself, so the notifyDataSetChanged call after a price
		 // reply shows the appended row.
		 priceadapter = new ReceiptAdapter(this,pricelist);
		 
		etxt.setText(kontak);
        
		try {
        listView.setAdapter(priceadapter);
        }
        catch(Exception e){
        }
		

		// Spinner choices only; purchases take their nominal from Denom, not from this list.
		list.add("5.000");
		list.add("10.000");
		list.add("20.000");
		list.add("25.000");
		list.add("50.000");
		list.add("100.000");
		list.add("150.000");
		list.add("200.000");
		list.add("300.000");
		list.add("500.000");

		// Default labels have no parentheses, so tapping one before a price reply gives an empty
		// Denom. At 5 to 7 characters they also pass the length test in showPriceButtons.
		priceButton1.setText("5.000");
		priceButton2.setText("10.000");
		priceButton3.setText("20.000");
		priceButton4.setText("25.000");
		priceButton5.setText("50.000");
		priceButton6.setText("100.000") ;



		// The phone-operator cases show both the credit and data buttons. Top-up products leave
		// dataButton hidden, and unknown names fall back to one of the operator logos.
		switch (pulsa) {
			case "Three" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.three);
				break;
			case "Smart" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.smart);
				break;
			case "XL" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.xl);
				break;
			case "Telkomsel" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.as);
				break;
			case "Indosat" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.mthree);
				break;
			
				
				case "Axis" :
				pulsaButton.setVisibility(View.VISIBLE);
				dataButton.setVisibility(View.VISIBLE);
				imagepulsa.setImageResource(R.drawable.axis);  
				// For this operator buttons 7 to 9 start hidden; a price reply with seven or more
				// entries makes them visible again.
				priceButton7.setVisibility(View.GONE);
				priceButton8.setVisibility(View.GONE);
				priceButton9.setVisibility(View.GONE);
				break;
				case "TopUp GoPay Driver" :
					imagepulsa.setImageResource(R.drawable.gopay);
					break;
				case "TopUp GoPay Customer" :
					imagepulsa.setImageResource(R.drawable.gopay);
					break;
				case "TopUp ETOLL Mandiri" :
					imagepulsa.setImageResource(R.drawable.etoll);
					break;
				case "TopUp ETOLL BNI" :
					imagepulsa.setImageResource(R.drawable.etoll);
					break;
				case "TopUp BRIZZI" :
					  imagepulsa.setImageResource(R.drawable.brizzi);
				break;	
				
				
				case "TopUp OVO" :
					  imagepulsa.setImageResource(R.drawable.ovo);

					  break;
				case "TopUp DANA" :
					  imagepulsa.setImageResource(R.drawable.dana);
					  break;
				
				case "TopUp LINKAJA" :
					  imagepulsa.setImageResource(R.drawable.linkaja);
					  break;
					case "Shopee" :
					  imagepulsa.setImageResource(R.drawable.shoopee);
					  break;
				case "TopUp GRAB" :
					  imagepulsa.setImageResource(R.drawable.grab);
					  break;
				default:
					imagepulsa.setImageResource(R.drawable.as);
					break;
		}

		adapterspin = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

		adapterspin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		denomspinner.setAdapter(adapterspin);

		// The "pp" value goes into every request and "terminal" into the purchase message. If
		// either key is missing the literal "kodepp" is used.
		final SharedPreferences kodepp = getSharedPreferences("kodepp", MODE_PRIVATE);
		final String ppcode = kodepp.getString("pp", "kodepp");
		final String ppname = kodepp.getString("terminal", "kodepp");

		// Placeholder that is never shown. It gives handleResponse a dialog to dismiss before the
		// first send replaces it.
		progressDialog = new ProgressDialog(getApplicationContext());

		progressDialog.setProgress(0);

		progressDialog.setMax(100);

		// Starts the background connection. client stays null until that task's doInBackground has
		// run.
		if ( countLaunch <=0  ){

			countLaunch++;

			asyncTask = new PulsaRequestTask(this);

			asyncTask.execute2();
		}

		uiHandler  = new Handler();

		// Toggles the price buttons, choosing the direction from whether the first button is on
		// screen.
		imgcol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if ( priceButton1.isShown() ) {
					hidePriceButtons();
					imgcol.setImageResource(R.drawable.adown);
				}
				else {
					showPriceButtons();
					imgcol.setImageResource(R.drawable.aup);
				}
			}
		});

		// Price query for the credit category, for example ":  70002-<product>|PULSA|1|1|<pp>".
		// Old buttons are hidden first, so only the buttons the reply fills show again.
		pulsaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hidePriceButtons();

				String request  = ":  70002-"+pulsa+"|PULSA|1|1|"+ppcode;

				if (client != null){
					client.send(request);
					// isLoading is reset before the watcher starts; a true value left by an
					// earlier reply would otherwise stop the new watcher at its first tick.
					isLoading = false;
					addButtonListener(v);
				}
			}
		});

		dataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				hidePriceButtons();

				// Same query as the credit button but with the DATA category.
				String request  = ":  70002-"+pulsa+"|DATA|1|1|"+ppcode;

				if (client != null){
					client.send(request);
					isLoading = false;
					addButtonListener(v);
				}
			}
		});

		priceButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value between the label's '(' and ')' becomes Denom and is sent in the
				// purchase request. Example: "Promo\n(S10)\n\n\nHarga: 10.500"
				// gives "S10".
				String text = priceButton1.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				// A label without "(...)", such as the default one before any price list has
				// come, gives no code, so Denom is cleared and the purchase asks for a nominal.
				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				// Styles are reset before this button is highlighted, so only one selection is
				// ever shown. The later colour calls win over the drawable and the dark text,
				// leaving a filled button with white text.
				resetButtonStyles();

				priceButton1.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton1.setTextColor(Color.rgb(38,25,107));
				priceButton1.setBackgroundColor(Color.rgb(38,25,107));
				priceButton1.setTextColor(Color.rgb(255, 255, 255));
			}
		});

		// Returning false lets the click listener still receive the tap.
		priceButton1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		// Same selection logic as the first button, for the second slot of the price reply.
		priceButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resetButtonStyles();

				String text = priceButton2.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton2.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton2.setTextColor(Color.rgb(38,25,107));
				priceButton2.setBackgroundColor(Color.rgb(38,25,107));
				priceButton2.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		priceButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resetButtonStyles();

				String text = priceButton3.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton3.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton3.setTextColor(Color.rgb(38,25,107));
				priceButton3.setBackgroundColor(Color.rgb(38,25,107));
				priceButton3.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		priceButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resetButtonStyles();

				String text = priceButton4.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton4.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton4.setTextColor(Color.rgb(38,25,107));
				priceButton4.setBackgroundColor(Color.rgb(38,25,107));
				priceButton4.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		priceButton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resetButtonStyles();

				String text = priceButton5.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton5.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton5.setTextColor(Color.rgb(38,25,107));
				priceButton5.setBackgroundColor(Color.rgb(38,25,107));
				priceButton5.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton5.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		priceButton6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton6.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				resetButtonStyles();

				priceButton6.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton6.setTextColor(Color.rgb(38,25,107));
				priceButton6.setBackgroundColor(Color.rgb(38,25,107));
				priceButton6.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton6.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		// Slots 7 to 12 get labels only when a reply has that many entries; otherwise they keep
		// whatever text the layout gave them.
		priceButton7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton7.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				resetButtonStyles();

				priceButton7.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton7.setTextColor(Color.rgb(38,25,107));
				priceButton7.setBackgroundColor(Color.rgb(38,25,107));
				priceButton7.setTextColor(Color.rgb(255, 255, 255));

			}
		});
		priceButton7.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		priceButton8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton8.getText().toString();

				resetButtonStyles();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton8.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton8.setTextColor(Color.rgb(38,25,107));
				priceButton8.setBackgroundColor(Color.rgb(38,25,107));
				priceButton8.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton8.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		priceButton9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton9.getText().toString();

				resetButtonStyles();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				priceButton9.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton9.setTextColor(Color.rgb(38,25,107));
				priceButton9.setBackgroundColor(Color.rgb(38,25,107));
				priceButton9.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton9.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		priceButton10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton10.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				resetButtonStyles();


				priceButton10.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton10.setTextColor(Color.rgb(38,25,107));
				priceButton10.setBackgroundColor(Color.rgb(38,25,107));
				priceButton10.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton10.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		priceButton11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton11.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				resetButtonStyles();


				priceButton11.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton11.setTextColor(Color.rgb(38,25,107));
				priceButton11.setBackgroundColor(Color.rgb(38,25,107));
				priceButton11.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton11.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});
		// Last slot: entries past the twelfth in a price reply reach the ListView text only, never
		// a button.
		priceButton12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String text = priceButton12.getText().toString();

				int startindex = text.indexOf("(");
				int endindex = text.lastIndexOf(")");

				Denom = (startindex < 0 || endindex < startindex) ? "" : text.substring(startindex+1,endindex);

				resetButtonStyles();

				priceButton12.setBackgroundResource(R.drawable.landing_btn_login_border);
				priceButton12.setTextColor(Color.rgb(38,25,107));
				priceButton12.setBackgroundColor(Color.rgb(38,25,107));
				priceButton12.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		priceButton12.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		btnCekHarga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Price query with an empty category field between the product name and "|1|1|".
				String request  = ":  70002-"+pulsa+"||1|1|"+ppcode;

				if (client != null){
					client.send(request);
					isLoading = false;
					addButtonListener(v);
				}
			}
		});

		// Press shows the border style and release the filled style. ACTION_CANCEL matches neither
		// branch, so a cancelled press keeps the border. Returning false lets the click listener
		// run too.
		pulsaButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonStyles();
					pulsaButton.setBackgroundResource(R.drawable.landing_btn_login_border);
					pulsaButton.setTextColor(Color.rgb(38,25,107));
				}

				else if (event.getAction() == MotionEvent.ACTION_UP){
					pulsaButton.setBackgroundColor(Color.rgb(38,25,107));
					pulsaButton.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});

		// Same press styling as the credit button, applied to the data button.
		dataButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonStyles();
					dataButton.setBackgroundResource(R.drawable.landing_btn_login_border);
					dataButton.setTextColor(Color.rgb(38,25,107));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					dataButton.setBackgroundColor(Color.rgb(38,25,107));
					dataButton.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});
		// Unlike the category buttons, this one does not call resetButtonStyles, so the selected
		// price button stays highlighted.
		btnok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnok.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnok.setTextColor(Color.rgb(38,25,107));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP){
					btnok.setBackgroundColor(Color.rgb(38,25,107));
					btnok.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});

		btnok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A price button with no parenthesised code must be chosen first.
				if (Denom.isEmpty() || Denom.length() < 1){

					showAlert("Silahkan Pilih Nominal terlebih dulu!.");
					
					return ;
				}

				// A number of one character or less is rejected; anything longer opens the
				// confirmation dialog.
				if ( etxt.getText().toString().length() > 1 ){

					showAlert(etxt.getText().toString().trim(),Denom,v,ppname, ppcode,pulsa);

				}
				else {

					showAlert("Nomor Hp tidak boleh kosong!.");
				}
			}
		});

		btncontact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openContactPicker();
			}
		});
	}

	/**
	 * Permission granted: tears down the connection the same way a back press does and opens the
	 * picker, passing the product name back as "status". Without permission it asks for it on API
	 * 23+ with request code 0. Below API 23 it does nothing.
	 */
	public final void openContactPicker() {

		if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			isFinishing();

			isBusy = false;
			mHandlerProgBar.sendEmptyMessage(0);
			uiHandler.sendEmptyMessage(0);

			if (client != null) {
				// "1" is sent before disconnecting, the same order used in onBackPressed and
				// onDestroy.
				client.send("1");
				client.disconnect();
			}

			// Runs after disconnect, while client still holds the old object that serves as the
			// removal token.
			cancelPendingRequests();

			// A cancelled task is what onResume looks for to build a new connection when the user
			// comes back.
			if (asyncTask != null) {
				asyncTask.cancel();
			}
			Intent intent = new Intent(Pulsa.this, ContactsPickerActivity.class);

			intent.putExtra("status", pulsa);
			intent.putExtra("caller", getClass().getName());

			startActivity(intent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 0 is the READ_CONTACTS request made in openContactPicker.
		if (requestCode == 0) {

			int PermResult = grantResults[0];
		}
	}

	/**
	 * Inner class, so it reads and writes the activity's fields through Pulsa.this. The weak
	 * reference is read only in onPostExecute.
	 */
	public class PulsaRequestTask extends BackgroundTask<String,String ,SocketClient> {

		public WeakReference<Pulsa> activityReference;
		public Pulsa context = null;

		public PulsaRequestTask(Pulsa context){
			activityReference = new WeakReference<Pulsa>(context);
		}

		/**
		 * Always the enclosing activity, whatever was passed to the constructor.
		 */
		final Pulsa getOuter(){
			return Pulsa.this;
		}

		/**
		 * The url argument is unused. A client is built only when the task is not cancelled and
		 * isBusy is false, and the method always returns null.
		 */
		@Override
		public SocketClient doInBackground(String url) {

			if (!isCancelled()){

				if(!isBusy){

					client = new SocketClient(Pulsa.this, new SocketClient.ResponseListener() {

						@Override
						public void onResponse(String response) {
							// Set before handling, so the watcher thread sees a reply even if
							// handling the reply then fails.
							getOuter().isLoading  = true;

							handleResponse(response);
						}
					});

					client.startReader();
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(SocketClient s) {
			super.onPostExecute(s);

			Activity activity = activityReference.get();
			if(activity != null && activity.isFinishing()){
			}
		}

		/**
		 * Closes the dialog, then picks a branch by length and prefix. Over 50 characters: a
		 * success receipt (prefix po[17]), a price list ("71002"), or a message ("00000", unless
		 * it starts "000001;Layanan"). Replies of 20 to 50 characters become a toast, and shorter
		 * ones are dropped. Any exception thrown before a runOnUiThread post is printed and
		 * dropped.
		 */
		public void handleResponse(String... response){

			try{
				PulsaRequestTask.this.getOuter().progressDialog.dismiss();
				PulsaRequestTask.this.getOuter().progressDialog.setProgress(0);

				PulsaRequestTask.this.getOuter().loadingStatus =  false;

				String str = response[0];

				// More than 50 characters also keeps the substring calls with ends 5, 6 and 14
				// within range.
				if (str.length() > 50){

					if (str.substring(0,6).equalsIgnoreCase(PulsaRequestTask.this.getOuter().po[17])) {

						PulsaRequestTask.this.getOuter().runOnUiThread(() -> {

							// Fields are split on '#'. Field 0 loses its first 7 characters, so
							// "XXXXXX;T123" gives "T123"; fields 2 and 3 must also exist.
							String strsplt[] = str.split("[#]");

							int sl5 = strsplt[0].length();

							String trx = "TRANSAKSI : " + strsplt[0].substring(7, sl5) + "\nNOMINAL   : " + strsplt[2] +
									"\n" + strsplt[3] + "\n5UK5E5.";

							EditText s = (EditText) findViewById(R.id.nohp);
							// The number field is cleared after a successful purchase, so the next
							// one starts empty.
							s.setText("");

							showAlert(trx);

							// A receipt is printed only when the printer setting equals "ya"; the
							// alert is shown either way.
							if(PrinterConfig.autoPrint.equals("ya")){
								printReceipt(trx);
							}
						});

					}

					else if (str.substring(0,5).equalsIgnoreCase("71002")){

						PulsaRequestTask.this.getOuter().runOnUiThread(() -> {

							String price = "";

							// number of '|' separators in the response
							int L1 = response[0].length();
							int L2 = response[0].replace("|", "").length();

							L1 = L1 - L2;

							// Example, with a real reply needing more than 50 characters:
							// "710022;|A;C1;1.000|B;C2;2.000|" has 4 separators, so L1 - 1 is 3.
							// Dropping the prefix leaves "A;C1;1.000|B;C2;2.000|", whose split
							// yields "A;C1;1.000", "B;C2;2.000" and an empty trailing entry that
							// split drops, so three passes would index past the end. Any exception
							// from this post is not caught by the try around it.
							String[] splt = str.replace("710022;|", "").split("[|]");

							PulsaRequestTask.this.getOuter().imgcol.setVisibility(View.VISIBLE);

							for (int l = 0; l < L1 - 1; l++) {

								// Each entry is "name;code;price". The code goes in parentheses on
								// the button, and name plus price go into the ListView text.
								String[] split = splt[l].split("[;]");

								price = price + split[0] + "-Harga: " + split[2] + "\n";

								if (l == 0) {

									priceButton1.setVisibility(View.VISIBLE);

									priceButton1.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");

								} else if (l == 1) {

									priceButton2.setVisibility(View.VISIBLE);
									priceButton2.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 2) {

									priceButton3.setVisibility(View.VISIBLE);
									priceButton3.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 3) {

									priceButton4.setVisibility(View.VISIBLE);
									priceButton4.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 4) {

									priceButton5.setVisibility(View.VISIBLE);
									priceButton5.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 5) {

									priceButton6.setVisibility(View.VISIBLE);
									priceButton6.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 6) {

									priceButton7.setVisibility(View.VISIBLE);
									priceButton7.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 7) {

									priceButton8.setVisibility(View.VISIBLE);
									priceButton8.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 8) {

									priceButton9.setVisibility(View.VISIBLE);
									priceButton9.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 9) {

									priceButton10.setVisibility(View.VISIBLE);
									priceButton10.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");

								} else if (l == 10) {

									priceButton11.setVisibility(View.VISIBLE);
									priceButton11.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								} else if (l == 11) {

									priceButton12.setVisibility(View.VISIBLE);
									priceButton12.setText(split[0] + "\n(" + split[1] + ")\n\n\nHarga: " + split[2] + "\n");
								}
							}

							// The whole list is appended as a single row, after all buttons have
							// been set.
							getOuter().pricelist.add(price);
							getOuter().priceadapter.notifyDataSetChanged();
						});


					}
					else if ((!str.substring(0,14).equalsIgnoreCase("000001;Layanan")) && str.substring(0,5).equalsIgnoreCase("00000") ) {

						// The text after the first ';' is the message, with every '%' removed.
						String[] spltresp = str.split("[;]");

						String message = spltresp[1].replace("%","");

						showToast(message);
						showAlert(message);

						try {

							// Messages shorter than 5 characters after trimming are shown but not
							// stored. Longer ones are first deleted by the same text, then
							// inserted with the current date-time and the flag "X".
							if (message.trim().length() >=5) {

								RCdatabase.deleteInboxByIdpel(message.trim());

								RCdatabase.insertInbox(DateFormat.getDateTimeInstance().format(new Date()).trim(),message.trim(),"X");
							}
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}

				}
				else if (str.length() >= 20){

					str.split("[;]");
					showToast(str);
				}
			}
			catch (Exception e){
				System.out.println(e);
			}

		}

		@Override
		public void onError(Exception exception) {

		}
	}
	


	
	
	/**
	 * Builds the waiting dialog from the clicked view's context, since a shown dialog needs an
	 * activity window, then starts a watcher thread. Every send path calls this right after
	 * client.send with isLoading already false.
	 */
	public void addButtonListener(View v){
		

    		 
	progressDialog = new ProgressDialog(v.getContext());

	progressDialog.setCancelable(true);
	 
	progressDialog.setMessage("Request ...");
	 
	progressDialog.setTitle("Loading");

	progressDialog.setIcon(R.drawable.ard_homexx);
	
	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	progressDialog.setProgress(0);

	progressDialog.setMax(100);

	progressDialog.show();

	progressDialog.setCanceledOnTouchOutside(false);

	// Start lengthy operation in a background thread
	new Thread(new Runnable() {
	@Override
	public void run() {
	try {
		// Each pass sleeps 500 ms and posts one tick that adds 2 on the main thread. The loop ends
		// when the posted ticks bring progress to 100, or when a reply sets isLoading.
		while (progressDialog.getProgress() < progressDialog.getMax()) {

			Thread.sleep(500);

			mHandlerProgBar.sendMessage(mHandlerProgBar.obtainMessage());

			if (isLoading){

				Thread.interrupted();
				Thread.currentThread().isInterrupted();

				// Putting progress back to 0 keeps the time-out check below from firing after a
				// reply.
				progressDialog.setProgress(0);
				break;
			}

		}

		Thread.interrupted();
		Thread.currentThread().isInterrupted();

	// This extra tick lands on a dialog that is either at 100 already or was just reset to 0; 2
	// stays below 99, so it cannot trigger the time-out branch.
	mHandlerProgBar.sendEmptyMessage(0);

	uiHandler.sendEmptyMessage(0);

	// This branch is reached only when the loop ended by timing out. The dialog is closed,
	// loadingStatus is set, and client is disconnected; unless the screen has been left, a new
	// task then connects again for the next request.
	if (progressDialog.getProgress() >= 99) {

		progressDialog.dismiss();

		progressDialog.setProgress(0);

		loadingStatus = true;

		client.disconnect();
		if (!asyncTask.isCancelled()) {
			asyncTask = new PulsaRequestTask(Pulsa.this);
			asyncTask.execute2();
		}
	}

	} catch (InterruptedException e) {

		Log.e("Error thread",e.getMessage());
	}
	}
	}).start();



	}

	/**
	 * Hides all twelve price buttons but leaves the toggle arrow as it is.
	 */
	public final void hidePriceButtons() {

		priceButton1.setVisibility(View.GONE);
		priceButton2.setVisibility(View.GONE);
		priceButton3.setVisibility(View.GONE);
		priceButton4.setVisibility(View.GONE);
		priceButton5.setVisibility(View.GONE);
		priceButton6.setVisibility(View.GONE);
		priceButton7.setVisibility(View.GONE);
		priceButton8.setVisibility(View.GONE);
		priceButton9.setVisibility(View.GONE);
		priceButton10.setVisibility(View.GONE);
		priceButton11.setVisibility(View.GONE);
		priceButton12.setVisibility(View.GONE);

	}

	/**
	 * Shows only buttons whose label has at least 3 characters, so slots that a reply never
	 * filled, and that have no longer layout text, stay hidden.
	 */
	public final void showPriceButtons() {

		if (priceButton1.getText().length()>=3) priceButton1.setVisibility(View.VISIBLE);
		if (priceButton2.getText().length()>=3) priceButton2.setVisibility(View.VISIBLE);
		if (priceButton3.getText().length()>=3) priceButton3.setVisibility(View.VISIBLE);
		if (priceButton4.getText().length()>=3) priceButton4.setVisibility(View.VISIBLE);
		if (priceButton5.getText().length()>=3) priceButton5.setVisibility(View.VISIBLE);
		if (priceButton6.getText().length()>=3) priceButton6.setVisibility(View.VISIBLE);
		if (priceButton7.getText().length()>=3) priceButton7.setVisibility(View.VISIBLE);
		if (priceButton8.getText().length()>=3) priceButton8.setVisibility(View.VISIBLE);
		if (priceButton9.getText().length()>=3) priceButton9.setVisibility(View.VISIBLE);
		if (priceButton10.getText().length()>=3) priceButton10.setVisibility(View.VISIBLE);
		if (priceButton11.getText().length()>=3) priceButton11.setVisibility(View.VISIBLE);
		if (priceButton12.getText().length()>=3) priceButton12.setVisibility(View.VISIBLE);

	}

	/**
	 * Confirmation dialog for a purchase. The "Beli" button builds and sends the request, and
	 * "Batal" only closes the dialog.
	 */
	public final void showAlert(String msg,final String denom,View view,String terminal,String pp, final String operator){
		AlertDialog.Builder adb = new AlertDialog.Builder(Pulsa.this);
		adb.setTitle("Konfirmasi TopUp");
		adb.setMessage("Apakah Anda Yakin akan membeli Pulsa/TopUp\n" +
				"Nomor HP: " + msg +"\n"+
				"Nominal   : "+ denom );
		adb.setIcon(R.drawable.konfirm);
		adb.setPositiveButton("Beli", new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {


				  	indentifier = "ya";

					  // Only the part before the first '|' is kept, and only when '|' is not the
					  // first character: "S10|X" gives "S10", while "|X" stays "|X".
					  String denom0 = denom;

					  if (denom0.indexOf("|") > 0) {
					  	denom0 = denom.split("[|]")[0];
					  }

					  // reference: "0" + digit count + (ddMM * 2 + 5)
					  StringBuffer strbuf = new StringBuffer();

					  // Example: day 05 of month 03 gives "0503", and Integer.valueOf makes 503;
					  // 503 * 2 + 5 = 1011, 4 digits long, so strbuf is "041011". The smallest
					  // day-month "0101" gives 207 and "03207".
					  String date = new SimpleDateFormat("ddMM").format(new Date());

					  int transId = (Integer.valueOf(date) * 2) + 5;

					  strbuf.append("0")
							  .append(String.valueOf(String.valueOf(transId).length()))
							  .append(transId);

					  StringBuffer message = new StringBuffer();

					  // Dots are removed from the code, so "10.000" becomes "10000". The number
					  // and the code each appear twice, and po[18] sits between fields.
					  message.append( msg.trim() )
							  .append( po[18] )
							  .append( msg.trim() )
							  .append( po[18] )
							  .append( denom0.replace(".","") )
							  .append( po[18] )
							  .append( denom0.replace(".","") )
							  .append(";1")
							  .append( po[18] )
							  .append( strbuf )
							  .append( po[18] )
							  .append( terminal )
							  .append( po[16] );

					  String request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14];

					  // The product suffixes are compared without regard to case, and each one
					  // replaces the default request. The operator names are all different, so at
					  // most one of them matches.
					  if (operator.equalsIgnoreCase("TopUp GoPay Customer"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@GOPAY";
					  if (operator.equalsIgnoreCase("TopUp GoPay Driver"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@GOPAYDR";
					  if (operator.equalsIgnoreCase("TopUp ETOLL Mandiri"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@ETOLLM";
					  if (operator.equalsIgnoreCase("TopUp ETOLL BNI"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@ETOLLB";
					  if (operator.equalsIgnoreCase("TopUp BRIZZI"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@BRIZZI@1";
					  if (operator.equalsIgnoreCase("TopUp GRAB"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@GRAB";
					  if (operator.equalsIgnoreCase("BOLT"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@BOLT";
					  if (operator.equalsIgnoreCase("TopUp OVO"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@OVO@1";
					  if (operator.equalsIgnoreCase("TopUp DANA"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@DANA@1";
					  if (operator.equalsIgnoreCase("TopUp LINKAJA"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@LINKAJA@1";
					  if (operator.equalsIgnoreCase("Shopee"))
						  request = ":  "+po[15] + message +"|1|"+pp+"@" +po[14]+"@SHOPEE@1";

					  // The dialog's click view is the buy button, whose activity context
					  // addButtonListener uses for the waiting dialog.
					  if (client != null){
						  client.send(request);
						  isLoading = false;
						  addButtonListener(view);
					  }
				  }
			  }
		);
		adb.setNegativeButton("Batal",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}
		});
		AlertDialog ad   = adb.show();
		// The message view exists only once the dialog is shown, so it is looked up after show().
		// Called on the UI thread, runOnUiThread runs the block at once.
		final TextView alertMessage = (TextView) ad.findViewById(android.R.id.message);

		runOnUiThread(() -> {

			alertMessage.setGravity(Gravity.CENTER);

		});

	}

	/**
	 * Joins four formatted blocks in order: "S", the title, the transaction text, and a date line
	 * with the outlet name under the "ppname" key. The result is wrapped by PacketBuilder and
	 * written to the configured printer.
	 */
	public final void printReceipt(String trx) {

		SharedPreferences kodeppnm =  getSharedPreferences("kodepp", MODE_PRIVATE);
		String ppname1 = kodeppnm.getString("ppname","kodepp");


		String dateTime =
				DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm")+" loket:"+ppname1+"\n\n";

		byte[] printData = ReceiptFormatter.format("S", (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] titleBytes = ReceiptFormatter.format("STRUK PEMBELIAN/TOPUP\n\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] textBytes = ReceiptFormatter.format(trx, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] pramount = ReceiptFormatter.format(dateTime, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);

		// Offsets follow the block lengths. Blocks of 3, 25, 60 and 40 bytes land at 0, 3, 28 and
		// 88, in a 128-byte buffer.
		int size = printData.length + titleBytes.length + textBytes.length + pramount.length;
		byte[] buffer = new byte[size];

		int offset = 0;

		System.arraycopy(printData, 0, buffer, offset, printData.length);

		offset = offset + printData.length;

		System.arraycopy(titleBytes, 0, buffer, offset, titleBytes.length);

		offset = offset + titleBytes.length;

		System.arraycopy(textBytes, 0, buffer, offset, textBytes.length);

		offset = offset + textBytes.length;

		System.arraycopy(pramount, 0, buffer, offset, pramount.length);

byte[] data = PacketBuilder.build((byte) 68, buffer, 0, size);
		sendBytes(data);
	}


	/**
	 * Puts the category buttons back on their border drawable and the price buttons on their
	 * normal drawable, with black text. Each caller then restyles its own button.
	 */
	public final void resetButtonStyles(){


		pulsaButton.setBackgroundResource(R.drawable.landing_btn_login_border);
		dataButton.setBackgroundResource(R.drawable.landing_btn_login_border);

		priceButton1.setBackgroundResource(R.drawable.normal_btn_);
		priceButton2.setBackgroundResource(R.drawable.normal_btn_);
		priceButton3.setBackgroundResource(R.drawable.normal_btn_);
		priceButton4.setBackgroundResource(R.drawable.normal_btn_);
		priceButton5.setBackgroundResource(R.drawable.normal_btn_);
		priceButton6.setBackgroundResource(R.drawable.normal_btn_);
		priceButton7.setBackgroundResource(R.drawable.normal_btn_);
		priceButton8.setBackgroundResource(R.drawable.normal_btn_);
		priceButton9.setBackgroundResource(R.drawable.normal_btn_);
		priceButton10.setBackgroundResource(R.drawable.normal_btn_);
		priceButton11.setBackgroundResource(R.drawable.normal_btn_);
		priceButton12.setBackgroundResource(R.drawable.normal_btn_);

		pulsaButton.setTextColor(Color.rgb(0,0,0));
		dataButton.setTextColor(Color.rgb(0,0,0));

		priceButton1.setTextColor(Color.rgb(0,0,0));
		priceButton2.setTextColor(Color.rgb(0,0,0));
		priceButton3.setTextColor(Color.rgb(0,0,0));
		priceButton4.setTextColor(Color.rgb(0,0,0));
		priceButton5.setTextColor(Color.rgb(0,0,0));
		priceButton6.setTextColor(Color.rgb(0,0,0));
		priceButton7.setTextColor(Color.rgb(0,0,0));
		priceButton8.setTextColor(Color.rgb(0,0,0));
		priceButton9.setTextColor(Color.rgb(0,0,0));
		priceButton10.setTextColor(Color.rgb(0,0,0));
		priceButton11.setTextColor(Color.rgb(0,0,0));
		priceButton12.setTextColor(Color.rgb(0,0,0));
	}

	/**
	 * A PrinterException is only printed, so a failed print never reaches the user.
	 */
	public final void sendBytes(byte[] data) {
		try {
			PrinterConfig.printer.write(data);
		}
			catch (PrinterException e) {
			e.printStackTrace();
		}
	}

public final void showToast(String msg) {
	String toastText= msg;
	Context context = getApplicationContext();
	CharSequence text = toastText;

	int duration = Toast.LENGTH_SHORT;

	Toast toast = Toast.makeText(context, text, duration);
	toast.show();
}

/**
 * Only show() is posted to the UI thread, so this can also be called from the reply branches that
 * are not wrapped in runOnUiThread.
 */
public final void showAlert(String msg){
	AlertDialog.Builder adb = new AlertDialog.Builder(Pulsa.this);
	adb.setTitle("INFO PULSA/TOPUP");
	adb.setIcon(R.drawable.rc1);
			adb.setMessage(msg);
			adb.setPositiveButton("OK", null);
	runOnUiThread(() -> {
		adb.show();
	});
	}
	

	/**
	 * super runs first and finishes the activity; the teardown that follows is repeated by
	 * onDestroy.
	 */
	@Override
			public void onBackPressed() {
		 	super.onBackPressed();

			isFinishing();

				isBusy = false;
				mHandlerProgBar.sendEmptyMessage(0);
				uiHandler.sendEmptyMessage(0);

			// Removing the number extra keeps a later read of this intent from filling the field
			// again.
			getIntent().removeExtra("kontakn");

				if (client != null)
				{
					client.send("1");
					client.disconnect();
				}

				cancelPendingRequests();

				RCdatabase.close();

				if (asyncTask != null) {
					asyncTask.cancel();
				}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Back from the contact picker without a contact: the connection it closed is made again.
		if (asyncTask != null && asyncTask.isCancelled()) {
			asyncTask = new PulsaRequestTask(this);
			asyncTask.execute2();
		}
	}

	/**
	 * Same teardown as a back press: "1" is sent, then the client disconnects, the queue is
	 * cleared, the database closes and the task is cancelled.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

			isFinishing();

				isBusy = false;
				mHandlerProgBar.sendEmptyMessage(0);
				uiHandler.sendEmptyMessage(0);

			getIntent().removeExtra("kontakn");

				if (client != null)
				{
					client.send("1");
					client.disconnect();
				}

				cancelPendingRequests();

				RCdatabase.close();

				if (asyncTask != null) {
					asyncTask.cancel();
				}
	}

	/**
	 * Each teardown path calls this right after client.disconnect.
	 */
	public void cancelPendingRequests() {

			// Only callbacks and messages whose token is the current client object are removed.
			// If client is null, every pending callback and message on uiHandler is removed.
			uiHandler.removeCallbacksAndMessages(client);
				}		
	

}

/*
 * Runs a six-digit PIN keypad and, once the typed PIN matches the stored one, sends a signed
 * transfer request through a SocketClient and shows the reply. onCreate reads the stored PIN and
 * outlet code from private preferences and the destination, denomination and content from the
 * intent, then starts TransferTask, which builds the client and registers its response listener. A
 * correct PIN sends the request and starts a progress thread; the reply sets stopRequested so that
 * thread stops, and showResult either reports success, optionally prints and offers to save a
 * receipt, or shows the error. keypadLocked and DelayTask together block input for about two
 * seconds after a wrong PIN or a finished transfer.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import task.BackgroundTask;

import com.zennodor.R;

import printer.sdk.command.PacketBuilder;

import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PinEntryViewBank extends Activity
{
	public ProgressDialog progressDialog = null;
	/**
	 * Only a default: onCreate overwrites it from preferences before any key press can compare
	 * against it.
	 */
	public String correctPin = "888888";
	public TextView statusMessage;

	public final int maxPinLength = 6; // maximum allowed length of PIN
	public boolean keypadLocked = false; // locks the keypad for a short delay
	// after an incorrect PIN or a finished transfer

	public Button button0, button1, button2, button3, button4, button5, button6,
	button7, button8, button9, exitButton, deleteButton;

	public TextView titleBox;
	public EditText pinBox0, pinBox1, pinBox2, pinBox3, pinBox4, pinBox5; // EditTexts
	// marking
	// each
	// entered
	// digit
	public TextView[] pinBoxes;
	public String pinInput;
	public Context context;
	/**
	 * Starts at zero in every new instance, so the check in onCreate passes once per instance and
	 * TransferTask is started once.
	 */
	public int initCount = 0;
	public BackgroundTask transferTask;
	/**
	 * When true, TransferTask.doInBackground skips building the socket client; back press and
	 * onDestroy reset it to false.
	 */
	public boolean busy;
	public ArrayList<String> items;
	public ReceiptAdapter adapter;
	public Handler handler;
	/**
	 * Percent added per progressHandler message; with one message every 500 ms the bar goes from 0
	 * to 100 in 50 ticks, roughly 25 seconds.
	 */
	public int progressStep = 2;
	public boolean progressDone = false;
	/**
	 * Set true by the response listener and polled by the progress thread so it can stop early;
	 * reset to false just before each send.
	 */
	public boolean stopRequested = false;
	/**
	 * Filled from intent extras in onCreate, which leaves them null when an extra is absent.
	 */
	public String destination="",denomination="",content="";

	public SocketClient socketClient;
	/**
	 * Lookup table for hexString: an index from 0 to 15 gives the matching uppercase hex
	 * character.
	 */
	public static final char[] hexDigits =  "0123456789ABCDEF".toCharArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		pinInput = "";
		SharedPreferences sharedPref = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
		correctPin= sharedPref.getString("pin", "kodepp");
		correctPin = La.decryptPin(this, correctPin);
		// Kept final because the keypad listener puts it into both the request and the hashed
		// string.
		final String pp= sharedPref.getString("pp", "kodepp");
		Intent i= getIntent();
		destination = i.getStringExtra("pptujuan");
		denomination = i.getStringExtra("denom");
		content = i.getStringExtra("isi");
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		items = new ArrayList<String>();
		adapter = new ReceiptAdapter(this, items);
		setContentView(R.layout.activity_pin_entry_view);
		// Lets network or disk work run on the UI thread without StrictMode penalties, which
		// matters because the click listener calls socketClient.send directly.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		final Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/XpressiveBold.ttf");

		// Keeps progressDialog non-null from the start; addButtonListener replaces it with one
		// bound to the view's context before anything is shown.
		progressDialog = new ProgressDialog(getApplicationContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);

		if (initCount <= 0) {
			initCount++;
			// Until this task has run, socketClient is null and a correct PIN sends nothing.
			transferTask = new TransferTask(this);
			transferTask.execute2();
		}
		handler=new Handler();
		
		exitButton = (Button) findViewById(R.id.buttonExit);
		exitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		exitButton.setTypeface(tf);

		deleteButton = (Button) findViewById(R.id.buttonDeleteBack);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (keypadLocked)
					return;
				// Drops the last digit and clears the box at the new length: with "123" the input
				// becomes "12" and pinBoxes[2] is cleared.
				if (pinInput.length() > 0) {
					pinInput = pinInput.substring(0, pinInput.length() - 1);
					pinBoxes[pinInput.length()].setText("");
				}
			}
		});

		titleBox = (TextView) findViewById(R.id.titleBox);
		titleBox.setTypeface(tf);

		pinBox0 = (EditText) findViewById(R.id.pinBox0);
		pinBox1 = (EditText) findViewById(R.id.pinBox1);
		pinBox2 = (EditText) findViewById(R.id.pinBox2);
		pinBox3 = (EditText) findViewById(R.id.pinBox3);
		pinBox4 = (EditText) findViewById(R.id.pinBox4);
		pinBox5 = (EditText) findViewById(R.id.pinBox5);
		pinBoxes = new TextView[6];
		pinBoxes[0] = pinBox0;
		pinBoxes[1] = pinBox1;
		pinBoxes[2] = pinBox2;
		pinBoxes[3] = pinBox3;
		pinBoxes[4] = pinBox4;
		pinBoxes[5] = pinBox5;

		statusMessage = (TextView) findViewById(R.id.statusMessage);
		statusMessage.setTypeface(tf);

		View.OnClickListener keypadButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If keypad locked because of wrong PIN entry, return
				if (keypadLocked)
					return;

				// Get digit button
				Button button = (Button) v;

				// Hide soft keyboard if it was shown earlier
				if (getCurrentFocus() != null) {
					((InputMethodManager) PinEntryViewBank.this.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				// A full PIN is cleared and entry starts over with this digit
				if (pinInput.length() < maxPinLength) {

					// The button label is appended as the digit, so the PIN is built from whatever
					// text each keypad button shows.
					pinInput += button.getText();

					// Log how many digits were entered
					Log.v("PinView", "User entered " + pinInput.length() + " digits");

					// Mark the position of the entered digit
		 pinBoxes[pinInput.length() - 1].setText("8");

					// If user has entered all digits
					if (pinInput.length() == maxPinLength) {
						if (pinInput.equals(correctPin)) {
							statusMessage.setTextColor(Color.GREEN);
							statusMessage.setText("Correct");
							Log.v("PinView", "Correct PIN");
							// The date is part of the hashed string, so the same PIN and message
							// give a different hash on each calendar day.
							String timeStamp = new SimpleDateFormat("ddMMyyyy").format(new Date());
							// Message fields are joined with '~' in the order denomination,
							// destination, PIN.
							String pesan= denomination+"~"+destination+"~"+pinInput;
							// Hash input is the fixed salt, the message, the date and the outlet
							// code in that order; any change to the order or the date format
							// changes the hash.
							String keySum="TRANSFER_SALT_PLACEHOLDER"+pesan+timeStamp+pp;
							String plsEnc= sha1(keySum);
							// hexString yields uppercase hex, so the hash is lowercased before it
							// goes into the pipe-separated request.
							String senddata = ":  RQSLD|"+pesan+"|"+pp+"|"+plsEnc.toLowerCase()+"|V108|@BANK";
							// If the client is not built yet, nothing is sent and all six digits
							// stay; the next key press takes the else branch and starts over.
							if(socketClient != null){
								stopRequested = false;
								socketClient.send(senddata);
								addButtonListener(v);
							}
						}
						else {
							statusMessage.setTextColor(Color.RED);
							statusMessage.setText("Wrong PIN. Keypad Locked");
							// Locking first makes both listeners ignore presses until DelayTask
							// clears the boxes and unlocks.
							keypadLocked = true;
							Log.v("PinView", "Wrong PIN");
							Toast.makeText(getApplicationContext(), "PIN Anda Salah", Toast.LENGTH_LONG).show();
							new DelayTask().executeWith("");
						}
					}

				} else {
					// Reached only when six digits are already entered: all boxes and the status
					// are cleared, then the pressed digit becomes the first one.
					pinBoxes[0].setText("");
					pinBoxes[1].setText("");
					pinBoxes[2].setText("");
					pinBoxes[3].setText("");
					pinBoxes[4].setText("");
					pinBoxes[5].setText("");
					pinInput = "";
					statusMessage.setText("");
					pinInput += button.getText();
					Log.v("PinView", "User entered " + pinInput.length() + " digits");
					pinBoxes[pinInput.length() - 1].setText("8");
				}
			}

		};

		button0 = (Button) findViewById(R.id.button0);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);
		button6 = (Button) findViewById(R.id.button6);
		button7 = (Button) findViewById(R.id.button7);
		button8 = (Button) findViewById(R.id.button8);
		button9 = (Button) findViewById(R.id.button9);

		button0.setTypeface(tf);
		button1.setTypeface(tf);
		button2.setTypeface(tf);
		button3.setTypeface(tf);
		button4.setTypeface(tf);
		button5.setTypeface(tf);
		button6.setTypeface(tf);
		button7.setTypeface(tf);
		button8.setTypeface(tf);
		button9.setTypeface(tf);
		deleteButton.setTypeface(tf);

		button0.setOnClickListener(keypadButtonListener);
		button1.setOnClickListener(keypadButtonListener);
		button2.setOnClickListener(keypadButtonListener);
		button3.setOnClickListener(keypadButtonListener);
		button4.setOnClickListener(keypadButtonListener);
		button5.setOnClickListener(keypadButtonListener);
		button6.setOnClickListener(keypadButtonListener);
		button7.setOnClickListener(keypadButtonListener);
		button8.setOnClickListener(keypadButtonListener);
		button9.setOnClickListener(keypadButtonListener);

	}

	/**
	 * Turns each byte into two characters, high nibble first; masking with 0xff maps a negative
	 * byte to 0..255, so byte -1 becomes 255 and gives "FF", and 10 gives "0A".
	 */
	public static String hexString(byte[] bytes) {
		char[] buffer = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int val = bytes[i] & 0xff;
			buffer[i * 2] = hexDigits[val >>> 4];
			buffer[i * 2 + 1] = hexDigits[val & 15];
		}
		return new String(buffer);
	}

	/**
	 * Shows a horizontal progress dialog and starts a thread that feeds it ticks until the bar
	 * fills or a reply arrives.
	 */
	public void addButtonListener(final View v) {
		progressDialog = new ProgressDialog(v.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Request ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each pass sleeps 500 ms and posts one tick; progressHandler applies it on
					// the UI thread, so the bar advances progressStep per pass.
					while (progressDialog.getProgress() < progressDialog.getMax()) {
						Thread.sleep(500);
						progressHandler.sendMessage(progressHandler.obtainMessage());
						// A reply sets stopRequested, so the loop resets the bar to 0 and leaves
						// before it fills.
						if (stopRequested) {
							Thread.interrupted();
							Thread.currentThread().isInterrupted();
							progressDialog.setProgress(0);
							break;
						}
					}
					Thread.interrupted();
					Thread.currentThread().isInterrupted();
					// After the loop, one more tick is posted to progressHandler along with an
					// empty message to handler.
					progressHandler.sendEmptyMessage(0);
					handler.sendEmptyMessage(0);
					// Only a filled bar, meaning no reply arrived in time, reaches this block;
					// after an early stop the bar was reset, so the dialog stays and the client
					// stays connected.
					if(progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						progressDone = true;
						socketClient.disconnect();
					}
				} catch (java.lang.InterruptedException e) {
					// An interrupt during sleep ends the thread without dismissing the dialog.
					Log.e("Error thread", e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Created as a field initializer, so it is bound to the UI thread's looper before onCreate
	 * runs.
	 */
	@SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			progressDialog.incrementProgressBy(progressStep);
		}
	};

	/**
	 * Builds the socket client off the UI thread; its listener raises stopRequested before passing
	 * each reply to handleResponse.
	 */
	public class TransferTask extends BackgroundTask<String,String,SocketClient> {

		/**
		 * onPostExecute reads the activity through this reference and acts only while it exists
		 * and is not finishing.
		 */
		public WeakReference<PinEntryViewBank> ownerRef;
		public PinEntryViewBank owner = null;

		public TransferTask(PinEntryViewBank activity) { ownerRef = new WeakReference<PinEntryViewBank>(activity); }

		@Override
		public SocketClient doInBackground(String arg) {
			if (!isCancelled() && !busy) {
				socketClient = new SocketClient(PinEntryViewBank.this, new SocketClient.ResponseListener() {
					@Override
					public void onResponse(String message) {
						stopRequested = true;
						handleResponse(message);
					}
				});
				socketClient.startReader();
			}
			// Always returns null, so onPostExecute never receives the client; the activity
			// reaches it through the socketClient field.
			return null;
		}

		@Override
		public void onPostExecute(SocketClient arg) {
			super.onPostExecute(arg);
			PinEntryViewBank activity = ownerRef.get();
			if (activity != null && !activity.isFinishing()) {
				isFinishing();
			}
		}

		@Override
		public void onError(Exception ex) {
		}

		/**
		 * The listener may be called off the UI thread, so showResult is posted with
		 * runOnUiThread; the catch covers only a failure to post, not exceptions thrown later
		 * inside showResult.
		 */
		public void handleResponse(String... arg) {
			try {
				runOnUiThread(() -> showResult(arg));
			} catch (Exception ex) {
				runOnUiThread(() -> showError(arg));
			}
		}

		private void showResult(String[] result) {
			progressDialog.dismiss();
			progressDialog.setProgress(0);
			progressDone=false;
			// Only the part before the first '$' is examined; success needs "Berhasil" at index 2
			// or later, so a match at index 0 or 1 counts as failure.
			String[] buffStatus = result[0].split("[$]");
			final String messageLine = buffStatus[0];
			if (messageLine.indexOf("Berhasil") > 1) {
				// With a reply such as "RQSLD;123#50000#Berhasil", field 0 minus "RQSLD;" gives
				// "123" for the account line and field 1 gives "50000" for the amount.
				final String[] separatedData = messageLine.split("[#]");
				
				final String str= "Transaksi Transfer Ke Rekening\n"+ separatedData[0].replace("RQSLD;", "")+"\n"+
				"Nominal: Rp."+separatedData[1]+"Sukses";
				showResponse(str);
				// The receipt is printed only when the shared printer setting equals "ya"; the
				// save prompt is offered either way.
				if(PrinterConfig.autoPrint.equals("ya")){
					printReceipt(content);
				}
				saveReceipt(content,separatedData[0].replace("RQSLD;", ""));
				// Locks the keypad so DelayTask clears the PIN about two seconds after the success
				// dialog appears.
				keypadLocked=true;
				new DelayTask().executeWith("");
				return;
			} else {
				// The toast shows only the first '$' segment, while the status line shows the full
				// reply.
				Toast.makeText(getApplicationContext(), buffStatus[0], Toast.LENGTH_LONG).show();
				statusMessage.setTextColor(Color.RED);
				statusMessage.setText(result[0]);
				return;
			}
		}

		private void showError(String[] result) {
			Toast.makeText(getApplicationContext(), result[0], Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Asks before saving; on confirm the adapter renders the receipt header and content onto the
	 * template drawable.
	 */
	public final void saveReceipt(final String content, final String prefix){
		final AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("Konfirmasi Struk...");
		builder.setMessage("Simpan Struk to file..?");
		builder.setIcon(R.drawable.konfirm);
		builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int wichButton){
				final StringBuilder path = new StringBuilder("");
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
					if(socketClient.isStorageAvailable()) {
						path.append(Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + prefix + "_" + System.currentTimeMillis() + ".jpeg");
					}else{
						path.append(Environment.getDataDirectory().getPath() + "/TMMFOLDER/" + prefix + "_" + System.currentTimeMillis() + ".jpeg");
					}
				} else {
					path.append(getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + prefix + "_" + System.currentTimeMillis() + ".jpeg");
				}
				adapter.saveReceiptImage(getApplicationContext(),R.drawable.tmpstr,"STRUK TRANSFER BANK/TOPUP"+"\n\n"+content);
			}
		});
		builder.setNegativeButton("Batal", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int wichButton){
				d.cancel();
			}
		});
		// The dialog is shown on the UI thread and only while the activity is not finishing, so no
		// window is opened for a closing activity.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				if ( !isFinishing() ) builder.show();
			}
		});

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(),transferb.class);
		getIntent().removeExtra("pptujuan");
		getIntent().removeExtra("denom");
		getIntent().removeExtra("isi");
		startActivity(intent);
		if(transferTask != null) {
			transferTask.cancel();
		}
		busy = false;
		progressHandler.sendEmptyMessage(0);
		handler.sendEmptyMessage(0);
		if(socketClient != null) {
			socketClient.send("1");
			socketClient.disconnect();
		}
		// Must run after disconnect so queued messages tied to the client are dropped before the
		// activity ends.
		cancelCallbacks();
		finish();
	}

	/**
	 * Builds four formatted blocks (the "S" header with the printer name, the title, the content,
	 * then the date and outlet line), joins them in that order, wraps them in one packet and
	 * writes it.
	 */
	public final void printReceipt(String content){
		SharedPreferences sharedPref = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
		String ppcode = sharedPref.getString("ppname", "kodepp");
		StringBuilder header= new StringBuilder(DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm"));
		StringBuilder format= new StringBuilder(header).append(" loket:").append(ppcode).append("\n\n");
		byte[] bufferheader = ReceiptFormatter.format("S", (byte)0x00,(byte)0x31,(byte)0x1a,(byte)0x00, PrinterConfig.printerName);
		StringBuilder hprint = new StringBuilder("STRUK TRANSFER BANK/TOPUP\n\n");
		byte[] hbprint = ReceiptFormatter.format(hprint.toString(), (byte)0x00,(byte)0x31,(byte)0x1a,(byte)0x00, PrinterConfig.printerName);
		byte[] dataPrint = ReceiptFormatter.format(content, (byte)0x00, (byte)0x30,(byte)0x1a,(byte)0x00, PrinterConfig.printerName);
		byte[] bufferbody = ReceiptFormatter.format(format.toString(), (byte)0x00,(byte)0x30,(byte)0x1a,(byte)0x00, PrinterConfig.printerName);
		// Blocks are laid back to back: lengths 3, 5, 10 and 4 give offsets 0, 3, 8 and 18 and a
		// total of 22.
		int totalLength = bufferheader.length + hbprint.length + dataPrint.length + bufferbody.length;
		byte[] Data = new byte[totalLength];
		System.arraycopy(bufferheader, 0, Data, 0, bufferheader.length);
		int startPos = bufferheader.length;
		System.arraycopy(hbprint,0,Data,startPos,hbprint.length);
		startPos = startPos+hbprint.length;
		System.arraycopy(dataPrint, 0, Data, startPos, dataPrint.length);
		System.arraycopy(bufferbody, 0, Data, startPos + dataPrint.length, bufferbody.length);
		// The whole joined buffer, from offset 0 for totalLength bytes, goes into a single packet.
		byte[] packetData = PacketBuilder.build((byte)68, Data,0,totalLength);
		printBytes(packetData);
	}

	/**
	 * Printer errors are printed and swallowed, so a failed print never reaches the caller and is
	 * not retried.
	 */
	public final void printBytes(byte[] bytes){
		try {
			PrinterConfig.printer.write(bytes);
		} catch (PrinterException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Hashes the UTF-8 bytes and returns 40 uppercase hex characters, or null if the algorithm is
	 * unavailable.
	 */
	public String sha1(String s){
		String sha1 = null;
		try{
			MessageDigest msgMsgDigest = MessageDigest.getInstance("SHA-1");
			byte[] datax = s.getBytes(StandardCharsets.UTF_8);
			msgMsgDigest.update(datax, 0, datax.length);
			sha1 = hexString(msgMsgDigest.digest());
		} catch (NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Pressing OK finishes the activity.
	 */
	public final void showResponse(String message){
		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("RESPON TRANSFER SALDO");
		builder.setIcon(R.drawable.rc1);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface d, int wichButton){
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Waits about two seconds in the background, then on completion clears the status, boxes and
	 * PIN and unlocks the keypad.
	 */
	public class DelayTask extends BackgroundTask<String,Void, String> {

		@Override
		public void onPreExecute() {
		}

		@Override
		public String doInBackground(final String arg) {
			// Two one-second sleeps; an interrupt is printed and the loop continues, so the wait
			// can end early but completion still runs.
			for(int progCount=0; progCount < 2; progCount++){
				try {
					Thread.sleep(1*1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";
		}

		@Override
		public void onPostExecute(final String result) {
			statusMessage.setText("");
			pinBoxes[0].setText("");
			pinBoxes[1].setText("");
			pinBoxes[2].setText("");
			pinBoxes[3].setText("");
			pinBoxes[4].setText("");
			pinBoxes[5].setText("");
			pinInput = "";
			keypadLocked = false;
		}

		@Override
		public void onError(Exception ex) {

		}
	}

	/**
	 * Same teardown as back press but without sending "1" or opening another screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isFinishing();

		if(transferTask != null) {
			transferTask.cancel();
		}
		busy = false;
		progressHandler.sendEmptyMessage(0);
		handler.sendEmptyMessage(0);
		if(socketClient != null){
			socketClient.disconnect();
		}
		cancelCallbacks();
	}

	/**
	 * With a non-null token only messages whose object is that client are removed; when
	 * socketClient is null, Android removes every callback and message.
	 */
	public void cancelCallbacks() {
		handler.removeCallbacksAndMessages(socketClient);
	}

	/**
	 * Returning true lets the menu show, but no items are added to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}

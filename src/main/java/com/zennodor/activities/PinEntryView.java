/*
 * Runs a six-digit PIN keypad that authorizes a balance transfer over a socket. On creation it
 * reads the stored PIN, the pp code and the intent extras, then starts TransferTask, which opens a
 * SocketClient whose responses go to dispatchResult. A correct sixth digit builds a signed request
 * line, sends it and shows a progress bar that a worker thread advances until a response arrives
 * or the bar fills. The keypad fields, keypadLocked, cancelRequested and progressDialog are shared
 * by the UI thread, the progress thread and the socket callback. ResetTask clears the keypad about
 * two seconds after a result or a wrong PIN.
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

import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PinEntryView extends Activity {
	// PIN length
	public final int pinLength = 6;
	public Context context;
	public String enteredPin;
	/**
	 * True after a wrong PIN or a successful transfer; both click listeners ignore presses while
	 * it is set, and ResetTask clears it.
	 */
	public boolean keypadLocked = false;
	/**
	 * Overwritten in onCreate with the value returned by La.decryptPin for the stored "pin"
	 * preference.
	 */
	public String correctPin = "888888";
	public EditText pinBox1;
	public EditText pinBox2;
	public EditText pinBox3;
	public EditText pinBox4;
	public EditText pinBox5;
	public EditText pinBox6;
	/**
	 * Entry i shows the i-th entered digit as the placeholder "8" rather than the digit itself.
	 */
	public TextView[] pinBoxes;
	public TextView statusView;
	public TextView titleView;
	public Button digit0Button;
	public Button digit1Button;
	public Button digit2Button;
	public Button digit3Button;
	public Button digit4Button;
	public Button digit5Button;
	public Button digit6Button;
	public Button digit7Button;
	public Button digit8Button;
	public Button digit9Button;
	public Button deleteButton;
	public Button exitButton;
	public SocketClient client;
	public ProgressDialog progressDialog = null;
	/**
	 * doInBackground opens the client only while this is false; back press and onDestroy set it
	 * back to false.
	 */
	public boolean requestInFlight;
	/**
	 * Counts TransferTask starts so that onCreate starts it at most once per activity instance.
	 */
	public int taskStarts = 0;
	public Handler uiHandler;
	/**
	 * Percent added per tick; with 500 ms sleeps and a maximum of 100, a full bar takes 50 ticks,
	 * about 25 seconds.
	 */
	public int progressStep = 2;
	public boolean progressComplete = false;
	public BackgroundTask task;
	/**
	 * Set true by the response callback to stop the progress loop early; reset to false just
	 * before each request is sent.
	 */
	public boolean cancelRequested = false;
	public String destinationNumber = "";
	public String denomination = "";
	@SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.incrementProgressBy(progressStep);
		}
	};
	
	/**
	 * Shows a fresh horizontal dialog, then ticks it from a worker thread until the bar is full or
	 * a response sets cancelRequested.
	 */
	public void addButtonListener(final View view) {

		progressDialog = new ProgressDialog(view.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Request ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {

				try {

					while (progressDialog.getProgress() < progressDialog
							.getMax()) {
						Thread.sleep(500);
						progressHandler.sendMessage(progressHandler
								.obtainMessage());
						// When a response has arrived the bar is reset to 0, so the check below
						// fails and the client stays connected.
						if (cancelRequested) {
							Thread.interrupted();
							Thread.currentThread().isInterrupted();
							progressDialog.setProgress(0);
							break;
						}
					}
					Thread.interrupted();
					Thread.currentThread().isInterrupted();

					progressHandler.sendEmptyMessage(0);
					uiHandler.sendEmptyMessage(0);
					// Reached only when the loop ran to full without a response: the dialog is
					// dismissed and the client disconnected.
					if (progressDialog.getProgress() >= 99) {

						progressDialog.dismiss();

						progressDialog.setProgress(0);

						progressComplete = true;
						client.disconnect();

					}
				} catch (InterruptedException e) {
					Log.e("Error thread", e.getMessage());
				}
			}
		}).start();

	}
	
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Writes each byte as two uppercase hex characters, high nibble first, so 0x3A becomes "3A";
	 * the output is twice the input length and an empty array gives "".
	 */
	public static String toHex(byte[] bytes) {
		  char[] hexChars = new char[bytes.length * 2];
		  for (int j = 0; j < bytes.length; j++) {
		    int v = bytes[j] & 0xFF;
		    hexChars[j * 2] = HEX_DIGITS[v >>> 4];
		    hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		  }
		  return new String(hexChars);
		}
	/**
	 * Formats four segments (an "S" init, the heading, the body s and a date and outlet line),
	 * joins them in that order, wraps them in a 'D' packet and writes it to the printer.
	 */
	public final void printReceipt(String s) {
		SharedPreferences pref = getSharedPreferences("kodepp",Context.MODE_PRIVATE);
		// Outlet name from the "ppname" preference, falling back to "kodepp".
		String lokname = pref.getString("ppname","kodepp");
		// The pattern gives a two-digit day, month and year, then hours and minutes, followed by
		// the outlet name.
		String tgl = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm")+" loket:"+lokname+"\n\n";
				
		final byte fontcode = 0;
		final byte restore_default_setting = 0x30;
		final byte linespacing = 0x1A;
		final byte leftmargin=0x00;
		
		byte[] print_data_normalInit  = ReceiptFormatter.format("S", fontcode, (byte)'1', linespacing, leftmargin, PrinterConfig.printerName);
		byte[] print_data_normal_Line1  = ReceiptFormatter.format("STRUK TRANSFER/TOPUP\n\n", fontcode, (byte)'1', linespacing, leftmargin, PrinterConfig.printerName);
		byte[] print_data_normalLine  = ReceiptFormatter.format(s, fontcode, restore_default_setting, linespacing, leftmargin, PrinterConfig.printerName);
		byte[] print_data_normalInfo  = ReceiptFormatter.format(tgl, fontcode, restore_default_setting, linespacing, leftmargin, PrinterConfig.printerName);
		
		// Sized to the sum of the four segments; destPos advances by each length so they lie back
		// to back.
		byte[] print_data_normal = new byte[print_data_normalInit.length + print_data_normal_Line1.length + print_data_normalLine.length + print_data_normalInfo.length];

		int destPos = 0;
		
		System.arraycopy( print_data_normalInit, 0, print_data_normal, destPos, print_data_normalInit.length );
		destPos += print_data_normalInit.length;
		
		System.arraycopy( print_data_normal_Line1, 0, print_data_normal, destPos, print_data_normal_Line1.length );
		destPos += print_data_normal_Line1.length;
		
		System.arraycopy( print_data_normalLine, 0, print_data_normal, destPos, print_data_normalLine.length );
		destPos += print_data_normalLine.length;
				
		System.arraycopy( print_data_normalInfo, 0, print_data_normal, destPos, print_data_normalInfo.length );
		
		byte[] out_data = PacketBuilder.build( ( byte ) 'D', print_data_normal, 0, print_data_normal.length );	
		sendToPrinter(out_data);
	}
	/**
	 * A PrinterException is printed and swallowed, so callers get no sign that printing failed.
	 */
	public final void sendToPrinter(byte[] data) {
		try {
			PrinterConfig.printer.write(data);
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Hashes the UTF-8 bytes with SHA-1 into a 20-byte digest, rendered as 40 uppercase hex
	 * characters; returns null if SHA-1 is unavailable.
	 */
	public String sha1Hex(String text)
	{
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
			md.update(textBytes, 0, textBytes.length);
			byte[] sha1hash = md.digest();
			result = toHex(sha1hash);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Opens the socket client off the UI thread and routes each server response back to the
	 * screen.
	 */
	public class TransferTask extends BackgroundTask<String, String, SocketClient> {
		public WeakReference<PinEntryView> activityRef;
		public PinEntryView hostActivity = null;

		public TransferTask(PinEntryView context) {
			super();
			activityRef = new WeakReference<>(context);
		}

		@Override
		public SocketClient doInBackground(String request) {

			// Builds the client only when the task is not cancelled and requestInFlight is false;
			// the listener stops the progress loop before handling the reply.
			if (!isCancelled() && !requestInFlight) {

				client = new SocketClient(PinEntryView.this,
						new SocketClient.ResponseListener() {
							@Override
							public void onResponse(String message) {

								cancelRequested = true;
								dispatchResult(message);

							}
						});
				// Starts reading responses; doInBackground returns null either way, so
				// onPostExecute always receives null.
				client.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient result) {

			super.onPostExecute(result);
			PinEntryView activity = activityRef.get();
			// Returns early when the activity is gone or finishing; nothing else happens after
			// this check.
			if (activity == null || activity.isFinishing()) {
				return;
			}

		}

		/**
		 * Runs on the UI thread and checks only the text before the first '$'. For example,
		 * "Transfer Berhasil$77" gives par "Transfer Berhasil", and indexOf returns 9, which
		 * selects success. A message that starts with "Berhasil" gives 0 and takes the failure
		 * branch.
		 */
		public void dispatchResult(final String... params) {
			try {

				runOnUiThread(() -> {
					progressDialog.dismiss();

					progressDialog.setProgress(0);

					progressComplete = false;
					String[] buat = params[0].split("[$]");
					String par = buat[0];
					int hasil = par.indexOf("Berhasil");
					String contentPrint = "Transaksi Transfer Saldo Ke \n"
							+ destinationNumber + "\nNominal: Rp."
							+ denomination + "\nSukses";

					if (hasil > 0) {
						showResponseDialog(par);
						// Prints a receipt only when PrinterConfig.autoPrint equals "ya"; the
						// keypad then stays locked until ResetTask runs.
						if(PrinterConfig.autoPrint.equals("ya")) printReceipt(contentPrint);
						keypadLocked = true;
						new ResetTask().executeWith("");
					} else {
						// Failure shows the first segment as a toast and the whole raw message in
						// red.
						Toast.makeText(getApplicationContext(), buat[0],
								Toast.LENGTH_LONG).show();
						statusView.setTextColor(Color.RED);
						statusView.setText(params[0]);
					}

				});

			} catch (Exception e) {
				runOnUiThread(() -> {

					Toast.makeText(getApplicationContext(), params[0],
							Toast.LENGTH_LONG).show();

				});

			}
		}

		@Override
		public void onError(Exception ex) {

		}
	}

	/**
	 * Shows the server text; pressing OK finishes this activity.
	 */
	public final void showResponseDialog(String respon) {

		AlertDialog.Builder peringatan = new AlertDialog.Builder(this);
		peringatan.setTitle("RESPON TRANSFER SALDO");

		peringatan.setIcon(R.drawable.rc1);
		peringatan.setMessage(respon);

		peringatan.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				PinEntryView.this.finish();

					}
				});
		peringatan.show();

	}

	
	/**
	 * Sleeps two one-second steps in the background, then on completion clears the status, all six
	 * boxes and enteredPin, and unlocks the keypad.
	 */
	public class ResetTask extends BackgroundTask<String, Void, String> {
		@Override
		public void onPreExecute() {

		}

		@Override
		public String doInBackground(String params) {

			for (int i = 0; i < 2; i++) {
				try {

					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return "Executed";
		}

		@Override
		public void onPostExecute(String result) {

			statusView.setText("");
			pinBoxes[0].setText("");
			pinBoxes[1].setText("");
			pinBoxes[2].setText("");
			pinBoxes[3].setText("");
			pinBoxes[4].setText("");
			pinBoxes[5].setText("");
			enteredPin = "";
			keypadLocked = false;

		}

		@Override
		public void onError(Exception ex) {
		}
	}

	
	/**
	 * Opens the transfer screen, removes this intent's extras, cancels the task, sends "1" before
	 * disconnecting the client, then finishes.
	 */
	@Override
	public void onBackPressed() {

		Intent i = new Intent(getApplicationContext(), transfer.class);
		this.getIntent().removeExtra("pptujuan");
		this.getIntent().removeExtra("denom");
		startActivity(i);

		if (task != null) {
			task.cancel();
		}
		requestInFlight = false;
		progressHandler.sendEmptyMessage(0);
		uiHandler.sendEmptyMessage(0);
		if (client != null) {
			client.send("1");
			client.disconnect();
		}
		cancelPendingCallbacks();
		finish();

	}

	/**
	 * Removes uiHandler callbacks and messages whose token is client; with a null client the
	 * Android API removes all of them.
	 */
	public void cancelPendingCallbacks() {
		uiHandler.removeCallbacksAndMessages(client);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Reads preferences and extras, requests the no-title feature before setContentView as Android
	 * requires, starts TransferTask, then wires the views and listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.context = this;
		this.enteredPin = "";
		SharedPreferences sharedPreferences = this.getSharedPreferences("kodepp", Context.MODE_PRIVATE);
		correctPin =  sharedPreferences.getString("pin","kodepp");
		correctPin = La.decryptPin(this, correctPin);
		// The pp code is part of both the signature input and the request line.
		String pp = sharedPreferences.getString("pp","kodepp");
		Intent nomor = this.getIntent();
		this.destinationNumber = nomor.getStringExtra("pptujuan");
		this.denomination = nomor.getStringExtra("denom");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_pin_entry_view);

		// permitAll lets the socket send from the click listener run on the UI thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		Typeface titleFont = Typeface.createFromAsset(this.getAssets(),
				"fonts/XpressiveBold.ttf");
		// Only a placeholder: addButtonListener replaces it before any dialog is shown.
		progressDialog = new ProgressDialog(getApplicationContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		if (taskStarts <= 0) {
			taskStarts++;
			task = new TransferTask(this);
			task.execute2();

		}

		uiHandler = new Handler();
		exitButton = (Button) findViewById(R.id.buttonExit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PinEntryView.this.finish();				
			}
		});
		exitButton.setTypeface(titleFont);
		deleteButton = (Button) findViewById(R.id.buttonDeleteBack);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keypadLocked) {
					return;
				}
				// Drops the last digit and clears the box at the new length, so "123" becomes "12"
				// and pinBoxes[2] is cleared; an empty entry is ignored.
				if (enteredPin.length() > 0) {
					enteredPin = enteredPin.substring(0,
							enteredPin.length() - 1);
					pinBoxes[enteredPin.length()].setText("");
				}
			}
		});
		titleView = (TextView) findViewById(R.id.titleBox);
		titleView.setTypeface(titleFont);
		pinBox1 = (EditText) findViewById(R.id.pinBox0);
		pinBox2 = (EditText) findViewById(R.id.pinBox1);
		pinBox3 = (EditText) findViewById(R.id.pinBox2);
		pinBox4 = (EditText) findViewById(R.id.pinBox3);
		pinBox5 = (EditText) findViewById(R.id.pinBox4);
		pinBox6 = (EditText) findViewById(R.id.pinBox5);
		pinBoxes = new TextView[6];
		pinBoxes[0] = pinBox1;
		pinBoxes[1] = pinBox2;
		pinBoxes[2] = pinBox3;
		pinBoxes[3] = pinBox4;
		pinBoxes[4] = pinBox5;
		pinBoxes[5] = pinBox6;
		statusView = (TextView) findViewById(R.id.statusMessage);
		statusView.setTypeface(titleFont);
		
		// clicking each digit button adds corresponding digit to enteredPin
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keypadLocked) {
					return;
				}
				Button buttonPushed = (Button) v;
				// Hides the soft keyboard that the EditText boxes could otherwise raise.
				if (getCurrentFocus() != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Appends the pressed digit while fewer than six are entered; the log masks every
				// character with "*".
				if (enteredPin.length() < pinLength) {
					enteredPin = enteredPin + buttonPushed.getText();
					Log.v("PinView", "User entered=" + enteredPin.replaceAll(".", "*"));
					pinBoxes[enteredPin.length() - 1].setText("8");
					// The PIN is compared only on the sixth digit.
					if (enteredPin.length() == pinLength) {
						if (enteredPin.equals(correctPin)) {
							statusView.setTextColor(Color.GREEN);
							statusView.setText("Correct");
							Log.v("PinView", "Correct PIN");
							// Day stamp in the signature input, so the check value changes from
							// day to day.
							String tgl = new SimpleDateFormat("ddMMyyyy").format(new Date());
							// For example, denomination "50", destination "77" and PIN "123456"
							// give "50~77~123456".
							String data = denomination+"~"+destinationNumber+"~"+enteredPin;
							String key ="YOUR_SIGNING_KEY";
							// The check value is the SHA-1 of key, data, date and pp in that
							// order, sent in lower case.
							String liq = (key+data+tgl+pp);
							String cek = sha1Hex(liq);
							// Request line: prefix, data, pp, check value and version tag,
							// separated by '|'.
							String out = ":  RQSLD|";
							out += data + "|" + pp + "|";
							out += cek.toLowerCase() + "|V108|";
							// Without a client nothing is sent and no progress dialog appears.
							if(client!=null){
								cancelRequested=false;
								client.send(out);
								addButtonListener(v);
							}
						} else {
							// A wrong PIN locks the keypad until ResetTask finishes about two
							// seconds later.
							statusView.setTextColor(Color.RED);
							statusView.setText("Wrong PIN. Keypad Locked");
							keypadLocked = true;
							Log.v("PinView", "Wrong PIN");
							Toast.makeText(getApplicationContext(),
									"PIN Anda Salah", Toast.LENGTH_LONG).show();
							new ResetTask().executeWith("");
						}
					}
				} else {
					// Reached only when six digits are already entered and the keypad is unlocked;
					// the press starts a fresh entry with this digit first.
					pinBoxes[0].setText("");
					pinBoxes[1].setText("");
					pinBoxes[2].setText("");
					pinBoxes[3].setText("");
					pinBoxes[4].setText("");
					pinBoxes[5].setText("");
					enteredPin = "";
					statusView.setText("");					
					enteredPin = enteredPin + buttonPushed.getText();
					Log.v("PinView", "User entered=" + enteredPin.replaceAll(".", "*"));
					pinBoxes[enteredPin.length() - 1].setText("8");
				}
			}
		};
		digit0Button = (Button) findViewById(R.id.button0);
		digit0Button.setTypeface(titleFont);
		digit0Button.setOnClickListener(buttonListener);
		digit1Button = (Button) findViewById(R.id.button1);
		digit1Button.setTypeface(titleFont);
		digit1Button.setOnClickListener(buttonListener);
		digit2Button = (Button) findViewById(R.id.button2);
		digit2Button.setTypeface(titleFont);
		digit2Button.setOnClickListener(buttonListener);
		digit3Button = (Button) findViewById(R.id.button3);
		digit3Button.setTypeface(titleFont);
		digit3Button.setOnClickListener(buttonListener);
		digit4Button = (Button) findViewById(R.id.button4);
		digit4Button.setTypeface(titleFont);
		digit4Button.setOnClickListener(buttonListener);
		digit5Button = (Button) findViewById(R.id.button5);
		digit5Button.setTypeface(titleFont);
		digit5Button.setOnClickListener(buttonListener);
		digit6Button = (Button) findViewById(R.id.button6);
		digit6Button.setTypeface(titleFont);
		digit6Button.setOnClickListener(buttonListener);
		digit7Button = (Button) findViewById(R.id.button7);
		digit7Button.setTypeface(titleFont);
		digit7Button.setOnClickListener(buttonListener);
		digit8Button = (Button) findViewById(R.id.button8);
		digit8Button.setTypeface(titleFont);
		digit8Button.setOnClickListener(buttonListener);
		digit9Button = (Button) findViewById(R.id.button9);
		digit9Button.setTypeface(titleFont);
		digit9Button.setOnClickListener(buttonListener);
		// Looks up the same delete view again, only to set its typeface.
		deleteButton = (Button) findViewById(R.id.buttonDeleteBack);
		deleteButton.setTypeface(titleFont);
	}

	/**
	 * Performs the same teardown as a back press, without sending "1" or opening another screen.
	 */
	@Override
	public void onDestroy() {
		 
		super.onDestroy();
		isFinishing();
		if (task != null) {
			task.cancel();
		}
		requestInFlight = false;
		progressHandler.sendEmptyMessage(0);
		uiHandler.sendEmptyMessage(0);
		if (client != null) {
			client.disconnect();
		}
		
		cancelPendingCallbacks();
	}
}

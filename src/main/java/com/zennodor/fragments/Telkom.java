/*
 * Runs a bill-payment screen for phone and TV subscriptions that exchanges text requests with a
 * server through a SocketClient, then shows, prints or saves the resulting receipts. The user
 * picks a provider, types a customer number and presses the send button. Its listener builds a
 * pipe-separated request from that provider's codes, sends it, and calls addButtonListener, which
 * starts a timed progress dialog ticked by messageHandler. PaymentTask opens the client and parses
 * each reply by its five-character header into receipt text. publishUpdate adds that text to the
 * list, moves the send button label through productCodes[16], productCodes[15], Adv1 and Adv2, and
 * stores the balance. The flags responseReceived, confirmed and stopRequested are shared by the
 * reader callback, the timer thread and messageHandler, and decide whether an unanswered payment
 * step is resent automatically.
 */
package com.zennodor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennodor.R;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import printer.sdk.util.ReceiptFormatter;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.command.PacketBuilder;

import app.core.util.AmountFormatter;
import app.home.RecordDatabase;
import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the whole screen state in public fields, which the nested PaymentTask and the anonymous
 * listeners read and write directly rather than receiving as parameters.
 */
public class Telkom extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Receives one AmountFormatter (the current input text plus the receipt text) for each parsed
	 * 81002/81102, 93111/93211 or 81202 bill reply, and is only appended to in this class.
	 */
	public  ArrayList<AmountFormatter> records;
	/**
	 * Plain Handler that only receives empty messages; stopUpdates removes its pending items by
	 * the client token.
	 */
	public Handler handler;
	public SocketClient client;
	public EditText numberInput;
	public ListView msgListView;
	public ArrayList<String> messages;
	public ReceiptAdapter messageAdapter;
	public BackgroundTask loadTask;
	public ArrayList<BluetoothDevice> devices;
	/**
	 * Read by PaymentTask.doInBackground, which opens a client only while this is false; both exit
	 * paths set it to false.
	 */
	public boolean sessionClosed;

	/**
	 * ppCode is appended to every request after the fourth pipe; provider must equal a switch case
	 * in the send listener exactly, or all codes stay empty.
	 */
	public String provider,ppCode,adminCode;
	public Spinner providerSpinner,denomSpinner;
	public ArrayAdapter spinnerAdapter;
	public static RecordDatabase recordDatabase;
	public TextView balanceView;
	public CheckBox saveCheckBox;
	public ProgressDialog progressDialog;
	/**
	 * Loaded from R.array.te; indexes 0 to 19 are all read, and 15 and 16 also serve as send
	 * button labels, so the array needs at least 20 entries.
	 */
	public String[] productCodes;
	/**
	 * Added to the dialog on each 500 ms tick, so a full wait from 0 to the maximum of 100 takes
	 * 50 ticks, about 25 seconds.
	 */
	public   int progressStep;

	/**
	 * responseReceived is set only by the timeout path and cleared on a reply; confirmed marks
	 * that the last request was a payment or advice step; stopRequested is set by every reply and
	 * ends the timer loop.
	 */
	public boolean responseReceived,confirmed,taskRunning,stopRequested,loading;
	public int counter,pendingCount,createCount;



	/**
	 * Runs on the main thread for each timer tick and for the empty messages sent on exit; every
	 * message advances the dialog, and any exception, such as a missing view, is swallowed.
	 */
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				progressDialog.incrementProgressBy(progressStep);
				// Resends only when the timeout path has set responseReceived and the last send
				// was a pay or advice step. The click reruns the send listener with the current
				// label, so an unanswered pay step is followed by Adv1, then Adv2, each after its
				// own full wait.
				if (responseReceived && confirmed) {
				progressDialog.setProgress(0);
				progressDialog.dismiss();
				Button btn = (Button)findViewById(R.id.sendMessageButton);
				btn.performClick();
				// Both flags are cleared so that one timeout causes one resend.
				responseReceived = false;
				confirmed = false;
				}
            }
			catch (Exception e){
			}
		}
	};

	/**
	 * Sets defaults before onCreate; adminCode "2000" and the empty ppCode last only until
	 * loadPreferences replaces them.
	 */
	public Telkom() {
		client = null;
		devices = new ArrayList<BluetoothDevice>();
		progressDialog = null;
		progressStep = 2;
		responseReceived = false;
		confirmed = false;
		taskRunning = false;
		stopRequested = false;
		loading = false;
		counter = 0;
		adminCode = "2000";
		ppCode = "";
		pendingCount = 0;
		createCount = 0;
		records = new ArrayList<>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_telkom);
		// permitAll removes StrictMode penalties, so calls such as client.send made from click
		// listeners on the main thread are not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// The database sits in a static field and is replaced on every create; onBackPressed and
		// onDestroy close it.
		recordDatabase = new RecordDatabase(this, "RECORDDB.sqlite", null, 1);
		saveCheckBox = (CheckBox)findViewById(R.id.check1);
		TextView txtjudul = (TextView)findViewById(R.id.stprint);
		txtjudul.setText(PrinterConfig.printerName);
		numberInput = (EditText)findViewById(R.id.messageEditText);
		messages = new ArrayList<String>();
		balanceView = (TextView)findViewById(R.id.saldox);
		numberInput.setHint("nomor sambungan");
		productCodes = getResources().getStringArray(R.array.te);
		// Has to run after numberInput and balanceView are found, because it writes the intent
		// number and the stored balance into them.
		loadPreferences();
		providerSpinner = (Spinner) findViewById(R.id.lispdam);
		spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.telkom_arrays, R.layout.spinner);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		providerSpinner.setAdapter(spinnerAdapter);
		// Posting defers the click until the spinner is attached, so the provider list opens as
		// soon as the screen appears.
		providerSpinner.post(new Runnable() {
			@Override
			public void run() {
				providerSpinner.performClick();
			}
		});

		// Reads the default selection uppercased; the item listener later overwrites provider with
		// the item text as it is.
		provider = providerSpinner.getSelectedItem().toString().toUpperCase();
		TextView txt = (TextView)findViewById(R.id.idnorek);

		try {
				txt.setText(provider);

		} catch (Exception e){

		}


		handler = new Handler();

		if (provider.equalsIgnoreCase("TELKOM PAY")) {
			numberInput.setHint("4area"+"+"+"nomor cth:00227304460");
		}

		msgListView = (ListView)findViewById(R.id.msgListView);
		messageAdapter = new ReceiptAdapter(this, messages);
		msgListView.setAdapter(messageAdapter);

		// Gives publishUpdate and messageHandler a non-null dialog before the first send;
		// addButtonListener replaces it with one built from the view's context.
		progressDialog = new ProgressDialog(getApplicationContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);

		denomSpinner = (Spinner) findViewById(R.id.denomkvis);
		denomSpinner.setVisibility(View.GONE);

		// createCount starts at 0, so the first create opens the connection task, and a repeated
		// call on the same instance does not start a second one.
		if (createCount<=0) {
		createCount++;
		loadTask = new PaymentTask(
                this);
		loadTask.execute2();
		}

		ImageView imgakdipilih = (ImageView)findViewById(R.id.imgkontak);
		// Leaves for the record list: cancels the task, sends "1" and disconnects the client,
		// drops pending handler items, stores 5 under "pos" in the "kodepp" preferences and
		// finishes this screen.
		imgakdipilih.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RecordListActivity.class);
				startActivity(intent);
				if (loadTask != null) {
					loadTask.cancel();
				}
				sessionClosed = false;
				messageHandler.sendEmptyMessage(0);
				handler.sendEmptyMessage(0);
				if (client != null) {
					client.send("1");
					client.disconnect();
				}
				stopUpdates();

				SharedPreferences tinydb = getSharedPreferences("kodepp", MODE_PRIVATE);
				SharedPreferences.Editor editor = tinydb.edit();
				editor.remove("pos");
				editor.putInt("pos", 5);
				editor.commit();
				finish();

			}
		});


		final Button sendButton = (Button)findViewById(R.id.sendMessageButton);
		// Builds and sends the request for the current label; any exception in the try, including
		// a short or long number in the padding steps, ends in the 13-digit toast.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				try {
					String pp = "",nouse = "",operator="",nopel="",product="",adminSuffix="";
					int len = numberInput.length();
					// Pads the part after a 4-digit area code to 9 digits: for "0022730446" (10
					// characters) it takes "000" and appends "730446", giving "000730446"; inputs
					// under 4 characters throw here.
					if (len<14){
						nouse = "000000000".substring(numberInput.getText().length() - 4);
						nouse = nouse + numberInput.getText().toString().substring(4, numberInput.getText().length());
						}


					// Each case picks the codes for the first, pay and advice requests (pp,
					// operator, nopel), the product name and the admin suffix; some cases also
					// rewrite the input, which fires the TextWatcher.
					switch (provider) {
						case "PULSA POSTPAID":
							pp = productCodes[12];
							operator = productCodes[13];
							nopel = productCodes[14];
							product = productCodes[4];
							// Right-pads with spaces to 13 characters; more than 13 characters
							// makes substring throw.
							numberInput.setText( numberInput.getText() + "             ".substring(numberInput.getText().length()));
							adminSuffix = "@V827";
							break;

						case "HALO":
							pp = productCodes[5];
							operator = productCodes[6];
							nopel = productCodes[7];
							product = productCodes[4];
							adminSuffix = "@"+ productCodes[8];
							// Left-pads with zeros to 13: "12345" becomes "00000000" followed by
							// "12345"; a 13-character input is unchanged, so pressing again keeps
							// the same number.
							numberInput.setText( "0000000000000".substring(numberInput.getText().length()) + numberInput.getText());
							break;

						case "TELKOM PAY":
							numberInput.setHint("4 kodearea + nomor cth:00227304460");
							pp = productCodes[0];
							operator = productCodes[1];
							nopel = productCodes[2];
							product = productCodes[4];
							adminSuffix = "@"+productCodes[3];
							// Keeps the area code and appends the padded 9 digits from above, e.g.
							// "0022000730446".
							numberInput.setText(numberInput.getText().toString().substring(0, 4) + nouse);
							break;

						case "KVISION":
							pp = productCodes[17];
							operator = productCodes[18];
							nopel = productCodes[19];
							product = productCodes[4];
							adminSuffix = "@"+productCodes[3];
							break;

						case "TELKOMVISION":
							pp = productCodes[0];
							operator = productCodes[1];
							nopel = productCodes[11];
							product = productCodes[4];
							adminSuffix = "@"+productCodes[3];
							numberInput.setText("0000000000000".substring(numberInput.getText().length()) + numberInput.getText());
							break;

						case "MNC VISION":
							pp = productCodes[9];
							operator = productCodes[10];
							nopel = productCodes[11];
							product = "TVLANGGANAN";
							adminSuffix = "";
							numberInput.setText("0000000000000".substring(numberInput.getText().length()) + numberInput.getText());
							break;

						case "FIRSTMEDIA":
							pp = productCodes[9];
							operator = productCodes[10];
							nopel = productCodes[11];
							product = "FIRSTMEDIA";
							adminSuffix = "";
							break;

						case "NEXTMEDIA":
							pp = productCodes[9];
							operator = productCodes[10];
							nopel = productCodes[11];
							product = "NEXTMEDIA";
							adminSuffix = "";
							break;

							case "MYREPUBLIC":
								pp = productCodes[9];
								operator = productCodes[10];
								nopel = productCodes[11];
								product = "MYREPUBLIC";
								adminSuffix = "";
								break;



						default:
						break;

		}


					// Default first-step request: pp, "-4100", the number, then product, two fixed
					// "1" fields and ppCode with the admin suffix, separated by pipes.
					String txtpesan = ":  "+ pp +"-4100"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					// These five providers put a pipe before the number and omit "4100".
					if ((provider.equalsIgnoreCase("MNC VISION") ||
							provider.equalsIgnoreCase("FIRSTMEDIA") ||
							provider.equalsIgnoreCase("KVISION") ||
							provider.equalsIgnoreCase("NEXTMEDIA")|| provider.equalsIgnoreCase("MYREPUBLIC")
					)){
						txtpesan =":  "+ pp +"-"+"|"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					}

					// Cleared before each send so that only pay and advice steps can trigger the
					// automatic resend in messageHandler.
					confirmed = false;
					// The productCodes[15] label means the pay step: the request uses operator and
					// "-00" before the number.
					if (sendButton.getText().equals(productCodes[15])) {
					String txtpesan1 = ":  "+operator+"-00"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					confirmed = true;
                    txtpesan = ":  "+operator+"-00"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					if ((provider.equalsIgnoreCase("MNC VISION") ||
							provider.equalsIgnoreCase("FIRSTMEDIA") ||
							provider.equalsIgnoreCase("NEXTMEDIA")||  provider.equalsIgnoreCase("MYREPUBLIC")
					)) {
					txtpesan = ":  "+operator+"-"+"|"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					}

                    // KVISION sends a separate payload carrying the chosen denomination in angle
                    // brackets through the confirmation dialog, and returns before the label
                    // advance below.
                    if (provider.equalsIgnoreCase("KVISION")) {
					txtpesan1 = ":  "+operator+"-"+numberInput.getText().toString()+"|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode +"<"+denomSpinner.getSelectedItem().toString()+">";
					confirmTopUp(numberInput.getText().toString().trim(), denomSpinner.getSelectedItem().toString(), v, txtpesan1);
					return;
					}
					}

					else if (sendButton.getText().equals("Adv1")) {
					txtpesan = ":  "+nopel+"-"+"43000-00"+numberInput.getText().toString() + "|"+ product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					confirmed = true;
					}
					else if (sendButton.getText().equals("Adv2"))  {
						txtpesan = ":  " + nopel+"-"+"43000-00"+numberInput.getText().toString() + "|" + product + "|" + "1" + "|" + "1" + "|" + ppCode + adminSuffix;
					confirmed = true;
				     }


					// Nothing is sent without a client; with one, numbers under 6 characters only
					// get a toast. After a send the label advances productCodes[15] to Adv1 to
					// Adv2 to productCodes[16], and the progress dialog starts.
					if (client != null) {
							if (numberInput.length()>=6) {
								client.send(txtpesan);
								stopRequested = false;
								if (sendButton.getText().equals(productCodes[15])) {
								sendButton.setText("Adv1");
								}
								else if (sendButton.getText().equals("Adv1"))  {
								sendButton.setText("Adv2");
								}
								else if (sendButton.getText().equals("Adv2"))  {
								sendButton.setText(productCodes[16]);
								}
								addButtonListener(v);
							}

							else {
								Toast.makeText(getApplicationContext(), "NOMOR HARUS 13 DIGIT!,4 KODE AREA + 9 NOTELP", Toast.LENGTH_LONG).show();
							}
					}
			       }


				catch (Exception e) {
					Toast.makeText(getApplicationContext(), "NOMOR HARUS 13 DIGIT!", Toast.LENGTH_LONG).show();


				}

				messageAdapter.notifyDataSetChanged();
			}

		});

		numberInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Any edit that leaves fewer than 12 characters returns the button from a pay or
			// advice label to productCodes[16], so a changed number always starts with a
			// first-step request.
			public void onTextChanged(CharSequence s, int start, int	before, int count) {
				if (numberInput.length() < 12) {
					if (sendButton.getText().equals(productCodes[15]) || sendButton.getText().equals("Adv1") || sendButton.getText().equals("Adv2") || sendButton.getText().equals("Adv3")) {
						Button btn = (Button) findViewById(R.id.sendMessageButton);
						btn.setText(productCodes[16]);
					}
				}
			}
		});



		providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
				// KVISION shows the denomination spinner used by its top-up payload; other
				// providers hide it.
				provider = ((TextView)v).getText().toString();
				if (((TextView)v).getText().toString().equalsIgnoreCase("KVISION")) {
					denomSpinner.setVisibility(View.VISIBLE);
				}
				else {
					denomSpinner.setVisibility(View.GONE);
				}
				if (((TextView)v).getText().toString().equalsIgnoreCase("TELKOM PAY")) {

					numberInput.setHint("4area"+"+"+"nomor cth:00227304460");
				}
				else {
					numberInput.setHint("Nomor Sambungan");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> a) {
			}
		});


	}

    /**
     * Shows a 0 to 100 dialog and starts a thread that posts a tick every 500 ms until the dialog
     * is full or a reply arrives.
     */
    public  void addButtonListener(final View view) {
		progressDialog = new ProgressDialog(view.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Kirim req ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The condition reads progress that messageHandler raises on the main thread,
					// so the loop ends after about 50 ticks.
					while ((progressDialog.getProgress()) < (progressDialog.getMax()) ) {
							Thread.sleep(500);
							messageHandler.sendMessage(messageHandler.obtainMessage());
						// Each reply sets stopRequested; the dialog is reset to 0 here, so the
						// timeout block below is skipped.
						if (stopRequested == true) {
							Thread.interrupted();
							Thread.currentThread().isInterrupted();
							progressDialog.setProgress(0);
							break;
						}
					}

					Thread.interrupted();
					Thread.currentThread().isInterrupted();
					stopUpdates();
					messageHandler.sendEmptyMessage(0);
					handler.sendEmptyMessage(0);

					// This is reached only after the full wait with no response. responseReceived
					// is set and the client is disconnected. The client may be null only if the
					// task never started. Unless the screen has been left, a new task connects
					// again, and one more tick after it lets messageHandler see responseReceived
					// and click the next step through the new client.
					if (progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						responseReceived = true;
						client.disconnect();
						if (!loadTask.isCancelled()) {
							loadTask = new PaymentTask(Telkom.this);
							loadTask.execute2();
						}
						messageHandler.sendEmptyMessageDelayed(0, 500);
					}
				}
				catch (InterruptedException e) {
				}
			}
		});

		thread.start();

	}

	/**
	 * Asks the user to confirm a KVISION top-up; only the TopUp button sends the payload, marks
	 * the step as confirmed and starts the progress wait, while Batal only closes the dialog.
	 */
	public final void confirmTopUp(final String nopelconfirm, String producttopupconfirm, final View view, final String payload) {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle("Konfirmasi Transaksi...");
		confirmDialog.setMessage("Nomor : "+nopelconfirm+"\nNominal   : "+producttopupconfirm);
		confirmDialog.setIcon(R.drawable.konfirm);
		confirmDialog.setPositiveButton("TopUp", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmed = true;
				if (client != null) {
					client.send(payload);
					stopRequested = false;
					addButtonListener(view);
				}
			}
		});
		confirmDialog.setNegativeButton("Batal",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Posted to the UI thread because the caller's thread is not fixed.
		runOnUiThread(() -> confirmDialog.show());
	}

	/**
	 * Offers to save a receipt image once a reply carrying the receipt marker has been shown.
	 */
	public final void showReceiptDialog(final String tagihan, final String informasi, final View view) {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle("Konfirmasi Struk...");
		confirmDialog.setMessage("Simpan Struk to file..?");
		confirmDialog.setIcon(R.drawable.konfirm);
		confirmDialog.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nmfile;
				nmfile = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + informasi+"_"+System.currentTimeMillis() + ".jpeg";
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
					if (client.isStorageAvailable()) {
						nmfile = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + informasi+"_"+System.currentTimeMillis() + ".jpeg";
					} else {
						nmfile = Environment.getDataDirectory().getPath()  + "/TMMFOLDER/" + informasi+"_"+System.currentTimeMillis() + ".jpeg";
					}


				}

				else {
					nmfile = getApplicationContext().getExternalFilesDir(null)  + "/TMMFOLDER/" + informasi+"_"+System.currentTimeMillis() + ".jpeg";
				}
				String infoplusreff = "STRUK PEMBAYARAN TAGIHAN \n\n";
				// Hands the header plus the bill text to the adapter, drawn on the
				// R.drawable.tmpstr template.
				messageAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, infoplusreff+tagihan);
			}
		});
		confirmDialog.setNegativeButton("Batal",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		confirmDialog.show();
	}

	/**
	 * Reads pp, sld and admin from the "kodepp" preferences, each falling back to the literal
	 * "kodepp"; the "kontakn" extra is placed in the number box.
	 */
	public final void loadPreferences() {
		SharedPreferences acspref = getSharedPreferences("kodepp", MODE_PRIVATE);
		ppCode = acspref.getString("pp", "kodepp");
		String sld = acspref.getString("sld", "kodepp");
		adminCode = acspref.getString("admin", "kodepp");
		Intent i = getIntent();
        String nopelx = i.getStringExtra("kontakn");
        numberInput.setText(nopelx);
		balanceView.setText(sld);
		balanceView.setFocusable(false);
		balanceView.setFocusableInTouchMode(false);
	}



	/**
	 * Prints the R.drawable.ap2 image first, then one packet holding five formatted text parts,
	 * and closes the printer; a missing image is only logged and the text is still sent.
	 */
	public final void printReceipt(String rawTagihan) {
		try {
			Resources res = getResources();
			Bitmap printBitmap = BitmapFactory.decodeResource(res, R.drawable.ap2);
				if (printBitmap != null) {
					byte[] command = BitmapEncoder.encode(printBitmap);
					sendToPrinter(command);
				} else {
					Log.e("Print Photo error", "the file isn't exists");
				}
			} catch (Exception e) {
			e.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}
		// The footer carries the current time as "dd-MM-yy / HH:mm" and the "ppname" preference.
		SharedPreferences acspref = getSharedPreferences("kodepp", MODE_PRIVATE);
		String pp = acspref.getString("ppname", "kodepp");
		String strDate = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm");
		String struk1 = strDate + "\n" + " loket:" + pp+"\n";
		byte[] bkiri = ReceiptFormatter.format("S", (byte) 0x00, (byte) 0x31, (byte) 0x1A,(byte)0, PrinterConfig.printerName);
		byte[] bjudul = ReceiptFormatter.format("STRUK PEMBAYARAN TAGIHAN \n\n", (byte) 0x00, (byte) 0x31, (byte) 0x1A,(byte)0, PrinterConfig.printerName);
		byte[] bstruk = ReceiptFormatter.format(rawTagihan, (byte) 0x00, (byte) 0x30, (byte) 0x1A,(byte)0, PrinterConfig.printerName);
		byte[] bkanan = ReceiptFormatter.format("Simpan struk ini sebagai bukti\npembayaran yang sah.\n", (byte) 0x00, (byte) 0x31, (byte) 0x1A,(byte)0, PrinterConfig.printerName);
		byte[] bbawah = ReceiptFormatter.format(struk1, (byte) 0x00, (byte) 0x30, (byte) 0x1A,(byte)0,  PrinterConfig.printerName);

		// Copies the parts back to back with a running offset: with parts of 10 and 30 bytes, the
		// first fills bytes 0 to 9 and the second bytes 10 to 39.
		int all = bkiri.length + bjudul.length + bstruk.length + bkanan.length + bbawah.length;
		byte[] mData = new byte[all];
		int start = 0;
		int end = 0 + bkiri.length;
		System.arraycopy(bkiri, 0, mData, 0, end);
		start = end;
		end = start + bjudul.length;
		System.arraycopy(bjudul, 0, mData, start, end - start);
		start = end;
		end = start + bstruk.length;
		System.arraycopy(bstruk, 0, mData, start, end - start);
		start = end;
		end = start + bkanan.length;
		System.arraycopy(bkanan, 0, mData, start, end - start);
		start = end;
		end = start + bbawah.length;
		System.arraycopy(bbawah, 0, mData, start, end - start);
		byte[] sendData = PacketBuilder.build((byte) 0x44, mData, 0, mData
				.length);

		sendToPrinter(sendData);
		// The shared PrinterConfig.printer is closed after each receipt.
		closePrinter();
	}
	public final void closePrinter() {
		try {
			PrinterConfig.printer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes raw bytes to PrinterConfig.printer; a PrinterException is only printed, while other
	 * exceptions reach the caller.
	 */
	public final void sendToPrinter(byte[] mData) {
		try {
			PrinterConfig.printer.write(mData);
		} catch (PrinterException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Handler removes only items whose token is client; when client is null every pending callback
	 * and message on handler is removed.
	 */
	public void stopUpdates() {
		handler.removeCallbacksAndMessages(client);

	}

	// Turns a "yyyyMM..." value into a label like "JAN2020".
	public static String toMonthLabel(String yyyyMM) {
		// Characters 4 and 5 choose the month and 0 to 3 give the year; input shorter than 6
		// characters throws, and any month other than 01 to 12 yields an empty string.
		String mm = yyyyMM.substring(4, 6);
		return switch (mm) {
			case "01" -> "JAN" + yyyyMM.substring(0, 4);
			case "02" -> "FEB" + yyyyMM.substring(0, 4);
			case "03" -> "MAR" + yyyyMM.substring(0, 4);
			case "04" -> "APR" + yyyyMM.substring(0, 4);
			case "05" -> "MAY" + yyyyMM.substring(0, 4);
			case "06" -> "JUN" + yyyyMM.substring(0, 4);
			case "07" -> "JUL" + yyyyMM.substring(0, 4);
			case "08" -> "AUG" + yyyyMM.substring(0, 4);
			case "09" -> "SEP" + yyyyMM.substring(0, 4);
			case "10" -> "OKT" + yyyyMM.substring(0, 4);
			case "11" -> "NOV" + yyyyMM.substring(0, 4);
			case "12" -> "DES" + yyyyMM.substring(0, 4);
			default -> "";
		};
	}


	/**
	 * Opens the server connection off the main thread and turns each reply into receipt text for
	 * publishUpdate.
	 */
	public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
		public Telkom current = null;
		public WeakReference<Telkom> activityRef;

		public PaymentTask(Telkom activity) {
			this.activityRef = new WeakReference<Telkom>(activity);
		}

		@Override
		public SocketClient doInBackground(String ipAddress) {
			// A cancelled task or a closed session opens no client, so client keeps its previous
			// value.
			if (!isCancelled() && !sessionClosed) {

				client = new SocketClient(
						Telkom.this, new SocketClient.ResponseListener() {
					@Override
					public void onResponse(String response) {
						String[] responseLines,responseParsed;
						try {

                    // Every reply stops the timer loop and clears the resend flags, so no
                    // automatic resend follows a reply.
                    taskRunning = true;
                    responseReceived = false;
	                confirmed = false;
	                stopRequested = true;

						// Replies of 6 characters or fewer are ignored.
						if (response.length()>6) {
							String header = response.substring(0,5);
							if (header.equalsIgnoreCase("81002") || header.equalsIgnoreCase("81102") ) {
								if (response.length()>100) {
									// Fixed offsets in the second ';' field: number 0 to 12, month
									// count at 13, name 20 to 44.
									String tgh  = response.split("[;]")[1].replace("$","").replace("~", " ");
									String nopel = tgh.substring(0, 13);
									String name = tgh.substring(20,45);
									String blth = tgh.substring(13,14);
									responseParsed = response.split("[%]");
									String tgk;
									int adminFee;
									// 81102 skips 13 characters of the period part and has no
									// admin fee; 81002 charges 2500 per month, e.g. 3 months give
									// 7500.
									if (header.equalsIgnoreCase("81102")) {
										tgk = responseParsed[1].substring(13);
										adminFee = 0;
									}
									else {
										adminFee = 2500*Integer.valueOf(blth);
										tgk = responseParsed[1];
									}
									// The bill is the last 12 characters before the first '%',
									// spaces turned into zeros: "000000150000" gives 150000, shown
									// as "150,000".
									String tagih = responseParsed[0].replace("$","").replace(" ", "0");
									DecimalFormat myFormatter = new DecimalFormat("#,###,###");
									String amountUang = String.valueOf(myFormatter.format(Double.valueOf(tagih.substring(tagih.length() - 12))));
									double amountValue = Double.valueOf(tagih.substring(tagih.length() - 12));

									String total = String.valueOf(myFormatter.format(Double.valueOf(amountValue + adminFee)));
									responseLines = tgk.split("[#]");
									String periode;
									// The period runs from the first month to the last listed;
									// month counts other than 1 to 4 leave it empty.
									switch (blth) {
										case "1":
											periode = toMonthLabel(responseLines[0]);
											break;
										case "2":
											periode = toMonthLabel(responseLines[0]) + "-" + toMonthLabel(responseLines[1]);
											break;
										case "3":
											periode = toMonthLabel(responseLines[0]) + "-" + toMonthLabel(responseLines[2]);
											break;
										case "4":
											periode = toMonthLabel(responseLines[0]) + "-" + toMonthLabel(responseLines[3]);
											break;
										default:
											periode = "";
											break;
									}
									String ptgh =
											"NOTELP   : " + nopel +
											"\nNAMA     : " + name.trim()+
											"\nPERIODE  : " + periode +
											"\nLBR      : " + blth + " BLN" +
											"\nRp.TAGIH : " + AmountFormatter.pad(amountUang,12) +
											"\nRp.ADMIN : "+  AmountFormatter.pad(String.valueOf(adminFee),12) +
											"\n-----------------------------+"+
											"\nRp.TOTAL : " +  AmountFormatter.pad(total,12);
									EditText msgInput = (EditText)findViewById(R.id.messageEditText);
									String number = msgInput.getText().toString();
									final AmountFormatter billingItem = new AmountFormatter(number, ptgh);
									records.add(billingItem);
									publishUpdate(ptgh);
									// The delete is called with the same trimmed number before the
									// insert with the fixed tag "2".
									if (saveCheckBox.isChecked()) {
										try {
											recordDatabase.deleteRecordByIdpel(nopel.trim());
											recordDatabase.insertRecord(name.trim(), nopel.trim(), "2");
										}
										catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								}
								else {
									// Replies of 100 characters or fewer only produce output when
									// the second field is "9999", which becomes the fixed failure
									// message.
									String resx = response.split("[;]")[1];
									resx = resx.replace("$", "");
									if (resx.equals("9999")) {
										publishUpdate("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
									}

								}
							}

							else if (header.equalsIgnoreCase("93111") || header.equalsIgnoreCase("93211") ) {
								// Splits the reply on ';' (field 1 bill, field 2 balance) and the
								// bill on '|': number 0, name 3, amount 6, due date 7, reference
								// 9; the admin fee is always 0.
								if (response.length()>100) {
									responseLines = response.split("[;]");

									String tgh  = responseLines[1].replace("$","");
									String balance = responseLines[2].replace("$","");
									responseParsed = tgh.split("[|]");

									String nopel = responseParsed[0];
									String name = responseParsed[3];
									String dueDate = responseParsed[7];
									// Any "CU" after the first character of the reply adds the
									// reprint label.
									String reprintLabel  = (response.indexOf("CU")>0) ? "CETAK ULANG":"";
									String reff  = responseParsed[9];


									DecimalFormat myFormatter = new DecimalFormat("#,###,###");
									String amountUang = String.valueOf(myFormatter.format(Double.valueOf(responseParsed[6])));
									double amountValue = Double.valueOf(responseParsed[6]);


									double finalAmount;

									finalAmount = amountValue + 0;
									String total = String.valueOf(myFormatter.format(Double.valueOf(finalAmount)));
									String ptgh =
											"Layanan  : " + provider +
											"\nNOPEL    : " + nopel +
											"\nNAMA     : " + name.trim() +
											"\nJT.TEMPO : " + dueDate +
											"\nRp.TAGIH : " + AmountFormatter.pad(amountUang,12) +
											"\nRp.ADMIN : " + AmountFormatter.pad(String.valueOf(0),12) +
											"\n-----------------------------+" +
											"\nRp.TOTAL : " + AmountFormatter.pad(total,12);
									// Only 93211 appends the reference and the receipt marker,
									// which makes publishUpdate finish the transaction.
									if (header.equalsIgnoreCase("93211")) {
										ptgh = ptgh+"\nREFF     : "+reff+"\n5UK5E5  "+reprintLabel;
									}
									publishUpdate(ptgh+"~!"+balance+"~!");
									EditText msgInput = (EditText)findViewById(R.id.messageEditText);
									String number = msgInput.getText().toString();
									final AmountFormatter billingItem = new AmountFormatter(number, ptgh);
									records.add(billingItem);
								}
								else {
									String resx = response.split("[;]")[1];
									resx = resx.replace("$", "");
									if (resx.equals("9999")) {
										publishUpdate("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
									}

								}
							}
							else if (header.equalsIgnoreCase("81003") || header.equalsIgnoreCase("81103") || header.equalsIgnoreCase("81203")  ) {
								// The month count is the number of '#' characters, e.g. three '#'
								// give 3 months and an admin fee of 7500; replies of 100
								// characters or fewer produce nothing.
								if (response.length()>100) {
									responseLines = response.split("[;]");

									String tgh  = responseLines[1].replace("$","").replace("~", " ");
									String balance = responseLines[2].replace("$","");
									String biaya = responseLines[3];
									String nopel = tgh.substring(0, 13);
									String name = tgh.substring(20,45);
									int amountPeriod = tgh.length()-tgh.replace("#","").length();
									String blth = String.valueOf(amountPeriod);
									responseLines[0].replace("$","");
									DecimalFormat myFormatter = new DecimalFormat("#,###,###");
									responseParsed = response.split("[%]");


									int adminFee = 2500*Integer.valueOf(blth);
									String tgk = responseParsed[1];
									if (header.equalsIgnoreCase("81102") || header.equalsIgnoreCase("81103") ) {
										tgk = responseParsed[1].substring(13);
										adminFee = 0;

									}

									responseLines = tgk.split("[#]");
									String s="";
									String s1 = "";
									double fTotal = 0;
									// Sums characters 6 to 17 of each month line, spaces removed;
									// s1 ends as the first to last month label, and with no months
									// s and s1 stay empty and the total is the admin fee.
									for (int i=0; i<amountPeriod; i++) {
										s1 = toMonthLabel(responseLines[0].substring(0,6)) + "-" + toMonthLabel(responseLines[i].substring(0,6));
										// Integer.parseInt throws on amounts above 2147483647,
										// which sends the reply to the raw-text catch.
										fTotal+=Integer.parseInt(responseLines[i].substring(6,18).replace(" ",""));
										s = String.valueOf(myFormatter.format(fTotal));
									}

									// 81103 recounts the sum, reading characters 17 to 28 when the
									// fourth field is "CU".
									if (header.equalsIgnoreCase("81103")) {
										fTotal = 0;
										// reprinted receipts carry the amount at a different offset
										boolean reprint = biaya.equalsIgnoreCase("CU");
										for (int i=0; i<amountPeriod; i++) {
											s1 = toMonthLabel(responseLines[0].substring(0,6)) + "-" + toMonthLabel(responseLines[i].substring(0,6));
											fTotal+=Integer.parseInt(reprint
													? responseLines[i].substring(17,29).replace(" ","")
													: responseLines[i].substring(6,18).replace(" ",""));
											s = String.valueOf(myFormatter.format(fTotal));
										}
									}


									double finalDebt = 0;
									finalDebt = finalDebt + fTotal + adminFee;
									String ptgh =
											"NOTELP   : " + nopel +
											"\nNAMA     : " + name.trim()+
											"\nPERIODE  : " + s1 +
											"\nLBR      : " + blth + " BLN" +
											"\nRp.TAGIH : " + AmountFormatter.pad(s,12) +
											"\nRp.ADMIN : "+  AmountFormatter.pad(String.valueOf(adminFee),12) +
											"\n-----------------------------+"+
											"\nRp.TOTAL : " +  AmountFormatter.pad(String.valueOf(myFormatter.format(finalDebt)),12);
									// The fourth field and the receipt marker are always appended,
									// so these replies complete the transaction.
									ptgh=ptgh+"\n"+biaya+"\n5UK5E5";
									publishUpdate(ptgh+"~!"+balance+"~!");
								}
							}

							else if (header.equalsIgnoreCase("00000") || header.equalsIgnoreCase("TYPEO") ) {
                                String trx = response.split("[;]")[1];
                                trx = trx.replace("%", "");
								publishUpdate(trx);
								try {

									// Values of at least 5 characters are stored with the current
									// date-time and tag "X" after a delete called with the same
									// value.
									if (trx.trim().length() >= 5) {
										recordDatabase.deleteInboxByIdpel(trx.trim());
										recordDatabase.insertInbox(DateFormat.getDateTimeInstance().format(new Date()).trim(),trx.trim(), "X");
									}
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}

							}

							else if (header.equalsIgnoreCase("81202")) {
								responseLines = response.split("[;]");
								String balance = responseLines[2].replace("$","");
								String tgh  = responseLines[1].replace("$","").replace("~", " ");
								String nopel = tgh.substring(0, 13);
								String name = tgh.substring(16,46);
								String blth = tgh.substring(15,16);
								String tgk = response.split("[%]")[0].replace("$","");
								DecimalFormat myFormatter = new DecimalFormat("#,###,###");
								String amountUang = String.valueOf(myFormatter.format(Double.valueOf(tgk.substring(tgk.length() - 12))));
								double amountValue = Double.valueOf(tgk.substring(tgk.length() - 12));

								double finalDebt = amountValue + 0;
								String total = String.valueOf(myFormatter.format(Double.valueOf(finalDebt)));
								responseParsed = response.split("[%]")[1].split("[#]");
								String periode;
								switch (blth) {
									case "1":
										periode = toMonthLabel(responseParsed[0]);
										break;
									case "2":
										periode = toMonthLabel(responseParsed[0]) + "-" + toMonthLabel(responseParsed[1]);
										break;
									case "3":
										periode = toMonthLabel(responseParsed[0]) + "-" + toMonthLabel(responseParsed[2]);
										break;
									case "4":
										periode = toMonthLabel(responseParsed[0]) + "-" + toMonthLabel(responseParsed[3]);
										break;
									default:
										periode = "";
										break;
								}
								String ptgh =
								"NOTELP   : "+nopel+
								"\nNAMA     : "+name.trim()+
								"\nBLTH     : " + periode +
								"\nRp.TAGIH : " + AmountFormatter.pad(amountUang,12) +
								"\nRp.ADMIN : "+ AmountFormatter.pad(String.valueOf(0),12) +
								"\n-----------------------------+"+
								"\nRp.TOTAL : " + AmountFormatter.pad(total,12);
								publishUpdate(ptgh+"~!"+balance+"~!");
								EditText msgInput = (EditText)findViewById(R.id.messageEditText);
								String number = msgInput.getText().toString();
								final AmountFormatter billingItem = new AmountFormatter(number, ptgh);
								records.add(billingItem);
							}
							else if (header.equalsIgnoreCase("92111") ) {
								responseLines = response.split("[|]");
								String balance = responseLines[2].replace("$","");
								responseLines[1].replace("$","");

								String tgh1 = responseLines[0].replace("$","");
								tgh1 = tgh1.replace("921112;","");
								String nopel = tgh1;
								String tgh  = responseLines[1].replace("$","");

								String name = tgh;
								// A name field starting with the header counts as a reprint, which
								// adds field 5 and the marker; without it there is no marker and
								// the label moves to productCodes[15].
								String reprintFlag  = (tgh.substring(0,5).equalsIgnoreCase(header)) ? "CU":"";
								String amountUang  = "NOMOR   : "+nopel+"\n"+"NAMA    : "+ name.trim();
								if (reprintFlag.equalsIgnoreCase("CU")) {
									amountUang += "NOREF   : "+responseLines[5].replace("$","").trim();
									amountUang +=	"5UK5E5(Cetak Ulang)";
								    balance = responseLines[2].replace("$","");
								}

								amountUang += "~!";
								publishUpdate(amountUang+balance+"~!");

							}

							else if (header.equalsIgnoreCase("92211") ) {
								responseLines = response.split("[|]");
								String balance = response.split("[;]")[2].replace("$","");
								responseLines[1].replace("$","");

								String tgh1 = responseLines[0].replace("$","");
								tgh1 = tgh1.replace("922112;","");
								String nopel = tgh1;
								String tgh  = responseLines[1].replace("$","");
								tgh = tgh.replace("~", " ");
								String name = tgh;
								tgh  = responseLines[2].replace("$","");
								String nominal  = tgh;
								tgh  = responseLines[5].replace("$","");
								String reff  = tgh;

								String product  = response.split("[;]")[3].replace("$","");
								DecimalFormat myFormatter = new DecimalFormat("#,###,###");
								nominal = String.valueOf(myFormatter.format(Double.valueOf(nominal)));
								String amountUang = "NOMOR   : "+nopel +"\n"+
												  "NAMA    : "+ name.trim()+"\n"+
												  "NOMINAL : " + AmountFormatter.pad( nominal,12)+"\n"+
												  "REFF    : "+reff.trim()+"\n5UK5E5";
								amountUang = (product.equalsIgnoreCase("CU")) ? amountUang+"(Cetak Ulang)":amountUang;

								amountUang += "~!";
								publishUpdate(amountUang+balance+"~!");
							}
                           else {
								responseLines = response.split("[;]");
								String tgh  = responseLines[1].replace("$","");
								if (tgh.equals("9999")) {
									String ressx = "GAGAL.SALDO ANDA TIDAK MENCUKUPI.";
									publishUpdate(ressx+"~!");
								}
							}


						}
					}

					catch (Exception e) {
						publishUpdate(response);
					}
				}
		         });


		         // Starts the client's reader, which delivers replies to onResponse.
		         client.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient client) {
			super.onPostExecute(client);
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Telkom.this.isFinishing();
			}
		}

		/**
		 * Ends the wait for any reply, then shows the text part on the UI thread; exceptions
		 * inside the posted block occur later and are not caught here.
		 */
		public  void publishUpdate(String... res) {
			try {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				responseReceived = false;
				// "[~!]" is a character class, so it splits on '~' or '!' one at a time, not on
				// the "~!" pair. "A~!B~!" therefore gives ["A", "", "B", "", ""], which is why the
				// balance is read from strb[2] and not strb[1]; the limit -1 keeps it when empty.
				String[] strb = res[0].split("[~!]", -1);
				String rawText = strb[0];
				// Texts under 12 characters are dropped before anything reaches the list.
				if (rawText.length()<12){
					return;
				}


				runOnUiThread(() -> {
                messages.add(rawText);
                messageAdapter.notifyDataSetChanged();
                EditText edmessage = (EditText) findViewById(R.id.messageEditText);
                Button btn = (Button)findViewById(R.id.sendMessageButton);
				// A "NAMA" after the first character marks a bill, so the button switches to
				// productCodes[15]; anything else returns it to productCodes[16].
				if (res[0].indexOf("NAMA")>0) {
               		btn.setText(productCodes[15]);
				}
				else {
				    btn.setText(productCodes[16]);
				}
                // The marker finishes the transaction: label back to productCodes[16], input
                // cleared, optional auto print, then the save dialog.
                if (res[0].indexOf("5UK5E5")>0) {
                btn.setText(productCodes[16]);
										edmessage.setText("");
										edmessage.setHint("nomor sambungan");
												final String tagihan = rawText;
												// Prints only when autoPrint is "ya" and the payload
												// carries a balance part; the marker text is removed
												// from the printed copy.
												if (PrinterConfig.autoPrint.equals("ya")) {
														if (res[0].indexOf("~!")>0) {
														String jdl;
														jdl = strb[0].replace("5UK5E5","");
															printReceipt(jdl);
														}

												}

												showReceiptDialog(tagihan,"TELP",findViewById(R.id.msgListView).getRootView());
				}

								if (res[0].indexOf("~!")>0 ) {
									// strb[2] is the balance of a "text~!balance~!" payload, and
									// empty for "text~!".
									String sldtmp = strb[2];
									if (sldtmp.trim().length()>0) {
									TextView txtsaldo = (TextView) findViewById(R.id.saldox);
									txtsaldo.setText("Rp."+sldtmp);
									}
									// The label text is stored under "sld" even when the balance
									// is empty, so loadPreferences restores the last balance
									// shown.
									SharedPreferences acspref = getSharedPreferences("kodepp", MODE_PRIVATE);
									SharedPreferences.Editor editor = acspref.edit();
									TextView txtsaldo = (TextView)findViewById(R.id.saldox);
									editor.remove("sld");
									editor.putString("sld", txtsaldo.getText().toString());
									editor.commit();
								}

                });



			}

			catch (Exception e) {
				e.printStackTrace();

			}

		}

		@Override
		public void onError(Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.sendMessageButton) {
			sendTextMessage(v);
		}
	}

	/**
	 * Leaves the screen: sends "1" and disconnects the client, drops pending handler items, closes
	 * the database and cancels the task so the timeout path does not reconnect.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isFinishing();

	sessionClosed = false;
	messageHandler.sendEmptyMessage(0);
	handler.sendEmptyMessage(0);
        Intent i = getIntent();
        i.removeExtra("kontakn");
		if (client != null) {
			client.send("1");
			client.disconnect();

		}
		stopUpdates();
		recordDatabase.close();
		if (loadTask != null) {
			loadTask.cancel();
		}

	}

	/**
	 * Disconnects without sending "1", then repeats the cleanup of onBackPressed; both may run for
	 * one exit, calling close and cancel twice.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isFinishing();

		if (client != null) {
			client.disconnect();
		}

		stopUpdates();
		recordDatabase.close();
		if (loadTask != null) {
			loadTask.cancel();
		}

	}
	/**
	 * Clears the number box when it holds text; empty input is left as it is.
	 */
	public void sendTextMessage(View v) {
		if (!(numberInput.getEditableText().toString().equalsIgnoreCase(""))) {
			numberInput.setText("");
		}

	}

}

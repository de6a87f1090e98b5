/*
 * Runs one bill-payment screen. The typed customer number and the upper-cased region name from the
 * arguments are built into a request string that is sent through a SocketClient. Each reply with a
 * known five-character prefix is turned into receipt text by the client's listener and added to
 * the message list. The send button's text marks the stage: a reply holding "NAMA" sets it to
 * productCodes[57], the next click sends the second request, and the text then steps through
 * "Adv1" and "Adv2" so that a timed-out request is followed by further requests. A background
 * thread ticks a progress dialog every 500 ms; a reply stops it through cancelRequested, while a
 * full bar sets timedOut so progressHandler clicks the button again. Receipts from first replies
 * wait in receipts under the typed number until a later reply reuses them, and the last shown
 * balance is kept in the "kodepp" preferences.
 */
package app.payment.pdam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennodor.R;

import task.BackgroundTask;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import app.core.util.AmountFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PdamPaymentFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shows the upper-cased region name; the reply listener reads this text back as qtp, so every
	 * region test in the parser depends on what onCreateView put here.
	 */
	public TextView idNorekText;
	public EditText messageInput;
	public ImageView logoImage;
	/**
	 * Backs messageAdapter; updateResult appends two entries per shown reply, the formatted date
	 * and then the receipt text, before notifying the adapter.
	 */
	public ArrayList<String> messageLog;
	public ReceiptAdapter messageAdapter;
	/**
	 * Created by PaymentTask.doInBackground; until it exists the send button builds a request but
	 * sends nothing, and the progress thread disconnects it when the bar runs out.
	 */
	public SocketClient paymentClient;
	/**
	 * doInBackground builds a client only while this is false; onDestroyView sets it back to
	 * false.
	 */
	public boolean connecting;
	public Handler handler;
	public ListView messageList;
	/**
	 * Loaded from R.array.pm. Entries 57 and 58 double as button labels that mark the stage, entry
	 * 56 goes into every request after the region name, and 54, 55, 59 and 60 serve names ending
	 * in '.' or '*'.
	 */
	public String[] productCodes;
	public TextView balanceView;
	public BackgroundTask paymentTask;
	public ArrayList<BluetoothDevice> mDevList = new ArrayList<BluetoothDevice>();
	/**
	 * Receipt texts from first-stage replies, keyed by the input text at reply time; a later reply
	 * for the same key removes its entry and reuses the text, while an entry that never gets a
	 * later reply stays in the list.
	 */
	public ArrayList<AmountFormatter> receipts = new ArrayList<AmountFormatter>();
	public ProgressDialog progressDialog = null;
	public int progressStep = 2;
	/**
	 * Set by the progress thread when the bar fills; cleared by each reply, by showResult and
	 * after the automatic click.
	 */
	public boolean timedOut = false;
	/**
	 * True after a send at the productCodes[57], Adv1 or Adv2 stage; a first-stage send and every
	 * reply clear it.
	 */
	public boolean needsAdvance = false;
	public boolean callbackReceived = false;
	/**
	 * Set to true by each reply and to false after each send; the progress thread stops ticking
	 * once it reads true.
	 */
	public boolean cancelRequested = false;
	public boolean sendInProgress = false;
	public int printerType = 0;
	/**
	 * Set by the listener from the shown or typed number and passed to showSaveDialog by
	 * updateResult.
	 */
	public String lastCustomerId = "";
	public String adminCode = "2000";
	/**
	 * Read from the "pp" preference and placed in every request right after productCodes[56].
	 */
	public String pp = "";
	/**
	 * Filled from the "norek" argument in onCreateView and compared, by exact text or by its last
	 * character, to choose codes and padding in the click handler.
	 */
	public String regionName = "";
	public int pos = 0;

	// Advances the progress bar; once the request finished and a follow-up step is pending, sends it.
	public Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// With progressStep = 2 and one tick every 500 ms, the bar reaches 100 after 50 ticks,
			// which is about 25 seconds.
			progressDialog.incrementProgressBy(progressStep);
			// timedOut is set only when the bar times out, and needsAdvance is set only when a follow-up
			// stage was sent. Both must hold before the send button is clicked for the next stage,
			// and only while the screen's view is still there.
			if (timedOut && needsAdvance && getView() != null) {
				progressDialog.setProgress(0);
				progressDialog.dismiss();
				((Button) getActivity().findViewById(R.id.sendMessageButton)).performClick();
				// performClick runs the click handler at once, and that handler sets needsAdvance
				// to true again; clearing it here means a timeout of the automatic request does
				// not trigger another click.
				timedOut = false;
				needsAdvance = false;
			}
		}
	};

	/**
	 * Opens a new dialog on each call, replacing the field, then starts a thread that posts one
	 * tick to progressHandler every 500 ms. The thread only reads the bar; increments happen when
	 * progressHandler handles the ticks, so the loop test can trail the latest tick.
	 */
	public void showProgressDialog(final View rx) {
		progressDialog = new ProgressDialog(rx.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Kirim req ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (progressDialog.getProgress() < progressDialog.getMax()) {
						Thread.sleep(500);
						progressHandler.sendMessage(progressHandler.obtainMessage());

						// Checked after each tick is posted, so a reply stops the loop within one
						// sleep; zeroing the bar keeps the check after the loop from treating the
						// stop as a timeout.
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
					handler.sendEmptyMessage(0);
					// Reaching 99 or more means no response arrived in time. The connection is
					// dropped and timedOut lets progressHandler trigger the next send.
					if (progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						timedOut = true;
						paymentClient.disconnect();
					}
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * Asks whether to keep the receipt; "Simpan" calls the adapter's saveReceiptImage with the
	 * activity, the tmpstr drawable and the receipt text under a fixed header, and "Batal" cancels
	 * the dialog. updateResult calls it for each reply that passes its cd test.
	 */
	public final void showSaveDialog(final String rawData, final String idPel, final View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
		dialog.setTitle("Konfirmasi Struk...");
		dialog.setMessage("Simpan Struk to file..?");
		dialog.setIcon(R.drawable.konfirm);
		dialog.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String filepath = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + idPel + "_" + System.currentTimeMillis() + ".jpeg";
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
					if (paymentClient.isStorageAvailable()) {
						filepath = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + idPel + "_" + System.currentTimeMillis() + ".jpeg";
					} else {
						filepath = Environment.getDataDirectory().getPath() + "/TMMFOLDER/" + idPel + "_" + System.currentTimeMillis() + ".jpeg";
					}
				} else {
					filepath = getActivity().getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + idPel + "_" + System.currentTimeMillis() + ".jpeg";
				}

				messageAdapter.saveReceiptImage(getActivity(), R.drawable.tmpstr, "STRUK PEMBAYARAN TAGIHAN \n\n" + rawData);
			}
		});
		dialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		// runOnUiThread lets this be called from any thread; from updateResult it is already on
		// the UI thread, where runOnUiThread runs the action at once.
		getActivity().runOnUiThread(() -> dialog.show());
	}

	/**
	 * Holds the socket setup and reply parsing: doInBackground builds paymentClient with a
	 * listener that turns each reply into text, showResult hands that text to the UI thread, and
	 * updateResult applies it to the list, button, input and stored balance.
	 */
	public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
		public PdamPaymentFragment owner = null;
		public WeakReference<PdamPaymentFragment> ownerRef;

		public PaymentTask(final PdamPaymentFragment owner) {
			ownerRef = new WeakReference<PdamPaymentFragment>(owner);
		}

		/**
		 * Applies one shown reply: it logs date and text, sets the button stage, and for a
		 * finished or refused payment resets the input, prints when auto-print is on and offers to
		 * save; a reply with a "~!" section also updates and stores the balance.
		 */
		private void updateResult(String date, String[] result) {
			// A reply that lands after the screen was left has no screen to show it on.
			if (getActivity() == null) return;
			messageLog.add(date);
			// Splitting on the "~!" pair, keeping empty pieces, gives "R~!B~!" as ["R", "B", ""]:
			// index 0 is the receipt text and index 1 is the balance that showResult appended, even
			// when the balance is empty or the text holds a lone '~' or '!'.
			String[] hm2 = result[0].split("~!", -1);
			String lk = hm2[0];
			messageLog.add(lk);
			messageAdapter.notifyDataSetChanged();
			EditText input = (EditText) getActivity().findViewById(R.id.messageEditText);
			Button button = (Button) getActivity().findViewById(R.id.sendMessageButton);
			String cid = result[0];

			// Receipts built by the listener put a label line before "NAMA", so they move the
			// button to productCodes[57]; texts without it, such as plain error messages, set it
			// back to productCodes[58].
			if (cid.indexOf("NAMA") > 0) {
				button.setText(productCodes[57]);
			} else {
				button.setText(productCodes[58]);
			}
			// indexOf gives -1 for a missing marker, so with one marker present cd is its index
			// minus 1. "PEMBAYARAN GAGAL. SALDO ..." has it at 11, giving cd = 10 and running the
			// block; "GAGAL. SALDO ANDA ..." has it at 0, giving cd = -1, so it does not run.
			int cd = cid.indexOf("5UK5E5") + cid.indexOf("GAGAL. SALDO");
			if (cd > 0) {
				button.setText(productCodes[58]);
				input.setText("");
				input.setHint("nomor sambungan");
				// Printing needs autoPrint to equal "ya" exactly and a "~!" section; only the text
				// before the first "~!" is sent to the printer.
				if (PrinterConfig.autoPrint.equals("ya") && result[0].indexOf("~!") > 0) printReceiptText(hm2[0]);
				showSaveDialog(lk, lastCustomerId, getActivity().findViewById(R.id.msgListView).getRootView());
			}
			// Only replies that carried a "~!" section reach here. An empty balance leaves the
			// saldo view unchanged, but its current text is still written to "sld", which
			// loadPreferences shows when the view is next created.
			if (result[0].indexOf("~!") > 0) {
				String balance = hm2[1];
				if (balance.trim().length() > 0) {
					((TextView) getActivity().findViewById(R.id.saldo)).setText("Rp." + balance);
				}
				SharedPreferences.Editor editor = getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE).edit();
				TextView tap = (TextView) getActivity().findViewById(R.id.saldo);
				editor.remove("sld");
				editor.putString("sld", tap.getText().toString());
				editor.commit();
			}
		}

		@Override
		public SocketClient doInBackground(String params) {
			if (!isCancelled()) {
				if (!connecting) {
					paymentClient = new SocketClient(getActivity().getApplicationContext(),
							new SocketClient.ResponseListener() {
								@Override
								public void onResponse(String msg) {
									// Each reply first sets the shared flags: cancelRequested
									// stops the progress thread, and clearing timedOut and
									// needsAdvance keeps progressHandler from clicking the button
									// for another stage.
									try {
										callbackReceived = true;
										timedOut = false;
										needsAdvance = false;
										cancelRequested = true;
										getActivity().getIntent();
										String qtp = idNorekText.getText().toString();

										// Response layout: code;fixed-width body;balance;type, with period rows after '%'
										if (msg.length() > 6) {
											// The first five characters choose the branch: one
											// group builds a new receipt from a fixed-width body,
											// a second finishes a stored receipt, 55512 does the
											// same with a shorter length test, 41002 and 61002 use
											// another body layout, and 00000, TYPEO and 30002
											// carry plain text. Replies of 6 characters or fewer,
											// or with any other prefix, show nothing.
											String prf = msg.substring(0, 5);
											if (prf.equalsIgnoreCase("41100") || prf.equalsIgnoreCase("41402") || prf.equalsIgnoreCase("41102") || prf.equalsIgnoreCase("41602") || prf.equalsIgnoreCase("49111") || prf.equalsIgnoreCase("54102") || prf.equalsIgnoreCase("41902") || prf.equalsIgnoreCase("41302") || prf.equalsIgnoreCase("41502") || prf.equalsIgnoreCase("54202") || prf.equalsIgnoreCase("51102") || prf.equalsIgnoreCase("58102") || prf.equalsIgnoreCase("55502") || prf.equalsIgnoreCase("54502") || prf.equalsIgnoreCase("49211") || prf.equalsIgnoreCase("65502") || prf.equalsIgnoreCase("61102") || prf.equalsIgnoreCase("51002") || prf.equalsIgnoreCase("54302")) {
												// Replies of this group with 100 characters or fewer
												// show the low-balance text when field 1 is "9999"
												// and nothing otherwise.
												if (msg.length() > 100) {
													String[] slist = msg.split("[;]");
													String body = slist[1].replace("$", "");
													String balance = slist[2].replace("$", "");
													String billType = slist[3];
													// Body offsets are fixed, as substring ranges with
													// exclusive ends: number 0-11, month count 13-15,
													// name 47-71, address 72-107, admin 112-121 and
													// total 121-133. PDAM PASER shows 12 characters of
													// the number instead of 11.
													String custId = body.substring(0, 11);
													String shownId = qtp.equalsIgnoreCase("PDAM PASER") ? body.substring(0, 12) : custId;
													String address = body.substring(72, 107);
													String name = body.substring(47, 71);
													int months = Integer.valueOf(body.substring(13, 15));
													String period = "";
													DecimalFormat format = new DecimalFormat("#,###,###");
													// By default the total field already contains the
													// admin, so the bill is total minus admin: a total
													// of 52500 and an admin of 2500 give a bill of 50000
													// and a shown total of 52500. A field above
													// Integer.MAX_VALUE makes parseInt throw, and the
													// catch shows the raw reply.
													String bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) - Integer.valueOf(body.substring(112, 121)).intValue()));
													String admin = format.format(Integer.valueOf(body.substring(112, 121)));
													String total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
													Boolean hasPmi = Boolean.FALSE;
													if (prf.equalsIgnoreCase("54202") || (prf.equalsIgnoreCase("49111") || prf.equalsIgnoreCase("55502") || prf.equalsIgnoreCase("65502") || prf.equalsIgnoreCase("54302") || prf.equalsIgnoreCase("54202")) || prf.equalsIgnoreCase("49111")) {
														// For these prefixes the listed regions read the
														// total field as the bill alone and show bill plus
														// admin as the total, so 50000 and 2500 give a total
														// of 52500.
														if (qtp.equalsIgnoreCase("PDAM TAKALAR")
																|| qtp.equalsIgnoreCase("PDAM KAB.GARUT*")
																|| qtp.equalsIgnoreCase("PDAM KOTA CIREBON")
																|| qtp.equalsIgnoreCase("PDAM KOTA BANDUNG.")
																|| qtp.equalsIgnoreCase("PDAM Kota Palembang.")
																|| qtp.equalsIgnoreCase("PDAM Kota Jambi.")
																|| qtp.equalsIgnoreCase("PDAM Kota Lampung.")
																|| qtp.equalsIgnoreCase("PDAM Kota Medan.")
																|| qtp.equalsIgnoreCase("PDAM Kab.Bojonegoro.")
																|| qtp.equalsIgnoreCase("PDAM SEMARANG")
																|| qtp.equalsIgnoreCase("PDAM KAB. CIREBON")
																|| qtp.equalsIgnoreCase("PDAM SUKOHARJO")
																|| qtp.equalsIgnoreCase("PDAM KAB.KUPANG")
																|| qtp.equalsIgnoreCase("PDAM KLUNGKUNGx")
																|| qtp.equalsIgnoreCase("PDAM JKT-AETRA")
																|| qtp.equalsIgnoreCase("PDAM JKT-PALYJA")) {
															bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
															admin = format.format(Integer.valueOf(body.substring(112, 121)));
															total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) + Integer.valueOf(body.substring(112, 121)).intValue()));
														}
														// A CU bill type takes the shown number from the
														// input field and chooses the rule by region: names
														// outside this list add the admin to the total
														// field, while the listed ones subtract it as in the
														// default.
														if (billType.equalsIgnoreCase("CU")) {
															shownId = ((EditText) getActivity().findViewById(R.id.messageEditText)).getText().toString();
															qtp.substring(qtp.length() - 1);
															if (!qtp.equalsIgnoreCase("PDAM GROBOGAN*")
																	&& !qtp.equalsIgnoreCase("PDAM TAKALAR")
																	&& !qtp.equalsIgnoreCase("PDAM KAB.KUPANG")
																	&& !qtp.equalsIgnoreCase("PDAM KLUNGKUNG")
																	&& !qtp.equalsIgnoreCase("PDAM SEMARANG")
																	&& !qtp.equalsIgnoreCase("PDAM KAB. CIREBON")
																	&& !qtp.equalsIgnoreCase("PDAM SUKOHARJO")
																	&& !qtp.equalsIgnoreCase("PDAM KAB.BANDUNG*")
																	&& !qtp.equalsIgnoreCase("PGN")
																	&& !qtp.equalsIgnoreCase("PDAM KOTA SURABAYA*")
																	&& !qtp.equalsIgnoreCase("PDAM KOTA CIREBON")
																	&& !qtp.equalsIgnoreCase("PDAM KAB. SUBANG.")
																	&& !qtp.equalsIgnoreCase("PDAM JKT-AETRA")
																	&& !qtp.equalsIgnoreCase("PDAM JKT-PALYJA")
																	&& !qtp.equalsIgnoreCase("PDAM CIAMIS*")
																	&& !qtp.equalsIgnoreCase("PDAM KAB.TEGAL*")) {
																bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
																admin = format.format(Integer.valueOf(body.substring(112, 121)));
																total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) + Integer.valueOf(body.substring(112, 121)).intValue()));
															} else {
																bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) - Integer.valueOf(body.substring(112, 121)).intValue()));
																admin = format.format(Integer.valueOf(body.substring(112, 121)));
																total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
															}
														}
														// Within the same prefixes, this region chooses by
														// bill type alone: CU adds the admin to the total
														// field, any other type subtracts it.
														if (qtp.equalsIgnoreCase("PDAM TASIKMALAYA.")) {
															if (billType.equalsIgnoreCase("CU")) {
																bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
																admin = format.format(Integer.valueOf(body.substring(112, 121)));
																total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) + Integer.valueOf(body.substring(112, 121)).intValue()));
															} else {
																bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) - Integer.valueOf(body.substring(112, 121)).intValue()));
																admin = format.format(Integer.valueOf(body.substring(112, 121)));
																total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
															}
														}
													}
													int adminValue = Integer.valueOf(body.substring(112, 121));
													String installment = "0";
													String pmi;
													// When the admin exceeds 3500 per month, everything
													// above 2500 per month is shown as a separate PMI
													// amount. For 2 months and an admin of 10000, 10000
													// > 7000, so PMI is 10000 - 5000 = 5000 and the
													// admin line, whose expression reduces to months *
													// 2500, shows 5000.
													if (adminValue > months * 3500) {
														hasPmi = Boolean.TRUE;
														int adminTotal = Integer.valueOf(body.substring(112, 121));
														int adminFee = months * 2500;
														pmi = format.format(adminTotal - adminFee);
														admin = format.format(Integer.valueOf(body.substring(112, 121)).intValue()
																- (Integer.valueOf(body.substring(112, 121)).intValue() - adminFee));
													} else {
														pmi = "0";
													}
													// The part after the first '%' holds one
													// '#'-separated row per month, each split on '|'.
													// Fewer rows than the month count, or rows with too
													// few fields, throw and fall back to the raw reply.
													String detail = msg.split("[%]")[1];
													String[] rows = detail.split("[#]");
													detail.split("[#]");
													detail.split("[#]");
													String periodText;
													String usage;
													String installmentNo;
													String meter;
													String installmentAmount;
													// The first row whose field 0 has at most 5
													// characters is taken as the installment row, giving
													// its number in field 0 and its amount in field 3;
													// if no row within the month count matches, both
													// stay "0".
													if (qtp.equalsIgnoreCase("PDAM SUKOHARJO*")) {
														String firstField = "0";
														int i = 0;
														String installmentValue;
														while (true) {
															if (i >= months) {
																installmentNo = "0";
																installmentValue = "0";
																break;
															}
															String[] fields = rows[i].split("[|]");
															firstField = fields[0];
															if (firstField.length() <= 5) {
																installmentNo = fields[0];
																installmentValue = fields[3];
																break;
															}
															i++;
														}
														periodText = "";
														usage = "";
														// Each pass overwrites the results, so only the last
														// pass counts: periodText spans the labels of rows 0
														// and months-1, and period pairs field 10 of row 0
														// with field 11 of the last row and is shown later
														// as the meter line.
														for (int j = 0; j < months; j++) {
															periodText = formatPeriod(rows[0]) + "-" + formatPeriod(rows[months - 1]);
															String[] first = rows[0].split("[|]");
															String[] current = rows[j].split("[|]");
															period = first[10] + "-" + current[11];
															usage = String.valueOf(Integer.parseInt(current[11]) - Integer.parseInt(first[10]));
														}
														admin = format.format(Integer.valueOf(body.substring(112, 121)));
														total = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))));
														// With an installment row the month count drops by
														// one and the bill leaves out both admin and
														// installment: a total of 60000, an admin of 5000
														// and an installment of 10000 give 45000.
														if (firstField.length() <= 5) {
															months--;
															bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133))
																	- Integer.valueOf(body.substring(112, 121)).intValue()
																	- Integer.valueOf(installmentValue).intValue()));
															installment = installmentValue;
														} else {
															bill = String.valueOf(format.format(Integer.parseInt(body.substring(121, 133)) - Integer.valueOf(body.substring(112, 121)).intValue()));
															installmentNo = "0";
														}
														installmentAmount = String.valueOf(format.format(Integer.parseInt(installment)));
														meter = period;
													} else {
														// This region takes usage from field 12 of the last
														// row and shows "-" as the meter line.
														if (qtp.equalsIgnoreCase("PDAM SIDOARJO")) {
															usage = "";
															meter = "";
															int i = 0;
															while (i < months) {
																period = formatPeriod(rows[0]) + "-" + formatPeriod(rows[months - 1]);
																usage = rows[i].split("[|]")[12];
																i++;
																meter = "-";
															}
														} else {
															usage = "";
															meter = "";
															// Same last-pass rule: for 3 months the meter line
															// pairs field 10 of row 0 with field 11 of row 2,
															// and usage is their difference, so 1200 and 1245
															// give 45.
															for (int i = 0; i < months; i++) {
																period = formatPeriod(rows[0]) + "-" + formatPeriod(rows[months - 1]);
																String[] first = rows[0].split("[|]");
																String[] current = rows[i].split("[|]");
																meter = first[10] + "-" + current[11];
																usage = String.valueOf(Integer.parseInt(current[11]) - Integer.parseInt(first[10]));
															}
														}
														periodText = period;
														installmentNo = "0";
														installmentAmount = "0";
													}
													String receipt = qtp + "\nNOSMBG   : " + shownId + "\nNAMA     : " + name.trim()
															+ "\nALAMAT   : " + address.trim() + "\nPERIODE  : " + periodText + "\nSTMETER  : "
															+ meter + "\nPEMAKAIAN: " + usage + " m3\nLBR      : " + months
															+ " BLN\nAngs.Ke  : " + installmentNo + "\nRp.Angs  : " + AmountFormatter.pad(installmentAmount, 12)
															+ "\nRp.TAGIH : " + AmountFormatter.pad(bill, 12) + "\nRp.ADMIN : "
															+ AmountFormatter.pad(admin, 12) + "\n";
													// The PMI line appears only when the admin was split
													// into admin and PMI above.
													String yy = (hasPmi.booleanValue()
															? receipt + "Dana PMI : " + AmountFormatter.pad(pmi, 12) + "\n" : receipt)
															+ "-----------------------------+\nRp.TOTAL : " + AmountFormatter.pad(total, 12);
													// CU responses are labelled as a reprint and record
													// the customer number in lastCustomerId, which later names the
													// saved receipt file.
													if (billType.equalsIgnoreCase("CU")) {
														yy = "PEMBAYARAN " + yy + "\n.:5UK5E5(Cetak Ulang):.";
														lastCustomerId = shownId;
													}
													// The receipt and balance are joined as
													// text~!balance~!, the shape updateResult splits;
													// the text is then stored under the current input so
													// that the next reply for that number can reuse it.
													showResult(yy + "~!" + balance + "~!");
													String cv = ((EditText) getActivity().findViewById(R.id.messageEditText)).getText().toString();
													receipts.add(new AmountFormatter(cv, yy));
												} else if (msg.split("[;]")[1].replace("$", "").equals("9999")) {
													showResult("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
												}
											} else if (prf.equalsIgnoreCase("42100") || prf.equalsIgnoreCase("42402") || prf.equalsIgnoreCase("42602") || prf.equalsIgnoreCase("42102") || prf.equalsIgnoreCase("49112") || prf.equalsIgnoreCase("54112") || prf.equalsIgnoreCase("42002") || prf.equalsIgnoreCase("42902") || prf.equalsIgnoreCase("42302") || prf.equalsIgnoreCase("42502") || prf.equalsIgnoreCase("54212") || prf.equalsIgnoreCase("52102") || prf.equalsIgnoreCase("62002")
													|| prf.equalsIgnoreCase("58104") || prf.equalsIgnoreCase("54512") || prf.equalsIgnoreCase("54312") || prf.equalsIgnoreCase("49212") || prf.equalsIgnoreCase("62102") || prf.equalsIgnoreCase("65512") || prf.equalsIgnoreCase("52002")) {
												// Finishes the receipt stored for the current input:
												// its entry is removed and the success marker
												// appended. When no entry matches, the text is only
												// the marker. Field 2, with '$' removed, is passed
												// on as the balance.
												if (msg.length() > 100) {
													String cv = ((EditText) getActivity().findViewById(R.id.messageEditText)).getText().toString();
													String cID = msg.split("[;]")[2];
													String meterRange = "";
													cID = cID.replace("$", "");
													String st = "";
													for (AmountFormatter p : receipts) {
														if (p.getKey().equals(cv)) {
															st = p.getText();
															// Breaking right after remove ends the for-each
															// before its iterator is used again, which would
															// otherwise throw ConcurrentModificationException.
															receipts.remove(p);
															break;
														}
													}
													String yy = st + "\n.: 5UK5E5 :.";
													// For this region the period rows are read again,
													// and the literal "STMETER  : 0-0" line, when the
													// stored text has it, is replaced by field 10 of row
													// 0 and field 11 of the last row.
													if (qtp.equalsIgnoreCase("PDAM KAB.TEGAL*")) {
														String body = msg.split("[;]")[1].replace("$", "");
														String detail = msg.split("[%]")[1];
														String[] rows = detail.split("[#]");
														int months = Integer.valueOf(body.substring(13, 15));
														detail.split("[#]");
														detail.split("[#]");
														for (int i = 0; i < months; i++) {
															String[] first = rows[0].split("[|]");
															String[] current = rows[i].split("[|]");
															meterRange = first[10] + "-" + current[11];
															String.valueOf(Integer.parseInt(current[12]));
														}
														yy = yy.replace("STMETER  : 0-0", "STMETER  : " + meterRange);
													}
													showResult(yy + "~!" + cID + "~!");
													lastCustomerId = cv;
												}
											} else if (prf.equalsIgnoreCase("55512")) {
												// Same handling as the group above, without the
												// region rework and with a length threshold of 10
												// instead of 100.
												if (msg.length() > 10) {
													String cv = ((EditText) getActivity().findViewById(R.id.messageEditText)).getText().toString();
													String cID = msg.split("[;]")[2].replace("$", "");
													String st = "";
													for (AmountFormatter p : receipts) {
														if (p.getKey().equals(cv)) {
															st = p.getText();
															receipts.remove(p);
															break;
														}
													}
													String yy = st + "\n.: 5UK5E5 :.";
													showResult(yy + "~!" + cID + "~!");
													lastCustomerId = cv;
												}
											} else if (prf.equalsIgnoreCase("41002") || prf.equalsIgnoreCase("61002")) {
												// A second layout: number 0-12, a one-digit month
												// count at 13, name 15-55, address 79-104 and bill
												// 145-157, with an admin of 2000 per month. A count
												// of 3 and a bill of 150000 give an admin of 6000
												// and a total of 156000.
												if (msg.length() > 130) {
													String[] slist = msg.split("[;]");
													String body = slist[1].replace("$", "");
													String _byr = slist[2].replace("$", "");
													String _bl = slist[3];
													String cID = body.substring(0, 12);
													String _nm = body.substring(15, 55);
													String _al = body.substring(79, 104);
													String _ln = body.substring(13, 14);
													DecimalFormat _uq = new DecimalFormat("#,###,###");
													int _ppj_r = Integer.parseInt(body.substring(145, 157));
													String s1 = String.valueOf(_uq.format(_ppj_r));
													int _rp_ln = Integer.valueOf(_ln) * 2000;
													int summ = _ppj_r + _rp_ln;
													String x1 = _uq.format(summ);
													String x2 = _uq.format(_rp_ln);
													String dd = "";

													// The text after the first '%' is split on ':', and
													// the period labels below are read from it by
													// position.
													String[] nb = msg.split("[%]")[1].split("[:]");

													// The other prefix here is 61002: it finishes the
													// receipt stored under the body's number, and for CU
													// it rebuilds the receipt from the reply itself with
													// periods starting at nb[0].
													if (!prf.equalsIgnoreCase("41002")) {
														String st = "";
														for (AmountFormatter p : receipts) {
															// This lookup uses the 12-char number from the body.
															// The inquiry stored the receipt under the typed
															// input, so the two must match for the stored text
															// to be found.
															if (p.getKey().equals(cID)) {
																st = p.getText();
																receipts.remove(p);
																break;
															}
														}
														String yy = "PEMBAYARAN " + st + "\n.: 5UK5E5 :.";
														if (_bl.equalsIgnoreCase("CU")) {
															// The period runs from nb[0] to the entry of the
															// last month; a count outside 1 to 4 leaves it
															// empty.
															switch (_ln) {
																case "1":
																	dd = formatPeriod(nb[0]);
																	break;
																case "2":
																	dd = formatPeriod(nb[0]) + "-" + formatPeriod(nb[1]);
																	break;
																case "3":
																	dd = formatPeriod(nb[0]) + "-" + formatPeriod(nb[2]);
																	break;
																case "4":
																	dd = formatPeriod(nb[0]) + "-" + formatPeriod(nb[3]);
																	break;
															}
															yy = qtp + "\nNOSAMB  : " + cID + "\nNAMA    : " + _nm.trim() + "\nALAMAT  : " + _al.trim() + "\nPERIODE : " + dd + "\nLBR     : " + _ln + " BLN" + "\nRp.TAGIH: " + AmountFormatter.pad(s1, 12) + "\nRp.ADMIN: " + AmountFormatter.pad(x2, 12) + "\n-----------------------------+\nRp.TOTAL: " + AmountFormatter.pad(x1, 12);
															yy = "PEMBAYARAN " + yy + "\n.: 5UK5E5 :.CETAK ULANG";
														}
														showResult(yy + "~!" + _byr + "~!");
														lastCustomerId = cID;
													} else {
														// For 41002 the period entries start at nb[4], so 2
														// months use nb[4] and nb[5]; the receipt is stored
														// under the input text for the 61002 reply.
														switch (_ln) {
															case "1":
																dd = formatPeriod(nb[4]);
																break;
															case "2":
																dd = formatPeriod(nb[4]) + "-" + formatPeriod(nb[5]);
																break;
															case "3":
																dd = formatPeriod(nb[4]) + "-" + formatPeriod(nb[6]);
																break;
															case "4":
																dd = formatPeriod(nb[4]) + "-" + formatPeriod(nb[7]);
																break;
														}
														String yy = qtp + "\nNOSAMB  : " + cID + "\nNAMA    : " + _nm.trim() + "\nALAMAT  : " + _al.trim() + "\nPERIODE : " + dd + "\nLBR     : " + _ln + " BLN" + "\nRp.TAGIH: " + AmountFormatter.pad(s1, 12) + "\nRp.ADMIN: " + AmountFormatter.pad(x2, 12) + "\n-----------------------------+\nRp.TOTAL: " + AmountFormatter.pad(x1, 12);
														showResult(yy + "~!" + _byr + "~!");
														String cv = ((EditText) getActivity().findViewById(R.id.messageEditText)).getText().toString();
														receipts.add(new AmountFormatter(cv, yy));
													}
												}
											} else if (prf.equalsIgnoreCase("00000") || prf.equalsIgnoreCase("TYPEO") || prf.equalsIgnoreCase("30002")) {
												// The text after the first ';' has '%' removed;
												// "9999" becomes a low-balance text that starts at
												// index 0 with its marker, so updateResult does not
												// reset the input for it.
												String ch = msg.split("[;]")[1].replace("%", "");
												String text = ch.equals("9999") ? "GAGAL. SALDO ANDA TIDAK MENCUKUPI." : ch;
												showResult(text);
											}
										}
									} catch (Exception e) {
										// Any parse failure, such as a short body, a missing ';'
										// or '%' section, a non-numeric amount or an int overflow,
										// falls back to showing the raw reply.
										showResult(msg);
									}
								}
							});
					paymentClient.startReader();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(final SocketClient result) {
			super.onPostExecute(result);
			if (ownerRef.get() != null && !getActivity().isFinishing()) {
				getActivity().isFinishing();
			}
		}

		/**
		 * Closes and zeroes the progress dialog, clears timedOut so progressHandler will not click
		 * for the next stage, stamps the date in the default date format and posts updateResult to
		 * the UI thread. Any exception, such as getActivity() returning null after the screen is
		 * gone, is printed and the reply is dropped.
		 */
		public void showResult(final String... result) {
			try {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				timedOut = false;
				final String date = DateFormat.getDateInstance().format(new Date());
				getActivity().runOnUiThread(() -> updateResult(date, result));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(Exception e) {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(regionName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Order matters here: balanceView is found before loadPreferences writes into it,
		// messageLog exists before the adapter is built, and the placeholder dialog exists before
		// any reply can reach showResult.
		View rootView = inflater.inflate(
				R.layout.fragment_pdam, container, false);
		rootView.setClickable(true);

		// permitAll turns off StrictMode thread checks for this thread, so blocking work started
		// from the click handlers is not reported.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		messageInput = (EditText) rootView.findViewById(R.id.messageEditText);
		messageLog = new ArrayList<String>();
		balanceView = (TextView) rootView.findViewById(R.id.saldo);
		messageInput.setHint("nomor sambungan");
		logoImage = (ImageView) rootView.findViewById(R.id.icpdam);

		productCodes = getResources().getStringArray(R.array.pm);
		loadPreferences();
		handler = new Handler();
		messageList = (ListView) rootView
				.findViewById(R.id.msgListView);
		messageAdapter = new ReceiptAdapter(getActivity(), messageLog);
		messageList.setAdapter(messageAdapter);

		// A placeholder so that showResult and progressHandler have a dialog to call before the
		// first send; showProgressDialog replaces it.
		progressDialog = new ProgressDialog(getActivity().getBaseContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		paymentTask = new PaymentTask(this);
		paymentTask.execute2();
		// The name is upper-cased here, so the switch cases and the suffix checks below compare
		// against upper-case text. onDestroyView clears the arguments, so a recreated view keeps
		// the name it had.
		regionName = getArguments().getString("norek", regionName).toUpperCase();

		if (regionName.equalsIgnoreCase("PGN")) {
			logoImage.setImageResource(R.drawable.pgn2);
		}
		idNorekText = (TextView) rootView
				.findViewById(R.id.idnorek);
		try { idNorekText.setText(regionName); } catch (Exception g) {}
		final Button btn = (Button) rootView.findViewById(R.id.sendMessageButton);
		// Returning false leaves the event unconsumed, so the click listener still runs after the
		// colour swap.
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn.setBackgroundResource(R.drawable.landing_btn_login_border);
					btn.setTextColor(Color.rgb(38, 25, 107));

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btn.setBackgroundColor(Color.rgb(38, 25, 107));
					btn.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// An empty region name throws here and ends in the toast.
					String uis = regionName.substring(regionName.length() - 1);
					int cmT = 0;
					// Labels are compared exactly, so they must match the upper-cased name; other
					// names get -1 and empty codes.
					switch (regionName) {

						case "PDAM BALIKPAPAN": cmT = 0; break;
						case "PDAM CIANJUR": cmT = 1; break;
						case "PDAM KAB. PATI": cmT = 2; break;
						case "PDAM MAKASSAR": cmT = 3; break;
						case "PDAM PONTIANAK": cmT = 4; break;
						case "PDAM BOYOLALI": cmT = 5; break;
						case "PDAM JKT-PALYJA": cmT = 6; break;
						case "PDAM JKT-AETRA": cmT = 7; break;
						case "PDAM SEMARANG": cmT = 8; break;
						case "PDAM SRAGEN": cmT = 10; break;
						case "PDAM KOTA CIREBON": cmT = 9; break;
						case "PDAM DENPASAR": cmT = 11; break;
						case "PDAM BADUNG": cmT = 12; break;
						case "PDAM KLUNGKUNG": cmT = 13; break;
						case "PDAM KAB.KUPANG": cmT = 14; break;
						case "PDAM TAKALAR": cmT = 15; break;
						case "PDAM BULELENG": cmT = 16; break;
						case "PDAM KAB. CIREBON": cmT = 17; break;
						case "PDAM SUKOHARJO": cmT = 18; break;
						case "PDAM LOMBOK TENGAH": cmT = 19; break;
						case "PDAM BANYUMAS": cmT = 20; break;
						case "PDAM INDRAMAYU": cmT = 21; break;
						case "PDAM KAB BOGOR": cmT = 22; break;
						case "PDAM MANADO": cmT = 23; break;
						case "PDAM CILACAP": cmT = 24; break;
						case "PDAM MATARAM": cmT = 25; break;
						case "PDAM BERAU": cmT = 26; break;
						case "PDAM PASER": cmT = 27; break;
						case "PDAM KUBURAYA": cmT = 28; break;
						case "PDAM SIDOARJO": cmT = 29; break;
						case "PDAM KOTA SURABAYA*": cmT = 30; break;
						default: cmT = -1; break;
					}

					String one = "", vas = "", vtis = "", arcl = "";
					// Pads the customer number to the length each biller expects
					switch (cmT) {
						case 0:
							one = productCodes[0];
							vas = productCodes[1];
							vtis = productCodes[2];
							// The 11-zero string loses as many characters as the input has, so
							// "12345" becomes "00000012345". Input over 11 characters makes
							// substring throw and shows the toast, and input already 11 long stays
							// as it is on later clicks.
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 1: one = productCodes[0]; vas = productCodes[1]; vtis = "|V107|[]" + regionName;
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 2: one = productCodes[0]; vas = productCodes[1]; vtis = "|V107|[]" + regionName;
							messageInput.setText("0000000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 3: one = productCodes[3]; vas = productCodes[4]; vtis = productCodes[5];
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 4: one = productCodes[6]; vas = productCodes[7]; vtis = productCodes[8];
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 5: one = productCodes[9]; vas = productCodes[10]; vtis = productCodes[11];
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 6: one = productCodes[12]; vas = productCodes[13]; vtis = productCodes[14];
							break;
						case 7: one = productCodes[12]; vas = productCodes[13]; vtis = productCodes[14];
							break;
						case 8: one = productCodes[12]; vas = productCodes[13]; vtis = productCodes[14];
							break;
						case 9: one = productCodes[12]; vas = productCodes[13]; vtis = "|V104|";
							break;
						case 10: one = productCodes[15]; vas = productCodes[16]; vtis = productCodes[17];
							break;
						case 11: one = productCodes[18]; vas = productCodes[19]; vtis = productCodes[20];
							break;
						case 12: one = productCodes[21]; vas = productCodes[22]; vtis = productCodes[23];
							break;
						case 13: one = productCodes[24]; vas = productCodes[25]; vtis = productCodes[26];
							break;
						case 14: one = "54301"; vas = "54311"; vtis = "|V867|";
							break;
						case 15: one = productCodes[24]; vas = productCodes[25]; vtis = "|V870|";
							arcl = "#TAKALAR#";
							break;
						case 16: one = productCodes[24]; vas = productCodes[25]; vtis = productCodes[26];
							arcl = "#BULELENG#";
							break;
						case 17: one = productCodes[24]; vas = productCodes[25]; vtis = "|V870|";
							arcl = "#CIREBON#";
							break;
						case 18: one = productCodes[24]; vas = productCodes[25]; vtis = "|V870|";
							arcl = "#SUKOHARJO#";
							break;
						case 19: one = productCodes[27]; vas = productCodes[28]; vtis = productCodes[29];
							break;
						case 20: one = productCodes[65]; vas = productCodes[66]; vtis = productCodes[67];
							messageInput.setText("000000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 21: one = productCodes[30]; vas = productCodes[31]; vtis = productCodes[32];
							messageInput.setText("0000000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 22: one = productCodes[33]; vas = productCodes[34]; vtis = productCodes[35];
							messageInput.setText("0000000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 23: one = productCodes[36]; vas = productCodes[37]; vtis = productCodes[38];
							messageInput.setText("00000000000".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 24: one = productCodes[39]; vas = productCodes[40];
							messageInput.setText("0000000000".substring(messageInput.getText().length()) + messageInput.getText());
							vtis = "|V445|0|";
							break;
						case 25: one = productCodes[42]; vas = productCodes[43]; vtis = productCodes[44];
							// Pads with spaces instead of zeros, to 12 characters.
							messageInput.setText("            ".substring(messageInput.getText().length()) + messageInput.getText());
							break;
						case 26: one = productCodes[45]; vas = productCodes[46]; vtis = "|V1028|";
							messageInput.setText("140000000000".substring(messageInput.getText().length()) + messageInput.getText());
							// The fixup forces the first two characters to "14": one typed digit
							// "7" pads to "400000000007", which becomes "140000000007", and a
							// 12-digit input keeps its last 10 digits behind "14".
							if (messageInput.getText().length() == 12) messageInput.setText("14" + messageInput.getText().toString().substring(2, 12));
							break;
						case 27: one = productCodes[48]; vas = productCodes[49]; vtis = "|V123|";
							messageInput.setText("150000000000".substring(messageInput.getText().length()) + messageInput.getText());
							// Same rule as above with "15" as the forced prefix.
							if (messageInput.getText().length() == 12) messageInput.setText("15" + messageInput.getText().toString().substring(2, 12));
							break;
						case 28: one = productCodes[51]; vas = productCodes[52];
							messageInput.setText("000000000000".substring(messageInput.getText().length()) + messageInput.getText());
							// Forces the first four characters to zeros after padding to 12.
							if (messageInput.getText().length() == 12) messageInput.setText("0000" + messageInput.getText().toString().substring(4, 12));
							vtis = "|V108|";
							break;
						case 29:
							messageInput.setText("0000000000".substring(messageInput.getText().length()) + messageInput.getText());
							one = "51001"; vas = "52001"; vtis = "|V859|";
							break;
						case 30: String _prd = "yyyyMM";
							SimpleDateFormat _xm = new SimpleDateFormat(_prd);
							String prd = _xm.format(new Date());
							// This pads the number to 7 chars and appends the current yyyyMM,
							// giving 13 chars for a 202401 period. A number that already ends with
							// it (the inquiry padded it) is sent as it is at the later stages.
							if (!messageInput.getText().toString().endsWith(prd)) messageInput.setText("0000000".substring(messageInput.getText().length()) + messageInput.getText() + prd);
						// Case 30 has no break, so it continues into default and ends with empty
						// one, vas, vtis and arcl; its name ends in '*', so the '*' rule below
						// builds its request.
						default: one = ""; vas = ""; vtis = ""; arcl = "";
							break;
					}

					// The default request is ":  ", the code, "-" and five zeros, the input, "|",
					// the region name, productCodes[56], pp and vtis; the regions below change the
					// zero filler or append arcl.
					String x3 = ":  " + one + "-00000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis;
					if (regionName.equalsIgnoreCase("PDAM KLUNGKUNG") ||
							regionName.equalsIgnoreCase("PDAM SRAGEN") ||
							regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH") ||
							regionName.equalsIgnoreCase("PDAM TAKALAR") ||
							regionName.equalsIgnoreCase("PDAM KAB. CIREBON") ||
							regionName.equalsIgnoreCase("PDAM KAB.KUPANG") ||
							regionName.equalsIgnoreCase("PDAM SUKOHARJO")) { x3 = ":  " + one + "-0000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis + arcl; }

					if (regionName.equalsIgnoreCase("PDAM BERAU") ||
							regionName.equalsIgnoreCase("PDAM PASER") ||
							regionName.equalsIgnoreCase("PDAM KUBURAYA")) { x3 = ":  " + one + "-000000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis; }

					if (regionName.equalsIgnoreCase("PDAM CILACAP")) { x3 = ":  " + one + "-0000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis; }
					// These checks come last and replace whatever was built above: a name ending
					// in '.' or PGN uses productCodes[54], then a name ending in '*' uses
					// productCodes[59], both adding |V10|.
					if (uis.equals(".") || regionName.equalsIgnoreCase("PGN")) { x3 = ":  " + productCodes[54] + "-0000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis + "|V10|"; }
					if (uis.equals("*")) { x3 = ":  " + productCodes[59] + "-0000" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis + "|V10|"; }

					// Cleared for a first-stage send, so a timeout of a first request never
					// triggers an automatic click.
					needsAdvance = false;
					// productCodes[57] on the button means the last reply held a receipt; the
					// request then uses vas with a "-00" filler, again overridden per name.
					if (btn.getText().equals(productCodes[57])) {

						x3 = ":  " + vas + "-00" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis;
						if (regionName.equalsIgnoreCase("PDAM MANADO")) x3 = ":  " + vas + "-00" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + "$122099";
						if (regionName.equalsIgnoreCase("PDAM KLUNGKUNG") ||
								regionName.equalsIgnoreCase("PDAM SRAGEN") ||
								regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH") ||
								regionName.equalsIgnoreCase("PDAM TAKALAR") ||
								regionName.equalsIgnoreCase("PDAM KAB. CIREBON") ||
								regionName.equalsIgnoreCase("PDAM KAB.KUPANG") ||
								regionName.equalsIgnoreCase("PDAM SUKOHARJO")) { x3 = ":  " + vas + "-" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis + arcl; }
						// The input was padded to 13 characters for this region; this request
						// drops its first two.
						if (regionName.equalsIgnoreCase("PDAM INDRAMAYU")) { x3 = ":  " + vas + "-" + messageInput.getText().toString().substring(2, messageInput.getText().length()) + "|" + regionName + productCodes[56] + pp + vtis; }
						if (uis.equals(".") || regionName.equalsIgnoreCase("PGN")) { x3 = ":  " + productCodes[55] + "-" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp; }
						if (uis.equals("*")) { x3 = ":  " + productCodes[60] + "-" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp; }
						needsAdvance = true;
					} else {
						// Adv1 and Adv2 send code 43000 with the same number; Adv2 puts "PDAM"
						// where the region name would go.
						if (btn.getText().equals("Adv1")) {
							x3 = ":  43000-00" + messageInput.getText().toString() + "|" + regionName + productCodes[56] + pp + vtis;
							needsAdvance = true;
						} else {
							if (btn.getText().equals("Adv2")) {
								x3 = ":  43000-00" + messageInput.getText().toString() + "|PDAM" + productCodes[56] + pp + vtis;
								needsAdvance = true;
							}
						}
					}

					// Without a client nothing is sent, the button keeps its text and no progress
					// dialog opens.
					if (paymentClient != null) {
						paymentClient.send(x3);
						cancelRequested = false;

						// The button steps from productCodes[57] to Adv1, to Adv2, to
						// productCodes[58]; a shown reply sets it back to [57] or [58] in
						// updateResult, so the later steps are reached only when no reply arrives
						// first.
						if (btn.getText().equals(productCodes[57])) {
							btn.setText("Adv1");
						} else if (btn.getText().equals("Adv1")) {
							btn.setText("Adv2");
						} else if (btn.getText().equals("Adv2")) {
							btn.setText(productCodes[58]);
						}
						// cancelRequested was just cleared, so the new dialog's thread runs until
						// a reply arrives or the bar fills.
						showProgressDialog(v);
					}

					messageAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					showToastOnUi("NOMOR SAMBUNGAN SALAH!!");
				}
				messageAdapter.notifyDataSetChanged();
			}
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the input while a later stage is shown drops the button back to
				// productCodes[58], so the next click sends a first request.
				if (messageInput.length() < 1) {
					if (btn.getText().equals(productCodes[57]) || btn.getText().equals("Adv1") || btn.getText().equals("Adv2") || btn.getText().equals("Adv3")) {
						Button txv = (Button) getActivity().findViewById(R.id.sendMessageButton);
						txv.setText(productCodes[58]);
					}
				}
			}
		});

		return rootView;
	}

	public final void showToastOnUi(final String msg) {
		try {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	public void clearInput(View view) {
		// Skips setText on empty text, so no text-change event fires for it.
		if (!messageInput.getEditableText().toString().equalsIgnoreCase("")) {
			messageInput.setText("");
		}
	}

	public void cancelCallbacks() {
		// This removes only the callbacks and messages posted with paymentClient as their token.
		handler.removeCallbacksAndMessages(paymentClient);
	}

	@Override
	public void onDestroyView() {
		// Cancels the task, empties the argument bundle, resets connecting and disconnects any
		// client; getArguments() must not be null here because clear is called on it directly.
		super.onDestroyView();
		getActivity().isFinishing();
		paymentTask.cancel();
		Bundle bundle = getArguments();
		bundle.clear();
		connecting = false;
		progressHandler.sendEmptyMessage(0);
		handler.sendEmptyMessage(0);
		SocketClient client = this.paymentClient;
		if (client != null) {
			client.disconnect();
		}

		cancelCallbacks();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sendMessageButton) {
			clearInput(v);
		}
	}

	public final void loadPreferences() {
		// Every string default is "kodepp", so until a reply stores a balance the saldo view shows
		// that text.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);

		pp = sharedPreferences.getString("pp", "kodepp");

		String balance = sharedPreferences.getString("sld", "kodepp");
		adminCode = sharedPreferences.getString("admin", "kodepp");
		printerType = sharedPreferences.getInt("printer", 0);

		balanceView.setText(balance);
		balanceView.setFocusable(false);
		balanceView.setFocusableInTouchMode(false);
	}

	/**
	 * Writes the ap2 logo as an encoded bitmap, then one packet holding four formatted blocks:
	 * header, receipt text, a statement line with the region name, and the time with the "ppname"
	 * preference. A missing logo is only logged and the text is still printed.
	 */
	public final void printReceiptText(String noBill) {

		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
			if (bitmap != null) {
				byte[] command = BitmapEncoder.encode(bitmap);
				writePrinter(command);
			} else {
				Log.e("Print Photo error", "the file isn't exists");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}

		String border = "STRUK PEMBAYARAN TAGIHAN \n\n";
		String admPP = regionName + " menyatakan struk ini sebagai bukti pembayaran yang sah.\n";
		String pps = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE).getString("ppname", "kodepp");
		String dss = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:" + pps + "\n\n";

		byte[] buffer0 = ReceiptFormatter.format(border, (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] bt2 = ReceiptFormatter.format(noBill, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] bt3 = ReceiptFormatter.format(admPP, (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] bt4 = ReceiptFormatter.format(dss, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
		// Block lengths of 10, 20, 5 and 7 give a 42-byte buffer with the blocks at offsets 0, 10,
		// 30 and 35.
		int lng = buffer0.length + bt2.length + bt3.length + bt4.length;
		byte[] buffer = new byte[lng];
		System.arraycopy(buffer0, 0, buffer, 0, buffer0.length);
		System.arraycopy(bt2, 0, buffer, buffer0.length, bt2.length);
		System.arraycopy(bt3, 0, buffer, buffer0.length + bt2.length, bt3.length);
		System.arraycopy(bt4, 0, buffer, buffer0.length + bt2.length + bt3.length, bt4.length);
		byte[] command = PacketBuilder.build(
				(byte) 68,
				buffer, 0, lng);

		writePrinter(command);
		flushPrinter();
	}

	/**
	 * Any exception from flush is printed and not passed on.
	 */
	public final void flushPrinter() {
		try {
			PrinterConfig.printer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only PrinterException is caught here; other exceptions reach the caller.
	 */
	public final void writePrinter(byte[] bytes) {
		try {
			PrinterConfig.printer.write(bytes);
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	// Turns "yyyyMM..." into a month label such as "JAN2020"
	public static String formatPeriod(String input) {
		// Reads characters 4-5 as the month and 0-3 as the year, so "202312" gives "DES2023"; a
		// month outside 01 to 12 gives "", and input shorter than 6 characters throws
		// StringIndexOutOfBoundsException.
		String dd = "";
		String month = input.substring(4, 6);
		switch (month) {
			case "01":
				dd = "JAN" + input.substring(0, 4);
				break;
			case "02":
				dd = "FEB" + input.substring(0, 4);
				break;
			case "03":
				dd = "MAR" + input.substring(0, 4);
				break;
			case "04":
				dd = "APR" + input.substring(0, 4);
				break;
			case "05":
				dd = "MAY" + input.substring(0, 4);
				break;
			case "06":
				dd = "JUN" + input.substring(0, 4);
				break;
			case "07":
				dd = "JUL" + input.substring(0, 4);
				break;
			case "08":
				dd = "AUG" + input.substring(0, 4);
				break;
			case "09":
				dd = "SEP" + input.substring(0, 4);
				break;
			case "10":
				dd = "OKT" + input.substring(0, 4);
				break;
			case "11":
				dd = "NOV" + input.substring(0, 4);
				break;
			case "12":
				dd = "DES" + input.substring(0, 4);
				break;
		}
		return dd;
	}
}

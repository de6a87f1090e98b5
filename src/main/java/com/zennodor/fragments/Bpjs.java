/*
 * Runs a payment screen: the user enters a customer number and a month count, a request goes out
 * over a SocketClient, and each server reply is parsed into receipt text that is listed,
 * optionally printed on the shared printer and saved as an image. onCreate builds the views and
 * starts a PaymentTask that creates the client and its reply listener. The send button, the
 * confirm dialog and the retry thread build requests from the string array labels plus the number,
 * the months and ppCode. The caption of the send button holds the state of the flow: labels[11]
 * sends a first request, a reply containing labels[8] switches it to labels[9] so the next press
 * asks for confirmation, and later presses step through Rev1, Rev2 and Rev3. The flags connected,
 * awaitingReply, timedOut and finished are read and written by the reply listener, the progress
 * thread started by addButtonListener and the main thread through uiHandler.
 */
package com.zennodor.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import task.BackgroundTask;

import app.client.ReceiptAdapter;
import app.client.SocketClient;
import app.home.RecordDatabase;
import app.core.util.AmountFormatter;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class Bpjs extends AppCompatActivity implements View.OnClickListener {
	// ArrayList containing the Bluetooth Devices
	public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * Local SQLite helper that holds saved numbers and inbox entries, each replaced by key after a
	 * reply; onBackPressed and onDestroy close it.
	 */
	public RecordDatabase dbHelper;
	public EditText messageEdit;
	public ArrayList<String> options;
	public CheckBox saveCheckBox;
	public TextView balanceView;
	public ListView msgListView;
	/**
	 * PaymentTask creates a new client only while this is false; onBackPressed, onDestroy and the
	 * contact icon set it to false.
	 */
	public boolean active;
	// Our Adapter for the messages
	public ReceiptAdapter listAdapter;
	/**
	 * Handler on the main looper; cancelPendingTimers removes its messages, and the teardown paths
	 * post empty messages to it.
	 */
	public Handler timeoutHandler;
	public ArrayList<String> messageList;
	/**
	 * Replaced by a new dialog on each addButtonListener call; onCreate installs a first one so
	 * that uiHandler finds a dialog before any request is sent.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Added to the progress on every tick. With a maximum of 100 and one tick per 500 ms, the bar
	 * fills after 50 ticks, about 25 seconds, and that is the wait for a reply.
	 */
	public int progressStep = 2;
	/**
	 * Created by PaymentTask and null until then, so each send call in this class checks it first.
	 */
	public SocketClient client;
	public BackgroundTask paymentTask;
	/**
	 * connected and awaitingReply together make the next uiHandler tick press the send button;
	 * timedOut is set when a reply arrives and ends the progress loop; finished is set when the
	 * Rev3 stage is reset; sessionReady is set on each reply.
	 */
	public boolean connected = false,awaitingReply=false,sessionReady=false,timedOut=false,finished=false;
	public int createCount = 0;
	public ArrayAdapter spinnerAdapter;
	/**
	 * Both codes are overwritten by loadPreferences; ppCode ends every request string.
	 */
	public String adminCode = "2000", ppCode = "";
	public EditText monthsEdit;
	public Button btnOne,btnTwo,btnThree,btnFour,btnFive,btnSix,btnSeven,btnEight,btnNine,btnTen,btnEleven,btnTwelve;
	public ImageView toggleImage;
	/**
	 * Loaded from R.array.po. Indexes 8 to 11 are matched against replies and captions, 45 to 48
	 * start requests, and 49 and 50 are reply tags.
	 */
	public String[] labels;
	/**
	 * Counts timeouts in a row. A reply that stops the progress loop resets it to 0, and at 3 the
	 * timeout dialog is shown.
	 */
	public int retryCount=0;
	/**
	 * Gets one message per progress tick and one at each teardown. It advances the bar, and when a
	 * retry left connected and awaitingReply set, it closes the dialog and presses the send button
	 * so the caption moves one Rev stage. A caption of Rev3 is set back to Send and the flags are
	 * cleared, which ends the Rev cycle. Exceptions are swallowed.
	 */
	@SuppressLint("HandlerLeak")
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				progressDialog.incrementProgressBy(progressStep);
				if (connected && awaitingReply) {
					progressDialog.setProgress(0);
					progressDialog.dismiss();
					Button buttonx = (Button) findViewById(R.id.sendMessageButton);
					if (!buttonx.getText().equals("Send")) {
						buttonx.performClick();
						connected = false;
					}
				}
				Button button = (Button) findViewById(R.id.sendMessageButton);
				if (button.getText().equals("Rev3")) {
					button.setText("Send");
					connected=false;
					awaitingReply = false;
					timedOut = false;
					finished=true;
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Background task whose work is to create the SocketClient and start its reader; replies then
	 * come back through the listener, which turns them into receipt text and passes it to
	 * sendResult. The activity is held through a weak reference for onPostExecute.
	 */
	public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
		public WeakReference<Bpjs> ownerRef;
		public Bpjs owner = null;
		public PaymentTask(Bpjs activity) {
			ownerRef = new WeakReference<Bpjs>(activity);
		}

		/**
		 * Returns null, because the client is kept in the outer field. Does nothing when the task
		 * is cancelled or when active is true.
		 */
		@Override
		public SocketClient doInBackground(String input) {

			if (!isCancelled()) {
				if (!active) {
					client = new SocketClient(Bpjs.this, new SocketClient.ResponseListener() {
						// Parses one reply. Any reply longer than two characters after trimming
						// sets timedOut, which the progress thread reads as a reply having
						// arrived, so it stops waiting. Exceptions from short fields or
						// non-numeric amounts are caught at the end, so such a reply is dropped
						// with no output.
						@Override
						public void onResponse(String response) {
							try {
								sessionReady=true;
								String info= "", pay = "",footer="",periods="",vaNumber="",participants="";
								Spinner spinner = (Spinner) findViewById(R.id.bpjsspinner);
	
								if(response.trim().length()>2){
	
									connected = false;
									awaitingReply = false;
									timedOut = true;
								}
								// The first six characters of the reply select how it is parsed
								if(response.length()>6) {
									// The six-character tag is compared with labels[49] and
									// labels[50]; any other reply falls through to the
									// 00000/TYPEOF and 9999 checks below.
									String stx = response.substring(0, 6);
									if (stx.equalsIgnoreCase(labels[49])) {
										if (spinner.getSelectedItem().toString().equalsIgnoreCase("Bayar VA. Keluarga")) {
											// Long family replies are split twice: on ';' for the
											// message and footer fields, and on '|' for the
											// status, three amounts and a fixed-width record at
											// index 5.
											if(response.length()>150) {
												String[] tokens = response.split("[;]");
												info = tokens[1].replace("$", "");
												footer = tokens[2].replace("$", "");
												String[] infokes = response.split("[|]");
												// Status "00" in the second '|' field selects the
												// full receipt; any other status shows the first ';'
												// field with '$' removed.
												if (infokes[1].equalsIgnoreCase("00")) {
													// Whole amounts get grouping separators, so "150000"
													// becomes "150,000". Integer.parseInt throws on
													// non-digits or on values above 2147483647, and the
													// outer catch absorbs that.
													DecimalFormat formatter = new DecimalFormat("#,###,###");
													 vaNumber = infokes[0].replace("750112;", "");
													String payAmount = String.valueOf(formatter.format(Integer.parseInt(infokes[2])));
													String admFee = String.valueOf(formatter.format(Integer.parseInt(infokes[4])));
													String tagihan = String.valueOf(formatter.format(Integer.parseInt(infokes[3])));
													// Fixed offsets into record 5 are characters 0-3 for
													// the branch code, 4-33 for the branch name, 54-83
													// for the participant name, 84-85 for the month
													// count and 86-97 for the previous balance, with the
													// last two characters as the participant count. A
													// record shorter than 98 characters throws.
													String branchCode = infokes[5].substring(0, 4);
													String branchName = infokes[5].substring(4, 34);
													String participantName = infokes[5].substring(54, 84);
													periods = infokes[5].substring(84, 86);
													participants =infokes[5].substring(infokes[5].length()-2);
													String prevBalance = infokes[5].substring(86, 98);
	
													String TXT = "BPJS KESEHATAN\n";
													TXT += "KODE CABANG: " + branchCode + "\n";
													TXT += "NAMA CABANG: " + branchName.trim() + "\n";
													TXT += "NO VA      : " + vaNumber.trim() + "\n";
													TXT += "NAMA PESERTA: " + participantName.trim() + "\n";
													TXT += "JMLH PESERTA: " + participants.trim() + " orang\n";
													TXT += "JUMLAH BULAN: " + periods + "\n";
													TXT += "SISA SEBELUMNYA:Rp." + AmountFormatter.pad(prevBalance, 15) + "\n";
													TXT += "BIAYA ADMIN    :Rp." + AmountFormatter.pad(admFee, 15) + "\n";
													TXT += "JUMLAH TAGIHAN :Rp." + AmountFormatter.pad(payAmount, 15) + "\n";
													TXT += "TOTAL BAYAR    :Rp." + AmountFormatter.pad(tagihan, 15);
	
													// The third ';' field goes after the first "~!", and
													// sendResult shows it as the balance and stores it
													// in preferences.
													sendResult(TXT + "~!" + footer + "~!");
													if (saveCheckBox.isChecked()) {
														try {
	
															// Deleting by number before inserting keeps one
															// saved record per VA number when the same number is
															// paid again.
															dbHelper.deleteRecordByIdpel(vaNumber.trim());
															dbHelper.insertRecord(participantName.trim(), vaNumber.trim(), "6");
	
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												} else {
													tokens = response.split("[;]");
													info = tokens[0].replace("$", "");
													sendResult(info);
												}
											}else {
												// Short replies produce output only when the second
												// ';' field is "9999", which maps to the
												// insufficient-balance message; any other short
												// reply shows nothing.
												String[] tokens = response.split("[;]");
												info = tokens[1].replace("$", "");
												if(info.equals("9999")){
													sendResult("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
												}
											}
										} else {
											// For the other spinner option, the text before the
											// first '%' is split on '|' and the fields from index
											// 5 on become receipt lines, so "a|b|c|d|e|f|g" gives
											// "\nf\ng".
											String[] outputs = response.split("[;]");
											info = outputs[1].replace("$", "");
											footer = outputs[2].replace("$", "");
											String[] informasi = info.split("[%]")[0].split("[|]");
											for (int i = 0; i < informasi.length; i++) {
												if (i > 4) pay += "\n" + informasi[i].trim();
											}
	
											String newpay = pay.replace("|", "\n");
											sendResult(newpay + "~!" + footer + "~!");
										}
									} else if (stx.equalsIgnoreCase(labels[50])) {
										// labels[50] replies are handled only when longer than 150
										// characters; shorter ones produce no output.
										if (response.length() > 150) {
											if (spinner.getSelectedItem().toString().equalsIgnoreCase("Bayar VA. Keluarga")) {
	
												String[] tokens = response.split("[;]");
												info = tokens[1].replace("$", "");
	
	
												// Laid out like the labels[49] family reply, except
												// that field 6 carries the footer, field 7 starts
												// with a status code and record 5 uses other
												// offsets.
												String[] infoCetak = response.split("[|]");
	
												if (infoCetak[1].equalsIgnoreCase("00")) {
													DecimalFormat formatter = new DecimalFormat("#,###,###");
													vaNumber = infoCetak[0].replace("750122;", "");
													String payAmount = String.valueOf(formatter.format(Integer.parseInt(infoCetak[2])));
													String tagihan = String.valueOf(formatter.format(Integer.parseInt(infoCetak[3])));
													String admFee = String.valueOf(formatter.format(Integer.parseInt(infoCetak[4])));
													footer = infoCetak[6];
													String details = infoCetak[5];
	
													// Record 5 offsets here are 0-31 for the reference
													// number, 32-50 for the print date, 71-100 for the
													// participant name, 101-112 for the previous balance
													// and 113-114 for the month count, with the last two
													// characters as the participant count. A status that
													// begins with "@CU" adds the reprint line.
													String status = infoCetak[7].substring(0, 3);
													String refNo = infoCetak[5].substring(0, 32);
													String tgl_cetak = infoCetak[5].substring(32, 51);
													String kode_cabang = infoCetak[5].substring(51, 71);
													String nama_peserta = infoCetak[5].substring(71, 101);
													String prevBalance = infoCetak[5].substring(101, 113);
													periods = infoCetak[5].substring(113, 115);
													participants =infoCetak[5].substring(infoCetak[5].length()-2);
													String TXT = "PEMBAYARAN BPJS KESEHATAN\n";
													TXT += "NO REFF : " + refNo.trim() + "\n";
													TXT += "TANGGAL : " + tgl_cetak.trim() + "\n";
													TXT += "NO VA   : " + vaNumber.trim() + "\n";
													TXT += "NAMA PESERTA: " + nama_peserta.trim() + "\n";
													TXT += "JMLH PESERTA: " + participants.trim() + " orang\n";
													TXT += "JUMLAH BULAN: " + periods + "\n";
													TXT += "SISA SEBELUMNY:Rp." + AmountFormatter.pad(prevBalance, 12) + "\n";
													TXT += "BIAYA ADMIN   :Rp." + AmountFormatter.pad(admFee, 12) + "\n";
													TXT += "JUMLAH TAGIHAN:Rp." + AmountFormatter.pad(payAmount, 12) + "\n";
													TXT += "TOTAL BAYAR   :Rp." + AmountFormatter.pad(tagihan, 12) + "\n";
													TXT += footer + "\n";
													TXT += "5UK5E5\n";
	
	
													if (status.equalsIgnoreCase("@CU")) TXT += "(CETAK ULANG).";
	
													// No "~!" is added here, so sendResult leaves the
													// balance view and the stored balance unchanged for
													// this receipt.
													sendResult(TXT);
	
												} else if(response.split("[;]")[1].replace("$", "").equals("9999")){
													sendResult("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
												}
											} else {
												String[] outputs = response.split("[;]");
												info = outputs[1].replace("$", "");
												footer = outputs[2].replace("$", "");
												// The two characters after the first '@' are the
												// reprint flag. A reply without '@' throws here and
												// the outer catch drops it.
												String reqAck = response.split("[@]")[1].substring(0,2);
	
												String[] infokes = info.split("[%]")[0].split("[|]");
												for (int i = 0; i < infokes.length; i++) {
													if (i > 4) pay += "\n" + infokes[i].trim();
												}
												String newpay = pay.replace("|", "\n");
												newpay+="5UK5E5\n";
												if(reqAck.equalsIgnoreCase("CU")) newpay+="(CETAK ULANG).";
	
												sendResult(newpay + "~!" + footer + "~!");
											}
										}
									} else if (response.substring(0, 5).equalsIgnoreCase("00000") || stx.equalsIgnoreCase("TYPEOF")) {
										String[] infokes = response.split("[;]");
										response = infokes[1].replace("%", "");
										sendResult(response);
										try {
											if(response.trim().length()>=5) {
												String nomorKWH = response.trim();
												String keterangan = "X";
												dbHelper.deleteInboxByIdpel(nomorKWH.trim());
												dbHelper.insertInbox(DateFormat.getDateTimeInstance().format(new Date()).trim(), nomorKWH.trim(), keterangan);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else if(response.toUpperCase().indexOf("9999")>0){
										String[] infokes = response.split("[;]");
										response = infokes[1].replace("$", "");
										if(response.equals("9999")){
											sendResult("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
	
					client.startReader();
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient result) {
			super.onPostExecute(result);
			final Bpjs owner = ownerRef.get();
			if (owner != null && !owner.isFinishing()) {
				Bpjs.this.isFinishing();
			}
		}

		@Override
		public void onError(Exception e) {

		}

		/**
		 * Delivers one parsed reply, given as "text" or as "text~!balance~!". Closing the dialog
		 * and clearing connected come first so that the progress loop and uiHandler stop treating
		 * the request as pending. The view work is posted with runOnUiThread because the reply
		 * listener calls this method.
		 */
		public void sendResult(String... strings) {
			try {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				connected=false;
				// "[~!]" is a character class, so the text is split on '~' and on '!' separately.
				// "A~!B~!" gives ["A", "", "B", "", ""], which is why the footer or balance part is
				// read at tokens[2]; the limit -1 keeps it when it is empty.
				String[] tokens = strings[0].split("[~!]", -1);
				String tx = tokens[0];
				// The length check uses only tokens[0], so when the text part is under 12
				// characters nothing is shown, and any balance part is dropped with it.
				if (tx.length() < 12) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messageList.add(tx);
						listAdapter.notifyDataSetChanged();
						String oldlabel = strings[0];
						// A reply containing labels[8] past position 0 moves the caption to
						// labels[9], so the next press opens the confirm dialog; any other reply
						// returns the caption to labels[11].
						int index = oldlabel.indexOf(labels[8]);
						Button button = (Button) findViewById(R.id.sendMessageButton);
						if (index > 0) {
							button.setText(labels[9]);
						} else {
							button.setText(labels[11]);
						}
						// A reply containing labels[10] past position 0 is treated as a final
						// receipt: the form resets, the receipt prints when
						// PrinterConfig.autoPrint is "ya", and the save dialog offers an image
						// copy.
						int resIndex = oldlabel.indexOf(labels[10]);
						if (resIndex > 0) {
							button = (Button) findViewById(R.id.sendMessageButton);
							button.setText(labels[11]);
							EditText tv = (EditText) findViewById(R.id.messageEditText);
							tv.setText("");
							tv.setHint("nomor BPJS");
							if (PrinterConfig.autoPrint.equals("ya")) {
								printReceiptText(strings[0]);
							}
							// Characters 9 to 20 of the receipt text, twelve in all, are passed to
							// the save dialog as the id.
							String idPel = tokens[0].substring(9, 21);
							showSaveDialog(tx, idPel, findViewById(R.id.msgListView).getRootView());
						}
						// When a balance part is present, tokens[2] updates the view if it is not
						// blank, and the view text is stored under "sld" in either case so that
						// loadPreferences shows it next time.
						if (strings[0].indexOf("~!") > 0) {
							String balanceAmount = tokens[2];
							if(balanceAmount.trim().length()>0) {
								balanceView.setText("Rp." + balanceAmount);
							}
							SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							editor.remove("sld");
							editor.putString("sld", balanceView.getText().toString());
							editor.commit();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Removes queued messages and callbacks on timeoutHandler whose token is the current client;
	 * when client is null, Android removes all of them.
	 */
	public void cancelPendingTimers() {
		timeoutHandler.removeCallbacksAndMessages(client);
	}

	/**
	 * Starts the wait for a reply. It shows a fresh progress dialog from 0 to 100 and starts a
	 * thread that posts one tick every 500 ms to uiHandler, which adds progressStep. The send
	 * button and the confirm dialog call it right after sending a request.
	 */
	public void addButtonListener(View view) {

		progressDialog = new ProgressDialog(view.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Kirim req ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);

		// Advances the progress every 500 ms; when it fills up without a reply, the task is restarted
		// and a pending reversal is resent, giving up with a timeout dialog after three attempts
		new Thread(new Runnable() {
			public void run() {

				try {
					while (progressDialog.getProgress() < progressDialog.getMax()) {

						Thread.sleep(500);
						uiHandler.sendMessage(uiHandler.obtainMessage());
						// timedOut is set by the reply listener. Resetting the progress to 0
						// before the break keeps the retry block below from running.
						if(timedOut){
							Thread.interrupted();
							Thread.currentThread().isInterrupted();
							retryCount=0;
							progressDialog.dismiss();
							progressDialog.setProgress(0);
							break;
						}
					}
					Thread.interrupted();
					Thread.currentThread().isInterrupted();

					// Both handlers get one more message once the wait ends, whether or not a
					// reply arrived.
					uiHandler.sendEmptyMessage(0);

					timeoutHandler.sendEmptyMessage(0);
					// Progress of 99 or more means the bar filled with no reply. The count goes up
					// and the task starts again, and unless finished is set, connected and
					// awaitingReply are set so that the next uiHandler tick presses the send
					// button.
					if (progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						retryCount+=1;
						Thread.interrupted();
						Thread.currentThread().isInterrupted();
						cancelPendingTimers();
						paymentTask = new PaymentTask(Bpjs.this);
						paymentTask.execute2();
						if(finished){
							uiHandler.sendEmptyMessage(0);

						}else{
							connected = true;
							awaitingReply = true;
						}
						timedOut = false;
						
						Button buttonx = (Button) findViewById(R.id.sendMessageButton);

						EditText messageEdit = (EditText) findViewById(R.id.messageEditText);
						// A caption of Rev1 or Rev2 resends the current number and months with the
						// labels[47] or labels[48] prefix; Rev3 only sends a tick to uiHandler,
						// which sets the caption back to Send.
						if (buttonx.getText().equals("Rev1")) {
							String request = ":  " + labels[47]
									+ messageEdit.getText().toString() + "#"
									+ monthsEdit.getText().toString() + "#"
									+ ppCode;
							awaitingReply = true;
							if (client != null) {
								client.send(request);
							}
						} else if (buttonx.getText().equals("Rev2")) {
							String request = ":  " + labels[48]
									+ messageEdit.getText().toString() + "#"
									+ monthsEdit.getText().toString() + "#"
									+ ppCode;
							awaitingReply = true;
							if (client != null) {
								client.send(request);
							}
						} else if (buttonx.getText().equals("Rev3")) {
							uiHandler.sendEmptyMessage(0);
						}

						// At 3 or more timeouts in a row, the timeout dialog is shown on the main
						// thread and this thread ends.
						if (retryCount>=3) {
							runOnUiThread(new Runnable() {
								public void run() {
									showTimeoutDialog();
								}
							});

							return;
						}
					}

				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * Alert with a single OK button, posted to the main thread by the progress thread after
	 * repeated timeouts.
	 */
	public final void showTimeoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Bpjs.this);
		builder.setTitle("Perhatian");
		builder.setMessage("TRANSAKSI TIMEOUT,SILAHKAN DICOBA KEMBALI");

		builder.setIcon(R.drawable.warning);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	public final void showConfirmDialog(String pel, View view, String kodepp, String selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Bpjs.this);
		builder.setTitle("Konfirmasi Pembayaran.");

		builder.setMessage("Nomor BPJS: " + pel + "\n");

		builder.setIcon(R.drawable.konfirm);
		builder.setPositiveButton("Bayar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String request = "";
				if (selected.equalsIgnoreCase("Bayar VA. Keluarga")) {
					request = ":  " + labels[46]
							+ messageEdit.getText().toString() + "#"
							+ monthsEdit.getText().toString() + "#"
							+ kodepp;
				} else {
					request = ":  " + labels[46]
							+ messageEdit.getText().toString() + "#"
							+ monthsEdit.getText().toString() + "#"
							+ kodepp + "@DENDA@";
				}

				if (client != null) {
					client.send(request);
					timedOut = false;
					addButtonListener(view);
				}
			}
		});
		builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});

	}

	public final void showSaveDialog(final String replyCode, final String vaNo, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Bpjs.this);
		builder.setTitle("Konfirmasi Struk...");

		builder.setMessage("Simpan Struk to file..?");

		builder.setIcon(R.drawable.konfirm);
		builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String fileName = "TMMFOLDER/" + vaNo + "_" + System.currentTimeMillis() + ".jpeg";
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
					if (client.isStorageAvailable()) {
						fileName = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
					} else {
						fileName = Environment.getDataDirectory().getPath() + "/" + fileName;
					}
				} else {
					fileName = getApplicationContext().getExternalFilesDir(null) + "/" + fileName;
				}
				StringBuilder sb = new StringBuilder();
				sb.append("STRUK PEMBAYARAN BPJS KESEHATAN\n\n");
				sb.append(replyCode);

				// The adapter renders the heading plus the receipt text into an image, using the
				// tmpstr drawable.
				listAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, sb.toString());

			}
		});
		builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Reads the "kodepp" preferences, where each missing key comes back as the string "kodepp". It
	 * needs messageEdit and balanceView assigned first, so onCreate calls it after finding them.
	 * The "kontakn" extra prefills the number, and the balance view is made non-focusable so it
	 * only displays.
	 */
	public final void loadPreferences() {
		SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
		ppCode = pref.getString("pp", "kodepp");
		String balance = pref.getString("sld", "kodepp");
		adminCode = pref.getString("admin", "kodepp");
		Intent intent = getIntent();
		String custNo = intent.getStringExtra("kontakn");
		messageEdit.setText(custNo);
		balanceView.setText(balance);

		balanceView.setFocusable(false);
		balanceView.setFocusableInTouchMode(false);
	}

	/**
	 * Sends the ap2 logo as an encoded bitmap first, then one packet holding five formatted parts
	 * in order: start mark, heading, the given text, a blank line, and the date with the "ppname"
	 * preference. A missing logo is logged and printing goes on. The printer is closed after each
	 * receipt.
	 */
	public final void printReceiptText(final String text) {
		try {
			Bitmap icon = BitmapFactory.decodeResource(getResources(),
					R.drawable.ap2);
			if (icon != null) {
				byte[] buffer = BitmapEncoder.encode(icon);
				sendBytesToPrinter(buffer);
			} else {
				Log.e("Print Photo error", "the file isn't exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}

		SharedPreferences prfs = getSharedPreferences("kodepp", MODE_PRIVATE);
		String loket = prfs.getString("ppname", "kodepp");

		long yourmilliseconds = System.currentTimeMillis();
		String date = DateFormatter.format(yourmilliseconds, "dd-MM-yy / HH:mm");
		String info = date + " loket:" + loket + "\n\n";

		// All five parts are formatted with PrinterConfig.printerName and the same arguments,
		// except the third: 1|0x30 for the mark, the heading and the blank line, and 0|0x30 for
		// the body and the date line.
		byte[] startMark = ReceiptFormatter.format("S", (byte) 0, (byte) (1 | 0x30), (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] dept = ReceiptFormatter.format("STRUK PEMBAYARAN BPJS KESEHATAN\n\n", (byte) 0, (byte) (1 | 0x30), (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] msgx = ReceiptFormatter.format(text, (byte) 0, (byte) (0 | 0x30), (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] admSign = ReceiptFormatter.format("\n", (byte) 0, (byte) (1 | 0x30), (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] loc = ReceiptFormatter.format(info, (byte) 0, (byte) (0 | 0x30), (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

		// Each arraycopy offset is the sum of the lengths of the parts before it. With lengths 3,
		// 5, 10, 2 and 4, the parts start at 0, 3, 8, 18 and 20 in a 24-byte array.
		byte[] data = new byte[startMark.length + dept.length + msgx.length + admSign.length + loc.length];

		System.arraycopy(startMark, 0, data, 0, startMark.length);
		System.arraycopy(dept, 0, data, startMark.length, dept.length);
		System.arraycopy(msgx, 0, data, dept.length + startMark.length, msgx.length);
		System.arraycopy(admSign, 0, data, msgx.length + dept.length + startMark.length, admSign.length);
		System.arraycopy(loc, 0, data, admSign.length + msgx.length + dept.length + startMark.length, loc.length);

		// PacketBuilder wraps the joined parts into one packet, which is written in a single call.
		byte[] bytes = PacketBuilder.build((byte) 0x44, data, 0, data.length);

		sendBytesToPrinter(bytes);
		closeDevice();
	}

	public final void closeDevice() {
		try {
			PrinterConfig.printer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the highlight from all twelve month buttons so that only the button just touched
	 * keeps the border.
	 */
	public final void resetButtonColors() {
		btnOne.setBackgroundResource(R.drawable.normal_btn_);
		btnTwo.setBackgroundResource(R.drawable.normal_btn_);
		btnThree.setBackgroundResource(R.drawable.normal_btn_);
		btnFour.setBackgroundResource(R.drawable.normal_btn_);
		btnFive.setBackgroundResource(R.drawable.normal_btn_);
		btnSix.setBackgroundResource(R.drawable.normal_btn_);
		btnSeven.setBackgroundResource(R.drawable.normal_btn_);
		btnEight.setBackgroundResource(R.drawable.normal_btn_);
		btnNine.setBackgroundResource(R.drawable.normal_btn_);
		btnTen.setBackgroundResource(R.drawable.normal_btn_);
		btnEleven.setBackgroundResource(R.drawable.normal_btn_);
		btnTwelve.setBackgroundResource(R.drawable.normal_btn_);
		btnOne.setTextColor(Color.rgb(0, 0, 0));
		btnTwo.setTextColor(Color.rgb(0, 0, 0));
		btnThree.setTextColor(Color.rgb(0, 0, 0));
		btnFour.setTextColor(Color.rgb(0, 0, 0));
		btnFive.setTextColor(Color.rgb(0, 0, 0));
		btnSix.setTextColor(Color.rgb(0, 0, 0));
		btnSeven.setTextColor(Color.rgb(0, 0, 0));
		btnEight.setTextColor(Color.rgb(0, 0, 0));
		btnNine.setTextColor(Color.rgb(0, 0, 0));
		btnTen.setTextColor(Color.rgb(0, 0, 0));
		btnEleven.setTextColor(Color.rgb(0, 0, 0));
		btnTwelve.setTextColor(Color.rgb(0, 0, 0));
	}

	/**
	 * A PrinterException is logged and not rethrown, so printReceiptText still reaches
	 * closeDevice.
	 */
	public final void sendBytesToPrinter(byte[] bytes) {
		try {
			PrinterConfig.printer.write(bytes);
		} catch (PrinterException ex) {
			ex.printStackTrace();
		}
	}

	public final void showToast(String msg) {
		try {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Tears the session down: cancels the task, sends "1" before disconnecting, and removes the
	 * "kontakn" extra so the number is not prefilled again. dbHelper is closed last, after the
	 * handlers get their final messages.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isFinishing();
		if (paymentTask != null) {
			paymentTask.cancel();
		}
		active = false;

		uiHandler.sendEmptyMessage(0);
		timeoutHandler.sendEmptyMessage(0);
		getIntent().removeExtra("kontakn");
		if (client != null) {
			client.send("1");
			client.disconnect();
		}
		cancelPendingTimers();
		dbHelper.close();
	}

	/**
	 * Routes the send button id to sendTextMessage, which clears the number field when it is not
	 * empty.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.sendMessageButton) {
			sendTextMessage(view);
		}

	}

	public void sendTextMessage(View view) {

		if (!messageEdit.getEditableText().toString().equalsIgnoreCase("")) {

			messageEdit.setText("");
		}
	}

	/**
	 * Setup order: the views and labels come first, then loadPreferences (which needs the fields),
	 * then the handler, the list adapter, the placeholder dialog, the spinner and the task that
	 * opens the client, and the listeners last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the Content View
		setContentView(R.layout.bpjs2);
		// Lifts the StrictMode thread policy for this thread so that main-thread work, such as
		// client.send in the click handlers, is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		TextView tv = (TextView) findViewById(R.id.stprint);
		tv.setText(PrinterConfig.printerName);
		messageEdit = (EditText) findViewById(R.id.messageEditText);
		dbHelper = new RecordDatabase(this, "RECORDDB.sqlite", null, 1);
		saveCheckBox = (CheckBox) findViewById(R.id.check1);
		messageList = new ArrayList<String>();
		options = new ArrayList<String>();
		balanceView = (TextView) findViewById(R.id.saldox);
		monthsEdit = (EditText) findViewById(R.id.jmlbln);
		messageEdit.setHint("nomor BPJS");
		labels = getResources().getStringArray(R.array.po);
		loadPreferences();
		timeoutHandler = new Handler();

		msgListView = (ListView) findViewById(R.id.msgListView);
		listAdapter = new ReceiptAdapter(this, messageList);
		msgListView.setAdapter(listAdapter);
		// Placeholder dialog with a maximum of 100, so uiHandler has a dialog before the first
		// send; addButtonListener replaces it.
		progressDialog = new ProgressDialog(getApplicationContext());

		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		options.add("Bayar VA. Keluarga");
		options.add("Bayar Tagihan Denda");
		Spinner spinner = (Spinner) findViewById(R.id.bpjsspinner);
		// Create ArrayAdapter using the spinner list.
		spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.bpjs_arrays2,
				R.layout.spinner);
		// Specify layout to be used when list of choices appears.
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Put our spinnerAdapter in our spinner.
		spinner.setAdapter(spinnerAdapter);

		if (client != null) client.disconnect();
		if (createCount <= 0) {
			createCount += 1;
			paymentTask = new PaymentTask(this);
			paymentTask.execute2();
		}

		ImageView callPhone = (ImageView) findViewById(R.id.imgkontak);
		// The contact icon opens RecordListActivity, tears the session down the same way as
		// onBackPressed, stores 3 under "pos" and finishes this screen.
		callPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Intent intent = new Intent(getApplicationContext(), RecordListActivity.class);
				startActivity(intent);
				if (paymentTask != null) {
					paymentTask.cancel();
				}
				active = false;
				uiHandler.sendEmptyMessage(0);
				timeoutHandler.sendEmptyMessage(0);
				if (client != null) {
					client.send("1");
					client.disconnect();
				}
				cancelPendingTimers();
				SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("pos");
				editor.putInt("pos", 3);
				editor.commit();
				finish();
			}
		});
		btnOne = (Button) findViewById(R.id.btn1);
		btnTwo = (Button) findViewById(R.id.btn2);
		btnThree = (Button) findViewById(R.id.btn3);
		btnFour = (Button) findViewById(R.id.btn4);
		btnFive = (Button) findViewById(R.id.btn5);
		btnSix = (Button) findViewById(R.id.btn6);
		btnSeven = (Button) findViewById(R.id.btn7);
		btnEight = (Button) findViewById(R.id.btn8);
		btnNine = (Button) findViewById(R.id.btn9);
		btnTen = (Button) findViewById(R.id.btn10);
		btnEleven = (Button) findViewById(R.id.btn11);
		btnTwelve = (Button) findViewById(R.id.btn12);
		toggleImage = (ImageView) findViewById(R.id.imgcol);
		// All twelve month buttons follow one pattern. Touch down clears all highlights and draws
		// a border on the touched button, and touch up fills it. Returning false lets the click
		// listener run, which writes the month count (1 here) into monthsEdit.
		btnOne.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnOne.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnOne.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnOne.setBackgroundColor(Color.rgb(38, 25, 107));
					btnOne.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("1");

			}
		});
		btnTwo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnTwo.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnTwo.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnTwo.setBackgroundColor(Color.rgb(38, 25, 107));
					btnTwo.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("2");

			}
		});
		btnThree.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnThree.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnThree.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnThree.setBackgroundColor(Color.rgb(38, 25, 107));
					btnThree.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("3");

			}
		});
		btnFour.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnFour.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnFour.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnFour.setBackgroundColor(Color.rgb(38, 25, 107));
					btnFour.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("4");

			}
		});
		btnFive.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnFive.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnFive.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnFive.setBackgroundColor(Color.rgb(38, 25, 107));
					btnFive.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("5");

			}
		});
		btnSix.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnSix.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnSix.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnSix.setBackgroundColor(Color.rgb(38, 25, 107));
					btnSix.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnSix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("6");

			}
		});
		btnSeven.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnSeven.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnSeven.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnSeven.setBackgroundColor(Color.rgb(38, 25, 107));
					btnSeven.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnSeven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("7");

			}
		});
		btnEight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnEight.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnEight.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnEight.setBackgroundColor(Color.rgb(38, 25, 107));
					btnEight.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnEight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("8");

			}
		});
		btnNine.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnNine.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnNine.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnNine.setBackgroundColor(Color.rgb(38, 25, 107));
					btnNine.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnNine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("9");

			}
		});
		btnTen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnTen.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnTen.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnTen.setBackgroundColor(Color.rgb(38, 25, 107));
					btnTen.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnTen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("10");

			}
		});
		btnEleven.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnEleven.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnEleven.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnEleven.setBackgroundColor(Color.rgb(38, 25, 107));
					btnEleven.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnEleven.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("11");

			}
		});
		btnTwelve.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					resetButtonColors();
					btnTwelve.setBackgroundResource(R.drawable.landing_btn_login_border);
					btnTwelve.setTextColor(Color.rgb(38, 25, 107));


				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					btnTwelve.setBackgroundColor(Color.rgb(38, 25, 107));
					btnTwelve.setTextColor(Color.rgb(255, 255, 255));

				}
				return false;
			}
		});
		btnTwelve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				monthsEdit.setText("12");

			}
		});
		// Collapses all twelve month buttons when the first one is shown and expands them
		// otherwise, swapping the arrow image to match.
		toggleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (btnOne.isShown()) {
					btnOne.setVisibility(View.GONE);
					btnTwo.setVisibility(View.GONE);
					btnThree.setVisibility(View.GONE);
					btnFour.setVisibility(View.GONE);
					btnFive.setVisibility(View.GONE);
					btnSix.setVisibility(View.GONE);
					btnSeven.setVisibility(View.GONE);
					btnEight.setVisibility(View.GONE);
					btnNine.setVisibility(View.GONE);
					btnTen.setVisibility(View.GONE);
					btnEleven.setVisibility(View.GONE);
					btnTwelve.setVisibility(View.GONE);
					toggleImage.setImageResource(R.drawable.adown);
				} else {
					btnOne.setVisibility(View.VISIBLE);
					btnTwo.setVisibility(View.VISIBLE);
					btnThree.setVisibility(View.VISIBLE);
					btnFour.setVisibility(View.VISIBLE);
					btnFive.setVisibility(View.VISIBLE);
					btnSix.setVisibility(View.VISIBLE);
					btnSeven.setVisibility(View.VISIBLE);
					btnEight.setVisibility(View.VISIBLE);
					btnNine.setVisibility(View.VISIBLE);
					btnTen.setVisibility(View.VISIBLE);
					btnEleven.setVisibility(View.VISIBLE);
					btnTwelve.setVisibility(View.VISIBLE);
					toggleImage.setImageResource(R.drawable.aup);

				}

			}
		});

		final Button sendButton = (Button) findViewById(R.id.sendMessageButton);
		// Without a client, a press only refreshes the list. With one, the number needs at least
		// 11 characters and the months field a value; otherwise a toast is shown.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (client != null) {
					if (messageEdit.length() >= 11 && monthsEdit.length() > 0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						// Caption labels[11] sends the first request with labels[45]; the family
						// option ends it in "@V114" and the other option in "@DENDA@". Setting
						// awaitingReply to false keeps uiHandler from pressing the button during
						// this wait.
						if (sendButton.getText().equals(labels[11])) {
							String selected = spinner.getSelectedItem().toString();
							String request = "";
							if (spinner.getSelectedItem().toString().equalsIgnoreCase("Bayar VA. Keluarga")) {
								request = ":  " + labels[45]
										+ messageEdit.getText().toString() + "#"
										+ monthsEdit.getText().toString() + "#"
										+ ppCode + "@V114";
							} else {
								request = ":  " + labels[45]
										+ messageEdit.getText().toString() + "#"
										+ monthsEdit.getText().toString() + "#"
										+ ppCode + "@DENDA@";
							}
							awaitingReply = false;
							client.send(request);
							timedOut = false;
							addButtonListener(view);
						}

						// Caption labels[9] opens the confirm dialog, and the payment request is
						// sent from there.
						if (sendButton.getText().equals(labels[9])) {
							showConfirmDialog(messageEdit.getText().toString().trim(), view, ppCode, spinner.getSelectedItem().toString().trim());
						}

					} else {
						showToast("Nomor VA BPJS salah! dan Jumlah bulan bayar tidak boleh null");
					}

					// The caption steps on every press while a client exists, even after the
					// toast: labels[9] to Rev1, Rev1 to Rev2, Rev2 to Rev3, and Rev3 to
					// labels[11]. For example, pressing at labels[9] shows the confirm dialog and
					// sets Rev1 at once, so a retry after a timeout resends with labels[47].
					if (sendButton.getText().equals(labels[9])) {
						sendButton.setText("Rev1");
					} else if (sendButton.getText().equals("Rev1")) {
						sendButton.setText("Rev2");
					} else if (sendButton.getText().equals("Rev2")) {
						sendButton.setText("Rev3");
					} else if (sendButton.getText().equals("Rev3")) {
						sendButton.setText(labels[11]);
					}
				}
				listAdapter.notifyDataSetChanged();
			}
		});

		messageEdit.addTextChangedListener(new TextWatcher() {
			// Shortening the number below 11 characters drops any confirm or Rev stage back to the
			// caption Send.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (messageEdit.length() < 11) {
					if (sendButton.getText().equals(labels[9]) || sendButton.getText().equals("Rev1") || sendButton.getText().equals("Rev2") || sendButton.getText().equals("Rev3")) {

						Button button = (Button) findViewById(R.id.sendMessageButton);
						button.setText("Send");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}


	/**
	 * Same teardown as onBackPressed, except that nothing is sent before disconnecting.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isFinishing();
		if (paymentTask != null) {
			paymentTask.cancel();
		}
		active = false;
		uiHandler.sendEmptyMessage(0);
		timeoutHandler.sendEmptyMessage(0);
		if (client != null) client.disconnect();

		cancelPendingTimers();
		dbHelper.close();
	}
}

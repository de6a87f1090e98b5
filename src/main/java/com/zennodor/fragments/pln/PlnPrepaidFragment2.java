/*
 * Runs a screen for buying prepaid meter tokens over a socket connection: the user enters an 11-
 * or 12-digit meter number, sends an inquiry, picks a denomination, confirms a purchase, and can
 * then reprint, save or print the receipt. Requests are built from entries of the string array
 * labels plus ppCode. Every reply is parsed in MeterTask's response listener, which passes display
 * text through publishMessage to the list and changes the send button's label. That label is the
 * shared state: it moves between the check label, the purchase label, Adv1 to Adv4, "Send" and
 * "Cetak Ulang", and each click acts on it. After a send, addButtonListener runs a progress loop
 * whose timeout reconnects and sends an advice request; the fourth timeout in a row shows a
 * failure dialog.
 */
package com.zennodor.fragments.pln;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;
import com.zennodor.fragments.RecordListActivity;
import com.zennodor.fragments.ScannerActivity;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.core.util.AmountFormatter;
import app.db.inbox.InboxDbHelper;
import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlnPrepaidFragment2 extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Current MeterTask; it is replaced on each timeout and cancelled on stop, on back and when
	 * leaving for another screen.
	 */
	private BackgroundTask pollTask;
	
	private  EditText meterInput;
	/**
	 * When checked, each inquiry reply stores the customer's name and meter number in recordDb.
	 */
	private CheckBox saveDbCheck;
	/**
	 * When checked, the send button reads "Cetak Ulang", so the next click sends a reprint
	 * request.
	 */
	private CheckBox reprintCheck;
	private ArrayList<BluetoothDevice> devices=new ArrayList<BluetoothDevice>();
	/**
	 * Static, so one helper is shared by all instances; each onCreate replaces it with a new
	 * helper on "RECORDDB.sqlite".
	 */
	private static InboxDbHelper recordDb;
	private ListView messageListView;
	/**
	 * Display texts from replies: publishMessage appends parsed texts, and "rto." is appended for
	 * each unmatched reply.
	 */
	private ArrayList<String> messageItems;
	private ReceiptAdapter messageAdapter;
	/**
	 * Each MeterTask.doInBackground run disconnects this client and replaces it, so code must read
	 * the field again after a reconnect.
	 */
	private SocketClient client; 
	private ProgressDialog progressDialog=null;
	/**
	 * Percent added per pollingHandler tick. With a tick every 500 ms and a maximum of 100, a
	 * reply has about 50 ticks, roughly 25 seconds, before the timeout branch runs.
	 */
	private int progressStep=2;
	/**
	 * When sending and awaitingReply are both true, an advice is waiting to be resent, and
	 * pollingHandler clicks the send button again.
	 */
	private boolean sending=false;
	private boolean awaitingReply=false;
	private boolean responded=false;
	/**
	 * Every reply sets this so the progress loop stops. It is cleared before each new request,
	 * because a leftover true value would end the next loop on its first tick.
	 */
	private boolean cancelRequested=false;
	/**
	 * Set once the advice stages reach Adv4; while it is set, a timeout no longer sets sending and
	 * awaitingReply.
	 */
	private boolean resetDone=false;
	/**
	 * doInBackground builds a client only while this is false.
	 */
	private boolean polling;
	/**
	 * Meter number from the last purchase reply; it is passed as the transaction id to the
	 * save-receipt dialog.
	 */
	private String lastPlnId="";
	/**
	 * Instance counter, so the MeterTask in onCreate starts once per activity instance.
	 */
	private int initCount;
	/**
	 * Strings from the R.array.po resource. Indices 6, 7, 10, 11 and 19 to 27 are used as reply
	 * prefixes, request pieces and button labels.
	 */
	private String[] labels;
	/**
	 * Admin fee as text, replaced from preferences. Purchase and advice requests parse it as a
	 * Double, reprint requests as an int.
	 */
	private String adminFee="2000";
	/**
	 * Value of the preference "pp", placed after labels[23] in every purchase, advice, inquiry and
	 * reprint request.
	 */
	private String ppCode="";
	/**
	 * Timeouts since the last reply or cancel; the fourth one shows the failure dialog.
	 */
	private int retryCount=0;
	/**
	 * Meter number from the last inquiry. It is shown in the purchase confirmation, used by
	 * reprint when set, and cleared after a receipt.
	 */
	private String lastMeterNo="";
	private String[] denomLabels=new String[10];
	/**
	 * Last request text built by the click handler or by an advice step.
	 */
	private String pendingMessage="";
	/**
	 * Chosen denomination as bare digits, for example "20000"; "0" means nothing is chosen, and
	 * resetDenomButtons restores it.
	 */
	private String selectedNominal="0";
	private TextView balanceView;
	private Animation slideUpAnim;
	private Animation slideDownAnim;
	private Handler pollHandler;
	/**
	 * Spinner items: nine fixed denominations at positions 0 to 8, then up to two unsold amounts
	 * from the last inquiry.
	 */
	private ArrayList<String> denomItems;
	private ArrayAdapter<String> denomAdapter;
	private Button nominal20Button;
	private Button nominal50Button;
	private Button nominal100Button;
	private Button nominal200Button;
	private Button nominal500Button;
	private Button nominal1000Button;
	private Button nominal2000Button;
	private Button nominal5000Button;
	private Button nominal10000Button;
	private ImageView expandIcon;

	
	/**
	 * Shows the progress dialog and starts a thread that waits for the reply to the request just
	 * sent. Callers send first and then call this. The loop ends on a reply, through
	 * cancelRequested, or when the progress reaches its maximum, which counts as a timeout. A
	 * timeout reconnects through a new MeterTask run on this same thread and sends the advice for
	 * the current button stage. pollingHandler then clicks the button to move it to the next
	 * stage.
	 */
	public void addButtonListener(final View v)  
	{
		
		// Each call builds a new dialog on the view's context, replacing the one made in onCreate.
		progressDialog = new ProgressDialog(v.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Kirim req ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);

		// Advances the progress until a reply arrives; on timeout the request is retried as an advice
		new Thread(new Runnable() {
			public void run() {
				try {
					while (progressDialog.getProgress() < progressDialog.getMax()) {
						Thread.sleep(500);
						pollingHandler.sendMessage(pollingHandler.obtainMessage());
						// A reply sets cancelRequested. The loop then resets retryCount and sets
						// the progress to 0, so the timeout branch below is skipped.
						if (cancelRequested) {
							Thread.interrupted();Thread.currentThread().isInterrupted();
							retryCount=0;
							progressDialog.dismiss();
							progressDialog.setProgress(0);
							break;
						}
					}
					Thread.interrupted();Thread.currentThread().isInterrupted();
					// One more tick goes to pollingHandler. The empty message to pollHandler
					// reaches a Handler created without a callback, so it has no effect.
					pollingHandler.sendEmptyMessage(0); pollHandler.sendEmptyMessage(0);
					// Reached only on timeout, because a reply sets the progress back to 0 here
					// and in publishMessage.
					if (progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						// Counted here and reset to 0 by every reply and every cancel.
						retryCount++;
						Thread.interrupted();Thread.currentThread().isInterrupted();
						cancelPendingTasks();
						// A new MeterTask replaces the connection, closing the old one, before the
						// advice is sent, so the advice and its reply go over the new one.
						pollTask = new MeterTask(PlnPrepaidFragment2.this); 
						pollTask.doInBackground(null);
						// After Adv4, pollingHandler has set resetDone, so no further resend is
						// set up. Otherwise the two flags let a later pollingHandler tick click
						// the button into its next stage.
						if (resetDone) { pollingHandler.sendEmptyMessage(0); }
						else { sending=true; awaitingReply=true; }
						cancelRequested=false;

						Button sendMessage=(Button) findViewById(R.id.sendMessageButton);
						// The button label acts as the retry stage: Adv1 sends labels[21], while
						// Adv2 and Adv3 send labels[22]. In every case the amount is the
						// denomination tapped last plus adminFee; for example, "20.000" with admin "2000"
						// gives "22000.0".
						if(sendMessage.getText().equals("Adv1")){
							Double admin=Double.valueOf(adminFee);
							String denomInput=selectedNominal;
							String fnominal=String.valueOf( Double.valueOf(denomInput) + admin);
							pendingMessage=":  "+labels[21]+fnominal+labels[23]+ppCode+labels[24];
							awaitingReply=true;
							if(client!=null){client.send(pendingMessage);}
						}else if(sendMessage.getText().equals("Adv2")){
							Double admin=Double.valueOf(adminFee);
							String denomInput=selectedNominal;
							String fnominal=String.valueOf( Double.valueOf(denomInput) + admin);
							pendingMessage=":  "+labels[22]+fnominal+labels[23]+ppCode+labels[24];
							awaitingReply=true;
							if(client!=null){client.send(pendingMessage);}
						}else if(sendMessage.getText().equals("Adv3")){
							Double admin=Double.valueOf(adminFee);
							String denomInput=selectedNominal;
							String fnominal=String.valueOf( Double.valueOf(denomInput) + admin);
							pendingMessage=":  "+labels[22]+fnominal+labels[23]+ppCode+labels[24];
							awaitingReply=true;
							if(client!=null){client.send(pendingMessage);
								pollingHandler.sendEmptyMessage(0); 
							}
						}
						// The check comes after the send, so the fourth timeout still sends its
						// advice before the failure dialog is posted to the UI thread.
						if(retryCount>=4){
							runOnUiThread(new Runnable() { public void run() { showFailureDialog(); } });
							return;
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/**
	 * Plain warning with a dismiss-only button; the progress thread posts it through
	 * runOnUiThread.
	 */
	private void showFailureDialog(){
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlnPrepaidFragment2.this);
		alertDialogBuilder.setTitle("Perhatian");
		alertDialogBuilder.setMessage("TRANSAKSI GAGAL");
		alertDialogBuilder.setIcon(R.drawable.warning);
		alertDialogBuilder.setPositiveButton("OK",null);
		alertDialogBuilder.show();
	}
	
	/**
	 * Asks the user to confirm a purchase of the formatted total for lastMeterNo. On Beli the
	 * prepared message is sent and the timeout loop started; nothing is sent when client is null.
	 * On Batal, awaitingReply is cleared and the button set to "Beli", which replaces the Adv1
	 * label the click handler set when it opened this dialog.
	 */
	private void showPurchaseConfirm(final String message,String nominal,final View view){
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlnPrepaidFragment2.this);
		alertDialogBuilder.setTitle("Konfirmasi Prepaid...");
		alertDialogBuilder.setMessage("NoMeter : "+lastMeterNo+"\nNominal : "+nominal);
		alertDialogBuilder.setIcon(R.drawable.konfirm);
		alertDialogBuilder.setPositiveButton("Beli", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				if(client!=null){
					// cancelRequested is cleared before the loop starts, because the reply to the
					// inquiry left it set and would end the loop on its first tick.
					cancelRequested=false; client.send(message);
					resetDone=false; addButtonListener(view);
				}
			}
		});
		alertDialogBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				dialog.cancel();awaitingReply=false;
				((Button) findViewById(R.id.sendMessageButton)).setText("Beli");
			}
		});
		// Posted through runOnUiThread, so the method can be called from any thread.
		runOnUiThread(new Runnable() { public void run() { alertDialogBuilder.show(); } });
		
	}
	
	/**
	 * Offers to save the receipt text as an image. Simpan hands the text, under a fixed heading,
	 * to messageAdapter.saveReceiptImage together with the tmpstr drawable.
	 */
	private void showSaveReceipt(final String message,final String trxid,final View view){
		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(PlnPrepaidFragment2.this);
		alertDialogBuilder.setTitle("Konfirmasi Struk...");
		alertDialogBuilder.setMessage("Simpan Struk to file..?");
		alertDialogBuilder.setIcon(R.drawable.konfirm);
		alertDialogBuilder.setPositiveButton("Simpan", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				String myPath= Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/"+trxid+"_"+System.currentTimeMillis()+".jpeg";
				if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.Q) {
					if (client.isStorageAvailable()){
						myPath= Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/"+trxid+"_"+System.currentTimeMillis()+".jpeg"; 
					}else{
						myPath= Environment.getDataDirectory().getPath() + "/TMMFOLDER/"+trxid+"_"+System.currentTimeMillis()+".jpeg"; 
					}
				}else{
					myPath= getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/"+trxid+"_"+System.currentTimeMillis()+".jpeg"; 
				}
			   messageAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, "STRUK PEMBELIAN LISTRIK PRABAYAR\n\n"+message);
			}
		});
		alertDialogBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int which){
				dialog.cancel();
				((Button) findViewById(R.id.sendMessageButton)).setText("Beli");
			}
		});
		runOnUiThread(new Runnable() { public void run() { alertDialogBuilder.show(); } });
	}
	
	// Each tick advances the progress; when a reply is still awaited the send button is clicked again
	private Handler pollingHandler = new Handler() {
		// Runs on the thread that built the activity, so it may touch views. Any exception, such
		// as from a dialog or view that is already gone, is swallowed.
		@Override
		public void handleMessage(Message msg) {
			try {
				progressDialog.incrementProgressBy(progressStep);
				if (sending && awaitingReply){
					progressDialog.setProgress(0);progressDialog.dismiss();
					Button sendMessage=(Button) findViewById(R.id.sendMessageButton);
					// "Send" means the stages are over or a reply came, so no click is made. Any
					// other label moves one stage forward through the click handler.
					if(!sendMessage.getText().equals("Send")){
						sendMessage.performClick();
						sending=false;
					}
				}Button sendMessage=(Button) findViewById(R.id.sendMessageButton);
				// Adv4 is the last stage: the button goes back to "Send", and resetDone stops the
				// timeout branch from setting up another resend.
				if(sendMessage.getText().equals("Adv4")){
					sendMessage.setText("Send"); sending=false; awaitingReply=false; resetDone=true;
				}
			}catch(Exception e) {
			}
		}
	};

	/**
	 * Shuts the connection down when leaving: the task is cancelled, "1" is sent to the server
	 * before disconnecting, pending callbacks are dropped and the database is closed. The
	 * "kontakn" extra is removed from this activity's intent.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(pollTask!=null) { pollTask.cancel();	}
		polling=false;
		pollingHandler.sendEmptyMessage(0);
		pollHandler.sendEmptyMessage(0);
		getIntent().removeExtra("kontakn");
		if(client!=null) { client.send("1");
			client.disconnect();
		}
		cancelPendingTasks();
		recordDb.close();
	}
	
	
	/**
	 * Sets up the screen: views, preferences, the first MeterTask and every listener. meterInput
	 * and balanceView are looked up before loadPreferences, which writes into them, and labels is
	 * loaded before any listener can read it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.fragment_pln_prepaid); 
		// permitAll lets network calls run on the main thread, where the click handlers call
		// client.send.
		if (android.os.Build.VERSION.SDK_INT > 9) {
	    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    	StrictMode.setThreadPolicy(policy);
	    }
		// Replaces the static helper on each creation; onBackPressed and onDestroy close it.
		recordDb=new InboxDbHelper(this,"RECORDDB.sqlite",null,1);
		String defPrinter=PrinterConfig.printerName;
		TextView stPrinter=(TextView) findViewById(R.id.stprint);
		stPrinter.setText(defPrinter);
		if(client!=null){ client.disconnect();}
		meterInput=(EditText) findViewById(R.id.messageEditText);
		saveDbCheck=(CheckBox) findViewById(R.id.check1);
		reprintCheck=(CheckBox) findViewById(R.id.check2);
		messageItems=new ArrayList<String>();
		balanceView=(TextView) findViewById(R.id.saldox);
		meterInput.setHint("nomor meter/ID");
		Spinner denomSpinner = (Spinner) findViewById(R.id.denomprepaid);
		labels=getResources().getStringArray(R.array.po);
		loadPreferences();
		pollHandler=new Handler();
		messageListView=(ListView) findViewById(R.id.msgListView);
		messageAdapter=new ReceiptAdapter(this,messageItems);
		messageListView.setAdapter(messageAdapter);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		// The first start of an instance opens the socket through MeterTask; later connections
		// come from the timeout branch of addButtonListener.
		if(initCount<=0) { initCount++;pollTask = new MeterTask(this); pollTask.execute2(); }
		denomSpinner.setEnabled(true); Double admin=Double.valueOf(adminFee);

		// Grouped in the default locale's style, for example "20,000" or "20.000"; the spinner
		// listener removes both separators to get the digits back.
		String Nominal20 = NumberFormat.getInstance().format(20000);
		String Nominal50 = NumberFormat.getInstance().format(50000);
		String Nominal100 = NumberFormat.getInstance().format(100000);
		String Nominal200 = NumberFormat.getInstance().format(200000);
		String Nominal500 = NumberFormat.getInstance().format(500000);
		String Nominal1000 = NumberFormat.getInstance().format(1000000);
		String Nominal5000 = NumberFormat.getInstance().format(5000000);
		String Nominal10000 = NumberFormat.getInstance().format(10000000);
		String Nominal50000 = NumberFormat.getInstance().format(50000000);
		
		String [] nominalArray = {Nominal20,Nominal50,Nominal100,Nominal200,Nominal500,Nominal1000,Nominal5000,Nominal10000,Nominal50000};
		
		denomItems=new ArrayList<>();
		denomItems.add(Nominal20); 	
		denomItems.add(Nominal50);
		denomItems.add(Nominal100);
		denomItems.add(Nominal200);
		denomItems.add(Nominal500);
		denomItems.add(Nominal1000);		
		denomItems.add(Nominal5000); 		
		denomItems.add(Nominal10000);		
		denomItems.add(Nominal50000);

		
		denomLabels=nominalArray;
		denomAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,denomItems); 
		denomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		denomSpinner.setAdapter(denomAdapter);
		
		nominal20Button=(Button)findViewById(R.id.nom20);
		nominal50Button=(Button)findViewById(R.id.nom50);
		nominal100Button=(Button)findViewById(R.id.nom100);
		nominal200Button=(Button)findViewById(R.id.nom200);
		nominal500Button=(Button)findViewById(R.id.nom500);
		nominal1000Button=(Button)findViewById(R.id.nom1000);
		nominal2000Button=(Button)findViewById(R.id.nom2000);
		nominal5000Button=(Button)findViewById(R.id.nom5000);
		nominal10000Button=(Button)findViewById(R.id.nom10000);

		
		// A nominal picked in the spinner replaces one tapped on a button, as a button replaces the spinner's.
		denomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
				// Each selection first clears the button highlight. For example, the item
				// "1.000.000" becomes "1000000".
				resetDenomButtons(); selectedNominal=denomItems.get(position).replace(".", "").replace(",", "");
			}
			public void onNothingSelected(AdapterView<?> parent){}
		});

		final TextView btnScan=(TextView)findViewById(R.id.txtscan);
		final ImageView goContact=(ImageView)findViewById(R.id.imgkontak);
		expandIcon=(ImageView)findViewById(R.id.imgcol);
		
		slideUpAnim=AnimationUtils.loadAnimation(this,R.anim.slide_up);
		slideDownAnim=AnimationUtils.loadAnimation(this,R.anim.slide_down);
		expandIcon.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The first button's isShown stands for all nine, because this handler always
				// hides or shows them together.
				if (nominal20Button.isShown()){
					nominal20Button.setVisibility(View.GONE); nominal50Button.setVisibility(View.GONE);
					nominal100Button.setVisibility(View.GONE); nominal200Button.setVisibility(View.GONE);
					nominal500Button.setVisibility(View.GONE); nominal1000Button.setVisibility(View.GONE);
					nominal2000Button.setVisibility(View.GONE); nominal5000Button.setVisibility(View.GONE);
					nominal10000Button.setVisibility(View.GONE);
					expandIcon.setImageResource(R.drawable.adown);}
				else{
					nominal20Button.setVisibility(View.VISIBLE); nominal50Button.setVisibility(View.VISIBLE);
					nominal100Button.setVisibility(View.VISIBLE); nominal200Button.setVisibility(View.VISIBLE);
					nominal500Button.setVisibility(View.VISIBLE); nominal1000Button.setVisibility(View.VISIBLE);
					nominal2000Button.setVisibility(View.VISIBLE); nominal5000Button.setVisibility(View.VISIBLE);
					nominal10000Button.setVisibility(View.VISIBLE);
					expandIcon.setImageResource(R.drawable.aup);
				}
			}
		});

		// Each denomination button clears the others, then takes its own label with "." removed as
		// the nominal; for example "50.000" gives "50000".
		nominal20Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal20Button.getText().toString().replace(".", "");
				nominal20Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal20Button.setTextColor(Color.rgb(38, 25, 107));
				nominal20Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal20Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});

		nominal50Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons(); 
				selectedNominal=nominal50Button.getText().toString().replace(".", "");
				nominal50Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal50Button.setTextColor(Color.rgb(38, 25, 107));
				nominal50Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal50Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});

		nominal100Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal100Button.getText().toString().replace(".", "");
				nominal100Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal100Button.setTextColor(Color.rgb(38, 25, 107));
				nominal100Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal100Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});

		nominal200Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal200Button.getText().toString().replace(".", "");
				nominal200Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal200Button.setTextColor(Color.rgb(38, 25, 107));
				nominal200Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal200Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});

		nominal500Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal500Button.getText().toString().replace(".", "");
				nominal500Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal500Button.setTextColor(Color.rgb(38, 25, 107));
				nominal500Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal500Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		nominal1000Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal1000Button.getText().toString().replace(".", "");
				nominal1000Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal1000Button.setTextColor(Color.rgb(38, 25, 107));
				nominal1000Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal1000Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		nominal2000Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal2000Button.getText().toString().replace(".", "");
				nominal2000Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal2000Button.setTextColor(Color.rgb(38, 25, 107));
				nominal2000Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal2000Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		nominal5000Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal5000Button.getText().toString().replace(".", "");
				nominal5000Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal5000Button.setTextColor(Color.rgb(38, 25, 107));
				nominal5000Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal5000Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		nominal10000Button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				resetDenomButtons();
				selectedNominal=nominal10000Button.getText().toString().replace(".", "");
				nominal10000Button.setBackgroundResource(R.drawable.landing_btn_login_border);
				nominal10000Button.setTextColor(Color.rgb(38, 25, 107));
				nominal10000Button.setBackgroundColor(Color.rgb(38, 25, 107));
				nominal10000Button.setTextColor(Color.rgb(255, 255, 255));
			}
		});	

		// Leaving for the record list shuts the connection down as the back handler does, stores
		// pos=1 in the "kodepp" preferences and finishes this screen.
		goContact.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent intent=new Intent(PlnPrepaidFragment2.this,RecordListActivity.class); startActivity(intent);
			if(pollTask!=null){pollTask.cancel();} polling=false;
			pollingHandler.sendEmptyMessage(0); pollHandler.sendEmptyMessage(0);
			if(client!=null){client.send("1");
				client.disconnect();
			}
			cancelPendingTasks();

			SharedPreferences settings=getSharedPreferences("kodepp",MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.remove("pos");editor.putInt("pos",1);editor.commit();
			finish();
		  }
		});
		
		// Same shutdown before opening the scanner screen; sc=1 is committed to the preferences
		// before startActivity.
		btnScan.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			SharedPreferences settings=getSharedPreferences("kodepp",MODE_PRIVATE);
			SharedPreferences.Editor editor=settings.edit();
			editor.remove("sc");editor.putInt("sc",1);editor.commit();
			Intent intent=new Intent(PlnPrepaidFragment2.this,ScannerActivity.class); startActivity(intent);
			if(pollTask!=null){pollTask.cancel();} polling=false;
			pollingHandler.sendEmptyMessage(0); pollHandler.sendEmptyMessage(0);
			
			if(client!=null){
				client.send("1");
				client.disconnect();
			}
			cancelPendingTasks(); finish();
		  }
		});

		final Button sendMessage=(Button) findViewById(R.id.sendMessageButton);
		// Unchecking sets the label to "Send", whatever stage the button was in.
		reprintCheck.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			if (reprintCheck.isChecked()) {sendMessage.setText("Cetak Ulang");}else {sendMessage.setText("Send");}
		  }
		});

		// Returns false so the touch still reaches the click listener; only the colours change
		// here.
		sendMessage.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				sendMessage.setBackgroundResource(R.drawable.landing_btn_login_border);
				sendMessage.setTextColor(Color.rgb(38, 25, 107));
			}else if (event.getAction() == MotionEvent.ACTION_UP) {
				sendMessage.setBackgroundColor(Color.rgb(38, 25, 107));
				sendMessage.setTextColor(Color.rgb(255, 255, 255));
			}
			return false;
		  }
		});

		// PURCHASE ..
		sendMessage.setOnClickListener(new View.OnClickListener() { 
			// Acts on the button's current label. The purchase label builds the purchase request
			// and asks for confirmation. With an 11- or 12-digit meter number, the check label
			// sends an inquiry, "Cetak Ulang" sends a reprint, and any other label, such as Adv1
			// to Adv3 or "Send", only starts the timeout loop. Last, the label moves one advice
			// stage forward whenever client exists, even when the meter number was refused.
			public void onClick(final View v) {
				if (sendMessage.getText().equals(labels[25]) ){
					// The total is nominal plus fee; with nothing picked, selectedNominal "0"
					// still has the fee added.
					Double admin=Double.valueOf(adminFee);
					String total=String.valueOf(Double.valueOf(selectedNominal) + admin);
					pendingMessage=":  "+labels[20]+total+labels[23]+ppCode+labels[24]; awaitingReply=true;
													 
					// Positions 9 and 10 are the unsold denominations appended after an inquiry.
					// Their request carries the >>UNSOLD> marker when the spinner was tapped last.
					if((denomSpinner.getSelectedItemPosition()==9 || denomSpinner.getSelectedItemPosition()==10) && denomSpinner.getSelectedItem().equals(selectedNominal)){ 	
						pendingMessage=":  "+labels[20]+total+labels[23]+ppCode+">>UNSOLD>"+labels[24];
					}
					
					// Only totals below 100 stop here; for example, admin "0" with no nominal
					// picked gives 0.0.
					Double finalFee=Double.valueOf(total);
					Boolean isHigher=finalFee>=100;
					
					if(isHigher){
						// Formatted in the default locale for the dialog; the request keeps the
						// raw Double text.
						String Price = NumberFormat.getInstance().format(finalFee);
						showPurchaseConfirm(pendingMessage,Price.toString(),v);
					}else{
						showToast("Silahkan pilih nominal terlebih dulu!");
						Button sendMessage=(Button) findViewById(R.id.sendMessageButton);
						sendMessage.setText(labels[25]);
						return;
					}
				}if(client!=null){
					// Only these two lengths pass; any other length only shows the toast.
					if ((meterInput.length()==12) || (meterInput.length()==11)) {
						InputMethodManager inputManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			

						if (sendMessage.getText().equals(labels[11])) {//CHECK
							pendingMessage=":  "+labels[19]+meterInput.getText().toString()+labels[23]+ppCode+labels[24];
							// The inquiry carries the typed number; its reply sets lastMeterNo and
							// switches the button to the purchase label.
							awaitingReply=false; cancelRequested=false; client.send(pendingMessage);
						}else if (sendMessage.getText().equals("Cetak Ulang")) {
						
							// For a reprint the admin fee is subtracted from the nominal tapped last,
							// which is the reverse of the purchase total.
							Double denomInput=Double.valueOf(selectedNominal);
							// adminFee must be an integer string here, because Integer.valueOf
							// throws on a value such as "2000.0". For example, a nominal of
							// "22000" minus 2000 gives "20000.0".
							int admin=Integer.valueOf(adminFee);String finalnominal=String.valueOf(denomInput-admin);
							// Falls back to the typed number when no inquiry has set lastMeterNo,
							// for example after a receipt has cleared it.
							if (lastMeterNo.length()<1) {lastMeterNo=meterInput.getText().toString();}
								
							// A purchase reply whose fourth ';' field is "CU" gets the reprint
							// note on its receipt.
							pendingMessage=":  "+labels[19]+lastMeterNo+"|"+finalnominal+"|1|1|"+ppCode+"> CU@V102";
							awaitingReply=false; cancelRequested=false; client.send(pendingMessage);
						}
						
						// The purchase label waits for the confirm dialog, whose Beli button
						// starts the loop itself.
						if (!sendMessage.getText().equals(labels[25])) {
							addButtonListener(v);
						}
					}else{
						showToast("Nomor Meter/Pelanggan Salah!");
					}
					// Each click moves the stage one step: purchase label, Adv1, Adv2, Adv3, Adv4;
					// pollingHandler turns Adv4 back into "Send".
					if (sendMessage.getText().equals(labels[25]) ){
						sendMessage.setText("Adv1");
					}else if (sendMessage.getText().equals("Adv1")) {
						sendMessage.setText("Adv2");
					}else if (sendMessage.getText().equals("Adv2")) {
						sendMessage.setText("Adv3");
					}else if (sendMessage.getText().equals("Adv3")) {
						sendMessage.setText("Adv4");
					}
				}
								
				messageAdapter.notifyDataSetChanged();
			}
		});

		meterInput.addTextChangedListener(new TextWatcher() {public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shortening the number below 11 digits during a purchase or advice stage returns
				// the button to the check label, so a new inquiry is needed before buying.
				if (meterInput.length()<11) {
					if (
						 sendMessage.getText().equals(labels[25]) ||
						 sendMessage.getText().equals("Adv1")||
						 sendMessage.getText().equals("Adv2")||
						 sendMessage.getText().equals("Adv3")) {
						((Button) findViewById(R.id.sendMessageButton)).setText(labels[11]);
						reprintCheck.setChecked(false);((Spinner) findViewById(R.id.denomprepaid)).getSelectedView();
					}
				}
			  }
		});
	}

      /**
       * Disconnects without sending the "1" that the other exit paths send, drops pending
       * callbacks and closes the database through closeDb.
       */
      @Override
      public void onDestroy() {
              super.onDestroy();
              isFinishing();polling=false;
              pollingHandler.sendEmptyMessage(0); pollHandler.sendEmptyMessage(0);
              if(client!=null) { client.disconnect(); }
              cancelPendingTasks();recordDb.closeDb();
    		  if(pollTask!=null){pollTask.cancel();}
      }

      /**
       * Cancelling only affects a doInBackground run that has not yet begun, because isCancelled
       * is checked once at its start.
       */
      @Override
      public void onStop() {
              super.onStop();
    		  if(pollTask!=null){pollTask.cancel();}
      }  
	
	/**
	 * If a preference key is missing, the fallback value is the literal "kodepp"; a missing admin
	 * fee keeps its default, so the amount calculations can parse it.
	 */
	private void loadPreferences(){
		// The "sld" text is whatever publishMessage last stored and is shown as it is.
		SharedPreferences settings=getSharedPreferences("kodepp",MODE_PRIVATE);
		ppCode=settings.getString("pp","kodepp");
	    String baki=settings.getString("sld","kodepp");
		adminFee=settings.getString("admin",adminFee);
		Intent intent=getIntent();
		// A missing extra passes null, which leaves the field empty.
		meterInput.setText(intent.getStringExtra("kontakn"));
		balanceView.setText(""+baki);
		balanceView.setFocusable(false);
		balanceView.setFocusableInTouchMode(false);
	}
	
	/**
	 * Controls the connection: doInBackground builds a new SocketClient whose listener parses each
	 * reply, and publishMessage turns parsed text into list entries and button changes. As an
	 * inner class it reads and writes the activity's fields directly; fragmentRef is read only in
	 * onPostExecute.
	 */
	public class MeterTask extends BackgroundTask<String,String,SocketClient> {
		private PlnPrepaidFragment2 fragment=null; 
		private WeakReference<PlnPrepaidFragment2> fragmentRef;
		
		public MeterTask(PlnPrepaidFragment2 activity) {
		fragmentRef=new WeakReference<PlnPrepaidFragment2>(activity);}

		/**
		 * Returns null in every case and stores the client in the field instead. Nothing happens
		 * when the task is cancelled or polling is set.
		 */
		@Override
		public SocketClient doInBackground(String param) {if (!isCancelled()) {if (!polling) {
			if(client!=null){ client.disconnect();}
			client=new SocketClient(PlnPrepaidFragment2.this,new SocketClient.ResponseListener() {  
			 @Override
			 public void onResponse(String message) {
				 try {
				// The flags are reset before parsing, so even a reply that later throws stops the
				// progress loop and clears the retry count.
				responded=true; sending=false; awaitingReply=false;
				cancelRequested=true;retryCount=0;
 					
					// Replies of 6 characters or fewer are ignored. Longer ones are routed by
					// their first 6 characters, or by the first 5 for labels[6].
					if (message.length()>6) {
						String IQFY=labels[26]; String PLHY=labels[6]; String CACT=labels[27];
						String plhy=labels[7];

						
						if (message.substring(0,6).equalsIgnoreCase(IQFY)) {	//TOKENISASI inquiry
						String MSAG1="";
							// PSC1 is the text before the first '>' with '%' removed; the meter
							// number is its 11 characters from index 7.
							String PSC1=message.split("[>]")[0];
							PSC1=PSC1.replace("%","");
							String PSC2=message.split("[>]")[1];
							String meterNo=PSC1.substring(7,18);
							// The third ';' field, the balance, with '$' removed. Splitting with
							// -1 keeps empty fields, so index 2 exists whenever the reply has two
							// ';'.
							String PSCLST=message.split("[;]",-1)[2];
							PSCLST=PSCLST.replace("$","");
							final ArrayList<String> unsold=new ArrayList<String>();
							// Unsold amounts start at index 31 of the second '>' part. A tail
							// longer than 15 characters holds two of them, the first 11 characters
							// wide; for example "00000020000" parses to "20000".
							if (PSC2.length()>32) {
								String shdupsv=PSC2.substring(31);
								if (shdupsv.length()>15) { //2 unsold denominations
									String firstnominal=shdupsv.substring(0,11);
									String firstnumber=Integer.parseInt(firstnominal)+"";
									String secondnominal=shdupsv.substring(11);
									String secondnumber=Integer.parseInt(secondnominal)+"";
									MSAG1="\nUnSold    :"+firstnumber+"\nUnSold    :"+secondnumber;
									unsold.add(firstnumber);			
									unsold.add(secondnumber);
								}else{	//1 unsold denomination
									String nominal=shdupsv;
									String finalnumber=Integer.parseInt(nominal)+"";
									MSAG1="\nUnSold    :"+finalnumber;
									unsold.add(finalnumber);
								}
							}
							// The spinner's list changes on the UI thread: the unsold denominations of
							// this inquiry replace those of the one before.
							runOnUiThread(new Runnable() { public void run() {
								try{
									// drop the unsold denominations added after the 9 fixed ones
									final int length=denomItems.size();
									// Removes items from the end down to index 9, so the nine
									// fixed items stay; for example, size 11 removes index 10 and
									// then index 9.
									for(int x=length-1; x>8; x--){
										denomItems.remove(x);
									}
								}catch(IndexOutOfBoundsException e){ e.printStackTrace(); }	
								denomItems.addAll(unsold); denomAdapter.notifyDataSetChanged();
							} });
							// The last 38 characters hold the name (25), a 4-character field shown
							// before the slash, and the power in the final 9 digits; for example
							// "000001300" gives 1300.
							String PSC3=PSC1.substring(PSC1.length()-38);
							String power="";
							String NMPLG=PSC3.substring(0,25);
							String DTB=PSC3.substring(25,29);
							String MPW=PSC3.substring(PSC3.length()-9);
							DTB=DTB.replace(" ","");
							int MPW2=Integer.parseInt(MPW);
							power=DTB+"/"+MPW2;
							
							String dateFormat=DateFormat.getDateTimeInstance().format(new Date());
							String TXN=dateFormat+"\nNoMeter    :"+meterNo+"\n" +
								   "Nama       :"+NMPLG.trim()+"\n" +
								   "Tarif/daya :"+power+MSAG1;
							// The "~!" pair puts the balance at index 2 of publishMessage's split,
							// and TXN contains "Nama", which switches the button to the purchase
							// label.
							publishMessage(TXN+"~!"+PSCLST.toString()+"~!");
							lastMeterNo=meterNo;
							// A database failure here is printed, and the inquiry is still
							// displayed.
							if(saveDbCheck.isChecked()){
								try{
									recordDb.deleteRecordByCustomerNumber(meterNo.trim());
									recordDb.insertRecord(NMPLG.trim(),meterNo.trim(),"2");
								}catch(Exception e){ e.printStackTrace(); }
							}
						} else if (message.substring(0,6).equalsIgnoreCase(CACT)) {	//PURCHASE resp.
								// Fields split by ';': field 1 is the '#'-separated receipt data
								// with '%' removed and '~' turned into spaces, field 2 is the
								// balance and field 3 the mode. A reply with fewer than four
								// fields throws and is dropped.
								String PHPS1=message.split("[;]")[1];
								PHPS1=PHPS1.replace("%","");
								PHPS1=PHPS1.replace("~"," ");
								String PHPS2=message.split("[;]")[2];
								PHPS2=PHPS2.replace("$","");	
								String mode=message.split("[;]")[3];
								String msg= PHPS1;
								String[] phps= msg.split("[#]");
								String meterNo=phps[0];
								String idpel=phps[1];
								String meterPower=phps[7];
								String trxid=phps[3];
								
								String name=phps[5];
								String meterType=phps[6];
								meterType=meterType.replace(" ","");
								int mwt=Integer.parseInt(meterPower);
								meterType=meterType+"/"+mwt+" VA";
								
								DecimalFormat df=new DecimalFormat("###,###,##0.00");
								// Amounts arrive in hundredths, and integer division drops the
								// remainder; for example "250050" gives 2500 and "2,500.00". Each
								// of these fields must parse as an int.
								int jplnx=Integer.valueOf(phps[8])/100;
								Double jpln1=Double.valueOf(jplnx);
								String jpln=df.format(jpln1);
								
								int materaix=Integer.valueOf(phps[9])/100;
								Double matera1=Double.valueOf(materaix);
								String matera=df.format(matera1);
								
								int ppnx=Integer.valueOf(phps[10])/100;
								Double ppn1=Double.valueOf(ppnx);
								String ppn=df.format(ppn1);
								
								int ppjx=Integer.valueOf(phps[11])/100;
								Double ppj1=Double.valueOf(ppjx);
								String ppj=df.format(ppj1);
								
								int angsr=Integer.valueOf(phps[12])/100;
								Double angs1=Double.valueOf(angsr);
								String angs=df.format(angs1);

								int fst=Integer.valueOf(phps[13])/100;Double fsur=Double.valueOf(fst);String fsuro=df.format(fsur);
								
								// The paid amount is formatted as received, without the division
								// by 100 applied to the other amounts.
								String bili=df.format(Integer.parseInt(phps[16]));
								Double fnmnl=Double.valueOf(phps[16]);
								Double nmnl=0.0;
								nmnl=fnmnl-Double.valueOf(jpln1);
								String nmn=df.format(nmnl);
								
								// kWh is divided as a double, so its fraction survives; for
								// example "1234" gives "12.34".
								Double kwh1=Double.valueOf(phps[14])/100;String kwh=df.format(kwh1);
							
								String token=phps[15];
								String msg1=mode;
								String tokensn="";
								
								// When "ATAU" appears after the start of this text, a line break
								// follows that word and phps[17] is appended; otherwise phps[17]
								// is not shown.
								if(phps[18].toUpperCase().indexOf("ATAU")>0){//ATAU
									int xs1=phps[18].toUpperCase().indexOf("ATAU");
									tokensn=phps[18].substring(0,xs1)+phps[18].substring(xs1,xs1+4)+"\n";
									tokensn+=phps[18].substring(xs1+4)+" "+phps[17]+"\n";
								}else{
									tokensn=phps[18];
								}
								String trxSn="";
								// x takes 0, 4, 8, 12 and 16, giving five groups of four, so the
								// token needs at least 20 characters. For example
								// "12345678901234567890" becomes "1234.5678.9012.3456.7890" once
								// substring(1) drops the leading dot.
								for(int x=0;x<21; x=x+4){
									if(x<17){ trxSn+="."+token.substring(x,x+4); }
								}
								
								// The reference is shown on two lines of 19 and 13 characters, so
								// trxid needs at least 32.
								String reff1=trxid.substring(0,19);String reff2=trxid.substring(19,32);
								String PSC=""; String strom=trxSn.substring(1);
								
								String timestamp="     "+DateFormat.getDateTimeInstance().format(new Date());
								PSC=PSC+timestamp+"\n";
								PSC=PSC+"NO METER:"+meterNo+"\n";
								PSC=PSC+"IDPEL   : "+idpel+"\n";
								PSC=PSC+"NAMA    :"+name.trim()+"\n";
								PSC=PSC+"TRF/DAYA: "+meterType+"\n";
								PSC=PSC+"NO REF  : "+reff1+"\n";
								PSC=PSC+"          "+reff2+"\n";
								PSC=PSC+"RP BAYAR: Rp "+AmountFormatter.pad(bili.toString(), 12)+"\n";
								PSC=PSC+"ADMIN CA: Rp "+AmountFormatter.pad(jpln.toString(), 12)+"\n";
								PSC=PSC+"METERAI : Rp "+AmountFormatter.pad(matera.toString(), 12)+"\n";
								PSC=PSC+"PPn     : Rp "+AmountFormatter.pad(ppn.toString(), 12)+"\n";
								PSC=PSC+"PPj     : Rp "+AmountFormatter.pad(ppj.toString(), 12)+"\n";
								PSC=PSC+"ANGSURAN: Rp "+AmountFormatter.pad(angs.toString(), 12)+"\n";
								PSC=PSC+"Rp TOKEN: Rp "+AmountFormatter.pad(fsuro.toString(), 12)+"\n";
								PSC=PSC+"JML KWH : "+kwh+"\n";
								String STR="STROOM/TOKEN: \n"+strom+"\n";
								
								// The "5UK5E5" marker ends the footer; publishMessage removes it
								// before the text is printed.
								String RESP=tokensn.replace("Call Center","CallCenter")+"5UK5E5";
								if (msg1.equalsIgnoreCase("CU")) {RESP+="(CETAK ULANG).";}
								
								// '@' separates header, token and footer for printReceipt, and
								// "~!" again frames the balance.
								publishMessage(PSC+"@"+STR+"@"+RESP+"@~!"+PHPS2+"~!");
								lastPlnId=meterNo;
								
						}else if(message.substring(0,5).equalsIgnoreCase(PLHY) || 
							message.substring(0,6).equalsIgnoreCase(plhy) ){//TRX STATUS
							// Status replies show field 1 as it is. publishMessage drops it when
							// it is under 12 characters, while the inbox stores any status of 5 or
							// more characters.
							String PHPS1=message.split("[;]")[1];
							PHPS1=PHPS1.replace("%","");
							publishMessage(PHPS1);
							try{
								if(PHPS1.trim().length()>=5){
									recordDb.deleteInboxByCustomerNumber(PHPS1.trim());
									String dateFormat=DateFormat.getDateTimeInstance().format(new Date());
									recordDb.insertInbox(dateFormat.trim(),PHPS1.trim(),"X");
								}
							}catch(Exception e){ e.printStackTrace(); }
						}else { 
							// Field 1 is required here too; a reply without ';' throws, only the
							// stack trace is printed, and no "rto." is added.
							String PHPS11=message.split("[;]")[1];
							PHPS11=PHPS11.replace("$","");
							// A code of 9999 means the balance is not enough. "rto." is added to
							// the list, on the UI thread, for every unmatched reply.
							if(PHPS11.equals("9999")){
								publishMessage("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
							}
							runOnUiThread(new Runnable() { public void run() { messageItems.add("rto.");messageAdapter.notifyDataSetChanged(); } });
						}
					}
				 }catch(Exception e){ e.printStackTrace(); }
				}
			}); 
			client.startReader();
		}} return null; } 

		/**
		 * Adds nothing to the base call; the check only returns early when the activity is gone or
		 * finishing.
		 */
		@Override
		public void onPostExecute(SocketClient result) { super.onPostExecute(result); 
			PlnPrepaidFragment2 fragment=fragmentRef.get();
			if (fragment==null || fragment.isFinishing())
				return;
		}
		
		/**
		 * Only the first argument is used. It is split on '~' and '!' as single characters, so
		 * "TEXT~!BAL~!" gives ["TEXT", "", "BAL", "", ""]: index 0 is the display text and index 2
		 * the balance. Text shorter than 12 characters, after '@' is removed, changes nothing on
		 * screen.
		 */
		public void publishMessage(final String... message) {
			try{ 
				// sending is cleared so pollingHandler does not resend after this reply.
				progressDialog.dismiss();progressDialog.setProgress(0); sending=false;
				runOnUiThread(new Runnable() { public void run() {
					String[] response=message;
					String[] response2=response[0].split("[~!]",-1);
					String text=response2[0].replace("@","");
					if(text.length()<12){ } else{
					messageItems.add(text);
					messageAdapter.notifyDataSetChanged();
					// indexOf > 0 would miss "Nama" at index 0; inquiry texts start with the date,
					// so the word is found there.
					if (response[0].indexOf("Nama")>0) { 
						((Button) findViewById(R.id.sendMessageButton)).setText(labels[25]);
						Spinner spinner=(Spinner) findViewById(R.id.denomprepaid);spinner.getSelectedView();
						spinner.setEnabled(true);
					}else {//send
						((Button) findViewById(R.id.sendMessageButton)).setText("Send");
						reprintCheck.setChecked(false);((Spinner) findViewById(R.id.denomprepaid)).getSelectedView();
					}
					// A receipt has "NAMA" in capitals, so the branch above has already set
					// "Send"; labels[10] is the text that marks a receipt.
					if (response[0].indexOf(labels[10])>0) {//receipt
						((Button) findViewById(R.id.sendMessageButton)).setText("Send");
						((Spinner) findViewById(R.id.denomprepaid)).getSelectedView();
						EditText m=(EditText) findViewById(R.id.messageEditText);
						m.setText("");m.setHint("Nomor Meter");
						String tokenStr="";
						// Printing requires "ya" in PrinterConfig.autoPrint and the "~!" framing.
						// The marker is removed but '@' is kept, so printReceipt can split the
						// three parts.
						if (PrinterConfig.autoPrint.equals("ya")) {
							if (response[0].indexOf("~!")>0) {
								tokenStr=response2[0].replace("5UK5E5","");
								printReceipt(tokenStr);
							}
						}
						// lastMeterNo is cleared so a following reprint uses the typed number.
						lastMeterNo="";showSaveReceipt(text,lastPlnId,findViewById(R.id.msgListView).getRootView());
					}
					
					// The duplicate-purchase text is exactly 82 characters long, so the first 82
					// characters of the reply are compared, ignoring case, and a match sets up a
					// reprint.
					if(response[0].length()>81){
						String compare=response[0].substring(0,82);
						compare=compare.toString();
						String compToThis="RUPIAH NOMINAL TERSEBUT SUDAH PERNAH DITRANSAKSIKAN HARI INI, SILAHKAN CETAK ULANG";
						if(compare.equalsIgnoreCase(compToThis)){
							((Button) findViewById(R.id.sendMessageButton)).setText("Cetak Ulang");
						}
					}

					// The balance is shown only when it is not empty, but the label text is stored
					// under "sld" either way, so loadPreferences shows the last known balance next
					// time.
					if (response[0].indexOf("~!")>0) {
						String balance=response2[2];
						if(balance.trim().length()>0){balance="Rp."+balance;
							((TextView) findViewById(R.id.saldox)).setText(balance);}
						SharedPreferences settings=getSharedPreferences("kodepp",MODE_PRIVATE);
						SharedPreferences.Editor editor=settings.edit();
						TextView balanceText=(TextView) findViewById(R.id.saldox);editor.remove("sld");editor.putString("sld",balanceText.getText().toString());editor.commit();
					}
				}}
				});
			}catch(Exception e){ e.printStackTrace(); } 
		}

		@Override
		public void onError(Exception e) { }
	}

		private void showToast(String message){
			try{
				Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
			}catch(Exception e){ }
		}

		/**
		 * Resets the choice to "0" and removes the highlight from all nine buttons. Every
		 * denomination pick calls this first, so the last pick alone sets selectedNominal.
		 */
		private void resetDenomButtons(){
		selectedNominal="0";
		nominal20Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal50Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal100Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal200Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal500Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal1000Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal2000Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal5000Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal10000Button.setBackgroundResource(R.drawable.normal_btn_);
		nominal20Button.setTextColor(Color.rgb(0, 0, 0));
		nominal50Button.setTextColor(Color.rgb(0, 0, 0));
		nominal100Button.setTextColor(Color.rgb(0, 0, 0));
		nominal200Button.setTextColor(Color.rgb(0, 0, 0));
		nominal500Button.setTextColor(Color.rgb(0, 0, 0));
		nominal1000Button.setTextColor(Color.rgb(0, 0, 0));
		nominal2000Button.setTextColor(Color.rgb(0, 0, 0));
		nominal5000Button.setTextColor(Color.rgb(0, 0, 0));
		nominal10000Button.setTextColor(Color.rgb(0, 0, 0));
	}
	
	
	/**
	 * Clears the meter field when it holds text; empty input returns at once.
	 */
	public void sendTextMessage(final View view) { 
		if(meterInput.getEditableText().toString().equalsIgnoreCase("")){
			return;
		} else {
			meterInput.setText("");
		}
	} 
	
	/**
	 * The activity-level listener handles only the send button's id.
	 */
	@Override
	public void onClick(View v) { 
		if (v.getId()==R.id.sendMessageButton) {
			sendTextMessage(v); 
		}
		
	}
	
	/**
	 * Only callbacks whose token is client are removed from pollHandler.
	 */
	public void cancelPendingTasks() {
		pollHandler.removeCallbacksAndMessages(client);
	}

	// Builds the receipt bytes and sends them to the printer
	private void printReceipt(String inp1){
		// The logo is written first, and its failures are only logged, so the text receipt still
		// prints without it.
		try{
			Bitmap bmp=BitmapFactory.decodeResource(getResources(),R.drawable.ap2);
			if(bmp!=null){
				byte[] command=BitmapEncoder.encode(bmp);
                sendToPrinter(command);
			}else{ Log.e("Print Photo error","the file isn't exists"); }
		}catch(Exception e){ e.printStackTrace(); Log.e("PrintTools","the file isn't exists"); }

		String msg=inp1;
		// The input must split into at least three '@' parts, header, token and footer, as the
		// purchase reply builds them; fewer parts throw ArrayIndexOutOfBoundsException.
		String[] RESP=msg.split("[@]");String PSC=RESP[0];String STR=RESP[1];
		String RESP0=RESP[2];
		SharedPreferences spoin=getSharedPreferences("kodepp",MODE_PRIVATE);
		// Operator name from the preference "ppname", printed as the last line.
		String bangs=spoin.getString("ppname","kodepp");
		byte alignment = 0; 	byte spacing = 49; 	byte wordSpacing = 37;
		System.currentTimeMillis();
		String operator=" loket:"+bangs+"\n\n";

		byte alignment2 = 49; 	byte spacing2 = 48;		int  offset = 0;
		// Six blocks are formatted for PrinterConfig.printerName. The token block passes its own
		// parameter bytes, while the others share alignment and mostly the same spacing values.
		byte[] configBuffer = ReceiptFormatter.format("S", alignment, spacing, wordSpacing, (byte)offset, PrinterConfig.printerName);
		byte[] configBuffer2 = ReceiptFormatter.format("STRUK PEMBELIAN LISTRIK PRABAYAR\n", alignment, spacing, wordSpacing, (byte)offset, PrinterConfig.printerName);
		byte[] header= ReceiptFormatter.format(PSC, alignment, spacing2, wordSpacing, (byte)offset, PrinterConfig.printerName);
		byte[] content = ReceiptFormatter.format(STR, (byte) 18, alignment2, (byte) 26, (byte) offset, PrinterConfig.printerName);
		byte[] footer = ReceiptFormatter.format(RESP0, alignment, spacing2, wordSpacing, (byte)(offset), PrinterConfig.printerName);
		byte[] operator2 = ReceiptFormatter.format(operator, alignment, spacing2, (byte) 26, (byte)(offset), PrinterConfig.printerName);
		// The blocks are copied back to back in print order into one buffer, with offset2
		// advancing by each block's length.
		byte[] data = new byte[configBuffer.length + configBuffer2.length + header.length + content.length + footer.length + operator2.length];
		int offset2 = 0;
		System.arraycopy(configBuffer, 0, data, offset2, configBuffer.length);
		offset2+=configBuffer.length;
		System.arraycopy(configBuffer2, 0, data, offset2, configBuffer2.length);
		offset2+=configBuffer2.length;
		System.arraycopy(header, 0, data, offset2, header.length);
		offset2+=header.length;
		System.arraycopy(content, 0, data, offset2, content.length);
		offset2+=content.length;
		System.arraycopy(footer, 0, data, offset2, footer.length);
  	    offset2+=footer.length;
		System.arraycopy(operator2, 0, data, offset2, operator2.length);

		// The whole buffer goes out as one packet, and the printer is closed right after this
		// write.
		byte[] printerProtocol = PacketBuilder.build((byte) 0x44, data, 0, data.length);
		sendToPrinter(printerProtocol); closePrinter();
	}
	
	private void closePrinter() {
		try{
			PrinterConfig.printer.close();
		}catch(Exception ex){ ex.printStackTrace(); }
	}

	/**
	 * Write failures are printed and ignored, so callers get no sign that printing failed.
	 */
	private void sendToPrinter(byte[] command){ 
		try { PrinterConfig.printer.write(command);
		} catch (PrinterException ex) { ex.printStackTrace(); }
	}
	
}

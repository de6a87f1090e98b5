/*
 * Runs a payment screen: the user enters a contract number, the screen sends request strings over
 * a SocketClient, turns the replies into receipt text shown in a list, and can print or save that
 * text. onCreate reads the stored settings and the "status" extra, then starts a RequestTask whose
 * doInBackground creates the client and starts its reader. Each press of the send button builds a
 * message from the ftpValues entries picked by the status, advances the button label through its
 * stages and starts a progress thread that ticks progressHandler. onResponse parses each reply by
 * its five-character code and calls publishMessage, which posts updateUi to the UI thread. The
 * reader, the progress thread and the UI share amountValue, advPending, transactionDone,
 * stopProgress and pendingReceipts.
 */
package com.zennodor.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import task.BackgroundTask;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.home.RecordDatabase;
import app.client.SocketClient;
import app.client.ReceiptAdapter;
import app.core.util.AmountFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class Finance extends AppCompatActivity implements View.OnClickListener  {
    public ListView msgListView;
	public EditText messageEditText;
    public ArrayList<String> messages;
    public ReceiptAdapter messageAdapter;
    public RecordDatabase database;
    public CheckBox saveCheckBox;
    public BackgroundTask requestTask;
    /**
     * doInBackground only creates a client while this is false; the shown code only ever resets it
     * to false.
     */
    public boolean requesting;
    public Handler pollHandler;
    public TextView saldoView;
    public ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();
    public SocketClient client;
	public ProgressDialog progressDialog = null;
	/**
	 * Added to the bar on each progressHandler message; with a maximum of 100 and one tick every
	 * 500 ms, the bar fills after about 50 ticks, roughly 25 seconds, which is the reply timeout.
	 */
	public int progressStep = 2;
	/**
	 * Set true only on the timeout path of the progress thread; progressHandler acts on it only
	 * together with advPending.
	 */
	public boolean transactionDone = false;
    /**
     * True after a send made in one of the advice stages (button label ftpValues[9], Adv1 or
     * Adv2), and cleared again when any reply arrives.
     */
    public boolean advPending = false;
    /**
     * Set true on each reply in onResponse.
     */
    public boolean responded = false;
	/**
	 * Reset to false on each send and set true by each reply; the progress thread polls it and
	 * leaves its loop when it is set.
	 */
	public boolean stopProgress = false;
	public boolean abortFlag = false;
		
	public ImageView logoView;
	/**
	 * Starts at 0 on each new instance, so the first onCreate of every instance starts one
	 * RequestTask.
	 */
	public int initCount = 0;
	/**
	 * Amount placed in outgoing messages, as the text of a Double: a bill field of "250000"
	 * becomes "250000.0". Reset to "0" after payment and info replies.
	 */
	public String amountValue = "0";
	/**
	 * Read from the "pp" preference by loadPreferences and appended to every outgoing message.
	 */
	public String ppCode = "";
	public int retryCount = 0;
	public String productStatus = "";
	/**
	 * Loaded from a string array resource; indices 3, 4, 6, 7, 8 and 12 feed the outgoing
	 * messages, and 9 and 10 are button labels that are compared and set.
	 */
	public String[] ftpValues;
	
	public String  adminFee = "2000";

    /**
     * Receipt text from bill replies, keyed by the number in the edit field; a payment reply
     * removes the entry whose key matches its contract number and reuses its text.
     */
    public ArrayList<AmountFormatter> pendingReceipts = new ArrayList<AmountFormatter>();//receipt yang menunggu konfirmasi pembayaran
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fragment_finance_adira);	
		 // Any exception here, such as toUpperCase on a missing "status" extra, silently skips the
		 // rest of the block, leaving productStatus as "" so no status case matches later.
		 try {
		        // permitAll lets client.send run on the main thread, as the click listeners below
		        // do.
		        if (android.os.Build.VERSION.SDK_INT > 9) {
		            StrictMode.ThreadPolicy policy = new 
		            StrictMode.ThreadPolicy.Builder().permitAll().build();
		            StrictMode.setThreadPolicy(policy);
		         }

			 ((TextView)findViewById(R.id.stprint)).setText(PrinterConfig.printerName);

		    messageEditText = (EditText) findViewById(R.id.messageEditText);

			 database = new  RecordDatabase(this, "RECORDDB.sqlite", null, 1);

			 saveCheckBox = (CheckBox) findViewById(R.id.check1);

		    messages = new ArrayList<String>();

			 saldoView =(TextView) findViewById(R.id.saldox);

			 messageEditText.setHint("nomor sambungan");

			 ftpValues  = getResources().getStringArray(R.array.ftp);

            logoView = (ImageView) findViewById(R.id.logofin);
			
			 TextView idkontrak = (TextView) findViewById(R.id.idnorek);

			 // Must follow the saldoView lookup, because loadPreferences writes the stored balance
			 // into that view.
			 loadPreferences();
			 Intent it= this.getIntent();
			 // Upper-cased so the switch statements match whatever case the caller used for the
			 // extra.
			 productStatus = it.getStringExtra("status").toUpperCase();
			 messageEditText.setText(it.getStringExtra("kontakn"));
			 idkontrak.setText(productStatus);


		 }catch(Exception e){

		 }

			pollHandler = new Handler();
			msgListView = (ListView) findViewById(R.id.msgListView);
			messageAdapter = new ReceiptAdapter(Finance.this, messages);
			msgListView.setAdapter(messageAdapter);	

       // Placeholder so that progressHandler and publishMessage have a dialog to act on before the
       // first send; addButtonListener replaces it with a dialog that is shown.
       progressDialog = new ProgressDialog(getApplicationContext());
    progressDialog.setProgress(0);
    progressDialog.setMax(100);
			
			// The client only exists after this task runs, and the send button does nothing while
			// client is null.
			if(initCount<=0){
				initCount+=1;	
				requestTask = new RequestTask(this);
				requestTask.execute2();
			}	
		try {
         // A status with no matching case keeps the logo from the layout.
         switch (productStatus) {
	     case "FINANCE BAF":
	    	 logoView.setImageResource(R.drawable.baf);
	     break;
	     case "FINANCE FIF":
	    	 logoView.setImageResource(R.drawable.fif);
	     break;
	     case "FINANCE WOM":
	    	 logoView.setImageResource(R.drawable.wom);
	     break;
				 	     
        }				
		}
		catch (Exception ex) {
	}
			 ((ImageView) findViewById(R.id.imgkontak)).setOnClickListener(new View.OnClickListener() {	
		@Override
			public void onClick(View v) {
			// Opening the record list tears the screen down the same way as onBackPressed: cancel
			// the task, send "1" and disconnect, clear pending callbacks, store 4 under "pos",
			// then finish.
			Intent myIntent = new Intent(getApplicationContext(), RecordListActivity.class);
			myIntent.putExtra("status", getIntent().getStringExtra("status"));
				Finance.this.startActivity(myIntent);
				
				if (requestTask != null) {
		            requestTask.cancel();
		        }	
				requesting = false;

				progressHandler.sendEmptyMessage(0);
				pollHandler.sendEmptyMessage(0);
				if (client != null) {
					client.send("1");
					client.disconnect();
	        	}
				cancelPendingCallbacks();

			    SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
				SharedPreferences.Editor ed1 = pref.edit();
			    // Removing the key first has no extra effect, since putInt replaces the value
			    // anyway.
			    ed1.remove("pos");
			    ed1.putInt("pos", 4);
		        ed1.commit();
		        Finance.this.finish();			
			}
        });
			
	      // Final so the text watcher below can read its label.
	      final Button sendButton = (Button) findViewById(R.id.sendMessageButton);
	      sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {	
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Any failure while building or sending, such as an index outside ftpValues, is
				// swallowed, and only the list refresh after the block still runs.
				try {
				String ftpcode1="",ftpcode2="",formatStr="",utyp="";
		    	  // The status picks the two codes and the suffix; an unmatched status leaves all
		    	  // four strings empty, so the message is sent without them.
		    	  switch (productStatus) {
			     case "FINANCE BAF":
			    	 logoView.setImageResource(R.drawable.baf);
					ftpcode1= ftpValues[7];
				    ftpcode2= ftpValues[8];
				    formatStr = ftpValues[6];
				    utyp ="BAF";
			     break;
			     case "FINANCE FIF":
			    	 logoView.setImageResource(R.drawable.fif);
			    	ftpcode1= ftpValues[3];
				    ftpcode2= ftpValues[4];
				    formatStr = ftpValues[12];
				    utyp="FIF2";
				    break;
			     case "FINANCE WOM":
			    	 logoView.setImageResource(R.drawable.wom);
			    		ftpcode1= ftpValues[7];
					    ftpcode2= ftpValues[8];
					    formatStr = ftpValues[6];
					    utyp="WOM";
			     break;			     
			     case "FINANCE ADIRA":
			    	ftpcode1= ftpValues[7];
				    ftpcode2= ftpValues[8];
				    formatStr = ftpValues[6];
				    utyp="ADIRA";
			     break;
		    }
		    	  
	       // For example, code "C1", number "123456789012", utyp "U", amountValue "0", ppCode "P"
	       // and suffix "F" give ":  C1-2100123456789012|U|0|1|PF^v2^".
	       String textMessage=":  "+ftpcode1+"-2100"+messageEditText.getText().toString()+"|"+utyp+"|"+amountValue+"|1|"+ppCode+formatStr+"^v2^";
	        	advPending = false;
	        	// The label becomes ftpValues[9] when updateUi sees "NAMA" in a reply; this stage
	        	// uses the second code, "-00" and no "^v2^" ending, and marks an advice as
	        	// pending.
	        	if (sendButton.getText().equals(ftpValues[9])) {
	        	    textMessage=":  "+ftpcode2+"-00"+messageEditText.getText().toString()+"|"+utyp+"|"+amountValue+"|1|"+ppCode+formatStr;
	        		advPending = true;	
	        	}
	        	 else if (sendButton.getText().equals("Adv1")) {
                     // Both later stages send the fixed code "43000" with the same fields as the
                     // previous stage.
                     String id="43000",typ=utyp;
		        	    textMessage=":  "+id+"-00"+messageEditText.getText().toString()+"|"+typ+"|"+amountValue+"|1|"+ppCode+formatStr;
	        		advPending = true;
	        	} else if (sendButton.getText().equals("Adv2")) {
                   String id="43000",typ=utyp;
		        	    textMessage=":  "+id+"-00"+messageEditText.getText().toString()+"|"+typ+"|"+amountValue+"|1|"+ppCode+formatStr;
	        		advPending = true;
	        	}

			// The label is checked again after sending, so it moves one stage per press:
			// ftpValues[9] to Adv1, Adv1 to Adv2, Adv2 to ftpValues[10]. Any other label stays the
			// same.
			if (client != null) {
			client.send(textMessage);

            stopProgress = false;
            if (sendButton.getText().equals(ftpValues[9])) {
			sendButton.setText("Adv1");
            }
            else 	if (sendButton.getText().equals("Adv1")) {
    			sendButton.setText("Adv2");
               }
            else 	if (sendButton.getText().equals("Adv2")) {
        			sendButton.setText(ftpValues[10]);
             }
             addButtonListener(v);
			}
			}catch(Exception ex){
			}

			
           messageAdapter.notifyDataSetChanged();
	      }
        });			
	 
	 messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A number shorter than 12 characters drops any advice stage back to
				// ftpValues[10], so the next press sends a fresh request.
				if (messageEditText.length() < 12)
				{
					if(sendButton.getText().equals(ftpValues[9]))
						((Button) findViewById(R.id.sendMessageButton)).setText(ftpValues[10]);
					else if(sendButton.getText().equals("Adv1")||sendButton.getText().equals("Adv2")|| sendButton.getText().equals("Adv3"))
						((Button) findViewById(R.id.sendMessageButton)).setText(ftpValues[10]);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


		});

      }

	  /**
	   * Missing keys fall back to the literal "kodepp"; the balance view is made non-focusable so
	   * it acts as a display only.
	   */
	  public final void loadPreferences(){	
	        
			    SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
			    ppCode = pref.getString("pp", "kodepp");
			    String sald=pref.getString("sld", "kodepp");
			    adminFee=pref.getString("admin", "kodepp");
			    saldoView.setText(sald);
			   	saldoView.setFocusable(false);
	            saldoView.setFocusableInTouchMode(false);    	
	  	}
	    
    /**
     * Sends the logo bitmap first, then five formatted text blocks joined into one buffer and
     * wrapped in a single packet, then closes the printer. A missing logo is only logged, and the
     * text still prints.
     */
    public final void printReceipt(String st, String prdStatus){
		try {
			Bitmap bMap = BitmapFactory.decodeResource(getResources(),R.drawable.ap2);
			if (bMap != null) {
				byte[] command = BitmapEncoder.encode(bMap);
				sendPrinterBytes(command);
			}
		    else{
			    Log.e("Print Photo error", "the file isn't exists");      	
		    }
		}catch(Exception e){
			e.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}
		String jdl="STRUK PEMBAYARAN "+prdStatus+"\n\n";
		SharedPreferences pfix = getSharedPreferences("kodepp", MODE_PRIVATE);
	    String loketpp=pfix.getString("ppname", "kodepp");
		String tgls= DateFormatter.format(System.currentTimeMillis(),"dd-MM-yy / HH:mm")+" loket:"+loketpp+"\n\n";
		byte[] hasil1 = ReceiptFormatter.format("S", (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] hasil2 = ReceiptFormatter.format(jdl, (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] hasil3  = ReceiptFormatter.format(st, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] hasil4 = ReceiptFormatter.format("  Simpan struk ini sebagai bukti \n     pembayaran yang sah.\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
		byte[] hasil6 = ReceiptFormatter.format(tgls, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
		// Each block is copied at the sum of the lengths before it; with lengths 3, 20 and 50, the
		// third block starts at offset 23 and the fourth at offset 73.
		byte[] copied = new byte[hasil1.length + hasil2.length + hasil3.length + hasil4.length+hasil6.length];
		System.arraycopy(hasil1, 0, copied, 0, hasil1.length);
		System.arraycopy(hasil2, 0, copied, hasil1.length, hasil2.length);
		System.arraycopy(hasil3, 0, copied, hasil1.length+hasil2.length, hasil3.length);
		System.arraycopy(hasil4, 0, copied, hasil1.length+hasil2.length+hasil3.length, hasil4.length);
		System.arraycopy(hasil6, 0, copied, hasil1.length+hasil2.length+hasil3.length+hasil4.length, hasil6.length);
		byte[] bH = PacketBuilder.build((byte) 68, copied, 0, copied.length);
		sendPrinterBytes(bH);   
	    // The shared PrinterConfig.printer is closed after every receipt.
	    disconnectPrinter();
	   
	}
    
	 /**
	  * Close errors are only printed, so the caller carries on.
	  */
	 public final void disconnectPrinter(){
		 try {
		  PrinterConfig.printer.close();
		       
		 } catch (Exception e) {
		     e.printStackTrace();
	        }
		}

	 /**
	  * A PrinterException is only printed, so printReceipt goes on writing the remaining parts.
	  */
	 public final void sendPrinterBytes(byte bytes[]){
		try {
		      PrinterConfig.printer.write(bytes);
		} catch (PrinterException e) {
		    e.printStackTrace();
		}
   }

	/**
	 * With a non-null client, only the callbacks and messages whose token is that client are
	 * removed; with a null client, everything pending on pollHandler is removed.
	 */
	public void cancelPendingCallbacks() {
		pollHandler.removeCallbacksAndMessages(client);
	}
	
	/**
	 * Every send gets a new dialog and its own polling thread; the thread ticks progressHandler
	 * every 500 ms until the bar is full or a reply sets stopProgress.
	 */
	public void addButtonListener(View v) {			
			progressDialog = new ProgressDialog(v.getContext());
			progressDialog.setCancelable(true);
			progressDialog.setMessage("Kirim req ...");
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
						 while (progressDialog.getProgress() 
								 < progressDialog.getMax()) {
	
							 Thread.sleep(500);	   
							 // Update the progress bar
							 progressHandler.sendMessage(progressHandler.obtainMessage());		  
							 // Stop and ilang progress
							 if(stopProgress== true){
								 // Thread.interrupted clears the interrupt flag and isInterrupted
								 // only reads it, so the loop actually ends through break.
								 Thread.interrupted();
								 Thread.currentThread().isInterrupted();
								 progressDialog.setProgress(0);
								break;
							 }
						 }
						 Thread.interrupted();
						 Thread.currentThread().isInterrupted();
						 // One last tick after the loop; after a reply it lands on a bar already
						 // reset to 0, so the timeout check below stays false.
						 progressHandler.sendEmptyMessage(0);
						 pollHandler.sendEmptyMessage(0);
	
					       // Only a timeout (a full bar) marks the transaction done and drops the
					       // connection. A response resets progress to 0 first, so this does not
					       // run. Unless the screen has been left, a new task connects again, and
					       // one more tick after it lets the progress handler see transactionDone
					       // and click a pending advice through the new connection.
					       if(progressDialog.getProgress()>=99){
						      progressDialog.dismiss();
					          progressDialog.setProgress(0);
	                          transactionDone= true;
	                          client.disconnect();
	                          if (!requestTask.isCancelled()) {
	                              requestTask = new RequestTask(Finance.this);
	                              requestTask.execute2();
	                          }
	                          progressHandler.sendEmptyMessageDelayed(0, 500);
						    }
	
					 } catch (InterruptedException e) {
					 }

		 		  }
			 }).start();        
	}
	

/**
 * Created on the main thread, so it updates the dialog there. Each message adds progressStep, and
 * after a timeout of an advice send it clicks the send button to send the next stage. Errors are
 * swallowed.
 */
@SuppressLint("HandlerLeak")
public Handler progressHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		try {	
			progressDialog.incrementProgressBy(progressStep);
			if(transactionDone==true && advPending==true){
                progressDialog.setProgress(0);
				progressDialog.dismiss();
                findViewById(R.id.sendMessageButton).performClick();
                transactionDone=false;
				advPending=false;
			}
		} catch (Exception e) {
		}
		}
	};

	/**
	 * doInBackground creates the client, whose listener parses each reply on the reader side and
	 * sends the text to publishMessage.
	 */
	public class RequestTask extends BackgroundTask<String, String, SocketClient> {
		public WeakReference<Finance> activityRef;

	    public RequestTask(Finance activity) {
	        activityRef = new WeakReference<>(activity);
	    }

		/**
		 * Runs on the UI thread. data[0] is the full published text and guruh holds its pieces;
		 * indexOf > 0 means the marker is present but not at position 0.
		 */
		private void updateUi(String message, String[] data, String[] guruh) {
			messages.add(message); 
			progressHandler.sendEmptyMessage(0);
		    pollHandler.sendEmptyMessage(0);
			messageAdapter.notifyDataSetChanged();				
            EditText editText = (EditText) findViewById(R.id.messageEditText);									
			Button myButton = (Button) findViewById(R.id.sendMessageButton);
		if(data[0].indexOf("NAMA") > 0)
		    myButton.setText(ftpValues[9]);	
			else myButton.setText(ftpValues[10]);	
			
			// Replies built by the payment branch end with this marker: the number field is
			// cleared, an automatic print happens only when enabled and the reply carries "~!",
			// and the user is then asked whether to save the receipt.
			if(data[0].indexOf("5UK5E5") > 0 ){	
				myButton.setText(ftpValues[10]);
				editText.setText("");
				editText.setHint("nomor Kontrak");
				
				if(PrinterConfig.autoPrint.equals("ya") && (data[0].indexOf("~!") > 0))
					printReceipt(guruh[0], productStatus);	
				promptSaveReceipt(message,"FINANCE",findViewById(R.id.msgListView).getRootView());
			}
				
			// guruh[2] is the text between the two "~!" markers, which the payment branch fills
			// with refAct. The balance view is updated only when that text is not blank, but its
			// current text is stored under "sld" either way.
			if(data[0].indexOf("~!") > 0){
			String saldo =guruh[2];//saldo
			if(saldo.trim().length()>0){
				TextView sald=(TextView) findViewById(R.id.saldox);
				sald.setText("Rp."+saldo);			
					}
			SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
		    SharedPreferences.Editor ed1 = pref.edit();
		    TextView saldp=(TextView) findViewById(R.id.saldox);
		    ed1.remove("sld");
		    ed1.putString("sld", saldp.getText().toString());
	        ed1.commit();	
			       }	
		}
	

		@Override
		public SocketClient doInBackground(String message) {
			if (!isCancelled() && !requesting) {
			client= new SocketClient(Finance.this, new SocketClient.ResponseListener() {
				@Override
				public void onResponse(String response) {
					try{
						// A reply clears both timeout flags and sets stopProgress, which the
						// progress thread sees on its next poll, at most 500 ms later.
						responded = true;
						transactionDone = false; advPending = false;
				stopProgress = true; //interupt progress bar

				// Replies of six characters or fewer are ignored; the first five characters select
				// the branch.
				if (response.length() > 6) {
			String codex = response.substring(0, 5);
			
			if (codex.equalsIgnoreCase("41012")||codex.equalsIgnoreCase("71012")){
			// Long replies are split on '%': piece 0 is a header whose third '|' field gives the
			// admin fee in the FIF branch, and piece 1 holds the '|'-separated details. '$' is
			// stripped from both. Too few pieces throws, and the outer catch then publishes the
			// raw reply.
			if (response.length() > 100) {
		           String [] aa= response.split("[%]"); 
		           String utama = aa[1].replace("$", "");
 		           String utamax = aa[0].replace("$", "");
 		           String[] aa1=utama.split("[|]");//detail request
                   String idpel = aa1[0];//idpel/kontrak
                   String namaCust =aa1[6];
                   String nopol= aa1[16];//nomorpol
                   String tempo = aa1[17];//tempo
		           // A non-numeric field makes valueOf throw NumberFormatException, which ends in
		           // the outer catch.
		           int km = Integer.valueOf(aa1[15]);//angsuran ke
                   String harTagh;
                   // Groups thousands and drops decimals: 1234567.0 formats as "1,234,567".
                   DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                  if(codex.equalsIgnoreCase("71012")){
                   harTagh = String.valueOf(myFormatter.format(Double.valueOf(aa1[4])));//tagihan
                   amountValue = String.valueOf(Double.valueOf(aa1[4])); //= jml bayar
                  }else{
                   harTagh = String.valueOf(myFormatter.format(Double.valueOf(aa1[18])));
                   amountValue = String.valueOf(Double.valueOf(aa1[18]));
                  }
                  if ("FINANCE ADIRA".equals(productStatus)) {
                   amountValue = String.valueOf(Double.valueOf(aa1[4]));
                  }
                   int llectFee= Integer.valueOf(aa1[12]);
                   String totalBayar = String.valueOf(myFormatter.format(Double.valueOf(aa1[4])));// total byr

                   // Whichever branch ran above, amountValue ends as field 4. With field 4
                   // "250000" and field 18 "240000", the 41012 path shows "240,000" as the bill
                   // but sends "250000.0".
                   amountValue = String.valueOf(Double.valueOf(aa1[4]));
                      
				  String isiTxt="NO KONTRAK: "+idpel+"\nNAMA      : "+namaCust.trim()+"\n";

                  if (productStatus.equalsIgnoreCase("FINANCE FIF")) {
                    int adminFif = Integer.valueOf(utamax.split("[|]")[2]);
                    String angsuran = String.valueOf(myFormatter.format(Double.valueOf(aa1[8])));
                    String collect = String.valueOf(myFormatter.format(Double.valueOf(aa1[12])));
                    String denda = String.valueOf(myFormatter.format(Double.valueOf(aa1[13])));
                    isiTxt+="PLATFORM  : "+nopol+"\n";
                    isiTxt+="TGL TEMPO : "+tempo+"\n";//tgl kontrak
                    isiTxt+="ANGS KE   : "+km+"\n";//angsuran ke
                    isiTxt+="Rp.ANGSUR : "+AmountFormatter.pad(angsuran,12)+"\n";
                    isiTxt+="Rp.COLLECT: "+AmountFormatter.pad(collect,12)+"\n";
                    isiTxt+="Rp.DENDA  : "+AmountFormatter.pad(denda,12)+"\n";
                    isiTxt+="Rp.ADMIN  : "+AmountFormatter.pad(String.valueOf(adminFif),12)+"\n-----------------------------+\n";
                    isiTxt+="Rp.TOTAL  : "+AmountFormatter.pad(totalBayar,12);//total
                  } else {
                    isiTxt+="NOPOL     : "+nopol+"\n";
                    isiTxt+="TGL TEMPO : "+tempo+"\n";//tgl kontrak
                    isiTxt+="ANGS KE   : "+km+"\n";//angsuran ke
                    isiTxt+="Rp.TAGIH  : "+AmountFormatter.pad(harTagh,12)+"\n";//tagihan
                    isiTxt+="Rp.ADMIN  : "+AmountFormatter.pad(String.valueOf(llectFee),12)+"\n-----------------------------+\n";//coll fee
                    isiTxt+="Rp.TOTAL  : "+AmountFormatter.pad(totalBayar,12);//total
                  }
               
                 publishMessage(isiTxt);
                   
             // The key is the number typed in the edit field, not the contract number in the
             // reply, so a later payment reply only finds this receipt if the two match after
             // trimming.
             AmountFormatter receiptx = new AmountFormatter(((EditText) findViewById(R.id.messageEditText))//idpel
		                  .getText()
		                  .toString(), isiTxt.toString());
		     pendingReceipts.add(receiptx);	
			}
			else {
				// A short reply keeps its second ';' field as a result code; only "9999" produces
				// a message, and any other code publishes nothing.
				String responCode = response.split("[;]")[1].replace("$", "");
				if (responCode.equals("9999"))	 // saldo tdk mencukupi
					publishMessage("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
				}
			}
			else if(codex.equalsIgnoreCase("42012")||codex.equalsIgnoreCase("72012")){
			// Long payment replies: fixed-width slices of '%' piece 1 give the contract (0 to 13),
			// reference (47 to 67) and name (67 to 97). A shorter piece makes substring throw, and
			// the raw reply is shown instead.
			if (response.length() > 100) {
                 String utama = response.split("[%]")[1].replace("$", "");
  			     // The third and fourth ';' fields carry the reference placed between the markers
  			     // and the flag that selects the reprint path.
  			     String[] aa2=response.split("[;]");
                 String offcod= aa2[3];//cu/nu
                 String refAct= aa2[2].replace("$", "");
		
                 String idpel = utama.substring(0,13).trim();
                 String namaCust = utama.substring(67, 97);
                 String ref = utama.substring(47,67);
                 String isiTxt =	"NO KONTRAK: "+idpel+"\nNAMA      : "+namaCust+"\nREF       : "+ref+"\n5UK5E5";
                 amountValue = "0";
                 
                 String struk = "";
                 // Breaking right after remove stops the for-each from touching the changed list,
                 // which would otherwise throw ConcurrentModificationException.
                 for (AmountFormatter receipx : pendingReceipts) {
					if(receipx.getKey().equals(idpel.trim())){
						struk = receipx.getText();
						pendingReceipts.remove(receipx);
						break;
					}
		   	}
                 // A stored receipt longer than two characters replaces the short fixed-width
                 // text, and the reference and marker are added to it.
                 if(struk.length()>2){
                	 isiTxt = struk+"\nREF       : "+ref+"\n5UK5E5";
                 }
					
                 // A "CU" flag rebuilds the receipt from the '|' fields, as for a bill reply, with
                 // a single layout for every status apart from the plate label.
                 if(offcod.equalsIgnoreCase("CU")){//cetak ulang
                  String[] aa1=response.split("[%]")[1].replace("$", "").split("[|]");
                 
                    idpel = aa1[0];//idpel/kontrak
                   	namaCust =aa1[6];
                   	String reff = aa1[5];
                    String nopol= aa1[16];//nomorpol
                    String tempo = aa1[17];//tempo
	                int km = Integer.valueOf(aa1[15]);//angsuran ke
	                
	                DecimalFormat myFormatter = new DecimalFormat("#,###,###");
	                String harTagh;
	                
	                if(codex.equalsIgnoreCase("72012")){
	                  harTagh =  String.valueOf(myFormatter.format(Double.valueOf(aa1[4])));                  
		              amountValue = String.valueOf(Double.valueOf(aa1[4])); 
		        	}else{
		             harTagh = String.valueOf(myFormatter.format(Double.valueOf(aa1[18])));
		             amountValue = String.valueOf(Double.valueOf(aa1[18]));//update jml bayar
		             }	                  	                 
	                 
	                  int llectFeex= Integer.valueOf(aa1[12]);
	                  
	                  String totalBayar= String.valueOf(myFormatter.format(Double.valueOf(aa1[4])));// total byr
	               
                   isiTxt="NO KONTRAK: "+idpel+"\nNAMA      : "+namaCust.trim()+"\n";  
                   if ("FINANCE FIF".equals(productStatus))
                	   isiTxt+="PLATFORM  : "+nopol+"\n";
                   else
                	   isiTxt+="NOPOL     : "+nopol+"\n";
                   isiTxt+="TGL TEMPO : "+tempo+"\n";//tgl kontrak
                   isiTxt+="ANGS KE   : "+km+"\n";//angsuran ke
                   isiTxt+="Rp.TAGIH  : "+AmountFormatter.pad(harTagh,12)+"\n";//tagihan
                   isiTxt+="Rp.ADMIN  : "+AmountFormatter.pad(String.valueOf(llectFeex),12)+"\n-----------------------------+\n";//coll fee
                   isiTxt+="Rp.TOTAL  : "+AmountFormatter.pad(totalBayar,12)+"\n";      
                   isiTxt+="Reff      : "+reff+"\n";
               
                   isiTxt += " 5UK5E5 (CETAK ULANG).";
              
                }
                    // Wrapping refAct in "~!" markers makes it guruh[2] in updateUi, and the
                    // marker also allows automatic printing.
                    publishMessage(isiTxt+"~!"+refAct+"~!");	
					if (saveCheckBox.isChecked())
					{
						try {	
							// Deleting before inserting keeps one record per contract number;
							// database errors are printed and do not stop the reply handling.
							database.deleteRecordByIdpel(idpel.trim());
							database.insertRecord(namaCust.trim(), idpel.trim(), "6");	
						} catch (Exception e) {
							e.printStackTrace();
						}								
					} 
				
			   }
			}
			else if(codex.equalsIgnoreCase("00000")||codex.equalsIgnoreCase("TYPEO")){
				// Info replies: the second ';' field with '%' removed is shown, and, when at least
				// five characters long, replaces any identical inbox entry together with the
				// current timestamp.
				String infoText = response.split("[;]")[1].replace("%", "");
				publishMessage(infoText);
				amountValue = "0";
				try {
					if (infoText.trim().length() >= 5) {
						database.deleteInboxByIdpel(infoText.trim());
						database.insertInbox(DateFormat.getDateTimeInstance().format(new Date()).trim(), infoText.trim(), "X");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}	
				}catch (Exception e) {							
				// Any parsing exception shows the raw reply, which updateUi will only display if
				// it has at least 12 characters before the first '~' or '!'.
				publishMessage(response);
				}									
			}
			});
			// Replies only reach the listener after the reader has started.
			client.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient mplus) {
			super.onPostExecute(mplus);
			Finance act = activityRef.get();
			if(act!=null && !act.isFinishing()) {
				Finance.this.isFinishing();
			}
		}

	public void publishMessage(String... data){
		//publish message ke UI
	try {
       // Every published message closes the progress dialog and clears transactionDone, even if
       // the message is then dropped for being short.
       progressDialog.dismiss(); 	
    progressDialog.setProgress(0);
    transactionDone = false;
         // The character class [~!] splits on each '~' and each '!' alone, not on the pair. For
         // example "ISI~!REF~!" gives "ISI", "", "REF", "", "" (the limit -1 keeps empty pieces), so
         // guruh[0] is the text before the first marker and guruh[2] is the text between the two
         // markers, empty when the reference is.
         final String[] guruh = data[0].split("[~!]", -1);
			String message = guruh[0];
			if (message.length() < 12)	// skip pesan pendek
				return;
			
		   // updateUi touches views, so it is posted to the UI thread.
		   runOnUiThread(() -> updateUi(message, data, guruh));
			
		   }catch(Exception x){
			   x.printStackTrace();
		}

	}

	@Override
	public void onError(Exception exception) {
		} 	 
}
	
	@Override
	public void onBackPressed() {
			 super.onBackPressed();	
			 isFinishing();
			   if (requestTask != null) {
			       requestTask.cancel();
			   }
				requesting = false;
				progressHandler.sendEmptyMessage(0);
			    pollHandler.sendEmptyMessage(0);
				
				getIntent().removeExtra("kontakn");

				if (client != null) {
					client.send("1");
					client.disconnect();
		        }
				cancelPendingCallbacks();
				database.close();
	}
	
	@Override
	public void onDestroy() {
	        super.onDestroy();
	        isFinishing();
	           if (requestTask != null) {
	               requestTask.cancel();
	           }
	           if (client != null) {
	               client.disconnect();
	           }
	          database.close();
	
	}
		
	/**
	 * Clears the number field only when it holds text.
	 */
	public void sendTextMessage(View view) {
		if (!messageEditText.getEditableText().toString().equalsIgnoreCase(""))
			messageEditText.setText("");
	 }
	
	 /**
	  * The dialog's save action has the adapter render the header and the receipt text onto the
	  * template drawable. The path is chosen by SDK level: up to Q it uses external storage when
	  * the client reports storage available and the data directory otherwise, and above Q the
	  * app's external files directory. client must be non-null when Simpan is tapped.
	  */
	 public final void promptSaveReceipt(final String receiptText,final String fileLabel, final View v){
			AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
			messageBox.setTitle("Konfirmasi Struk...");
			messageBox.setMessage("Simpan Struk to file..?");
			messageBox.setIcon(R.drawable.konfirm);
			messageBox.setPositiveButton("Simpan", new 	DialogInterface.OnClickListener() {
				@Override
	 	 			public void onClick(DialogInterface dialogInterface, int i)
	 	 			{
					String filename =  Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + fileLabel+"_"+System.currentTimeMillis() + ".jpeg";

					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
						if (client.isStorageAvailable()) {
							filename = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + fileLabel + "_" + System.currentTimeMillis() + ".jpeg";
						} else
						filename = Environment.getDataDirectory().getPath()+ "/TMMFOLDER/" + fileLabel + "_" + System.currentTimeMillis() + ".jpeg";
					} else
						filename = getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + fileLabel + "_" + System.currentTimeMillis() + ".jpeg";

					messageAdapter.saveReceiptImage(getApplicationContext(),R.drawable.tmpstr, "STRUK PEMBAYARAN FINANCE"+"\n\n"+receiptText);
				}});
				messageBox.setNegativeButton("Batal",  new DialogInterface.OnClickListener() {
					@Override
	 	 			public void onClick(DialogInterface dialogInterface, int i)
	 	 			{
					   dialogInterface.cancel();
	 	 	}} );
				// runOnUiThread shows the dialog at once when already on the UI thread, as when
				// called from updateUi.
				Finance.this.runOnUiThread(() -> messageBox.show());
			}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sendMessageButton) {		
			sendTextMessage(v); 
		}
	}

}

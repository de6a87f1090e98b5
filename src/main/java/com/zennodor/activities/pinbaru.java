/*
 * Requests a new PIN over a socket connection. On creation, CreatePinTask opens a SocketClient
 * with a response listener. A button click checks three fields, hashes a salted string with SHA-1,
 * sends an RQPIN request, and starts a background thread that fills a progress dialog. The server
 * response sets cancelled, which stops that thread. It then shows either a success dialog, which
 * schedules a restart from SplashActivity and exits the process, or an error dialog. The UI, the
 * task, the reader callback and the progress thread all share client, progressDialog, cancelled
 * and progressDone.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;

import app.client.SocketClient;
import app.client.ReceiptAdapter;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that requests a new PIN from the server.
 */
public class pinbaru extends AppCompatActivity {

    /**
     * Created in onCreate; the progress thread posts empty messages to it, and cancelRequests
     * clears it.
     */
    public Handler handler;
    public BackgroundTask pinTask;
    public ReceiptAdapter adapter;
    public ArrayList<String> items;
    /**
     * Only read in doInBackground; while true, no client is created.
     */
    public boolean connecting;
    /**
     * Stays null until the task's doInBackground runs; until then a click sends nothing and shows
     * no progress.
     */
    public SocketClient client;
    public ProgressDialog progressDialog = null;
    /**
     * Each tick adds this value, so at 2 per 500 ms tick a dialog with max 100 fills in about 50
     * ticks, or 25 s.
     */
    public int progressStep = 2;// default 2
    public boolean progressDone=false;
    /**
     * Set true when the server responds, so the progress loop breaks; reset to false on each send.
     */
    public boolean cancelled=false;
    /**
     * Lets onCreate start CreatePinTask only once per activity instance.
     */
    public int createCount=0;   

    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            progressDialog.incrementProgressBy(progressStep);
        }
    };
    
    /**
     * Returns 40 uppercase hex characters of the SHA-1 of the UTF-8 bytes, or null if SHA-1 is
     * unavailable.
     */
    public String sha1(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);
            byte[] sha1hash = digest.digest();
            return toHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
    	int v;
        char[] chars = new char[2 * bytes.length];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte into 0-255, so -1 becomes 255 and prints "FF", and
            // 0x1F prints "1F", high nibble first.
            v = bytes[j] & 0xFF;
            chars[2*j] = HEX_DIGITS[v >>> 4];
            chars[2*j + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(chars);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createpin);
		// Lifts every StrictMode thread check, including network access on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
	        .permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	}
   	Button btn = findViewById(R.id.button);
	EditText et1 = findViewById(R.id.rek);
	EditText et2 = findViewById(R.id.val);
	EditText et3 = findViewById(R.id.nom);
	items = new ArrayList<>();
	adapter=new ReceiptAdapter(this, items);
	// pp defaults to "kodepp" when unset; it goes into both the digest input and the request.
	SharedPreferences settings = getSharedPreferences("kodepp", MODE_PRIVATE);
	final String pp = settings.getString("pp", "kodepp");
	// Only a placeholder; addButtonListener builds a new dialog for each request.
	progressDialog = new ProgressDialog(getApplicationContext());
	progressDialog.setProgress(0);
	progressDialog.setMax(100);
	if(createCount <=0) { createCount++ ; pinTask = new CreatePinTask(this); pinTask.execute2(); }
	handler = new Handler();
	//create event related to clicking the OK button.
	btn.setOnClickListener(new View.OnClickListener() {
        @SuppressLint("SimpleDateFormat")
    	@Override
        public void onClick(View view) {
        	String rek, pin, konfirm, digest,request;
	        // Day, month and four-digit year with no separators, so the digest input changes
	        // daily.
	        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
	        Date date = new Date();
	        String currentDate = format.format(date)+"";
	        konfirm = et3.getText().toString();
	        pin = et2.getText().toString();

	        // A mismatch shows a toast; when the two match but a field fails the checks below,
	        // nothing is shown.
	        if(pin.equals(konfirm)) {

	        // Account non-empty, new PIN exactly 6 characters, confirmation non-empty.
	        if(et1.length() > 0 && et2.length() == 6 && et3.length() > 0) {
	        rek = et1.getText().toString();
	         
	        String merge =et2.getText().toString();
	        // Digest input: fixed prefix, account, "~", PIN, current date, then pp.
	        pin ="PIN_SALT_PLACEHOLDER"+rek.toString()+ "~"+ merge + currentDate +pp ;
	        digest = sha1(pin);
	        // The date is part of the digest but not of the request; "V108" is sent as a fixed
	        // field.
	        request=":  RQPIN|"+rek.toString() +"~"+ merge +"|"+ pp +"|"+digest+"|V108"+"|";
			if (client != null) {
		
			client.send(request);
			cancelled=false;
			// Starts the progress dialog and its thread only after a request was actually sent.
			addButtonListener(view);

				}
			}
	        }
	        else {
                runOnUiThread(() -> {
                    showToast("PIN baru tidak sama dengan Konfirmasi atau kurang dari 6 digit,silahkan ulangi");

                });

	        	}
			}
           
			});
	
		
    }
    /**
     * Opens a new 0-100 horizontal progress dialog on the clicked view's context. A thread then
     * posts a tick every 500 ms until progress reaches max or cancelled is set.
     */
    public void addButtonListener(View view) {
        
	    progressDialog = new ProgressDialog(view.getContext());
	    progressDialog.setCancelable(true);
	    progressDialog.setMessage("Request ...");
	    progressDialog.setTitle("Loading");
	    progressDialog.setIcon(R.drawable.ard_homexx);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setProgress(0);
	    progressDialog.setMax(100);
	    progressDialog.show();
	
	    Thread backgroundThread = new Thread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	try {

		        	        while(progressDialog.getProgress() < progressDialog.getMax())
		        	        {
		        	            Thread.sleep(500);
		        	            progressHandler.sendMessage(progressHandler.obtainMessage());
		        	            // Checked after each tick, so a response stops the loop within one
		        	            // sleep.
		        	            if(cancelled == true)
		        	            {
		        	               Thread.interrupted();    //clears interrupt status
		        	               Thread.currentThread().isInterrupted();
		        	               progressDialog.setProgress(0);
		        	               break;
		        	                        }
		        	            }            
		        	          
		        	                
		        	        	Thread.interrupted();    //clears interrupt status
		        	            Thread.currentThread().isInterrupted();
		        	            // One more tick after the loop, plus an empty message to handler.
		        	            progressHandler.sendEmptyMessage(0);
		        	            handler.sendEmptyMessage(0);
		        	            // Reaching 99 or more means the loop filled up without a response,
		        	            // so the dialog is closed and the client disconnected. After a
		        	            // cancel, progress was just set to 0, so this branch normally does
		        	            // not run.
		        	            if(progressDialog.getProgress() >= 99)
	        	        	{
		        	            progressDialog.dismiss();
		        	            progressDialog.setProgress(0);
		        	            progressDone=true;
		        	            client.disconnect();
			        	    	          }   
	        	            
	        	        
	        	    }
	        	    catch (InterruptedException e)
	        	    {
	        	        Log.e("Error thread", e.getMessage());
	        			
	        	    }                     
	
	        }
	    });
	    backgroundThread.start();
	}
    
    /**
     * doInBackground ignores its argument and returns null; its work is creating the client and
     * starting its reader.
     */
    public class CreatePinTask extends BackgroundTask<String, String, SocketClient> {
        public pinbaru owner=null;
        public WeakReference<pinbaru> activityRef;

        public CreatePinTask(pinbaru activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public SocketClient doInBackground(String blah) {//dummy

            // Skips creating a connection when the task is cancelled or connecting is set.
            if (!isCancelled() && !pinbaru.this.connecting) {
                client = new SocketClient(pinbaru.this, new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        // Stops the progress loop before the result is shown.
                        cancelled=true;
                        updateUi(result);
                    }
                });
                client.startReader();
            }
            return null;
        }

        /**
         * On the UI thread, closes and resets the progress dialog, then picks a dialog by where
         * "Berhasil" appears. Index 2 or more shows success; a reply starting with it (index 0 or
         * 1) or lacking it shows the error dialog.
         */
        public void updateUi(String... blah) {
            try {
                pinbaru.this.runOnUiThread(() -> {
                    String fres = blah[0];
                    pinbaru.this.progressDialog.dismiss();
                    pinbaru.this.progressDialog.setProgress(0);
                    progressDone=false;
                    if(fres.indexOf("Berhasil")>1){
                    showSuccessDialog(fres);}
                    else
                    	showErrorDialog(fres);
                     });

            } catch (Exception secondException) {
                pinbaru.this.runOnUiThread(() -> {
                    showToast(blah[0]);
                });
            }
        }
        @Override
        public void onPostExecute(SocketClient socketClient) {
            super.onPostExecute(socketClient);
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                pinbaru.this.isFinishing();
            }
        }

        @Override
        public void onError(Exception exception) {

        }
    }
    
    public final void showToast(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }
    
	/**
	 * Its OK button restarts the app: after 100 ms, an RTC alarm fires a PendingIntent (request
	 * code 123456, replacing any earlier one) that opens SplashActivity, and System.exit ends the
	 * current process.
	 */
	public final void showSuccessDialog(String msg){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		 
        dialog.setTitle("Respon ");
        dialog.setIcon(R.mipmap.rc1);
		dialog.setMessage(msg);
 
        dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
 
            @Override
            public void onClick(DialogInterface dialog, int which) {
				Intent intent1 = new Intent(pinbaru.this, SplashActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(pinbaru.this, 123456, intent1,
						PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager mgr = (AlarmManager) pinbaru.this.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
				System.exit(0);
                
            }
        });

	    AlertDialog alert = dialog.show();
	    // The message view exists only after show(), so centering happens after the dialog is
	    // displayed.
	    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	    
    }
    
    public final void showErrorDialog(String msg){
    	 AlertDialog.Builder dialog1 = new AlertDialog.Builder(this);
		 
		 dialog1.setTitle("Respon ");
		 dialog1.setIcon(R.mipmap.rc1);
		 dialog1.setMessage(msg);
		 
		 dialog1.setPositiveButton("OK",new DialogInterface.OnClickListener() {
		 
		     @Override
		     public void onClick(DialogInterface dialog, int which) {
		            // Only closes the dialog; the user can edit the fields and send again.
		            dialog.cancel();
		     }
		 });
		 
		 AlertDialog alert1 = dialog1.show();
		 TextView messageText1 = (TextView)alert1.findViewById(android.R.id.message);
		 messageText1.setGravity(Gravity.CENTER);

    	 
    }

    @Override
    public void onBackPressed() {
    	this.finish();
    	// Stops the task, sends "1" over the socket, disconnects, then clears handler messages.
    	if (pinTask != null) {
    		pinTask.cancel();
    	}
    	if (client != null) {
    		client.send("1");
    		client.disconnect();
    	}
    	cancelRequests();
    }

    public void cancelRequests() {
        // With a non-null client, only messages whose token is the client are removed; with a null
        // client, every callback and message is removed.
        handler.removeCallbacksAndMessages(client);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFinishing();
    }
    
}

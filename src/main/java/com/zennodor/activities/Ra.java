/*
 * Registration screen that opens a SocketClient through RegisterTask as soon as it is created. On
 * a button press it joins the form fields, a date-derived code and the device identifier into one
 * request and sends it. Replies arrive through the client's listener, are moved to the UI thread
 * by publishResult, and are shown by showResult, which disables the button and closes the socket
 * when the reply marks success. A horizontal ProgressDialog ticked by a background thread through
 * progressHandler acts as a timeout, and the shared interrupted flag stops that thread once a
 * reply has come back. Leaving by back or destroy disconnects the client.
 */
package com.zennodor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zennodor.R;

import app.client.SocketClient;

import task.BackgroundTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Ra extends AppCompatActivity {
	/**
	 * Null until RegisterTask's doInBackground builds it; the click handler sends nothing while it
	 * is null.
	 */
	public SocketClient serviceClient;
	/**
	 * Filled from the rs string array in onCreate. Indices 6 to 9 are used as request pieces,
	 * separators and the success prefix, so the array needs at least ten entries.
	 */
	public String[] labels;
	/**
	 * Starts empty and stays empty if no branch in onCreate reads an identifier. It is sent as-is,
	 * because the field check before sending does not cover it.
	 */
	public String deviceId="";
	
	/**
	 * Added to the bar on each tick; with a 500 ms tick and a max of 100, the bar fills after 50
	 * ticks, about 25 seconds.
	 */
	public int progressStep = 2;
	/**
	 * Set by the response listener and read by the progress thread, which stops advancing once it
	 * is true.
	 */
	public boolean interrupted=false;
	public ProgressDialog progressDialog=null;
    @SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
	        	if (progressDialog!=null) progressDialog.incrementProgressBy(progressStep);
	        }
	};
    
	
	/**
	 * Any exception while building or showing the alert is printed and swallowed, so a failed
	 * dialog does not end the caller.
	 */
	public void showDialog(String name, String content) {
		try {	    
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(name);
			builder.setIcon(R.drawable.register);
			builder.setMessage(content);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Holds no state of its own; it writes the outer serviceClient and interrupted fields and
     * calls back into the activity's dialogs and views.
     */
    public class RegisterTask extends BackgroundTask<String, String, SocketClient> {
    	
    	/**
    	 * Only the first element is read, and publishResult is called with a single response
    	 * string. Success means that string begins with labels[9].
    	 */
    	private void showResult(String[] resultStatus) {
    		
    		if(resultStatus[0].startsWith(labels[9])){
    			showDialog("Registration Success", "Thank You, your user already activated,please Close and Goto login Menu,for more information goto www.paymentservice.example");
    			// The dialog is dismissed and then reset, so the next press starts the bar from
    			// zero.
    			progressDialog.dismiss();
    			progressDialog.setProgress(0);
    				// Disabling the button blocks a second registration, and with no further sends
    				// possible the socket is closed as well.
    				Button btn = (Button) findViewById(R.id.register);				
    				btn.setEnabled(false);
    				if(serviceClient!=null){
    					serviceClient.disconnect();
    					serviceClient.closeSocket();
    				}
    		}else{
        		showDialog("Respon", resultStatus[0]);
    			// Dismissal is guarded here because progressDialog can be null, for example after
    			// onDestroy.
    			try{
    				progressDialog.dismiss();
    				progressDialog.setProgress(0);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    
    	@Override
        public SocketClient doInBackground(String voids) {
            // The listener runs wherever SocketClient delivers replies, so it hands off to
            // publishResult instead of touching views directly.
            serviceClient = new SocketClient(Ra.this, new SocketClient.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    publishResult(response);
	                interrupted = true;
                }
            });
            // Returns null; the client is kept in the outer field rather than passed back as a
            // task result.
            serviceClient.startReader();
            return null;
        }

        /**
         * Posts showResult to the UI thread, since it shows dialogs and changes the button.
         */
        public void publishResult(final String... result) {
        	runOnUiThread(() -> {
				showResult(result);
            });
        }
    
        /**
         * Errors reported by the task are dropped without any message to the user.
         */
        @Override
        public void onError(Exception e) {
        }
    }
    
    
    /**
     * Builds a fresh progress dialog for each send and starts a thread that ticks it. Assigning
     * the new dialog to progressDialog also stops any earlier thread, because that thread loops
     * only while the field still holds its own dialog.
     */
    public void addButtonListener(final View view) {     	
    	progressDialog = new ProgressDialog (view.getContext()); 
    	// The thread compares this local copy with the field to detect that its dialog has been
    	// replaced or nulled.
    	final ProgressDialog dialog = progressDialog;
             progressDialog.setCancelable(true);
             progressDialog.setMessage("Kirim req ..."); 
             progressDialog.setTitle("Loading"); 
             
             progressDialog.setIcon(R.drawable.ard2); 
             progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL); 
             progressDialog.setProgress(0); 
             progressDialog.setMax(100); 
             progressDialog.show(); 
         // Advances the progress bar until it is full, a response has arrived or the screen has let go of this dialog
         new Thread(new Runnable() { 
             @Override
             public void run() { 
	             try { 
    	         while (dialog.getProgress() < dialog.getMax() && progressDialog == dialog) { 
		            	 Thread.sleep(500); 
		            	 progressHandler.sendMessage(progressHandler.obtainMessage()); 
			        	if (interrupted) {Thread.interrupted(); Thread.currentThread().isInterrupted(); dialog.setProgress(0);  break;}		            		 
	            }
	         Thread.interrupted();
	         Thread.currentThread().isInterrupted();
	         progressHandler.sendEmptyMessage(0);
	        	 // A reply resets the bar to 0 before the break, so a value of 99 or more means
	        	 // the bar ran out with no reply. In that case the dialog is closed and the client
	        	 // disconnected as a timeout.
	        	 if(dialog.getProgress() >=99){
	        		 dialog.dismiss();				
	        		 dialog.setProgress(0);				
	  				 serviceClient.disconnect();
	        	 }
		             } catch (java.lang.InterruptedException e) { 
		            	 Log.d("ERROR", e.getMessage()); 
	            	 } 
           }
         }).start();
    }
    
    
	/**
	 * Calls finish first, then drops the connection so the reader does not outlive the screen.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		if(serviceClient!=null){
			serviceClient.disconnect();
			serviceClient.closeSocket();
		}
		
	}

	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_register);
		Button btn = (Button) findViewById(R.id.register);
		
        // Lifts StrictMode thread checks for the UI thread, which is where the click handler calls
        // serviceClient.send.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }       
        if (android.os.Build.VERSION.SDK_INT >= 11) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
     	// Loaded before the click handler or showResult can read it.
     	labels=getResources().getStringArray(R.array.rs);
     	   	
     	final TextView ruser=(TextView)findViewById(R.id.ruser);
     	final TextView rpassword=(TextView)findViewById(R.id.rpwd);
     	final TextView ralamat=(TextView)findViewById(R.id.ralamat);
     	final TextView remail=(TextView)findViewById(R.id.remail);
     	final TextView phone=(TextView)findViewById(R.id.rtelp);
     	final Spinner acode=(Spinner) findViewById(R.id.denomstate);
    	
    	// On API 24 to 28 without the phone-state permission, it requests the permission and reads
    	// no identifier here; onRequestPermissionsResult reads it once granted. The task and
    	// button listener below are still set up.
    	if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    			&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
     		ActivityCompat.requestPermissions(Ra.this, new String[]{ Manifest.permission.READ_PHONE_STATE},0);
     		}else{
    		 Integer	apiVersion =  android.os.Build.VERSION.SDK_INT;
    			// Below API 23, and on 24 to 28, the telephony device id is read when permission
    			// is held; otherwise onCreate returns, so neither the task nor the button listener
    			// is set up. API 23 itself and 29 or newer take ANDROID_ID. For example, API 23
    			// fails both range checks and lands in the else.
    			if (apiVersion < Build.VERSION_CODES.M) {
    					// Read only while no identifier has been stored yet.
    					if (deviceId.isEmpty()) {
    					TelephonyManager manager = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);

    	     			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
	    					return;
	    					}
    						deviceId = manager.getDeviceId();
	    				}
	    				
	    		} else if (apiVersion > Build.VERSION_CODES.M && apiVersion < Build.VERSION_CODES.Q) {
	
    					TelephonyManager manager = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);
    					
    	     			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
    							return;
    							}
    					deviceId = manager.getDeviceId();
	    				
	    		} else {
	    			
	    				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    				
	    		}  		
     		}

		// Starts RegisterTask; the connection it builds is what later clicks send through.
		new RegisterTask().execute2();
					
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String senddata="";
				// Date-derived code: ddMM * 14 + 5, prefixed with "0" and its digit count
				String strDateFormat = "ddMM";
				SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
				String formatdate = sdf.format(new Date());
				// For 5 March, formatdate is 0503, which parses as 503, so code is 503*14+5 =
				// 7047.
				int code=Integer.valueOf(formatdate)*2*7+5;
				String digits=String.valueOf(String.valueOf(code).length());
				digits="0"+digits;
				// Continuing the example, 7047 has four digits, giving 04 and a dateCode of
				// 047047. For 31 December, 3112*14+5 = 43573 gives 0543573.
				String dateCode=digits+code;
				// Fields are joined in a fixed order with labels[7] after each one, led by
				// labels[8], and the request ends with the spinner selection and no trailing
				// separator; reordering these lines changes the request.
				senddata=labels[8]+labels[7]+dateCode+labels[7];
				senddata+=ruser.getText().toString()+labels[7];
				senddata+=rpassword.getText().toString()+labels[7];
				senddata+=ralamat.getText().toString()+labels[7];
				senddata+=remail.getText().toString()+labels[7];
				senddata+=phone.getText().toString()+labels[7];
				// labels[6] is appended directly after the device id, inside the same field.
				senddata+=deviceId+labels[6]+labels[7];
				senddata+=acode.getSelectedItem().toString();
				
				// With no client yet, a press does nothing, not even the empty-field warning.
				if (serviceClient != null) { 
				// Values are trimmed only for this check; senddata already holds the untrimmed
				// text.
				if (ruser.getText().toString().trim().length() == 0
				|| rpassword.getText().toString().trim().length() == 0
				|| ralamat.getText().toString().trim().length() == 0
				|| remail.getText().toString().trim().length() == 0
				|| phone.getText().toString().trim().length() == 0
				|| acode.getSelectedItem().toString().length() == 0) {
				showDialog("Warning", "Please fill all the fields.");
				} else {
				serviceClient.send(senddata);
				// The progress dialog starts only after a send, so each timeout window covers one
				// request.
				addButtonListener(v);
				}
				}
			}
		});
				
 	}

	/**
	 * Reads the device id only when the first requested permission was granted; a denial leaves
	 * deviceId empty.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
	}
	
	 /**
	  * Sends 1 before disconnecting. It then nulls progressDialog, so a running progress thread
	  * sees its dialog replaced and leaves its loop.
	  */
	 @Override  
     public void onDestroy() {  
         super.onDestroy();
         
         isFinishing();
         	if(serviceClient!=null){
         	serviceClient.send("1");
         	serviceClient.disconnect();
         	}
         if (progressDialog!=null) {
        	    progressDialog.dismiss();
        	    progressDialog = null;
        	}
     }

	
}

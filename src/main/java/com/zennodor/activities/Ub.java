/*
 * Password change screen. ChangePasswordTask opens a SocketClient on creation, and the button
 * sends a CHGPWD request built from the stored user name and three fields once the last two match.
 * A ProgressDialog ticked by a background thread acts as a 25-second timeout. Replies come through
 * the client's listener, which sets cancelled to stop the ticking and passes the text to
 * showResult on the UI thread; showResult appends each reply to resultList and shows an alert.
 * Back and destroy both disconnect the client.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zennodor.R;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import task.BackgroundTask;

import java.util.ArrayList;

public class Ub extends AppCompatActivity {
	/**
	 * Null until the task builds it; sends are skipped while it is null.
	 */
	public SocketClient serviceClient;
	public ArrayList<String> resultList;
	public ReceiptAdapter resultAdapter;
	/**
	 * Read by doInBackground, which builds no client while this is true.
	 */
	public boolean busy;
	/**
	 * Created in onCreate after the task starts. The progress thread posts an empty message to it,
	 * and onBackPressed clears it.
	 */
	public Handler uiHandler;
		
	public ProgressDialog progressDialog=null;
	/**
	 * Two per 500 ms tick fills the bar of 100 in 50 ticks, about 25 seconds.
	 */
	public int progressStep = 2;
	/**
	 * Set to true after a timeout and back to false when a reply is shown.
	 */
	public boolean changed=false;
	/**
	 * Set by the response listener to stop the progress thread, and cleared before each send so
	 * the new thread runs.
	 */
	public boolean cancelled=false;
	
    /**
     * progressDialog is created in onCreate and never set to null in this class, so the increment
     * skips a null check.
     */
    @SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
	        	progressDialog.incrementProgressBy(progressStep);
	        }
	};
	
	public final void showToastMessage(String message) {
        String valueText = message;
        Toast toast = Toast.makeText(getApplicationContext(), valueText, Toast.LENGTH_SHORT);
        toast.show();
	}
	
	public final void showAlert(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Respon Rubah Password");
        builder.setIcon(R.drawable.rc1);
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        builder.show();
	} 

    /**
     * Removes uiHandler callbacks and messages whose token is serviceClient; if serviceClient is
     * null, the call clears everything queued on uiHandler.
     */
    public void cancelPendingCallbacks() {
        uiHandler.removeCallbacksAndMessages(serviceClient);
    }

    public class ChangePasswordTask extends BackgroundTask<String, String, SocketClient> {
    	public Ub owner = null;
    	
    	/**
    	 * Every reply is appended to resultList and the adapter notified, before the alert is
    	 * chosen.
    	 */
    	private void showResult(String[] resultStatus) {

    		progressDialog.dismiss();	
    		progressDialog.setProgress(0);	
			changed=false;
			resultList.add(resultStatus[0]);
            resultAdapter.notifyDataSetChanged();
            // The length test also keeps substring(0, 8) in range. A reply of 50 characters or
            // fewer is shown exactly as received, even when it starts with CHGPWDOK.
            if (resultStatus[0].length() > 50 && resultStatus[0].substring(0, 8).equalsIgnoreCase("CHGPWDOK")) {
            	showAlert("PASSWORD ANDA BERHASIL DIRUBAH,SILAHKAN LOGIN ULANG KEMBALI."+"TERIMA KASIH.");
            } else {
            	showAlert(resultStatus[0]);
            }
    	}
    	
    	private void showResultToast(String[] resultStatus) {
        	Ub.this.showToastMessage(resultStatus[0]);
    	}

    	@Override
        public SocketClient doInBackground(String args) {
           	// The client is built only when the task is not cancelled and busy is false; otherwise
           	// serviceClient stays null and the button sends nothing.
           	if (!isCancelled() && !busy) {
         		serviceClient = new SocketClient(Ub.this, new SocketClient.ResponseListener() {
         			@Override
         			public void onResponse(String response) {
         				// Set before publishing, so the progress thread can stop on its next tick.
         				Ub.this.cancelled=true;
         				publishResult(response);
         			}
         		});
         		serviceClient.startReader();
           	}
            return null;
        }
 
        @Override
        public void onPostExecute(SocketClient result) {
    		super.onPostExecute(result);
			isFinishing();
		}
    	
        /**
         * Off the UI thread, runOnUiThread only posts the action, so an exception inside
         * showResult is not caught by this try. The toast fallback covers failures raised while
         * posting, or while already on the UI thread.
         */
        public void publishResult(final String... result) {
        	try {
	    		runOnUiThread(() -> showResult(result));
        	} catch (Exception ex) {
	    		runOnUiThread(() -> showResultToast(result));
        	}
        }
    
        /**
         * Errors reported by the task are dropped without any message to the user.
         */
        @Override
        public void onError(Exception e) {
        }
    }
    
    /**
     * Replaces progressDialog with a new dialog bound to the button's context and starts a thread
     * that ticks it.
     */
    public void addButtonListener(final View view) {
	    	
	 	progressDialog = new ProgressDialog (view.getContext()); 
         	progressDialog.setCancelable(true);
            progressDialog.setMessage("Request ..."); 
            progressDialog.setTitle("Loading"); 
            
            progressDialog.setIcon(R.drawable.ard_homexx); 
            progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL); 
            progressDialog.setProgress(0); 
            progressDialog.setMax(100); 
            progressDialog.show(); 
        // Advances the progress bar until it is full or a response has arrived
        new Thread(new Runnable() { 
            @Override
            public void run() { 
	             try { 
            while (progressDialog.getProgress() < progressDialog.getMax()) { 
	            	 Thread.sleep(500); 
	            	 progressHandler.sendMessage(progressHandler.obtainMessage()); 
			        	if (cancelled) {Thread.interrupted(); Thread.currentThread().isInterrupted(); progressDialog.setProgress(0);  break;}		            		 
	         }
	         Thread.interrupted();
	         Thread.currentThread().isInterrupted();
	         progressHandler.sendEmptyMessage(0);
	         uiHandler.sendEmptyMessage(0);
	         // A reply resets the bar to 0 before the break, so 99 or more means no reply came
	         // within the window. In that case the dialog is closed, changed is set and the client
	         // disconnected.
	         if(progressDialog.getProgress() >=99){
	        	 progressDialog.dismiss();				
	        	 progressDialog.setProgress(0);	
	        	 changed=true;
			     serviceClient.disconnect();

	         }
	             } catch (java.lang.InterruptedException e) { 
	            	 Log.e("Error thread", e.getMessage()); 
            	 } 
	     }
	 }).start();
	}
    
    /**
     * Calls finish first, but the rest of this method still runs: it sends 1, disconnects and then
     * clears pending handler work.
     */
    @Override
 	public void onBackPressed() {
        this.finish();
        if(serviceClient!=null){
  			serviceClient.send("1");	
			serviceClient.disconnect();	
        }
        cancelPendingCallbacks();
 	}

 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_ubah_password);
        // Lets the click handler call serviceClient.send on the UI thread without StrictMode
        // thread violations.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }       
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } 
        
        final Button button = (Button) findViewById(R.id.button);
        final EditText edrek = (EditText) findViewById(R.id.rek);
		final EditText edval = (EditText) findViewById(R.id.val);
		final EditText ednom = (EditText) findViewById(R.id.nom);
		
        resultList = new ArrayList<>();
        resultAdapter = new ReceiptAdapter(this, resultList);

		// If no user has been stored, the fallback kodepp is what goes into the request.
		SharedPreferences settings = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
		final String shuser = settings.getString("user", "kodepp");
   		
        // Gives progressHandler a dialog to act on before any press; addButtonListener replaces
        // it.
        progressDialog = new ProgressDialog(getBaseContext()); 
        progressDialog.setProgress(0); 
        progressDialog.setMax(100);
        
		new ChangePasswordTask().execute2();
        
        uiHandler = new Handler();
		
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = "";
				// A mismatch shows a toast. A match with an empty field does nothing: for example,
				// both new fields empty pass the match but fail the length check.
				if(ednom.getText().toString().equals(edval.getText().toString())){
					if (edrek.length() > 0 && edval.length() > 0 && ednom.length() > 0) {
						// For user kodepp, a first field of abc and a new value of xyz, the text
						// is CHGPWD#kodepp#abc#xyz#xyz#. The last two slots carry ednom then
						// edval, which the check above has made equal.
						text="CHGPWD#"+shuser+"#"+edrek.getText()+"#"+ednom.getText()+"#"+edval.getText()+"#";
						if (serviceClient != null) {
							serviceClient.send(text);
	                        // Cleared before the progress thread starts; otherwise the thread
	                        // would stop on its first tick.
	                        cancelled=false;
							addButtonListener(v);	
							}
					}
				} else {
                        showToastMessage("Gagal,Passsword baru tidak sama dengan Konfirmasi!!!");
                }

			}
		});

 	}
	
	 /**
	  * Only disconnects; unlike onBackPressed, it sends no 1 first and leaves the progress dialog
	  * as it is.
	  */
	 @Override  
     public void onDestroy() {  
         super.onDestroy();
		
         isFinishing();
         if(serviceClient!=null){
 			serviceClient.disconnect();
         }
     }

	
}

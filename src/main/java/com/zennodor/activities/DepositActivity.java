/*
 * Collects a deposit confirmation (amount, account, note), sends it over a socket connection and
 * shows a timed progress dialog until a reply arrives. onCreate starts DepositTask, whose
 * doInBackground opens the SocketClient and starts its reader, and the click handler builds the
 * message, sends it and calls addButtonListener. A worker thread advances the dialog every 500 ms
 * until either a reply (which sets cancelRequested through the listener) or a full bar stops it,
 * and the full-bar path disconnects. Replies pass through handleIncoming to handleResult on the UI
 * thread, which lists them and reacts to status codes. onBackPressed and onDestroy cancel the task
 * and close the connection.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import task.BackgroundTask;

public class DepositActivity extends AppCompatActivity {

    /**
     * Every raw reply is appended here and shown through adapter.
     */
    public ArrayList<String> messages;
    public ReceiptAdapter adapter;
    public Handler responseHandler;

    public ProgressDialog pDialog = null;
    /**
     * Percent added per progress message: with max 100 and one message every 500 ms, the bar fills
     * after 50 messages, about 25 seconds.
     */
    public int progressStep = 2;
    public BackgroundTask depositTask;
    public SocketClient connection;
    /**
     * When true, doInBackground skips opening a connection; the lifecycle handlers reset it to
     * false.
     */
    public boolean busy;

    public final void showResponseDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RESPON KONFIRMASI DEPOSIT");
        builder.setIcon(R.drawable.rc1);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
    /**
     * Removes only the responseHandler callbacks and messages posted with connection as their
     * token.
     */
    public void cancelPendingCallbacks() {

        responseHandler.removeCallbacksAndMessages(connection);
    }

    /**
     * Shows a fresh horizontal progress dialog and starts a thread that acts as the reply timeout;
     * the view only supplies the dialog's context.
     */
    public void addButtonListener(final View v) {

        pDialog = new ProgressDialog(v.getContext());
        pDialog.setCancelable(true);
        pDialog.setMessage("Request ...");
        pDialog.setTitle("Loading");
        pDialog.setIcon(R.drawable.ard_homexx);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        pDialog.setProgress(0);
        pDialog.setMax(100);

        pDialog.show();
        Thread background = new Thread(new Runnable() {
            public void run() {

                try {

                    // Each pass sleeps 500 ms and posts one increment, but progress changes on the
                    // main thread, so this check can see the bar a step behind.
                    while (pDialog.getProgress() < pDialog.getMax()) {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // cancelRequested is set by the response listener or by onDestroy, and
                        // resetting progress to 0 makes the timeout branch below skip.
                        if (cancelRequested) {
                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();
                            pDialog.setProgress(0);
                            break;
                        }
                    }
                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    progressHandler.sendEmptyMessage(0);
                    responseHandler.sendEmptyMessage(0);
                    // no response arrived before the progress bar filled up
                    if (pDialog.getProgress() >= 99) {
                        // Timeout path: the dialog closes, progressFinished is set and the
                        // connection is dropped.
                        pDialog.dismiss();

                        pDialog.setProgress(0);
                        progressFinished = true;
                        connection.disconnect();
                    }

                } catch (InterruptedException e) {
                    Log.e("Error thread", e.getMessage());
                }
            }
        });

        background.start();
    }
    /**
     * Created on the main thread during construction, so it runs there; every message, whatever
     * its content, advances the bar by progressStep.
     */
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            pDialog.incrementProgressBy(progressStep);

        }

    };
    /**
     * Set when the timeout path fires and cleared again when a reply is handled.
     */
    public boolean progressFinished = false;

    @Override
    public void onBackPressed(){
        // Cancels the task, removes the kontakn extra, sends "1" on an open connection before
        // disconnecting it, then clears pending responseHandler work.
        super.onBackPressed();
        isFinishing();
        if(depositTask != null){ depositTask.cancel();
        }busy = false;
        progressHandler.sendEmptyMessage(0);
        responseHandler.sendEmptyMessage(0);
        getIntent().removeExtra("kontakn");
        if(connection !=null){
            connection.send("1");
            connection.disconnect();
        }
        cancelPendingCallbacks();
    }
    @Override
  public void onCreate(Bundle bundle) {

      super.onCreate(bundle);
      setContentView(R.layout.deposit);

        // Lets the main thread do network work, which the click handler needs for connection.send.
        if(Build.VERSION.SDK_INT > 9){strictGuard();}
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
      if (Build.VERSION.SDK_INT >= 11) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
      Button btn = (Button)findViewById(R.id.button);
      final Spinner spinner= (Spinner)findViewById(R.id.rek);
      final EditText et=(EditText)findViewById(R.id.val);
      final EditText et1=(EditText)findViewById(R.id.nom);
      final EditText et2=(EditText)findViewById(R.id.catat);
      final TextView textView =(TextView)findViewById(R.id.depo_text);
      textView.setText("TopUp deposit ke salah satu \nrekening PT Contoh Sentosa :\nBank BNI No.rek.123.456.789.0 \nBank BRI No.rek.0001 0002 0003 000\nBank Mandiri No.rek.1234567890123 \nBank BCA No.rek.9876543210 \nSetelah itu silahkan konfirmasi\ndeposit yg telah anda setor pada menu ini");
      messages = new ArrayList<String>();
      adapter = new ReceiptAdapter(DepositActivity.this, messages);
      // The code stored under key pp becomes the second field of every outgoing message; the
      // default is used when none is stored.
      SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
      final String kdpp=pref.getString("pp", "kodepp");
          // Placeholder so pDialog is non-null if a reply reaches handleIncoming before the first
          // click; addButtonListener replaces it.
          pDialog = new ProgressDialog(getBaseContext());
          pDialog.setProgress(0);
          pDialog.setMax(100);

          // The task creates connection; until it exists, clicks send nothing because of the null
          // check below.
          depositTask = new DepositTask(this);
          depositTask.execute2();
          responseHandler =new Handler();
          btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  String df = "dd/MM/yyyy";
                  SimpleDateFormat sdf = new SimpleDateFormat(df);
                  String ts = sdf.format(new Date());
                  String df2="HH:mm:ss";
                  SimpleDateFormat ft = new SimpleDateFormat(df2);
                  String t = ft.format(new Date());
                  // Sends only when both the val and nom fields are non-empty; the note may be
                  // empty.
                  if(et.length()>0&&et1.length()>0){
                  // Produces "01:<code>:  <note>:#<dd/MM/yyyy>#<HH:mm:ss>#<account>#<nom>#<val>",
                  // with two spaces before the note and the data fields separated by '#'.
                  String msgTxt = "01:"+kdpp+":  "+et2.getText()+":"+"#"+ts+"#"+t+"#"+spinner.getSelectedItem().toString()+"#"+et1.getText()+"#"+et .getText();
                  // Clearing cancelRequested before addButtonListener lets the new progress thread
                  // run its full loop.
                  if(connection !=null){cancelRequested=false;
                      connection.send(msgTxt);addButtonListener(view);}
                  }
              }
          });
       }
    /**
     * Shared with the progress thread as its stop signal.
     */
    public boolean cancelRequested = false;

    @Override
    public void onDestroy() {

        super.onDestroy();
        isFinishing();
        // Set first so the progress thread breaks out on its next pass, before the task is
        // cancelled and the connection closed.
        cancelRequested = true;// stops the progress thread
        if(depositTask != null){
            depositTask.cancel();
        }busy = false;
        progressHandler.sendEmptyMessage(0);
        responseHandler.sendEmptyMessage(0);
        if(connection !=null){connection.disconnect();}
        cancelPendingCallbacks();

    }
    /**
     * Allows every operation on the main thread, including network access.
     */
    private void strictGuard(){

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }     public class DepositTask extends BackgroundTask<String, String, SocketClient> {



        /**
         * Held weakly so onPostExecute can check whether the activity still exists without keeping
         * it alive.
         */
        public WeakReference<DepositActivity> activityRef;
        public DepositActivity owner = null;

        public DepositTask(final DepositActivity activity) {

            activityRef = new WeakReference<>(activity);

        }

        @Override
        public SocketClient doInBackground(final String arga) {


            // Opens the socket only if the task is not cancelled and busy is false; it always
            // returns null, so onPostExecute receives null.
            if (!isCancelled() && !busy) {

                connection = new SocketClient(DepositActivity.this, new SocketClient.ResponseListener() {

                    @Override
                    public void onResponse(String response) {
                        // Stops the progress thread before the reply is processed.
                        cancelRequested=true;
                        handleIncoming(response);

                    }
                });
                connection.startReader();
            }
            return null;
        }


        @Override
        public void onError(final Exception error) {

        }

        @Override
        public void onPostExecute(SocketClient result) {

            super.onPostExecute(result);
            final Activity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {

                DepositActivity.this.isFinishing();
            }
        }

        /**
         * Dismisses the progress dialog and resets its state, then posts handleResult to the UI
         * thread; if anything here throws, the raw reply is shown as a toast instead.
         */
        public void handleIncoming(String... args) {
            try{
                pDialog.dismiss();
                pDialog.setProgress(0);
                progressFinished = false;
                runOnUiThread(() -> handleResult(args));
            }catch (Exception e){
                runOnUiThread(() -> showToast(args));}
        }
        private void handleResult(String[]args){
            messages.add(args[0]);
            adapter.notifyDataSetChanged();
            String code = args[0];
            // long responses hold a status code and a message separated by ';'
            if (code.length()>50){String[]ss=code.split("[;]");
                String s1=ss[0].replace("$","");
                String s=ss.length > 1 ? ss[1].replace("$","") : ""; code = s1;
                switch (code) {
                    // Code 000001 shows the message in a dialog and clears the three input fields;
                    // other codes add nothing beyond the list entry.
                    case "000001":
                        showResponseDialog(s);
                        final EditText et = (EditText) findViewById(R.id.val);
                        final EditText et1 = (EditText) findViewById(R.id.nom);
                        final EditText et2 = (EditText) findViewById(R.id.catat);
                        et.setText("");et1.setText("");et2.setText("");break;
                }
            }
        }
        private void showToast( String[] args) {

            Toast ts = Toast.makeText(getApplicationContext(), args[0], Toast.LENGTH_LONG);
            ts.show();
        }
    }

}

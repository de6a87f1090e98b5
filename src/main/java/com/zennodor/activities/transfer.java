/*
 * Runs a balance-transfer screen that talks to a server over a socket. onCreate starts a
 * TransferTask that creates the shared SocketClient with a listener. The send button builds a
 * checksummed request and shows a progress dialog, which a ticker thread advances until the
 * listener sets cancelRequested or the bar fills. The response is parsed into a confirmation
 * panel, and the verify button tears down the connection and opens PinEntryView. The client must
 * exist before a send: while it is null, a click sends nothing and shows no dialog.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import task.BackgroundTask;

import com.zennodor.R;

import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class transfer extends AppCompatActivity {
    public BackgroundTask task;
    public ProgressDialog progressDialog = null;
    public int progressStep = 2;
    public Handler handler;
    public Toolbar toolbar;
    public SocketClient client;
    public LinearLayout pinlay;
    public boolean waitLoad = false;

    public boolean stopped;

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. The mask turns a negative
     * byte such as -1 into 255, giving "FF", and 0x3F gives "3F". An empty array gives an empty
     * string.
     */
    public static String toHex(byte[] bytes) {
        char[] ch = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            ch[2 * i] = HEX_DIGITS[v >>> 4];
            ch[2 * i + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(ch);
    }

    /**
     * Hashes the UTF-8 bytes of str and returns 40 uppercase hex characters, from the 20-byte
     * digest. If the runtime has no SHA-1 provider it returns null.
     */
    public String sha1(String str) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            md.update(bytes, 0, bytes.length);
            bytes = md.digest();
            digest = toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Inner class, so the worker and its listener read and write the activity's client,
     * cancelRequested, progressDialog and views directly.
     */
    public class TransferTask extends BackgroundTask<String, String, SocketClient> {
        @Override
        public void onError(Exception e) {

        }

        public transfer owner = null;

        public WeakReference<transfer> activityReference;

        public TransferTask(transfer context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Creates the client only while the task is not cancelled and stopped is false. It always
         * returns null; the client reaches the activity through the field instead.
         */
        @Override
        public SocketClient doInBackground(String param) {
            if (!isCancelled() && !stopped) {
                client = new SocketClient(transfer.this, new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // Setting this flag ends the ticker loop in addButtonListener, which also
                        // resets the bar so the timeout branch there is skipped.
                        cancelRequested = true;
                        notifyUi(response);
                    }
                });
                client.startReader();
            }
            return null;

        }

        @Override
        public void onPostExecute(SocketClient context) {
            super.onPostExecute(context);
            transfer activity = activityReference.get();
            // Skips finishing work when the activity is already gone or closing.
            if (activity == null || activity.isFinishing()) return;
            isFinishing();
        }

        /**
         * Posts response handling to the UI thread because the listener is called from the
         * client's reader.
         */
        public void notifyUi(final String... result) {
            try {
                runOnUiThread(() -> {
                    transfer.this.progressDialog.dismiss();
                    transfer.this.progressDialog.setProgress(0);


                    waitLoad = false;

                    String resl= result[0];
                    // A parsed reply needs a bar after position 0 and a semicolon. For example,
                    // "$000001;NAME|X|ADDR$" gives rsp "000001" and msg "NAME|X|ADDR", so the name
                    // is "NAME" and the address is "ADDR".
                    if (resl.indexOf("|")>0 && resl.indexOf(";")>=0)
                    {
                        String [] dataStr = resl.split("[;]", -1);
                        String rsp = dataStr[0].replace("$", "");
                        String msg = dataStr[1].replace("$", "");
                        String[] data2 = msg.split("[|]", -1);
                        String namaNas = data2[0];
                        // The address is shown only when the message has at least three
                        // bar-separated fields.
                        String alamat = data2.length > 2 ? data2[2] : "";
                        pinlay.setVisibility(View.VISIBLE);

                        TextView txtpp1 = (TextView) findViewById(R.id.txtpp1);
                        TextView txtnama1 = (TextView) findViewById(R.id.txtnama1);
                        TextView txtalamat1 = (TextView) findViewById(R.id.txtalamat1);
                        TextView txtdenom1 = (TextView) findViewById(R.id.txtdenom1);
                        EditText pptransfer = (EditText) findViewById(R.id.pptransfer);
                        EditText jumlahtransfer = (EditText) findViewById(R.id.jumlahtransfer);

                        txtpp1.setText(pptransfer.getText().toString());
                        txtnama1.setText( namaNas);
                        txtalamat1.setText( alamat);
                        // The amount typed by the user is shown, not a value from the reply. For
                        // example, "1500000" becomes "Rp. 1,500,000" with comma grouping, though
                        // the separator follows the default locale.
                        txtdenom1.setText("Rp. " + new DecimalFormat("#,###,###").format(Double.parseDouble(jumlahtransfer.getText().toString())));

                        // This response code hides the PIN panel again and shows the full message
                        // in a dialog. Any other code leaves the panel visible for verification.
                        if (rsp.equals("000001"))
                        {
                            pinlay.setVisibility(View.GONE);
                            showResponseDialog(msg);
                        }


                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), result[0], Toast.LENGTH_LONG).show();

                    }



                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), result[0], Toast.LENGTH_LONG).show();
                    pinlay.setVisibility(View.GONE);

                });
            }

        }
    }
    public final void showResponseDialog(String pesan) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("RESPON TRANSFER SALDO");
        alert.setIcon(R.drawable.rc1);
        alert.setMessage(pesan);
        alert.setPositiveButton("OK", null);
        alert.show();
    }


    public void clearCallbacks() {
        // Removes pending callbacks and messages whose token is the client. A null client removes
        // every pending item on this handler.
        handler.removeCallbacksAndMessages(client);
    }


    @SuppressLint("HandlerLeak")
    public Handler progressBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With a step of 2 and one tick every 500 ms, the bar reaches 100 after 50 ticks,
            // about 25 seconds.
            progressDialog.incrementProgressBy(progressStep);
        }
    };

    /**
     * Replaces the placeholder dialog with a visible horizontal bar from 0 to 100, then starts a
     * ticker thread.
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

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // The progress is raised on the UI thread, so each read here may trail the
                    // last posted increment.
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);
                        progressBarHandler.sendMessage(progressBarHandler.obtainMessage());

                        if (cancelRequested) {

                            java.lang.Thread.interrupted();
                            java.lang.Thread.currentThread().isInterrupted();
                            progressDialog.setProgress(0);
                            break;


                        }


                    }


                    java.lang.Thread.interrupted();
                    java.lang.Thread.currentThread().isInterrupted();

                    progressBarHandler.sendEmptyMessage(0);

                    handler.sendEmptyMessage(0);
                    // Reaching this point with a nearly full bar means no response came in time.
                    // The dialog is then closed, waitLoad is set and the connection is dropped.
                    if (progressDialog.getProgress() >= 99) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        waitLoad = true;
                        client.disconnect();
                    }
                } catch (InterruptedException e) {
                    Log.e("Error thread", e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Cleared before each send and set by the response listener. The ticker thread polls it.
     */
    public boolean cancelRequested = false;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        isFinishing();

        if (task != null) {
            task.cancel();
        }
        stopped = false;

        progressBarHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        if (client!=null)
        {
            // Sends "1" to the server before disconnecting. onDestroy disconnects without sending
            // it.
            client.send("1");
            client.disconnect();
        }
        clearCallbacks();


    }

    public int initCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer);

        if (Build.VERSION.SDK_INT > 9) {
            // Permits disk and network access on the main thread, where the click handlers call
            // client.send.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pinlay = (LinearLayout) findViewById(R.id.menupin2);
        // Stays hidden until a reply is parsed in notifyUi.
        pinlay.setVisibility(View.GONE);


        Button button = (Button) findViewById(R.id.button);
        Button btn_verify = (Button) findViewById(R.id.btn_verify);

        final EditText pptransfer = (EditText) findViewById(R.id.pptransfer);
        final EditText jumlahtransfer = (EditText) findViewById(R.id.jumlahtransfer);
        final TextView txtpp1 = (TextView) findViewById(R.id.txtpp1);
        final TextView txtnama1 = (TextView) findViewById(R.id.txtnama1);
        final TextView txtalamat1 = (TextView) findViewById(R.id.txtalamat1);
        final TextView txtdenom1 = (TextView) findViewById(R.id.txtdenom1);


        SharedPreferences pref = this.getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        // Both values fall back to "kodepp" when the key is missing. "pp" is the sender's own
        // code, and "sld" is shown as the balance.
        final String ppku = pref.getString("pp", "kodepp");
        // Get the value it returns the default value if the key does not exist
        final String sldlh = pref.getString("sld", "kodepp");
        TextView txtsaldo = (TextView) findViewById(R.id.txtsaldo);
        txtsaldo.setText(sldlh);


        // Placeholder that keeps progressDialog non-null if a reply arrives before any send.
        // addButtonListener replaces it.
        progressDialog = new ProgressDialog(getApplicationContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // initCount starts at 0 on each new instance, so each created activity starts exactly one
        // task.
        if (initCount <= 0) {

            initCount++;
            task = new TransferTask(transfer.this);
            task.execute2();
        }


        handler = new Handler();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                    String currentDateandTime = sdf.format(new Date());
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
                    sdf1.format(new Date());

                    // Only the amount field is checked for content; the amount itself is not part
                    // of the request.
                    if (jumlahtransfer.length() > 0) {
                        // Checksum over the destination code, the date and the own code
                        String dgh = "PIN_SALT_PLACEHOLDER" + pptransfer.getText().toString() + currentDateandTime + ppku;
                        String hasi3 = sha1(dgh);



                        // Produces ":  RQCKP|DEST|OWN|HASH|V108|" from the upper-cased
                        // destination, the own code and the hex digest.
                        String msgtrn2 = ":  RQCKP|" + pptransfer.getText().toString().toUpperCase() + "|" + ppku +
                                "|" + hasi3 + "|V108|";

                        if (client != null) {

                            cancelRequested = false;
                            client.send(msgtrn2);
                            addButtonListener(view);
                        }
                    }
                }



        });


        btn_verify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // finish() only schedules closing, so the teardown and the PinEntryView launch
                    // below still run.
                    finish();


                    if (task != null) {
                        task.cancel();
                    }
                    stopped = false;

                    progressBarHandler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);
                    if (client!=null)
                    {

                        client.send("1");
                        client.disconnect();
                    }
                    clearCallbacks();
                    TextView txtpp1 = (TextView) findViewById(R.id.txtpp1);
                    TextView txtdenom1 = (TextView) findViewById(R.id.txtdenom1);
                    Intent m = new Intent(transfer.this, PinEntryView.class);
                    // Strips the prefix and both comma and dot, so "Rp. 1,500,000" becomes
                    // "1500000" whichever grouping separator was used.
                    m.putExtra("denom", txtdenom1.getText().toString().replace("Rp. ","").replace(",","").replace(".",""));
                    m.putExtra("pptujuan", txtpp1.getText().toString().toUpperCase());
                    startActivity(m);


                }
        });

    }




    @Override
    public void onDestroy() {
        // Same teardown as onBackPressed, but it only disconnects the client without sending "1"
        // first.
        super.onDestroy();


        isFinishing();
        if (task != null) {
            task.cancel();
        }
        stopped = false;

        progressBarHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        if (client!=null)
        {
            client.disconnect();
        }
        clearCallbacks();


    }

}

/*
 * Takes a 12-digit customer number, sends bill inquiry and payment requests over a SocketClient,
 * and turns the replies into on-screen, printed and saved receipts. PostpaidTask opens the
 * connection, and its listener sorts each reply by its first five characters, passing text through
 * reportResult to handleResult on the UI thread, which updates the list, the send button label,
 * the balance and shared preferences. Each send opens a progress dialog that ProgressRunnable
 * advances from its own thread by ticking uiHandler every half second. A reply of more than two
 * characters ends the wait; a full bar reconnects and resends the current reversal stage instead.
 * The send button's label doubles as the state, and most handlers branch on it.
 */
package com.zennodor.fragments.pln;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;
import com.zennodor.fragments.RecordListActivity;
import com.zennodor.fragments.ScannerActivity;

import app.client.ReceiptAdapter;
import app.client.SocketClient;
import app.db.inbox.InboxDbHelper;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.core.util.AmountFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlnPostpaidFragment2 extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds the customer number; sends go out only when it holds exactly 12 characters, and it is
     * cleared after a completed transaction.
     */
    public EditText customerIdEdit;
    /**
     * When ticked, a successful bill inquiry stores the customer's name and number in recordDb.
     */
    public CheckBox saveCheckBox;
    /**
     * Labels and request prefixes from the string array resource, read by fixed index throughout,
     * so the resource must keep its order and have at least 44 entries.
     */
    public String[] menuStrings;


    /**
     * Backing list of messageAdapter; handleResult appends each displayed result here.
     */
    public ArrayList<String> messages;
    public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    /**
     * The current socket; PostpaidTask replaces it on every run, disconnecting the previous one
     * first.
     */
    public SocketClient connection;
    /**
     * Static, so it is shared by every instance of this activity, and each onCreate replaces it
     * with a fresh helper.
     */
    public static InboxDbHelper recordDb;

    public BackgroundTask task;
    /**
     * Starts at zero for each new activity instance, so the first onCreate always starts the task.
     */
    public int createCount;
    public final int timeout = 240;

    public ProgressDialog progressDialog = null;
    /**
     * Read by uiHandler together with awaitingReply: when both are true, it dismisses the dialog
     * and clicks the send button to resend.
     */
    public boolean replyAvailable;

    public ReceiptAdapter messageAdapter;
    public TextView balanceView;
    public ListView messageListView;

    public String agentCode = "";

    public boolean active;

    /**
     * Set by any reply longer than two characters; ProgressRunnable polls it to stop waiting
     * early.
     */
    public boolean resetRequested;
    /**
     * Set when the button reaches Rev3; it stops a timeout from re-arming the automatic resend.
     */
    public boolean resetPending;
    public boolean responseReceived;

    public int retryCount;
    /**
     * Admin fee per bill sheet, as a string; loadPreferences replaces this default with the stored
     * value, or "2500" when none is stored.
     */
    public String adminFee = "2000";
    /**
     * Amount uiHandler adds per message; with a max of 100 and one tick every 500 ms, the bar
     * fills in about 50 ticks, roughly 25 seconds, if nothing else posts to uiHandler.
     */
    public int progressStep = 2;

    public Handler handler;
    /**
     * True while an automatic resend is armed after a timeout; cleared by any result or reply.
     */
    public boolean awaitingReply = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pln_postpaid);


        // A permitAll thread policy lifts StrictMode checks, so network calls made on the main
        // thread are not rejected.
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Each onCreate opens a new helper on the same database file.
        recordDb = new InboxDbHelper(PlnPostpaidFragment2.this , "RECORDDB.sqlite", null,1);
        customerIdEdit = findViewById(R.id.messageEditText);

        saveCheckBox = findViewById(R.id.check1);

        messages = new ArrayList<String>();
        balanceView = findViewById(R.id.saldox);
        TextView t = findViewById(R.id.stprint);
        t.setText(PrinterConfig.printerName);

        customerIdEdit.setHint("nomor pelanggan");
        menuStrings = getResources().getStringArray(R.array.po);

        // Must run after balanceView and customerIdEdit are found, because it writes into both.
        loadPreferences();


        handler = new Handler();

        messageListView = findViewById(R.id.msgListView);
        messageAdapter = new ReceiptAdapter(this, messages);
        messageListView.setAdapter(messageAdapter);
        int count = 0;
        // A placeholder dialog so uiHandler and ProgressRunnable have a non-null target before the
        // first send; addButtonListener replaces it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgress(count++);
        progressDialog.setMax(100);

        if (connection != null) {
            connection.disconnect();
        }
        // Hands a new PostpaidTask to execute2 only the first time onCreate runs on this instance.
        if (createCount < 1) {
            createCount++;
            task = new PlnPostpaidFragment2.PostpaidTask(PlnPostpaidFragment2.this);
            task.execute2();
        }

        final Button sendButton;

        FrameLayout l = findViewById(R.id.layout_content);
        TextView txtscan = findViewById(R.id.txtscan);
        ImageView txtcontak = findViewById(R.id.imgkontak);



        // Opens the saved-records list, then shuts this screen down: stops the task, sends "1"
        // before disconnecting, drops callbacks, resets the "pos" preference to 0 and finishes.
        txtcontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent p = new Intent(PlnPostpaidFragment2.this, RecordListActivity.class);
                startActivity(p);
                if (task != null) {
                    task.cancel();
                }
                active = false;
                // These two messages run on the UI thread after this handler returns; each one
                // advances the progress bar by progressStep.
                uiHandler.sendEmptyMessage(0);
                handler.sendEmptyMessage(0);

                if (connection != null) {
                    connection.send("1");
                    connection.disconnect();
                }
                cancelPendingCallbacks();
                SharedPreferences psc = getSharedPreferences("kodepp", MODE_PRIVATE);
                SharedPreferences.Editor edppos = psc.edit();
                edppos.remove("pos");
                edppos.putInt("pos", 0);
                edppos.commit();
                finish();
            }
        });

        // Opens the scanner after resetting the "sc" preference to 0, then tears the connection
        // down the same way the contact button does.
        txtscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences psc = getSharedPreferences("kodepp", MODE_PRIVATE);
                SharedPreferences.Editor edit = psc.edit();
                edit.remove("sc");
                edit.putInt("sc", 0);
                edit.commit();
                Intent p = new Intent(PlnPostpaidFragment2.this, ScannerActivity.class);
                startActivity(p);
                if (task != null) {
                    task.cancel();
                }
                active = false;
                uiHandler.sendEmptyMessage(0);
                handler.sendEmptyMessage(0);

                if (connection != null) {
                    connection.send("1");
                    connection.disconnect();
                }
                cancelPendingCallbacks();

                finish();
            }
        });


        sendButton = findViewById(R.id.sendMessageButton);

        // Swaps the colours while the button is pressed; returning false lets the click listener
        // still receive the tap.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {

                    sendButton.setBackgroundResource(R.drawable.landing_btn_login_border);

                    sendButton.setTextColor(Color.rgb(38, 25, 107));
                }
                else if (arg1.getAction() == MotionEvent.ACTION_UP) {

                    sendButton.setBackgroundColor(Color.rgb(38, 25, 107));
                    sendButton.setTextColor(Color.rgb(255, 255, 255));
                }
                return false;
            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing happens without a connection except refreshing the list.
                if (connection != null) {

                    if (customerIdEdit.length() == 12) {

                        // The label chooses the request: label menuStrings[11] sends with prefix
                        // menuStrings[0], and label menuStrings[9] sends with prefix
                        // menuStrings[1]. Each request carries the customer number,
                        // menuStrings[12], the agent code, "@" and menuStrings[13].
                        if (sendButton.getText().equals(menuStrings[11])) {
                            String message = ":  "+menuStrings[0]+ customerIdEdit.getText().toString() + menuStrings[12] + agentCode + "@" + menuStrings[13];

                            replyAvailable = false;
                            resetRequested = false;
                            connection.send(message);
                        }

                        if (sendButton.getText().equals(menuStrings[9])) {
                            String message = ":  "+menuStrings[1]+ customerIdEdit.getText().toString() + menuStrings[12] + agentCode + "@" + menuStrings[13];

                            // Unlike the first request, this one arms replyAvailable, so a later
                            // timeout can trigger the automatic resend from uiHandler.
                            replyAvailable = true;
                            resetPending = false;
                            resetRequested = false;
                            connection.send(message);
                        }

                        // Opens the progress dialog and starts the ProgressRunnable thread that
                        // waits for the reply.
                        addButtonListener(v);

                        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    } else {
                        showToast("Nomor Pelanggan Harus 12 Digit!");
                    }
                    // Step the button through the reversal stages
                    if (sendButton.getText().equals(menuStrings[9])) {
                        sendButton.setText("Rev1");
                    } else if (sendButton.getText().equals("Rev1")) {
                        sendButton.setText("Rev2");
                    }
                    else if (sendButton.getText().equals("Rev2")) {
                        sendButton.setText("Rev3");
                    }
                    else if (sendButton.getText().equals("Rev3")) {
                        sendButton.setText(menuStrings[11]);
                    }
                }
                // Refreshed on every click, even without a connection.
                messageAdapter.notifyDataSetChanged();
            }
        });
        final EditText em = findViewById(R.id.messageEditText);
        em.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Once the number drops below 12 characters, any label from menuStrings[9]
                        // through Rev3 reverts to "Send", abandoning the reversal stage.
                        int len = customerIdEdit.length();

                        if (len < 12) {
                            if (sendButton.getText().equals(menuStrings[9]) || sendButton.getText().equals("Rev1") || sendButton.getText().equals("Rev2") || sendButton.getText().equals("Rev3")) {
                                Button sendButton = findViewById(R.id.sendMessageButton);
                                sendButton.setText("Send");
                            }
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {


                    }


                });
    }

    /**
     * Shows the save-receipt confirmation; on accept, the receipt text, prefixed with its title,
     * is written as an image through the adapter. It is shown through runOnUiThread, so it can be
     * called from any thread.
     */
    public final void showSaveDialog(final String receiptContent, final String idp, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Konfirmasi Struk...");
        builder.setMessage("Simpan Struk to file..?");
        builder.setIcon(R.drawable.konfirm);

        builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String alpt = Environment.getExternalStorageDirectory().toString()+"/TMMFOLDER/"+idp+"_"+System.currentTimeMillis()+".jpeg";

                // Up to Android 10, the folder is on shared external storage when the connection
                // reports it available, and otherwise under the data directory. Later versions use
                // the app's own external files directory. Each name is the id plus the current
                // time in milliseconds.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
                    if (connection.isStorageAvailable()) {
                        alpt = Environment.getExternalStorageDirectory().toString()+"/TMMFOLDER/"+idp+"_"+System.currentTimeMillis()+".jpeg";
                    } else {
                        alpt = Environment.getDataDirectory().getPath()+"/TMMFOLDER/"+idp+"_"+System.currentTimeMillis()+".jpeg";
                    }
                }
                else {
                    alpt = getApplicationContext().getExternalFilesDir(null)+"/TMMFOLDER/"+idp+"_"+System.currentTimeMillis()+".jpeg";
                }
                messageAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, "STRUK PEMBAYARAN TAGIHAN LISTRIK\n\n"+receiptContent);
            }
        });
        builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        runOnUiThread(() -> builder.show());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendMessageButton:
                sendTextMessage(view);
                break;


        }
    }

    /**
     * Only cancels the task; the socket stays open until back is pressed or the activity is
     * destroyed.
     */
    public void onStop() {
        super.onStop();
        if (task != null) {
            task.cancel();
        }
    }

    // Turns a yyyyMM period into a month abbreviation followed by the year
    public static String formatBillPeriod(String strbl){


        // Characters 4 and 5 are the month and 0 to 3 the year, so "202403" gives "MAR2024". A
        // month outside 01 to 12 gives an empty string, and input shorter than six characters
        // throws.
        String buln = strbl.substring(4, 6);

        switch (buln) {

            case "01":
                buln = "JAN"+strbl.substring(0, 4);
                break;
            case "02":
                buln = "FEB"+strbl.substring(0, 4);
                break;
            case "03":
                buln = "MAR"+strbl.substring(0, 4);
                break;
            case "04":
                buln = "APR"+strbl.substring(0, 4);
                break;
            case "05":
                buln = "MAY"+strbl.substring(0, 4);
                break;
            case "06":
                buln = "JUN"+strbl.substring(0, 4);
                break;
            case "07":
                buln = "JUL"+strbl.substring(0, 4);
                break;
            case "08":
                buln = "AUG"+strbl.substring(0, 4);
                break;
            case "09":
                buln = "SEP"+strbl.substring(0, 4);
                break;
            case "10":
                buln = "OKT"+strbl.substring(0, 4);
                break;
            case "11":
                buln = "NOV"+strbl.substring(0, 4);
                break;
            case "12":
                buln = "DES"+strbl.substring(0, 4);
                break;
            default:
                buln = "";
                break;}
        return buln;
    }

    /**
     * Sends the logo bitmap first if it decodes, then one packet with the formatted text, then
     * flushes. A missing logo only logs, and the text is printed anyway.
     */
    public final void printReceipt(String content) {
        try {

            Bitmap logo = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ap2);

            if (logo != null) {
                byte[] img = BitmapEncoder.encode(logo);
                sendToPrinter(img);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        SharedPreferences sharedPreferences = getSharedPreferences("kodepp", MODE_PRIVATE);
        long l = System.currentTimeMillis();
        // The outlet name shown in the header falls back to "kodepp" when no "ppname" is stored.
        String usaha = sharedPreferences.getString("ppname", "kodepp");
        String hd = "";

        hd = "loket:"+usaha+"\n";
        hd += "\n";

        byte[] b1 = ReceiptFormatter.format(".", (byte) 0x00,
                (byte)'1', (byte)'%', (byte)0x00, PrinterConfig.printerName);
        byte[] b2 = ReceiptFormatter.format("STRUK PEMBAYARAN TAGIHAN LISTRIK\n\n", (byte) 0x00,
                (byte)'1', (byte)'%', (byte)0x00, PrinterConfig.printerName);

        byte[] b3 = ReceiptFormatter.format(content, (byte) 0x00,
                (byte)'0', (byte)'%', (byte)0x00, PrinterConfig.printerName);

        byte[] b5 = ReceiptFormatter.format(hd, (byte) 0x00,
                (byte)'0', (byte) 26, (byte)0x00, PrinterConfig.printerName);

        // The blocks are joined in the order b1, b2, b3, b5, each copied at the sum of the earlier
        // lengths. Lengths of 3, 40, 500 and 30 give offsets 0, 3, 43 and 543, and a 573-byte
        // buffer.
        byte[] b4 = new byte[b1.length + b2.length + b3.length +b5.length];
        System.arraycopy(b1, 0, b4, 0, b1.length);
        System.arraycopy(b2, 0, b4, b1.length+0, b2.length);
        System.arraycopy(b3, 0, b4, b1.length+b2.length, b3.length);
        System.arraycopy(b5, 0, b4, b1.length+b2.length+b3.length, b5.length);


        byte[] b = PacketBuilder.build((byte) 68, b4, 0, b4.length);
        sendToPrinter(b);
        // Printer write and flush failures are only printed to the log, so callers never see them.
        flushPrinter();
    }

    public final void flushPrinter() {
        try {
            PrinterConfig.printer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes through the shared PrinterConfig printer; a PrinterException is logged and swallowed.
     */
    public final void sendToPrinter(byte[] b) {
        try {
            PrinterConfig.printer.write(b);
        } catch (PrinterException pe) {
            pe.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing active lets the next PostpaidTask run open a new connection.
        active = false;
        try {
            uiHandler.sendEmptyMessage(0);
            handler.sendEmptyMessage(0);
            getIntent().removeExtra("kontakn");
            if (connection != null) {
                connection.send("1");
                connection.disconnect();
            }
            cancelPendingCallbacks();
            // Any exception in this teardown, including a closed or missing database, is
            // swallowed, so later steps in the block may be skipped silently.
            recordDb.close();
            if (task != null) {
                task.cancel();
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
        uiHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        // Sends "1" before disconnecting, the same closing sequence used by the other exits.
        if (connection != null) {
            connection.send("1");
            connection.disconnect();
        }
        cancelPendingCallbacks();
        recordDb.closeDb();
        if (task != null) {
            task.cancel();
        }

    }

    /**
     * Shown after three timeouts in a row without a reply.
     */
    public final void showFailureDialogFor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Perhatian");
        builder.setMessage("TRANSAKSI GAGAL");
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    // Advances the progress bar until a reply arrives or the wait runs out, then retries
    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Polls every 500 ms; each message to uiHandler advances the bar by progressStep,
                // so the loop also stops when the bar is full.
                while (progressDialog.getProgress() < progressDialog.getMax()) {

                    Thread.sleep(500);
                    uiHandler.sendMessage(uiHandler.obtainMessage());

                    // A reply has arrived: zero the retry counter and close the dialog, which ends
                    // the loop before the bar fills.
                    if (resetRequested) {
                        if (Thread.interrupted() || Thread.currentThread().isInterrupted()) {
                        }
                        retryCount = 0;
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        break;
                    }
                }
                if (Thread.interrupted() || Thread.currentThread().isInterrupted()) {
                }
                // These two extra messages run after the loop, so uiHandler may add two more steps
                // to a bar that was just zeroed.
                uiHandler.sendEmptyMessage(0);
                handler.sendEmptyMessage(0);

                // Only a full bar (99 or more) counts as a timeout; an early stop leaves the bar
                // at or near zero and skips the retry.
                if (progressDialog.getProgress() >= 99) {
                    progressDialog.dismiss();
                    progressDialog.setProgress(0);

                    // Counts timeouts in a row; it goes back to zero only when a reply stops the
                    // loop.
                    retryCount++;

                    if (Thread.interrupted() || Thread.currentThread().isInterrupted()) {
                    }

                    cancelPendingCallbacks();
                    // Runs a fresh task here, so the resend below goes out on its new connection.
                    // It only connects again while active is false.
                    task = new PlnPostpaidFragment2.PostpaidTask(PlnPostpaidFragment2.this);
                    task.doInBackground(null);

                    // Unless Rev3 has set resetPending, this arms uiHandler so its next tick
                    // dismisses the dialog and clicks the send button.
                    if (!resetPending) {
                        replyAvailable = true;
                        awaitingReply = true;
                    } else {
                        uiHandler.sendEmptyMessage(0);
                    }

                    resetRequested = false;



                    Button sendButton = findViewById(R.id.sendMessageButton);
                    EditText messageEditText = findViewById(R.id.messageEditText);

                    // Rev1 resends with prefix menuStrings[2], Rev2 with menuStrings[43], and Rev3
                    // only ticks uiHandler, which turns the label back to "Send".
                    if (sendButton.getText().equals("Rev1")) {
                        String message = ":  "+menuStrings[2]+ messageEditText.getText().toString() + menuStrings[12] + agentCode + "@" + menuStrings[13];
                        replyAvailable = true;
                        if (connection != null) {
                            connection.send(message);
                        }
                    }
                    else if (sendButton.getText().equals("Rev2")) {
                        String message = ":  "+menuStrings[43]+ messageEditText.getText().toString() + menuStrings[12] + agentCode + "@" + menuStrings[13];
                        replyAvailable = true;
                        if (connection != null) {
                            connection.send(message);
                        }
                    }
                    else if (sendButton.getText().equals("Rev3")) {
                        uiHandler.sendEmptyMessage(0);
                    }

                    // After three timeouts in a row, the failure dialog is shown on the UI thread,
                    // and later timeouts keep showing it.
                    if (retryCount >= 3) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showFailureDialogFor();
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Replaces progressDialog with a new cancelable horizontal dialog from 0 to 100, then starts a
     * new ProgressRunnable thread. Each call starts another thread, so repeated sends run several
     * waits at once.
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
        progressDialog.setCanceledOnTouchOutside(false);
        Runnable r = new ProgressRunnable();
        Thread t = new Thread(r);
        t.start();
    }

    public final void showToast(String msg) {
        try {
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {

        }
    }

    /**
     * Opens the socket connection, parses each reply, and reports it to the UI through
     * reportResult and handleResult.
     */
    public class PostpaidTask extends BackgroundTask<String, String, SocketClient> {
        public PlnPostpaidFragment2 fragment = null;
        /**
         * Holds the activity weakly; only onPostExecute reads it.
         */
        public WeakReference<PlnPostpaidFragment2> fragmentRef;

        public PostpaidTask(PlnPostpaidFragment2 f) {
            fragmentRef = new WeakReference<PlnPostpaidFragment2>(f);
        }

        @Override
        public SocketClient doInBackground(final String args) {
            if (!isCancelled()) {
                // Only connects while the screen is marked inactive. Nothing in this class sets
                // active to true, so every task run makes a new connection, closing the one before.
                if (!active) {

                    if (connection != null) {
                        connection.disconnect();
                    }
                    // The listener below runs for every incoming message; it sorts each one by its
                    // first five characters against menuStrings[4], menuStrings[5], "00000" or
                    // "TYPEOF", and a "9999" code.
                    connection = new SocketClient(PlnPostpaidFragment2.this, new SocketClient.ResponseListener() {

                        @Override
                        public void onResponse(final String response) {
                            try {
                                responseReceived = true;

                                // Any reply longer than two characters after trimming counts as an
                                // answer. It disarms the automatic resend and sets resetRequested
                                // so ProgressRunnable stops waiting.
                                if (response.trim().length() > 2) {
                                    replyAvailable = false;
                                    awaitingReply = false;
                                    resetRequested = true;
                                }
                                if (response.length() > 6) {
                                    if (response.substring(0, 5).equalsIgnoreCase(menuStrings[4])) {

                                        // Bill details; the customer is remembered when the box is ticked
                                        if (response.length() > 150) {

                                            // Fields are separated by ';'. In field 1, '$' is
                                            // removed and '~' becomes a space; field 2 becomes
                                            // footerStr.
                                            String options[] = response.split("[;]", -1);

                                            String payload = options[1].replace("$", "");

                                            payload = payload.replace("~", " ");

                                            String footerStr = options[2].replace("$", "").replace("~", " ");

                                            // Fixed positions in the payload: 0 to 11 customer
                                            // number, 12 sheet count, 79 to 103 name, 124 to 136
                                            // tariff and power, and 146 to 157 bill amount.
                                            String inquiryNumber = payload.substring(0, 12);

                                            // parseInt drops leading zeros from the power digits,
                                            // so "R1  " followed by "000001300" gives "R1  /1300".
                                            String trfdya = payload.substring(124, 128)+"/"+
                                                    Integer.parseInt(payload.substring(128, 137));
                                            String customerName = payload.substring(79, 104);
                                            String buln = payload.substring(12, 13);

                                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                                            // The fee is the per-sheet fee times the one-digit
                                            // sheet count, so "2500" and "2" give 5000, shown as
                                            // "5,000". A non-numeric fee throws before the try
                                            // block, and the outer catch only logs it.
                                            int fee = Integer.valueOf(adminFee)*Integer.valueOf(buln);
                                            String feeText = formatter.format(fee);

                                            String blth = "";
                                            String stmtr = "";

                                            try {

                                                String rpTag = String.valueOf(formatter.format(Double.valueOf(payload.substring(146, 158))));
                                                double tagihan = Double.valueOf(payload.substring(146, 158));
                                                // The inquiry total adds the fee to the bill: 100000
                                                // plus 5000 gives "105,000".
                                                String rpb = String.valueOf(formatter.format(tagihan + fee));

                                                // The period records come after the first '%' and
                                                // are separated by '#'. Each begins with yyyyMM, and
                                                // characters 63 to 70 and 71 to 78 give the meter
                                                // start and end.
                                                String[] conums = response.split("[%]");
                                                String[] conum = conums[1].split("[#]");

                                                // For n sheets, the period runs from the first
                                                // record to the nth, with the meter start from the
                                                // first record and the end from the nth. Counts
                                                // other than 1 to 4 leave both empty.
                                                switch (buln) {
                                                    case "1":
                                                        blth = formatBillPeriod(conum[0]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[0].substring(71, 79);
                                                        break;

                                                    case "2":
                                                        blth = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[1]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[1].substring(71, 79);
                                                        break;

                                                    case "3":
                                                        blth = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[2]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[2].substring(71, 79);
                                                        break;

                                                    case "4":
                                                        blth = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[3]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[3].substring(71, 79);
                                                        break;

                                                }

                                                String summary = "IDPEL     : " + inquiryNumber +
                                                        "\nNAMA      : " + customerName.trim() +
                                                        "\nTARIF/DAYA: " + trfdya.trim() + " VA" +
                                                        "\nLEMBAR    : " + buln + " Lembar" +
                                                        "\nBLTH      : " + blth +
                                                        "\nSTMETER   : " + stmtr +"\nRPTAG PLN  :Rp." + AmountFormatter.pad(rpTag, 15) +
                                                        "\nADMIN CA   :Rp." + AmountFormatter.pad(feeText, 15) +
                                                        "\nTOTAL BAYAR:Rp." + AmountFormatter.pad(rpb, 15);

                                                // Deleting before inserting keeps one saved record
                                                // per customer number.
                                                if (saveCheckBox.isChecked()) {
                                                    try {
                                                        recordDb.deleteRecordByCustomerNumber(inquiryNumber.trim());
                                                        recordDb.insertRecord(customerName.trim(), inquiryNumber.trim(), "1");
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }

                                                // Appending "~!" and the footer puts the footer in
                                                // the third slot when handleResult splits the text.
                                                summary += "~!";
                                                summary += footerStr + "~!";
                                                reportResult(summary);

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {

                                            // A short reply carries a status code in field 1; only
                                            // "9999" produces a message, and it reports that the
                                            // balance is insufficient.
                                            String code = response.split("[;]")[1].replace("$", "");
                                            if (code.equals("9999")) {

                                                reportResult("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                            }
                                        }

                                    } else if (response.substring(0, 5).equalsIgnoreCase(menuStrings[5])) {

                                        // Payment receipt
                                        if (response.length() > 150) {

                                            String options[] = response.split("[;]");

                                            // Field 3 marks a reprint when it equals "CU",
                                            // ignoring case; a reply with fewer than four ';'
                                            // fields throws here.
                                            String copy = options[3];
                                            String footerStr = options[2].replace("$", "");
                                            String payload = options[1].replace("$", "");

                                            payload = payload.replace("~", " ");

                                            // The text after the first '?' in the payload is the
                                            // footer printed on the receipt.
                                            String[] options1 = payload.split("[?]");

                                            String ctr = "";
                                            String footerPln = options1[1];

                                            int poscari = footerPln.toUpperCase().indexOf("WWW.PLN.CO.ID");

                                            // When the searched site text appears after position
                                            // 0, the footer is broken onto a new line right after
                                            // its 13 characters.
                                            if (poscari > 0) {

                                                ctr = footerPln.substring(0, poscari+13);
                                                ctr += "\n";
                                                ctr += options1[1].substring(poscari+13)+"\n";
                                                footerPln = ctr;
                                            }

                                            String inquiryNumber = payload.substring(0, 12);

                                            String trfdya = payload.substring(124, 128)+"/"+
                                                    Integer.parseInt(payload.substring(128, 137));
                                            String customerName = payload.substring(79, 104);
                                            String buln = payload.substring(12, 13);
                                            // Characters 13 and 14 hold the outstanding count;
                                            // "03" with one sheet paid gives 2, and the receipt
                                            // then notes two months still owed.
                                            String arrears = payload.substring(13, 15);
                                            String msg = "";

                                            int months = Integer.parseInt(arrears) - Integer.parseInt(buln);

                                            if (months > 0) {
                                                msg = "Anda masih memiliki tunggakan "+months+" bulan.";
                                            } else {
                                                msg = "         Terima Kasih";
                                            }


                                            // Characters 15 to 46 hold the reference, printed as
                                            // its first 19 characters and then characters 19 to 31
                                            // on a second line.
                                            String adb = payload.substring(15, 47);

                                            DecimalFormat formatter = new DecimalFormat("#,###,###");

                                            int fee = Integer.valueOf(adminFee)*Integer.valueOf(buln);
                                            String feeText = formatter.format(fee);

                                            String stmtr = "";

                                            try {

                                                // Here the payload amount is the total paid, and the
                                                // bill shown is that amount minus the fee: 102500
                                                // with a fee of 2500 prints the bill as "100,000"
                                                // and the total as "102,500".
                                                String rpTag = String.valueOf(formatter.format(Integer.parseInt(payload.substring(146, 158))));
                                                String rpb = String.valueOf(formatter.format(Integer.parseInt(payload.substring(146, 158)) - fee));

                                                String[] conums = response.split("[%]");
                                                String[] conum = conums[1].split("[#]");

                                                // buln is reused from here on as the period text;
                                                // the fee above already used the sheet count. Counts
                                                // other than 1 to 4 blank both the period and the
                                                // meter text.
                                                switch (buln) {
                                                    case "1":
                                                        buln = formatBillPeriod(conum[0]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[0].substring(71, 79);
                                                        break;

                                                    case "2":
                                                        buln = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[1]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[1].substring(71, 79);
                                                        break;

                                                    case "3":
                                                        buln = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[2]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[2].substring(71, 79);
                                                        break;

                                                    case "4":
                                                        buln = formatBillPeriod(conum[0])+"-"+formatBillPeriod(conum[3]);
                                                        stmtr = conum[0].substring(63, 71)+"-"+conum[3].substring(71, 79);
                                                        break;

                                                    default:
                                                        buln = "";
                                                        break;

                                                }

                                                // The "5UK5E5" line stays in the on-screen text;
                                                // handleResult removes it only from the printed
                                                // copy.
                                                String summary = "     "+
                                                        DateFormat.getDateTimeInstance().format(new Date())+
                                                        "\nIDPEL     : " + inquiryNumber +
                                                        "\nNAMA      : " + customerName.trim() +
                                                        "\nTARIF/DAYA: " + trfdya.trim() + " VA" +
                                                        "\nBLTH      : " + buln +
                                                        "\nSTMETER   : " + stmtr +"\nRp.TAG PLN:Rp." + AmountFormatter.pad(rpb, 15) +
                                                        "\nNO REF    : " + adb.substring(0, 19) +"\n            "+ adb.substring(19, 32)+
                                                        "\n\n   PLN menyatakan struk ini sbg \n    bukti pembayaran yang sah." +
                                                        "\nADMIN CA   :Rp." + AmountFormatter.pad(feeText, 15) +
                                                        "\nTOTAL BAYAR:Rp." + AmountFormatter.pad(rpTag, 15)+"\n\n" +
                                                        msg + "\n" + footerPln.replace("Center", "Center ") + "\n5UK5E5\n";

                                                // A reprint puts the label and an extra footer
                                                // section before the closing footer pair added
                                                // below.
                                                if (copy.equalsIgnoreCase("CU")) {
                                                    summary+= "(CETAK ULANG).~!";
                                                    summary += footerStr+"~!";

                                                }
                                                reportResult(summary + "~!" + footerStr + "~!");

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                    } else if (response.substring(0, 5).equalsIgnoreCase("00000") || response.substring(0, 6).equalsIgnoreCase("TYPEOF")) {

                                        // The text reported is field 1 with '%' removed;
                                        // handleResult ignores it unless it has at least 12
                                        // characters.
                                        String rc = response.split("[;]")[1].replace("%","");

                                        reportResult(rc);

                                        try {

                                            String custno = rc;
                                            // At least five characters are required before the
                                            // value is stored. The insert adds the current
                                            // date-time and "X", after any earlier entry with the
                                            // same number is deleted.
                                            if (custno.trim().length() >= 5) {
                                                recordDb.deleteInboxByCustomerNumber(custno.trim());
                                                recordDb.insertInbox(DateFormat.getDateTimeInstance().format(new Date()).trim(), custno.trim(), "X");
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (response.toUpperCase().indexOf("9999") > 0) {

                                        // This matches "9999" anywhere after the first character
                                        // of the reply, but reports only when field 1 is exactly
                                        // that code.
                                        String code = response.split("[;]")[1].replace("$", "");
                                        if (code.equals("9999")) {

                                            reportResult("GAGAL.SALDO ANDA TIDAK MENCUKUPI.");
                                        }
                                    }
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    });
                    connection.startReader();
                }
            }
            return null;
        }

        /**
         * Closes the dialog and disarms the resend before the UI work. runOnUiThread runs
         * handleResult at once when already on the UI thread, and otherwise posts it.
         */
        public void reportResult(String... progress) {

            try {

                progressDialog.dismiss();
                progressDialog.setProgress(0);
                awaitingReply = false;


                runOnUiThread(() -> handleResult(progress));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void handleResult(String[] progress) {

            // The class "[~!]" splits on each '~' and each '!' separately. "A~!B~!" gives A,
            // empty, B, empty, empty, so options[2] is the footer, and the text must contain no
            // other '~' or '!'.
            String[] options = progress[0].split("[~!]", -1);

            String message = options[0];

            // Results shorter than 12 characters are dropped with no change to the list, the
            // button or the balance.
            if (message.length() < 12) {
                return;
            }
            messages.add(message);

            messageAdapter.notifyDataSetChanged();
            String msg = progress[0];
            Button sendButton1;
            // menuStrings[8] must appear after position 0 to set the label to menuStrings[9],
            // ready for payment. Otherwise it goes back to menuStrings[11].
            if (msg.indexOf(menuStrings[8]) > 0) {


                sendButton1 = findViewById(R.id.sendMessageButton);

                sendButton1.setText(menuStrings[9]);


            } else {

                sendButton1 = findViewById(R.id.sendMessageButton);

                sendButton1.setText(menuStrings[11]);
            }

            // When menuStrings[10] appears after position 0, the transaction is finished: the
            // label resets, the number is cleared, the receipt may print, and the save dialog is
            // offered.
            if (msg.indexOf(menuStrings[10]) > 0) {


                sendButton1 = findViewById(R.id.sendMessageButton);

                sendButton1.setText(menuStrings[11]);
                EditText messageEditText = findViewById(R.id.messageEditText);
                messageEditText.setText("");
                messageEditText.setHint("nomor pelanggan");
                // Auto print needs the printer setting "ya" and a "~!" separator, and prints the
                // text without its "5UK5E5" line.
                if (PrinterConfig.autoPrint.equals("ya")) {
                    if (progress[0].indexOf("~!") > 0) {

                        String printText = options[0].replace("5UK5E5", "");
                        printReceipt(printText);
                    }
                }
                // Characters 9 to 20 of the message become the id in the saved file name; a
                // message shorter than 21 characters throws here.
                String idp = options[0].substring(9, 21);
                showSaveDialog(message, idp, findViewById(R.id.msgListView).getRootView());
            }
            if (progress[0].indexOf("~!") > 0) {
                // A non-blank third slot replaces the balance display. The label's current text is
                // saved as "sld" either way, so loadPreferences shows it next time.
                String saldof = options[2];
                if (saldof.trim().length() > 0) {
                    balanceView = findViewById(R.id.saldox);
                    balanceView.setText("Rp."+saldof);
                }
                SharedPreferences sharedPreferences = getSharedPreferences("kodepp", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                TextView t = findViewById(R.id.saldox);
                editor.remove("sld");
                editor.putString("sld", t.getText().toString());
                editor.commit();
            }
        }


        @Override
        public void onPostExecute(SocketClient res) {
            super.onPostExecute(res);
            PlnPostpaidFragment2 f = fragmentRef.get();
            if (f != null) {

                if(isFinishing()) {
                }
            }
        }

        @Override
        public void onError(Exception e) {

        }
    }


    /**
     * Handler removes the callbacks and messages whose token is the current connection object;
     * when connection is null, it removes all of them.
     */
    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(connection);
    }


    /**
     * Runs each message on the main thread. A message advances the bar, resends when both
     * awaitingReply and replyAvailable are set, and turns Rev3 back to "Send".
     */
    @SuppressLint("Handler Leak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressDialog.incrementProgressBy(progressStep);
                if (awaitingReply) {
                    if (replyAvailable) {
                        progressDialog.setProgress(0);
                        progressDialog.dismiss();
                        Button sendButton;
                        sendButton = findViewById(R.id.sendMessageButton);
                        // The click goes through the send button's listener, which sends the
                        // request for the current label and steps it on; a "Send" label is never
                        // clicked.
                        if (!sendButton.getText().equals("Send")) {
                            sendButton.performClick();
                            awaitingReply = false;
                        }
                    }
                }

                Button sendButton;
                sendButton = findViewById(R.id.sendMessageButton);
                // Reaching Rev3 ends the reversal sequence: flags are cleared and resetPending
                // stops the next timeout from re-arming a resend.
                if (sendButton.getText().equals("Rev3")) {
                    sendButton.setText("Send");

                    awaitingReply = false;
                    replyAvailable = false;
                    resetRequested = false;
                    resetPending = true;
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Reads the agent code, the last saved balance and the admin fee from the "kodepp"
     * preferences, falling back to "kodepp", "0" and "2500". It also fills the number from the
     * "kontakn" extra when present.
     */
    public final void loadPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("kodepp", MODE_PRIVATE);
        agentCode = sharedPreferences.getString("pp","kodepp");
        String saldo = sharedPreferences.getString("sld", "0");
        adminFee = sharedPreferences.getString("admin", "2500");
        Intent intent = getIntent();
        String ncust = "";
        ncust = intent.getStringExtra("kontakn");

        customerIdEdit.setText(ncust);
        balanceView.setText(saldo);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);
    }

    /**
     * Clears the customer number field when it holds any text; nothing is sent from here.
     */
    public void sendTextMessage(View view) {

        String messageString = customerIdEdit.getEditableText().toString();

        if (!messageString.equalsIgnoreCase("")) {
            customerIdEdit.setText("");
        }
    }

}

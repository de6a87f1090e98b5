/*
 * Runs a bank-transfer screen. The user picks a bank from a filterable list, enters an account and
 * an amount, and a signed "RQCKP" request goes out over a socket connection that a background task
 * opens once at creation. While the request waits, a worker thread fills a progress dialog. The
 * connection's listener sets stopTaskRequested and passes each reply to handleResult, which resets
 * the dialog and parses the reply on the UI thread, filling the confirmation panel and
 * receiptText. The confirm button closes the connection and hands the amount, destination and
 * receipt to the PIN entry screen.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.client.ReceiptAdapter;
import app.client.SearchAdapter;
import app.client.SocketClient;

import task.BackgroundTask;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class transferb extends AppCompatActivity
{
    /**
     * Uppercase lookup table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public ProgressDialog progressDialog = null;
    public LinearLayout menuPin2Layout;
    /**
     * Percent added to the bar per progressHandler message. With one tick every 500 ms and a max
     * of 100, a bar starting at 0 fills after 50 ticks, about 25 seconds.
     */
    public int progressStep = 2;
    /**
     * Set true by the worker when the bar fills, and reset to false by handleResult.
     */
    public boolean task2Finished = false;
    /**
     * Set true by the response listener and false just before each send. The worker loop polls it
     * to stop ticking early.
     */
    public boolean stopTaskRequested = false;
    /**
     * Checked together with isCancelled() in doInBackground to skip opening the connection.
     */
    public boolean cancelled;
    public BackgroundTask task;
    public SocketClient connection;
    public SearchAdapter bankAdapter;
    public ArrayList<String> items;
    public ListView bankList;
    public LinearLayout listContainer;
    /**
     * Code part of the chosen list entry, before the first dot. It stays empty until a bank is
     * picked, and it goes into both the request and its signature.
     */
    public String selectedBankCode="";
    public TextView bankView;
    public Handler handler;
    public Toolbar toolbar;
    public TextView accountNumberView;
    public ReceiptAdapter itemAdapter;
    /**
     * Receipt body built by processResponse, then reused for printing, for the save dialog and for
     * the "isi" extra.
     */
    public String receiptText = "";
    /**
     * Lets onCreate start the task only while this is still 0. It is an instance field, so each
     * new activity instance starts one task.
     */
    public int codeCount = 0;

    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.incrementProgressBy(progressStep);
        }
    };

    /**
     * Asks before saving. On "Simpan" it builds a timestamped file path under TMMFOLDER and shows
     * it in a toast, then asks itemAdapter to render the heading plus receiptData on the tmpstr
     * drawable. The path goes only into the toast; saveReceiptImage gets the context, drawable and
     * text.
     */
    public final void showSaveReceiptDialog(String receiptData, String suffix)
    {
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);

        builder3.setTitle("Konfirmasi Struk...");
        builder3.setMessage("Simpan Struk to file..?");
        builder3.setIcon(R.drawable.konfirm);

        //define listener for dialog
        DialogInterface.OnClickListener dialog3ClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Whatever this first assignment holds is replaced by one of the two branches
                // below. The data directory is used when the connection reports no external
                // storage. suffix is the bank name, and the millisecond time keeps file names
                // apart.
                String PATH2 = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + suffix + "_" + System.currentTimeMillis() + ".jpeg";
                if(connection.isStorageAvailable()) PATH2 = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + suffix + "_" + System.currentTimeMillis() + ".jpeg";
                else PATH2 = Environment.getDataDirectory().getPath() + "/TMMFOLDER/" + suffix + "_" + System.currentTimeMillis() + ".jpeg";
                Toast.makeText(getApplicationContext(), "File Capture disave:" + PATH2, Toast.LENGTH_LONG).show();
                String cptxx = "STRUK TRANSFER REKENING BANK\n\n";
                // Prepends the same heading that printReceipt prints, so the saved image matches
                // the paper receipt.
                itemAdapter.saveReceiptImage(transferb.this.getApplicationContext(), R.drawable.tmpstr,cptxx+receiptData);

            }
        };

        //define listener for dialog
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // "Batal" only closes the dialog, and nothing is saved.
                dialog.cancel();
            }
        };
        //define builder for dialog
        builder3.setPositiveButton("Simpan", dialog3ClickListener);
        builder3.setNegativeButton("Batal", dialogClickListener);
        builder3.show();
    }

    /** Called when the user touches the button */
    public void addButtonListener(View view)
    {
        // Called from the send button after the request is written. It shows a fresh 0–100
        // horizontal dialog and starts the ticking worker thread.
        progressDialog = new ProgressDialog(view.getContext());
        //this method will be running on UI thread
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Request ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        final Thread worker  = new Thread(new Runnable() {
            @Override
            public void run() { //advances the progress bar until a response arrives or it is full
                try {
                    // Example: a reply after about 3 seconds comes after roughly 6 ticks, with the
                    // bar near 12. The listener has set stopTaskRequested, so the loop resets the
                    // bar to 0 and breaks.
                    while (progressDialog.getProgress() < progressDialog.getMax() )
                    {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // Thread.interrupted() clears this thread's interrupt flag before the loop
                        // is left.
                        if(stopTaskRequested){Thread.interrupted(); Thread.currentThread().isInterrupted(); progressDialog.setProgress(0); break;}
                    }
                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    progressHandler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);
                    // The bar stays at or above 99 only when no reply stopped it first. In that
                    // case the dialog is closed and the connection disconnected.
                    if (progressDialog.getProgress()>=99) {progressDialog.dismiss(); progressDialog.setProgress(0); task2Finished = true; connection.disconnect();}
                }catch (InterruptedException e){Log.e("Error thread",e.getMessage());}

            }
        });
        worker.start();  //To start the thread
    }
    /**
     * Builds one print job from four formatted pieces in a fixed order: a dot line, the heading,
     * the receipt body, then an outlet line from the "ppname" preference. The heading pieces pass
     * 49 as the third format argument and the body and outlet pieces pass 48; the outlet piece
     * also differs in the fourth. The joined buffer is wrapped by PacketBuilder.build with 0x44
     * and written through sendBytes.
     */
    public final void printReceipt(final String receiptData)
    {

        SharedPreferences getPrefs =this.getSharedPreferences("kodepp",MODE_PRIVATE);
        String ppname = getPrefs.getString("ppname", "kodepp");
        long waktu= System.currentTimeMillis();
        String strppname = "loket:" + ppname + "\n\n";

        String cpdot = ".";
        byte [] sendcpdot = ReceiptFormatter.format(cpdot, (byte) 0, (byte) 49, (byte) 0x25, (byte) 0, PrinterConfig.printerName);
        String cptxx = "STRUK TRANSFER REKENING BANK\n\n";
        byte [] sendcXrst = ReceiptFormatter.format(cptxx, (byte) 0, (byte) 49, (byte) 0x25, (byte) 0, PrinterConfig.printerName);
        byte [] sendcx = ReceiptFormatter.format(receiptData, (byte) 0, (byte) 48, (byte) 0x25, (byte) 0, PrinterConfig.printerName);
        byte [] sendcXxx = ReceiptFormatter.format(strppname, (byte) 0, (byte) 48, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        // Each piece is copied at the sum of the lengths before it. For example, lengths 3, 30,
        // 200 and 20 give offsets 0, 3, 33 and 233 in a 253-byte buffer.
        byte [] s = new byte[sendcpdot.length + sendcXrst.length + sendcx.length + sendcXxx.length ];
        System.arraycopy(sendcpdot, 0, s, 0, sendcpdot.length);
        System.arraycopy(sendcXrst, 0, s, 0 + sendcpdot.length, sendcXrst.length);
        System.arraycopy(sendcx, 0, s,  0 + sendcpdot.length + sendcXrst.length, sendcx.length);
        System.arraycopy(sendcXxx, 0, s,  0 + sendcpdot.length + sendcXrst.length + sendcx.length, sendcXxx.length);
        byte[] sendData = PacketBuilder.build ((byte) 0x44, s, 0, s.length);
        sendBytes (sendData);

    }

    /**
     * Writes to the shared PrinterConfig.printer. A PrinterException is printed and swallowed, so
     * the caller carries on as if the write succeeded.
     */
    public final void sendBytes (byte[] data)
    {
        try {PrinterConfig.printer.write (data);
        } catch (PrinterException e) {e.printStackTrace(); } }


    /**
     * Hashes the UTF-8 bytes of input with SHA-1, giving a 20-byte digest that becomes 40
     * uppercase hex characters. Returns null if the runtime lacks SHA-1.
     */
    public String sha1Hex(String input) {

        String sha;
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-1");

            byte buffer[] = input.getBytes(StandardCharsets.UTF_8);


            md.update(buffer, 0, buffer.length);

            byte digest[] = md.digest();

            sha = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            sha = null;
            e.printStackTrace();
        }
        return sha;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0..255 so the shift doesn't sign-extend; the
     * high nibble is written before the low one. Example: -1 becomes "FF" and 10 becomes "0A". The
     * output is twice the input length, and an empty array gives "".
     */
    public static String bytesToHex(byte[] data)
    {
        char[] hexchars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++)
        {
            int b = data[i] & 0xFF;
            hexchars[i * 2] = hexDigits[b >>> 4];
            hexchars[i * 2 + 1] = hexDigits[b & 0x0F];
        }
        return new String(hexchars);
    }

    public final void showResponseDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RESPON TRANSFER SALDO");
        builder.setIcon(R.drawable.rc1);
        builder.setMessage(msg);
        // A null listener on OK just dismisses the dialog.
        builder.setPositiveButton("OK",null);
        builder.show();
    }

    /**
     * Opens the socket connection in doInBackground and receives its replies through handleResult.
     * activityRef is read only in onPostExecute, and the activity field stays null.
     */
    public class TransferTask extends BackgroundTask<String, String, SocketClient>{
        public transferb activity = null;
        public WeakReference<transferb> activityRef;

        public TransferTask(transferb context)
        {
            activityRef = new WeakReference<>(context);
        }

        // parses a server response on the UI thread
        private void processResponse(String prefix, String reply, String[] replies)
        {
            // An RQCKP reply is split on ';'. Field 1, with '$' removed and split on '#', holds
            // the account, nominal, total, name and bank at indexes 0 to 4; field 2 is the
            // reference. Admin is total minus nominal: nominal 100000 and total 106500 show admin
            // 6,500. A missing field or a bad number throws, and the catch in handleResult then
            // hides the panel and toasts the raw reply.
            if (prefix.equalsIgnoreCase("RQCKP"))
            {
                String[] ess = reply.split("[;]");
                String ref = ess[2].replace("$", "");
                String details = ess[1].replace("$", "");
                String[] ess3 = details.split("[#]");
                String namaCU = ess3[3];
                menuPin2Layout.setVisibility(View.VISIBLE);
                TextView bankText = (TextView) findViewById(R.id.txtpp1);
                TextView holderText = (TextView) findViewById(R.id.txtnama1);
                TextView adminText = (TextView) findViewById(R.id.txtalamat1);
                TextView nominalText = (TextView) findViewById(R.id.txtdenomnya);
                TextView totalText = (TextView) findViewById(R.id.txtnominalnya);
                TextView accountText = (TextView) findViewById(R.id.txtnoreknya);
                accountText.setText(ess3[0].replace("RQCKP;", ""));
                holderText.setText(namaCU);
                bankText.setText(ess3[4]);
                Double tot = Double.parseDouble(ess3[2])-Double.parseDouble(ess3[1]);
                // Groups digits by three with no decimals, so 1234567.0 becomes "1,234,567". The
                // grouping sign follows the default locale, which is why the confirm button strips
                // both ',' and '.'.
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                adminText.setText("Admin    :Rp. " + formatter.format(tot));
                nominalText.setText("Nominal:Rp. " + formatter.format(Double.parseDouble(ess3[1])));
                totalText.setText("Total       :Rp. " + formatter.format(Double.parseDouble(ess3[2])));
                receiptText=                        "     " +
                        DateFormat.getDateTimeInstance().format(new Date()) +
                        "\nBank     : " + bankText.getText().toString() +
                        "\nRekening : " + accountText.getText().toString() +
                        "\nNAMA     : " + namaCU.trim() +
                        "\nNominal  :Rp." + formatter.format(Double.parseDouble(ess3[1])) +
                        "\nAdmin    :Rp." + formatter.format(tot) +
                        "\nTotal    :Rp." + formatter.format(Double.parseDouble(ess3[2])) +
                        "\nReff     :  " + ref +
                        "\n";
                if (prefix.equalsIgnoreCase("000001")) {
                    menuPin2Layout.setVisibility(View.GONE);
                    showResponseDialog(details);
                }
            }
            else if (prefix.equalsIgnoreCase("RQSLD")){


                // indexOf > 0 ignores a match at position 0, so "Berhasil" must appear after the
                // first character. When "CU" also appears, receiptText is rebuilt from this reply,
                // using indexes 0, 1, 2, 6 and 7 of the '#' fields and marked as a reprint.
                // Otherwise the receipt from the earlier RQCKP reply is used.
                if (replies[0].indexOf("Berhasil") > 0)
                {
                    if (replies[0].indexOf("CU") > 0) {
                        String[] esll = replies[0].split("[;]");
                        esll[2].replace("$", "");
                        String esqq[] = esll[1].replace("$", "").split("[#]");
                        Double selisih = Double.parseDouble(esqq[2]) - Double.parseDouble(esqq[1]);
                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                        receiptText =
                                "     " +
                                        DateFormat.getDateTimeInstance().format(new Date()) +
                                        "\nBank     : " + esqq[6] +
                                        "\nRekening : " + esqq[0].replace("RQCKP;", "") +
                                        "\nNAMA     : " + esqq[7].trim() +
                                        "\nNominal  :Rp." + formatter.format(Double.parseDouble(esqq[1])) +
                                        "\nAdmin    :Rp." + formatter.format(selisih) +
                                        "\nTotal    :Rp." + formatter.format(Double.parseDouble(esqq[2])) +
                                        "\nSukses(Cetak Ulang) \n";
                    }

                    // Prints only when autoPrint equals "ya". The save dialog is offered either
                    // way, with the bank name from the panel as the file name suffix.
                    if (PrinterConfig.autoPrint.equals("ya")) {
                        printReceipt(receiptText);
                    }
                    TextView bankText = (TextView) findViewById(R.id.txtpp1);
                    showSaveReceiptDialog(receiptText, bankText.getText().toString());
                }
            }
            else
            {
                // Any other five-character prefix is shown as a toast, unparsed.
                Toast.makeText(getApplicationContext(), replies[0], Toast.LENGTH_LONG).show();
            }
        }

        private void showRawResponse(String[] replies)
        {
            Toast.makeText(getApplicationContext(), replies[0], Toast.LENGTH_LONG).show();
        }

        @Override
        public SocketClient doInBackground(String f)
        {
            // Returns before any connection exists, so the send button's null check then keeps it
            // inert.
            if((isCancelled() || cancelled))
            {
                return null;
            }
            // The client is stored in the activity's connection field, which the send button, back
            // and destroy all use. The listener sets stopTaskRequested before handleResult so the
            // progress worker stops ticking.
            connection = new SocketClient(transferb.this,new SocketClient.ResponseListener()
            {
                @Override
                public void onResponse(String reply)
                {
                    stopTaskRequested=true;
                    handleResult(reply);
                }
            });
            connection.startReader();
            return null;
        }

        @Override
        public void onPostExecute(SocketClient result)
        {
            super.onPostExecute(result);
            Activity activity = activityRef.get();

            // Returns if the activity is gone or already finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            transferb.this.isFinishing();
        }

        /**
         * Dismisses and resets the dialog, then takes the first five characters as the prefix that
         * processResponse switches on. A reply shorter than five characters throws in substring,
         * and the outer catch then toasts it.
         */
        public void handleResult(String... replies)
        {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                task2Finished = false;
                String reply = replies[0];
                String prefix = reply.substring(0, 5);
                // a reply this cannot parse shows as it came, as below, with no account panel
                runOnUiThread(() -> { try { processResponse(prefix, reply, replies); } catch (Exception ex) { menuPin2Layout.setVisibility(View.GONE); showRawResponse(replies); } });
            } catch (Exception ex) {
                runOnUiThread(() -> showRawResponse(replies));
            }
        }

        @Override
        public void onError(Exception e) {
            // errors are ignored
        }
    }
    /**
     * Removes the handler's pending messages and callbacks whose token is the connection. With a
     * null connection the token is null, which removes all of them.
     */
    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(connection);
    }
    /**
     * Cancels the task and sends "1" while the connection is still open, disconnecting only
     * afterwards so the message can go out.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.isFinishing();
        if ((task != null))
        {task.cancel();
        }
        cancelled=false;
        progressHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        if (connection !=null) { connection.send("1"); connection.disconnect();}
        cancelPendingCallbacks();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transferb);
        if (Build.VERSION.SDK_INT > 9){
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
         toolbar = findViewById(R.id.toolbar);
        menuPin2Layout = findViewById(R.id.menupin2);
        menuPin2Layout.setVisibility(View.GONE);
        // Each entry is expected as "code.name", in the form the item click splits.
        final String[] bankCodes = getResources().getStringArray(R.array.namabank);
        ArrayList<String> bankList1 = new ArrayList<>(Arrays.asList(bankCodes));
        bankList = findViewById(R.id.listViewid);
        listContainer = findViewById(R.id.listViewidx);
        bankAdapter = new SearchAdapter(this,bankList1);
        items = new ArrayList<>();
        itemAdapter = new ReceiptAdapter(this, items);

        bankList.setAdapter(bankAdapter);
        bankList.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.VISIBLE);
        Button btn = (Button) findViewById(R.id.button);
        Button btncancel = (Button) findViewById(R.id.btn_verify);
        EditText idpptransfer = (EditText) findViewById(R.id.pptransfer);
        final EditText nominaltransfer = (EditText) findViewById(R.id.txtdenom);
        bankView = (TextView) findViewById(R.id.txtbank);
        accountNumberView = (TextView) findViewById(R.id.txtnorek);
        SharedPreferences getPrefs =this.getSharedPreferences("kodepp",MODE_PRIVATE);
        final String ppsaved = getPrefs.getString("pp", "kodepp");
        String sldsaved = getPrefs.getString("sld", "kodepp");
        TextView sldview = (TextView) findViewById(R.id.txtsaldo);
        sldview.setText(sldsaved);
        // Gives progressHandler and handleResult a non-null dialog before the first send.
        // addButtonListener replaces it with a visible one.
        progressDialog = new ProgressDialog(getApplicationContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Starts the connection task through execute2 the first time this instance is created.
        if(codeCount<=0){codeCount++;task = new TransferTask(this); task.execute2();}
        handler = new Handler();


        bankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bankList.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.VISIBLE);
            }
        });
        bankView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {

                // Filters on every change. afterTextChanged then filters again with the lowercased
                // text.
                bankAdapter.getFilter().filter(s);

            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = bankView.getText().toString().toLowerCase(Locale.getDefault());
                bankAdapter.getFilter().filter(text);
            }
        });
        //set bankView listener
        bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // "002.BANK X" sets the code "002" and shows "BANK X". Only the first two parts
                // are used, so "009.A.B" shows "A", and an entry with no dot throws.
                String xz=bankAdapter.getItem(position).toString();
                String [] KZ=xz.split("[.]");
                bankView.setText(KZ[1]);
                 selectedBankCode=KZ[0];
                bankList.setVisibility(View.GONE);
                listContainer.setVisibility(View.GONE);
            }
        });
        //set button listener
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vc) {
                // The signature date is eight digits: day, month, then year.
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("ddMMyyyy");
                String currenctdate= simpleDateFormat.format(new Date());
                SimpleDateFormat simpleTimeFormat=new SimpleDateFormat("HH:mm:ss");
                String currentTime= simpleTimeFormat.format(new Date());

                // An empty amount sends nothing; the account field is not checked here.
                if(nominaltransfer.length()>0) {
                    // request signature: SHA-1 over salt, bank code, account, amount, date and outlet id
                    String signatureInput
                            =
                            "HASH_SALT_PLACEHOLDER"+
                                    selectedBankCode
                                    + "."+
                                    accountNumberView.getText().toString()
                                    + "."+
                                    nominaltransfer.getText().toString()
                                    + "."+
                                    currenctdate
                                    +

                                    ppsaved;
                    // The signature input joins the salt, code, account, amount and date with
                    // dots, and the outlet id is appended with no separator. The request carries
                    // code.account.amount., the outlet id and this hash between '|' separators.
                    String encHash =sha1Hex(signatureInput);
                    String strout = ":  RQCKP|" +
                            selectedBankCode
                            + "."+
                            accountNumberView.getText().toString()
                            + "."+
                            nominaltransfer.getText().toString()
                            + ".|" +ppsaved+"|" + encHash + "|V108|@BANK";
                    // stopTaskRequested is cleared first so the new progress loop does not exit on
                    // its first tick.
                    if(connection !=null) {
                        stopTaskRequested=false;
                        connection.send(strout);
                        addButtonListener(vc);
                    }
                }
            }
        });
        // finish() only marks the activity to close, so the rest of this method still runs. It
        // tears down like back does, then starts the PIN screen.
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                transferb.this.finish();
                if ((task != null))
                {task.cancel();
                }
                cancelled=false;
                progressHandler.sendEmptyMessage(0);
                handler.sendEmptyMessage(0);
               if (connection !=null) { connection.send("1"); connection.disconnect();}
                cancelPendingCallbacks();
                TextView nominaltrx = (TextView) findViewById(R.id.txtdenomnya);
                Intent next = new Intent(transferb.this, PinEntryViewBank.class);
                // The amount is taken back from the panel text: "Nominal:Rp. 100,000" becomes
                // "100000" whichever grouping sign the locale used.
                next.putExtra("denom", nominaltrx.getText().toString().replace("Nominal:Rp. ", "").replace(",", "").replace(".", ""));
                // The destination is bank code, a dot, then the uppercased account.
                next.putExtra("pptujuan", selectedBankCode+"."+accountNumberView.getText().toString().toUpperCase());
                next.putExtra("isi", receiptText);
                startActivity(next);
            }});
    }

    /**
     * Same teardown as back, but the connection is closed without first sending "1".
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        this.isFinishing();
        if ((task != null))
        {task.cancel();
        }
        cancelled=false;
        progressHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        if (connection !=null) { connection.disconnect();}
        cancelPendingCallbacks();
    }
}

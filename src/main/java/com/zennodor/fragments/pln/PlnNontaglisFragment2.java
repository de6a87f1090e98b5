/*
 * Runs a screen that takes a 13-digit registration number, sends request strings over a socket
 * client, and turns each reply into receipt text. Reply fields are cut out at fixed character
 * offsets, and the receipt text is listed on screen, can be printed on the configured printer, and
 * can be saved as an image or as a database record. onCreate loads the label array and
 * preferences, then starts a PaymentTask whose listener parses replies and hands them to the UI
 * thread. The send button's text works as a state machine (labels[11], labels[9], Rev1, Rev2,
 * Rev3), and each send starts a countdown thread. The countdown thread, uiHandler and the reply
 * listener coordinate through the shared flags awaitingReply, replyReceived, cancelRequested and
 * finished, so a reply stops the countdown and a timeout resends.
 */
package com.zennodor.fragments.pln;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;
import com.zennodor.fragments.RecordListActivity;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.client.ReceiptAdapter;
import app.client.SocketClient;
import app.db.inbox.InboxDbHelper;
import app.core.util.AmountFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlnNontaglisFragment2 extends AppCompatActivity implements View.OnClickListener {

    /**
     * File name given to InboxDbHelper in onCreate, at schema version 1.
     */
    private static final String DATABASE_NAME = "RECORDDB.sqlite";
    /**
     * Subfolder name used when showSaveDialog builds a receipt file path.
     */
    private static final String FOLDER_NAME = "TMMFOLDER";
    /**
     * Static, so it is shared by every instance; onCreate opens it, and onBackPressed and
     * onDestroy close it.
     */
    public static InboxDbHelper recordDb;

    public EditText numberInput;
    public BackgroundTask requestTask;
    public Handler messageHandler;
    public ArrayList<String> messages;
    public TextView balanceView;

    /**
     * doInBackground creates a client only while this is false; the shown code sets it only to
     * false.
     */
    public boolean busy;
    /**
     * Counts countdown timeouts since the last reply; a reply resets it, and the third timeout
     * shows the failure dialog.
     */
    public int retryCount = 0;

    /**
     * String array R.array.po, loaded in onCreate before the task starts, because the reply
     * listener and every request string index into it.
     */
    public String[] labels;

    public ListView messageList;
    public ReceiptAdapter messageAdapter;

    /**
     * onCreate starts the PaymentTask only while this is zero or less, then increments it.
     */
    public int initialized =0;

    /**
     * Replaced by the "admin" preference; formatted with grouping, so the default prints as
     * "2,000" in an English locale.
     */
    public String adminFee = "2000";
    public String ppCode ="";
    public boolean finished = false;

    public CheckBox saveCheckBox;
    public SocketClient client;
    public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * A placeholder made in onCreate, replaced by a fresh dialog on each send, so showMessages and
     * uiHandler never find it null.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Progress added per 500 ms tick with a maximum of 100, so a request times out after 50 ticks,
     * about 25 seconds.
     */
    public int progressStep = 2;
    /**
     * When this and replyReceived are both true, the next uiHandler tick presses the send button
     * again to resend.
     */
    public boolean awaitingReply = false;
    public boolean replyReceived = false;
    public boolean responded = false;
    /**
     * Set by any reply of more than two characters; the countdown thread polls it to stop early.
     */
    public boolean cancelRequested = false;
    public int printerType =0;
    /**
     * Background task that replaces the socket client and owns the reply parser; showMessages and
     * handleResponse move the parsed text onto the UI thread.
     */
    public class PaymentTask extends BackgroundTask<String, String, SocketClient> {

        /**
         * A weak reference does not keep the activity reachable; onPostExecute checks it for null.
         */
        public WeakReference<PlnNontaglisFragment2> activityRef;

        public PlnNontaglisFragment2 fragment = null;

        public PaymentTask(PlnNontaglisFragment2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * The input is ignored; it returns null after starting a new client, subject to the
         * cancelled and busy checks.
         */
        @Override
        public SocketClient doInBackground(final String input) {

            if (!isCancelled() && !busy) {
                if (client != null) {
                    // Any previous connection is closed first, so only one client exists at a
                    // time; the timeout path relies on this when it creates a new task.
                    client.disconnect();
                }
                client = new SocketClient(PlnNontaglisFragment2.this, new SocketClient.ResponseListener() {

                    @Override
                    public void onResponse(String response) {
                        final String message = response;

                        try {
                            // Any non-trivial reply clears both resend flags and sets
                            // cancelRequested, which stops the countdown loop before it can time
                            // out.
                            responded = true;
                            if (message.trim().length()>2){
                                awaitingReply = false;
                                replyReceived = false;
                                cancelRequested = true;
                            }
                            // Replies of 13 characters or fewer only update the flags above; all
                            // the branches below are ordered, and the first prefix match wins.
                            if (message.length() > 13) {

                                // The first five characters are compared case-insensitively with
                                // labels[31]; this branch builds a receipt with a total line and
                                // may save a record.
                                if (message.substring(0, 5).equalsIgnoreCase(labels[31])) {

                                    // Replies of 150 characters or fewer in this branch are only
                                    // checked for the code 9999 in their second field.
                                    if (message.length() > 150) {

                                        // The limit of -1 keeps trailing empty fields. Field 1 is
                                        // the body and field 2 the footer. '$' is dropped and '~'
                                        // becomes a space before the fixed offsets are applied.
                                        String arrOfStr[] = message.split("[;]", -1);

                                        String msg = arrOfStr[1].replace("$", "");
                                        String footer = arrOfStr[2].replace("$", "");
                                        msg = msg.replace("~", " ");

                                        // Body columns: 0-13 registration number (13 chars), 37-62
                                        // (25), 62-72 (10), 82-94 customer id (12), 94-119 name
                                        // (25). The body must reach 262 characters, or substring
                                        // throws and the outer catch drops the reply.
                                        String noreg = msg.substring(0, 13);
                                        String thtags = msg.substring(37, 62);
                                        String tanggal = msg.substring(62,72);
                                        String idpel = msg.substring(82, 94);
                                        String nama = msg.substring(94, 119);
                                        String str;

                                        // The pattern groups thousands, so 150000 becomes
                                        // "150,000" with a comma separator.
                                        DecimalFormat dform = new DecimalFormat("#,###,###");
                                        // The admin fee comes from preferences, or keeps its
                                        // default, and must parse as an int.
                                        long longval = Integer.valueOf(adminFee);

                                        String admin = dform.format(longval);

                                        // Two 12-digit amounts at 238-250 and 250-262. For
                                        // example, "000000150000" parses to 150000. Values above
                                        // 2,147,483,647 throw NumberFormatException, which the
                                        // outer catch swallows, so nothing is shown.
                                        longval = Integer.parseInt(msg.substring(238, 250));

                                        str = String.valueOf(dform.format(longval));
                                        String bpln = str;
                                        longval = Integer.parseInt(msg.substring(250, 262));
                                        str = String.valueOf(dform.format(longval));
                                        String tbayar = str;

                                        String arrOfStr2[] = message.split("[%]");

                                        // The reply must contain a '%' for element 1 to exist;
                                        // otherwise this throws before showMessages and the
                                        // receipt is lost.
                                        arrOfStr2 = arrOfStr2[1].split("[#]");

                                        // Each amount is passed to AmountFormatter.pad with width
                                        // 15 so the three money lines line up.
                                        String result =

                                                "TRANSAKSI: " + thtags + "\n"
                                                        + "NO REGISTRASI : " + noreg + "\n"
                                                        + "TGL REGISTRASI: " + tanggal + "\n"
                                                        + "NAMA   : " + nama.trim() + "\n"
                                                        + "IDPEL  : " + idpel.trim() + "\n"
                                                        + "Biaya PLN  :Rp " + AmountFormatter.pad(bpln,15) + "\n"
                                                        + "ADMIN CA   :Rp " + AmountFormatter.pad(admin,15)  + "\n"
                                                        + "TOTAL BAYAR:Rp " +  AmountFormatter.pad(tbayar,15) + "\n";

                                        // handleResponse splits on each '~' and on each '!'
                                        // separately, so "text~!footer~!" yields ["text", "",
                                        // "footer", "", ""]: piece 0 is the display text and piece
                                        // 2 the footer, which is then shown as the balance.
                                        result = result + "~!"+footer+ "~!";
                                        showMessages(result);

                                        // Deleting by the trimmed registration number before
                                        // inserting keeps one record per number, stored with type
                                        // "3". A database failure is only logged.
                                        if (saveCheckBox.isChecked()) {
                                        try {

                                            recordDb.deleteRecordByCustomerNumber(noreg.trim());
                                            recordDb.insertRecord(nama.trim(), noreg.trim(), "3");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        }

                                    } else {
                                        // Without the -1 limit trailing empties are removed, and a
                                        // reply with no ';' throws on element 1; the outer catch
                                        // absorbs it.
                                        String arrOfStr[] = message.split("[;]");
                                        String res = arrOfStr[1].replace("$", "");
                                        if (res.equals("9999"))
                                            showMessages("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                    }


                                }else
                                if (message.substring(0, 5).equalsIgnoreCase(labels[32])) {


                                    // Uses the same body columns as the first branch, plus a
                                    // reference number at 151-183 (32 chars) and a type flag in
                                    // field 3.
                                    if (message.length() > 150) {

                                        String arrOfStr[] = message.split("[;]");
                                        // Field 3 needs at least three semicolons and a non-empty
                                        // type, since split drops trailing empty fields; otherwise
                                        // this throws and the reply is dropped.
                                        String typex = arrOfStr[3];
                                        String footer = arrOfStr[2].replace("$", "");
                                        String msg = arrOfStr[1].replace("$", "");

                                        msg = msg.replace("~", " ");

                                        String noreg = msg.substring(0, 13);
                                        String thtags = msg.substring(37, 62);
                                        String tanggal = msg.substring(62,72);
                                        String idpel = msg.substring(82, 94);
                                        String nama = msg.substring(94, 119);
                                        String result;
                                        String bpln;
                                        String tbayar;

                                        String noref = msg.substring(151, 183);
                                        String ket ="";

                                        try {

                                            // Takes the last 58 characters of the body text before
                                            // its first '%'. When a fixed 13-character marker text
                                            // appears past position 0, the note is cut just after
                                            // the marker, a newline is added, and the text after
                                            // '%' is added from the same offset. For example, a
                                            // marker at 20 gives vc 33, so chars 0-33, a newline,
                                            // then piece1 from 33 on.
                                            arrOfStr = msg.split("[%]");
                                            ket = arrOfStr[0].substring(arrOfStr[0].length()-58);

                                            int vc = ket.toUpperCase().indexOf("WWW.PLN.CO.ID");
                                            if (vc > 0) {
                                                vc = vc + 13;
                                                ket = ket.substring(0, vc) + "\n";
                                                ket = ket +arrOfStr[1].substring(vc)+"\n";
                                            }

                                        }catch(Exception e)
                                        {

                                            e.printStackTrace();
                                        }

                                        String str;
                                        DecimalFormat dform = new DecimalFormat("#,###,###");
                                        long longval = Integer.valueOf(adminFee);

                                        String admin = dform.format(longval);

                                        longval = Integer.parseInt(msg.substring(238, 250));


                                        str = String.valueOf(dform.format(longval));
                                        bpln = str;
                                        longval = Integer.parseInt(msg.substring(250, 262));
                                        str = String.valueOf(dform.format(longval));
                                        tbayar = str;

                                        String arrOfStr2[] = message.split("[%]");

                                        // The final "5UK5E5" line is a marker; handleResponse
                                        // removes it from the text sent to the printer but leaves
                                        // it in the on-screen list.
                                        result =
                                                        "TRANSAKSI: " + thtags + "\n"
                                                        + "NO REGISTRASI : " + noreg + "\n"
                                                        + "TGL REGISTRASI: " + tanggal + "\n"
                                                        + "NAMA    : " + nama.trim() + "\n"
                                                        + "IDPEL   : " + idpel.trim() + "\n"
                                                        + "Biaya PLN  :Rp " + AmountFormatter.pad(bpln,15) + "\n"
                                                        + "NO REF: " + noref + "\n\n"
                                                        + "PLN menyatakan struk ini sebagai\nbukti pembayaran yang sah.\n"
                                                         + "\n"
                                                        + "ADMIN CA   :Rp " + AmountFormatter.pad(admin,15) + "\n"
                                                        + "TOTAL BAYAR:Rp " + AmountFormatter.pad(tbayar,15) + "\n\n" + ket + "\n"
                                                        + "5UK5E5\n";

                                        // A CU type adds a reprint note followed by its own footer
                                        // pair, ahead of the footer pair the next statement adds
                                        // for every type. Piece 2 after splitting is still the
                                        // footer.
                                        if (typex.equalsIgnoreCase("CU"))
                                            result = result +"(CETAK ULANG).~!"+footer+ "~!";

                                        result = result + "~!"+footer+ "~!";

                                        showMessages(result);

                                    }
                                }else
                                if (message.substring(0, 5).equalsIgnoreCase("00000")
                                        || message.substring(0, 6).equalsIgnoreCase("TYPEOF")) {


                                        // Field 1 with '%' removed is shown, but handleResponse
                                        // ignores anything under 12 characters. Text of 5 or more
                                        // characters is stored as a single inbox row, keyed on
                                        // itself and stamped with the current date and time in the
                                        // default format.
                                        String arrOfStr[] = message.split("[;]");
                                        String hasil = arrOfStr[1].replace("%", "");
                                    showMessages(hasil);

                                    try{

                                        if (hasil.trim().length()>=5) {

                                            recordDb.deleteInboxByCustomerNumber(hasil.trim());

                                            String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

                                            recordDb.insertInbox(currentDateTimeString.trim(), hasil.trim(), "X");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else
                                if (message.toUpperCase().indexOf("9999")>0) {
                                    String arrOfStr[] = message.split("[;]");
                                    String res = arrOfStr[1].replace("$", "");
                                    if (res.equals("9999"))
                                        showMessages("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                client.startReader();
            }
            // A null return means onPostExecute always receives null.
            return null;
        }

        @Override
        public void onPostExecute(SocketClient result) {
            super.onPostExecute(result);

            // The task does nothing after execution when the activity is gone or finishing.
            final PlnNontaglisFragment2 activity = activityRef.get();

            if (activity == null || isFinishing()) {
                return;
            }

            if (!isFinishing()) {

            }


        }

        /**
         * Dismisses the countdown dialog and clears awaitingReply so uiHandler does not press send
         * again. handleResponse is posted to the UI thread because it touches views; exceptions
         * raised while posting are only logged.
         */
        public void showMessages(final String ...messages){
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                awaitingReply = false;
                runOnUiThread(() -> handleResponse(messages));
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Only the first message is used; each '~' and each '!' is a separator, so piece 0 is the
         * receipt text without its footer.
         */
        private void handleResponse(String... messages) {

            String[] arrOfStr = messages[0].split("[~!]", -1);
            String btPrint = arrOfStr[0];

            // Texts shorter than 12 characters change nothing: no list entry, no button change and
            // no balance update.
            if (btPrint.length() < 12)
                return;

            // The list is the adapter's backing data, so the adapter must be notified after each
            // append.
            PlnNontaglisFragment2.this.messages.add(btPrint);
            messageAdapter.notifyDataSetChanged();

            final String res = messages[0];

            // indexOf above 0 means a match at position 0 does not count. A reply containing
            // labels[8] sets the button to labels[9]; any other reply sets it to labels[11].
            if (res.indexOf(labels[8]) > 0) {
                ((Button) findViewById(R.id.sendMessageButton)).setText( labels[9]);
            } else {
                ((Button) findViewById(R.id.sendMessageButton)).setText( labels[11]);
            }

            // A reply containing labels[10] ends a cycle: it clears the input, prints when
            // PrinterConfig.autoPrint is "ya" and the reply has footer markers, and offers to
            // save. The customer id taken from chars 9-21 requires at least 21 characters of text.
            if (res.indexOf(labels[10]) > 0) {

                ((Button) findViewById(R.id.sendMessageButton)).setText( labels[11]);

                EditText edt = (EditText) findViewById(R.id.messageEditText);
                edt.setText("");
                edt.setHint("nomor registrasi");

                if (PrinterConfig.autoPrint.equals("ya")) {
                    if (messages[0].indexOf("~!") > 0) {
                        String printTxt = arrOfStr[0].replace("5UK5E5", "");
                        printReceipt(printTxt);
                    }
                }

                String customerID = arrOfStr[0].substring(9, 21);

                showSaveDialog(btPrint,customerID,findViewById(R.id.msgListView).getRootView()) ;
            }

            // Piece 2 is the footer written after "~!". When it is non-blank it becomes the shown
            // balance, and the view's text, whether new or unchanged, is committed under "sld" so
            // loadPreferences shows it on the next start.
            if (messages[0].indexOf("~!") > 0) {
                String saldo = arrOfStr[2];
                if (saldo.trim().length() > 0) {
                    balanceView = (TextView) findViewById(R.id.saldox);
                    balanceView.setText("Rp." + saldo);
                }
                SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                TextView saldoView = (TextView) findViewById(R.id.saldox);
                String sld = saldoView.getText().toString();
                editor.remove("sld");
                editor.putString("sld", sld);
                editor.commit();
            }
        }

        /**
         * Errors from the background task are ignored.
         */
        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler runs its messages
     * there; each message is one countdown tick from addButtonListener's thread. A tick with both
     * resend flags set dismisses the dialog and clicks send unless the label is "Send". A "Rev3"
     * label is turned back into "Send" with all flags cleared and finished set. All exceptions are
     * swallowed.
     */
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage (Message msg) {

            try {

                progressDialog.incrementProgressBy(progressStep);



                if (awaitingReply && replyReceived) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    Button sendButton = findViewById(R.id.sendMessageButton);

                    if (!sendButton.getText().equals("Send")) {
                        sendButton.performClick();
                        awaitingReply = false;
                    }
                }

                Button sendButton = findViewById(R.id.sendMessageButton);
                if (sendButton.getText().equals("Rev3")) {
                    sendButton.setText( "Send");
                    awaitingReply = false;
                    replyReceived = false;
                    cancelRequested = false;
                    finished = true;
                }

            }catch(Exception e){}
        }
    };


    /**
     * Asks before saving. On Android 10 or lower the path goes under external storage when the
     * client reports storage available, otherwise under the data directory; newer versions use the
     * app's external files directory. The receipt is saved by the adapter with the template
     * drawable and a title line.
     */
    public final void showSaveDialog(final String receipt,final String customerID,View view) {

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

        confirmDialog.setTitle("Konfirmasi Struk...");
        confirmDialog.setMessage("Simpan Struk to file..?");
        confirmDialog.setIcon(R.drawable.konfirm);

        confirmDialog.setPositiveButton("Simpan",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        String filename = Environment.getExternalStorageDirectory()
                                .toString() + "/" + FOLDER_NAME + "/" + customerID + "_" + (System.currentTimeMillis()) + ".jpeg";
                        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

                            if (client.isStorageAvailable())
                                filename = Environment.getExternalStorageDirectory()
                                        .toString() + "/" + FOLDER_NAME + "/" + customerID + "_" + (System.currentTimeMillis()) + ".jpeg";
                            else
                                filename = Environment.getDataDirectory().getPath()
                                        .toString() + "/" + FOLDER_NAME + "/" + customerID + "_" + (System.currentTimeMillis()) + ".jpeg";

                        } else
                            filename = getApplicationContext().getExternalFilesDir(null) + "/" + FOLDER_NAME + "/" + customerID + "_" + (System.currentTimeMillis()) + ".jpeg";

                        messageAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, "STRUK NON TAGIHAN LISTRIK" + "\n\n" + receipt);

                    }
                });

        confirmDialog.setNegativeButton("Batal",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Showing through runOnUiThread lets callers on other threads open the dialog.
        runOnUiThread(() -> confirmDialog.show());


    }

    /**
     * Every preference falls back to the text "kodepp", but the admin fee keeps its default: it is
     * parsed as an int later, so it must hold digits.
     */
    public final void loadPreferences(){

        // All values live in the private "kodepp" preferences, which handleResponse, printReceipt
        // and the contact icon also write or read.
        SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
        ppCode = prefs.getString("pp", "kodepp");
        String sldx = prefs.getString("sld", "kodepp");
        adminFee = prefs.getString("admin", adminFee);
        printerType = prefs.getInt("printer", 0);

        // A missing "kontakn" extra gives null, which an EditText shows as empty.
        Intent mIntent = getIntent();
        String phone = mIntent.getStringExtra("kontakn");
        numberInput.setText(phone);

        // Shows the stored balance and makes it non-focusable so it cannot be selected for
        // editing.
        balanceView.setText(sldx);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);

    }

    /**
     * Starts one countdown per send: a fresh horizontal dialog from 0 to 100 and a thread that
     * ticks uiHandler every 500 ms. The thread ends after one countdown; a resend click calls this
     * method again to start the next one.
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

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    while (progressDialog.getProgress() < progressDialog
                            .getMax()) {

                        // The progress is raised on the UI thread by uiHandler, so the loop
                        // condition reads values that another thread changes.
                        Thread.sleep(500);
                        uiHandler.sendMessage(uiHandler.obtainMessage());

                        // A reply ends the countdown early, resets the timeout count and hides the
                        // dialog.
                        if (cancelRequested) {
                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();
                            retryCount = 0;
                            progressDialog.dismiss();
                            progressDialog.setProgress(0);
                            break;
                        }
                    }

                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();

                    // One more tick after the loop lets uiHandler act on the flags left by the
                    // loop.
                    uiHandler.sendEmptyMessage(0);
                    messageHandler.sendEmptyMessage(0);
                    // No reply before the progress bar filled up: restart the task and resend for the current state
                    if (progressDialog.getProgress() >= 99){

                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        // Consecutive timeouts reach 3 only when no reply arrives in between,
                        // since a reply resets the count to zero.
                        retryCount = retryCount +1;
                        Thread.interrupted();
                        Thread.currentThread().isInterrupted();

                        cancelPendingMessages();
                        // A new task runs on each timeout: it replaces the client, closing the old
                        // one, so the resend below goes out on the new connection.
                        requestTask = new PaymentTask(PlnNontaglisFragment2.this);
                        // Called directly on this thread rather than through execute2, so the old
                        // client is closed and the new one is created and started here before the
                        // resend.
                        requestTask.doInBackground(null);

                        // After Rev3 the sequence is finished and only a tick is sent. Otherwise
                        // both flags are set, so the next uiHandler tick clicks send, which starts
                        // another countdown and advances the label.
                        if (finished ) {
                            uiHandler.sendEmptyMessage(0);
                        }else{
                            awaitingReply = true;
                            replyReceived = true;
                        }
                        cancelRequested = false;
                        Button sendButton = findViewById(R.id.sendMessageButton);
                        EditText editText = (EditText) findViewById(R.id.messageEditText);

                        if (sendButton.getText().equals("Rev1")) {

                            // Resend format: ":  " + request label + number + labels[12] + ppCode
                            // + "@" + labels[30]. Rev1 uses labels[3] and Rev2 uses labels[44].
                            String msg = ":  " + labels[3] + editText.getText().toString() +
                                    labels[12] + ppCode + "@"+labels[30];

                            replyReceived = true;
                            if (client != null) {
                                client.send(msg);
                            }
                        } else
                            if (sendButton.getText().equals("Rev2")) {
                            String msg = ":  " + labels[44] + editText.getText().toString() +
                                    labels[12] + ppCode + "@"+labels[30];

                            replyReceived = true;
                            if (client != null) {
                                client.send(msg);
                            }
                        } else
                            if (sendButton.getText().equals("Rev3")) {
                                uiHandler.sendEmptyMessage(0);
                        }

                        // Reached only on the timeout path; the dialog must be shown on the UI
                        // thread, and returning ends this countdown without waiting for another
                        // click.
                        if (retryCount >=3){
                            runOnUiThread(() -> showFailedDialog());
                            return;
                        }

                    }

                } catch (InterruptedException e) {

                }
            }
        }).start();
    }

    /**
     * Builds and shows the dialog directly, so it must be called on the UI thread;
     * addButtonListener posts it with runOnUiThread.
     */
    public final void showFailedDialog() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

        confirmDialog.setTitle("Perhatian");
        confirmDialog.setMessage("TRANSAKSI GAGAL");
        confirmDialog.setIcon(R.drawable.warning);
        confirmDialog.setPositiveButton("OK", null);

        confirmDialog.show();
    }

    /**
     * Clears the number field when it holds any text.
     */
    public void sendTextMessage(View view) {

        if (!numberInput.getEditableText().toString()
                .equalsIgnoreCase(""))
            numberInput.setText("");

    }

    /**
     * Handler removal by token removes only callbacks and messages whose obj is client; the empty
     * messages sent elsewhere carry a null obj and are not matched. If client is null, every
     * pending item is removed.
     */
    public void cancelPendingMessages(){
        messageHandler.removeCallbacksAndMessages(client);
    }

    @Override
    public void onBackPressed() {
        // Super finishes the activity first. The cleanup afterwards stops the task, removes the
        // contact extra so a reuse of the intent does not refill the number, sends "1" before
        // disconnecting, and closes the static database.
        super.onBackPressed();

        if (isFinishing()){
        }

        if (requestTask!=null)
            requestTask.cancel();

        busy = false;

        uiHandler.sendEmptyMessage(0);
        messageHandler.sendEmptyMessage(0);

        Intent mIntent = getIntent();
        mIntent.removeExtra("kontakn");

        if (client!=null){
            client.send("1");
            client.disconnect();
        }
        cancelPendingMessages();

        recordDb.close();

    }

    /**
     * Routes clicks by view id; only the send button id has an action.
     */
    @Override
    public void onClick(final View v) {

        final int vid = v.getId();
        switch (vid) {

            case R.id.sendMessageButton:

                sendTextMessage(v);
                break;

            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pln_nontaglis);

        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll turns off the thread policy, so socket sends and database calls made from
            // click handlers on the main thread are not rejected.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        recordDb = new InboxDbHelper(this, DATABASE_NAME, null, 1);

        if (client != null) {
            client.disconnect();
        }

        TextView textView = findViewById(R.id.stprint);

        textView.setText(PrinterConfig.printerName);

        numberInput = (EditText) findViewById(R.id.messageEditText);
        saveCheckBox = findViewById(R.id.check1);
        messages = new ArrayList<>();

        balanceView = (TextView) findViewById(R.id.saldox);
        numberInput.setHint("nomor registrasi");

        Resources res = this.getResources();
        // Must load before the task starts, because the reply listener reads labels as replies
        // arrive.
        this.labels = res.getStringArray(R.array.po);

        // numberInput and balanceView must already be assigned, because loadPreferences writes
        // into both.
        loadPreferences();

        messageHandler = new Handler();

        messageList = (ListView) findViewById(R.id.msgListView);
        messageAdapter = new ReceiptAdapter(this, messages);

        messageList.setAdapter(messageAdapter);

        // Placeholder dialog with the same maximum of 100, so showMessages and uiHandler can run
        // before the first send.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        if (initialized<=0) {

            initialized = initialized + 1;
            requestTask = new PaymentTask(this);
            requestTask.execute2();
        }

        ImageView kontak = (ImageView) findViewById(R.id.imgkontak);
        // Opens the record list and shuts down the connection the same way as a back press, then
        // stores "pos" = 2 in the shared preferences and finishes this screen.
        kontak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent kontakIntent = new Intent(PlnNontaglisFragment2.this, RecordListActivity.class);
                startActivity(kontakIntent);

                if (requestTask!=null)
                    requestTask.cancel();

                busy = false;

                uiHandler.sendEmptyMessage(0);
                messageHandler.sendEmptyMessage(0);

                if (client !=null) {
                    client.send("1");
                    client.disconnect();
                }
                cancelPendingMessages();

                SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("pos");
                editor.putInt("pos", 2);
                editor.commit();

                finish();

            }
        });

        Button sendButton = (Button) findViewById(R.id.sendMessageButton);


        // Acts only with a client present. With exactly 13 characters, labels[11] sends a
        // labels[28] request and labels[9] sends a labels[29] request, both ending with
        // labels[13]; then a countdown starts and the keyboard is hidden. Any other length shows a
        // toast instead.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            if (client !=null) {

                if (numberInput.length() == 13) {

                    if (sendButton.getText().equals(labels[11])) {
                        String msg = ":  " + labels[28] + numberInput.getText().toString() +
                                labels[12] + ppCode + "@" + labels[13];

                        // Leaving replyReceived false means a timeout resends only through the
                        // countdown thread's label check, not through a second click.
                        replyReceived = false;
                        cancelRequested = false;
                        client.send(msg);
                    }
                    if (sendButton.getText().equals(labels[9])) {
                        String msg;

                        msg = ":  " + labels[29] + numberInput.getText().toString() +
                                labels[12] + ppCode + "@" + labels[13];

                        replyReceived = true;
                        finished = false;
                        cancelRequested = false;
                        client.send(msg);

                    }

                    addButtonListener(view);
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else
                    showToast( "Nomor registrasi Harus 13 Digit!");

                // The label advances on every click with a client, whatever the input length:
                // labels[9] to Rev1 to Rev2 to Rev3 to labels[11]. The clicks that uiHandler makes
                // after each timeout walk this chain.
                if (sendButton.getText().equals(labels[9])){
                    sendButton.setText("Rev1");
                }else
                if (sendButton.getText().equals("Rev1")){
                    sendButton.setText("Rev2");
                }else
                if (sendButton.getText().equals("Rev2")){
                    sendButton.setText("Rev3");
                }else
                if (sendButton.getText().equals("Rev3")){
                    sendButton.setText( labels[11]);
                }

            }
                // The adapter is refreshed on every click, even without a client.
                messageAdapter.notifyDataSetChanged();

            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Shortening the number below 13 characters abandons any cycle in progress by setting
            // the label back to "Send".
            if (numberInput.length()<13) {
                if (sendButton.getText().equals(labels[9]) ||
                        sendButton.getText().equals("Rev1") ||
                        sendButton.getText().equals("Rev2") ||
                        sendButton.getText().equals("Rev3")) {
                    ((Button) findViewById(R.id.sendMessageButton)).setText("Send");
                }

            }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onDestroy() {
        // Cleanup order: the handlers are ticked, the client is disconnected, pending
        // client-tagged messages are removed, the database is closed, and the task is cancelled
        // last.
        super.onDestroy();

        if (isFinishing()){
        }

        busy = false;
        uiHandler.sendEmptyMessage(0);
        messageHandler.sendEmptyMessage(0);

        if (client!=null)
            client.disconnect();

        cancelPendingMessages();
        recordDb.closeDb();
        if (requestTask!=null)
            requestTask.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onCreate is the only lifecycle method that starts a task, so after a stop a new task is
        // created only by a countdown timeout.
        if (requestTask!=null)
            requestTask.cancel();
    }

    public final void showToast(String message) {

        try {
            // A failure to show the toast is ignored.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {}

    }

    /**
     * Sends the logo bitmap first; if the logo cannot be decoded, this is logged and the text is
     * still printed. Then five formatted blocks are joined into one packet: the "S" line, the
     * title, the receipt body, a newline, and the date line with the counter name. The printer is
     * closed after each receipt.
     */
    public final void printReceipt(String receipt) {

        try {

            Bitmap mbLogo = null;

            mbLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);

            if (mbLogo != null) {
                byte header[] = BitmapEncoder.encode(mbLogo);
                sendPrinterData(header);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
        String ppName = prefs.getString("ppname", "kodepp");

        // Two-digit day, month and year, then hours and minutes, followed by the counter name from
        // the "ppname" preference.
        String currentDateTimeString = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm");

        currentDateTimeString = currentDateTimeString +" loket:"+ ppName+"\n\n";

        byte[] stribe = new byte[0];
        stribe = ReceiptFormatter.format("S",
                (byte) 0,
                (byte) 49,
                (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);

        byte[] str = new byte[0];
        String tmp = "STRUK NON TAGIHAN LISTRIK" +"\n\n";
        str = ReceiptFormatter.format(tmp,
                (byte) 0,
                (byte) 49,
                (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);

        byte[] mText = ReceiptFormatter.format(receipt,
                (byte) 0,
                (byte) 48,
                (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);
        byte[] nText = ReceiptFormatter.format("\n",
                (byte) 0,
                (byte) 49,
                (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);


        byte[] lastText = new byte[0];

            lastText = ReceiptFormatter.format(currentDateTimeString,
                (byte) 0,
                (byte) 0x30,
                (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);

        // The buffer is sized to the sum of the five blocks, and a running cursor places each
        // block right after the previous one. For example, blocks of 3, 30, 200, 1 and 40 bytes
        // fill 274 bytes at offsets 0, 3, 33, 233 and 234.
        byte[] all = new byte[stribe.length +
                str.length +
                mText.length +
                nText.length +
                lastText.length
                ];
        int cursor = 0;
        System.arraycopy(stribe, 0, all, cursor, stribe.length);
        cursor += stribe.length;

        System.arraycopy(str, 0, all, cursor, str.length);
        cursor += str.length;

        System.arraycopy(mText, 0, all, cursor, mText.length);
        cursor += mText.length;

        System.arraycopy(nText, 0, all, cursor, nText.length);
        cursor += nText.length;

        System.arraycopy(lastText, 0, all, cursor, lastText.length);
        cursor += lastText.length;

        // The whole buffer, from offset 0 to its full length, is wrapped by PacketBuilder before
        // writing.
        byte[] data = PacketBuilder.build((byte) 68, all, 0, all.length);
        sendPrinterData(data);

        closePrinter();

    }

    public final void closePrinter(){

            try {
                // A failing close is only logged, so printing never throws from here.
                PrinterConfig.printer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    public final void sendPrinterData(byte[] data){

            try {
                // Only PrinterException is caught here; any other exception reaches the caller.
                PrinterConfig.printer.write(data);
            } catch (PrinterException e) {
                e.printStackTrace();
            }

    }


}

/*
 * Runs a property-tax payment screen: it looks up a bill by an 18-digit object number, pays it
 * over a socket connection, lists each reply as receipt text, keeps the shown balance in shared
 * preferences and can print the receipt. onCreateView binds the views, loads preferences and
 * starts a PaymentTask that opens the SocketClient. The send button builds an inquiry or a payment
 * request from its current text, then startProgressAndSend polls on a worker thread until the
 * response listener sets gotResponse or the bar fills, which triggers a reconnect and a retry.
 * Parsed replies go through showResult to handleReply on the UI thread, which sets the next button
 * text. The button text acts as a state machine (labels[11], labels[9], Rev1 to Rev3), and the
 * flags awaitingReply, sendPending, gotResponse and resend are shared by the click handler, the
 * polling thread and the listener.
 */
package app.pbb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennodor.R;

import task.BackgroundTask;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.core.util.AmountFormatter;
import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PbbFragment2 extends Fragment implements  View.OnClickListener  {
    public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    public ProgressDialog progressDialog = null;
    /**
     * Amount added to the 0..100 bar on every tick, so 50 ticks fill it.
     */
    public int progressStep=2;
    public ReceiptAdapter adapter;
    public ListView messageList;
    public EditText objectNumberInput;
    /**
     * Backing list of the ReceiptAdapter; handleReply appends one entry per shown reply.
     */
    public ArrayList<String> messages;
    public TextView balanceView;
    public TextView accountView;
    public EditText taxYearInput;
    public SocketClient connection;
    public BackgroundTask task;
    /**
     * Becomes true once PaymentTask has started a connection reader, and stops later tasks from
     * opening another SocketClient; onDestroy resets it.
     */
    public boolean connecting;
    public Handler handler;
    /**
     * String array R.array.po, loaded in onCreateView. Its entries are used as request prefixes,
     * reply prefixes and button texts, so it must be loaded before any click or reply.
     */
    public String[] labels;
    public boolean awaitingReply = false;
    public boolean sendPending = false;
    public boolean dataReceived = false;
    public boolean gotResponse=false;
    public boolean resend =false;
    public int printerType = 0;
    /**
     * Formatted total from the last inquiry reply, for example "152,500". The payment request
     * sends it back to the server.
     */
    public String lastTotal = "";
    /**
     * Default admin fee text, overwritten by loadPreferences with the stored value or "kodepp".
     */
    public String adminPPOB = "2500";
    /**
     * Upper-cased "norek" fragment argument, sent as the region in every request.
     */
    public String region = "";
    public String kpp = "";
    /**
     * Counts consecutive polls that timed out. A reply resets it to 0, and the third timeout shows
     * the failure dialog.
     */
    public int attemptCount = 0;

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. The polling thread posts one message here per tick.
     */
    public Handler progressHandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Any exception, such as getActivity() returning null after the screen is left, is
                // swallowed by the empty catch below.
                progressDialog.incrementProgressBy(progressStep);

                // awaitingReply and sendPending are both true only after a timed-out retry in
                // startProgressAndSend that ran without resend. In that case the button is clicked
                // again automatically unless it reads "Send".
                if (awaitingReply && sendPending) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    Button b = (Button) getActivity().findViewById(R.id.sendMessageButton);
                    if(!b.getText().equals("Send")) {
                        b.performClick();
                        awaitingReply = false;
                    }
                }

                // Reaching this handler with the button at "Rev3" ends the retry cycle: the text
                // goes back to "Send", the flags clear, and resend=true makes the next timeout
                // only tick instead of arming an automatic click.
                Button b = (Button) getActivity().findViewById(R.id.sendMessageButton);
                if(b.getText().equals("Rev3")) {
                    b.setText("Send");
                    awaitingReply = false;
                    sendPending = false;
                    gotResponse = false;
                    resend = true;
                }

            } catch (Exception et) {
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("PBB JAWA TENGAH");
    }

    /**
     * Shows a 0..100 bar and polls on a worker thread every 500 ms. Each tick adds progressStep (2),
     * so about 50 ticks, roughly 25 s, fill the bar. gotResponse, set by a reply of three or more
     * characters, ends the wait early.
     */
    public void startProgressAndSend(View v) {
        // A fresh dialog per send replaces the placeholder created in onCreateView. Its thread and
        // showResult both read the progressDialog field, so they act on whichever dialog was
        // assigned last.
        progressDialog = new ProgressDialog(v.getContext());
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Kirim req ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // reset the bar to zero
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();
        // Set after show(); setCancelable(true) above still lets the back key close the dialog.
        progressDialog.setCanceledOnTouchOutside(false);

        Thread th = new Thread(new Runnable() {
            public void run() {
                try {

                    // poll until a reply arrives or the bar is full
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);

                        Message msg = progressHandler.obtainMessage();
                        progressHandler.sendMessage(msg);

                        // The response listener sets gotResponse on another thread. Breaking here
                        // with the progress reset to 0 makes the timeout branch below skip.
                        if (gotResponse) {
                            Thread.interrupted();
                            if (Thread.currentThread().isInterrupted()) {

                            }
                            attemptCount = 0;
                            progressDialog.dismiss();
                            progressDialog.setProgress(0);
                            break;
                        }
                    }

                    Thread.interrupted();
                    if (Thread.currentThread().isInterrupted()) {

                    }

                    // One more tick after the loop, so a "Rev3" button is reset by the handler
                    // even when a reply ended the wait.
                    progressHandler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);

                    // no reply before the bar filled up: reconnect and retry
                    if (progressDialog.getProgress() >= 99) {

                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        attemptCount = attemptCount + 1;
                        Thread.interrupted();
                        if (Thread.currentThread().isInterrupted()) {

                        }

                        // Clears pending handler work for this connection, then starts a new
                        // PaymentTask. Its doInBackground opens a SocketClient only while
                        // connecting is false.
                        removeCallbacks();
                        task = new PaymentTask(PbbFragment2.this);
                        task.execute2();

                        // After a "Rev3" reset, resend is true and only one tick is posted.
                        // Otherwise both flags are armed, so the next progressHandler tick clicks
                        // the button again unless it reads "Send".
                        if(resend) {
                            progressHandler.sendEmptyMessage(0);
                        }
                        else {
                            awaitingReply = true;
                            sendPending = true;
                        }

                        gotResponse = false;

                        // v is the send button, and findViewById on a view returns that view
                        // itself when the id matches.
                        final Button b = (Button) v.findViewById(R.id.sendMessageButton);
                        final EditText et2 = getObjectNumberInput();

                        // In the Rev1 and Rev2 states the request is rebuilt from labels[59], the
                        // object number, labels[12], kpp and labels[30], then sent again when a
                        // connection exists.
                        if (b.getText().equals("Rev1")) {
                            String bil = ":  "+labels[59]+et2.getText().toString() + labels[12] + kpp + "@" + labels[30];
                            sendPending = true;

                            if (connection != null)
                                connection.send(bil);
                        } else if (b.getText().equals("Rev2")) {
                            String bil = ":  "+labels[59]+et2.getText().toString() + labels[12] + kpp + "@" + labels[30];
                            sendPending = true;
                            if (connection != null)
                                connection.send(bil);
                        } else if (b.getText().equals("Rev3")) {
                            progressHandler.sendEmptyMessage(0);
                        }
                        // On the third consecutive timeout the failure dialog is posted to the UI
                        // thread and the worker ends. It ends silently if the fragment is already
                        // detached.
                        if(attemptCount >= 3) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    showFailedDialog();
                                }
                            });
                            return;
                        }
                    }

                } catch (InterruptedException ignored) {

                }
            }
        });

        th.start();

    }

    /**
     * Shows a modal "TRANSAKSI GAGAL" alert whose OK button only closes it.
     */
    public final void showFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Perhatian");
        builder.setMessage("TRANSAKSI GAGAL");
        builder.setIcon(R.drawable.warning);
        builder.setPositiveButton("OK", null);
        builder.show();

    }

    /**
     * Asks whether to save the receipt. "Simpan" chooses a file name under TMMFOLDER from tmid and
     * the current time, then hands the receipt text to the adapter. The dialog is shown through
     * runOnUiThread so any thread may call this.
     */
    public final void showSaveReceiptDialog(final String message, final String tmid, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Konfirmasi Struk...");
        builder.setMessage("Simpan Struk to file..?");
        builder.setIcon(R.drawable.konfirm);
        builder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String fname = Environment
                        .getExternalStorageDirectory().toString()
                        + "/TMMFOLDER/" + tmid+"_"+System.currentTimeMillis() +".jpeg";

                // Up to API level Q (29) the public external storage root is used, or the data
                // directory when connection.isStorageAvailable() is false. Later levels use the
                // app-specific external files directory.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (connection.isStorageAvailable()) {
                        fname = Environment.getExternalStorageDirectory().toString()
                                + "/TMMFOLDER/" + tmid + "_" + System.currentTimeMillis() + ".jpeg";
                    } else {
                        fname = Environment.getDataDirectory().getPath() + "/TMMFOLDER/"
                                + tmid+"_"+System.currentTimeMillis() + ".jpeg";
                    }
                }
                else
                    fname = getActivity().getApplicationContext().getExternalFilesDir(null)+"/TMMFOLDER/"
                            + tmid+"_"+System.currentTimeMillis() + ".jpeg";

                // Passes the tmpstr drawable and the receipt text, prefixed with a title line, to
                // adapter.saveReceiptImage.
                adapter.saveReceiptImage(getActivity(), R.drawable.tmpstr,"STRUK PAJAK BUMI DAN BANGUNAN\n\n" +message);
            }
        });
        builder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        getActivity().runOnUiThread(() -> builder.show());
    }

    /**
     * Reads kpp, the balance text, the admin fee and the printer type from the "kodepp"
     * preferences. Any missing string key yields the literal "kodepp". It needs balanceView to be
     * bound first, which onCreateView does before calling it, and it leaves the balance read-only.
     */
    public final void loadPreferences() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences
                ("kodepp", Context.MODE_PRIVATE);

        kpp = sharedPref.getString("pp", "kodepp");
        String s1 = sharedPref.getString("sld", "kodepp");
        adminPPOB = sharedPref.getString("admin", "kodepp");
        printerType = sharedPref.getInt("printer", 0);
        balanceView.setText(s1);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);
    }

    /**
     * Sends the logo bitmap as its own write first, then one packet holding the title, the receipt
     * body, a newline and a timestamp-and-counter line. The printer is closed afterwards. A
     * missing or failing logo is only logged, and the text still prints.
     */
    public final void printReceipt(String struk) {
        try {
            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
            byte[] bmp;
            if (mBitmap != null) {
                bmp = BitmapEncoder.encode(mBitmap);
                sendToPrinter(bmp);
            } else
                Log.e("Print Photo error", "the file isn't exists");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        SharedPreferences sharedPref2 = getActivity().
                getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        // The counter name comes from the "ppname" preference and falls back to "kodepp".
        String ppName = sharedPref2.getString("ppname", "kodepp");
        String tp5 = "";


        byte[] s;
        byte[] s1;
        byte[] s22;
        byte[] s2;
        tp5 = DateFormatter.format(System.currentTimeMillis(),
                "dd-MM-yy / HH:mm") + " loket:" + ppName + "\n\n";
        // Each part is encoded separately for PrinterConfig.printerName; the title and the newline
        // use 49 where the body and the footer use 48 as the third argument.
        s = ReceiptFormatter.format(
                "STRUK PEMBAYARAN PAJAK BUMI DAN BANGUNAN\n\n", (byte) 0x00, (byte) 49, (byte) 0x1a, (byte) 0x0, PrinterConfig.printerName);

        s1 = ReceiptFormatter.format(struk, (byte) 0, (byte) 48, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

        s2 = ReceiptFormatter.format(
                "\n", (byte) 0, (byte) 49, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        s22 = ReceiptFormatter.format(
                tp5, (byte) 0, (byte) 48, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

        // The parts are joined by copying each at a running offset. For lengths 10, 200, 2 and 30
        // they land at offsets 0, 10, 210 and 212, filling 242 bytes.
        int Totlen = s.length + s1.length + s2.length + s22.length;

        byte[] bt = new byte[Totlen];
        int bt0 = 0;
        System.arraycopy(s, 0, bt, bt0, s.length);

        bt0 = bt0 + s.length;
        System.arraycopy(s1, 0, bt, bt0, s1.length);

        bt0 = bt0 + s1.length;
        System.arraycopy(s2, 0, bt, bt0, s2.length);

        bt0 = bt0 + s2.length;
        System.arraycopy(s22, 0, bt, bt0, s22.length);

        int len = 0;

        // Wraps the joined bytes, starting at offset len (0) for bt.length bytes, in one packet
        // with command byte 0x44.
        byte[] buff = PacketBuilder.build((byte) 0x44, bt, len, bt.length);

        sendToPrinter(buff);
        // The shared PrinterConfig.printer is closed after every receipt; a failure to close is
        // only logged.
        closePrinter();
    }


    public final void closePrinter() {
        try {
            PrinterConfig.printer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A PrinterException is logged and swallowed, so the caller goes on with its next write
     * regardless.
     */
    public final void sendToPrinter(byte[] buff2) {
        try {
            PrinterConfig.printer.write(buff2);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Empties the object number field only when it holds text.
     */
    public void clearInput(View v) {
        if (!objectNumberInput.getEditableText().toString().equalsIgnoreCase(""))
            objectNumberInput.setText("");
    }


    /**
     * Any failure, for example a null activity after the screen is left, is swallowed, so the
     * toast is simply skipped.
     */
    public final void showToast(String s) {
        try {
            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Inner class, so it reads and writes the fragment's fields directly alongside its weak
     * reference. doInBackground creates the connection whose listener parses every reply, and
     * showResult and handleReply turn the parsed text into list entries, button states and the
     * stored balance.
     */
    public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
        @Override
        public void onPostExecute(SocketClient result) {
            super.onPostExecute(result);

            PbbFragment2 activity = activityRef.get();

            if (activity != null && !PbbFragment2.this.getActivity().isFinishing()) {
                if (PbbFragment2.this.getActivity().isFinishing()) {

                }
            }
        }


        @Override
        public SocketClient doInBackground(String param) {
            // A connection is created only when the task is not cancelled and no reader has been
            // started yet, so repeated tasks reuse the first SocketClient.
            if (!isCancelled() && !connecting) {
                setConnection(new SocketClient(PbbFragment2.this.getActivity().getApplicationContext(), new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String  response) {
                        try {
                            // Any reply, even a blank one, marks data as received.
                            dataReceived = true;

                            // A reply of at least three characters after trimming ends the wait.
                            // This happens before parsing, so a reply that later fails to parse
                            // still stops the polling thread without showing anything.
                            if(response.trim().length() > 2) {
                                awaitingReply = false;
                                sendPending = false;
                                gotResponse = true;
                            }


                            // Replies of 13 characters or fewer are not parsed further; the prefix
                            // checks below need at least six characters.
                            if (response.length() > 13) {
                                // A reply whose first five characters match labels[60], ignoring
                                // case, carries bill details when it is longer than 50 characters.
                                if (response.substring(0,5).equalsIgnoreCase(labels[60])) {
                                    if (response.length() > 50) {
                                        // Fields are split on ';'. parts[1], with '$' removed, is
                                        // a '#'-separated bill record, and parts[2] is the
                                        // balance. A missing index throws and is caught at the
                                        // bottom.
                                        String[] parts = response.split("[;]");
                                        String se2 = parts[1].replace("$", "");
                                        String saldo = parts[2].replace("$", "");

                                        String[] stx = se2.split("[#]");
                                        String nop = stx[0];
                                        String subser = "PBB " + stx[15];
                                        String ptax_date = stx[7];
                                        String account = stx[0];
                                        String nama = stx[4];
                                        String letak = stx[5];
                                        String kel = stx[13];
                                        String kec = stx[14];

                                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                                        // Integer.parseInt throws on non-digits or on values above
                                        // 2147483647. The catch below then drops the whole reply.
                                        String yourFormattedString = String.valueOf(formatter.format(Integer.parseInt(stx[8])));
                                        String aj1 = String.valueOf(formatter.format(Integer.parseInt(stx[9])));

                                        String aj2 = formatter.format(Integer.valueOf(stx[10]).intValue());
                                        // The total adds stx[11] and stx[10]. For "150000" and
                                        // "2500" it gives 152500.0, which "#,###,###" formats as
                                        // "152,500".
                                        Double sum  = Double.valueOf(stx[11]) + Double.valueOf(stx[10]);
                                        String aj3 = String.valueOf(formatter.format(sum));
                                        // Kept so a later payment request can send the same total
                                        // back.
                                        lastTotal=String.valueOf(formatter.format(sum));
                                        String struk = "TRANSAKSI: " + subser + "\n" + "NO OBJEK PAJAK: " + nop + "\n" + "MASA PAJAK: " + ptax_date + "\n" +
                                                "NAMA      : " + nama.trim() + "\n" + "LETAK     : " + letak.trim() + "\n" +
                                                "KELURAHAN : " + kel.trim() + "\n" + "KECAMATAN : " + kec.trim() + "\n" +
                                                "POKOK PAJAK:Rp " + AmountFormatter.pad(yourFormattedString, 15) + "\n" +
                                                "DENDA      :Rp " + AmountFormatter.pad(aj1, 15) + "\n" +
                                                "ADMIN PPOB :Rp " + AmountFormatter.pad(aj2, 15) + "\n" +
                                                "TOTAL BAYAR:Rp " + AmountFormatter.pad(aj3, 15) + "\n";

                                        // Wraps the balance in "~!" markers, so showResult splits
                                        // it into the receipt text and the balance.
                                        String ser = struk + "~!" + saldo + "~!";
                                        showResult(ser);
                                    }
                                    else if (response.split("[;]")[1].replace("$", "").equals("9999")) {
                                        String ser =  "PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
                                        showResult(ser);
                                    }
                                }

                                else if (response.substring(0,5).equalsIgnoreCase(labels[61])) {
                                    if (response.length() > 50) {
                                        String[] parts = response.split("[;]");
                                        String statusFaktur = parts[4];
                                        String se2 = parts[1].replace("$", "");
                                        String saldo = parts[2].replace("$", "");

                                        String[] stx = se2.split("[#]");
                                        String nop = stx[0];
                                        String subser = "PBB " + stx[15];
                                        String ptax_date = stx[7];
                                        String account = stx[0];
                                        String nama = stx[4];
                                        String letak = stx[5];
                                        String kel = stx[5];
                                        String kec = stx[14];
                                        String kodeReff = stx[12];
                                        String promo = stx[13];

                                        // Each "[]" pair in the promo text becomes a line break.
                                        promo = promo.replace("[]","\n");

                                        DecimalFormat formatter = new DecimalFormat("#,###,###");
                                        String yourFormattedString = String.valueOf(formatter.format(Integer.parseInt(stx[8])));
                                        String aj1 = String.valueOf(formatter.format(Integer.parseInt(stx[9])));

                                        String aj2 = formatter.format(Integer.valueOf(stx[10]).intValue());
                                        Double sum  = Double.valueOf(stx[11]) + Double.valueOf(stx[10]);
                                        String aj3 = String.valueOf(formatter.format(sum));
                                        // The header line carries the current time and the kpp
                                        // value read from preferences.
                                        String message =DateFormatter.format(System.currentTimeMillis(),
                                                "dd-MM-yy / HH:mm") + " loket:" + kpp + "\n";
                                        // The text ends with the marker "5UK5E5", which
                                        // handleReply removes before listing the entry.
                                        String struk =message+"\nTRANSAKSI : " + subser + "\n" + "NOP       : " + nop + "\n" + "MASA PAJAK: " + ptax_date + "\n" +
                                                "NAMA      : " + nama.trim() + "\n" + "LETAK     : " + letak.trim() + "\n" +
                                                "KELURAHAN : " + kel.trim() + "\n" + "KECAMATAN : " + kec.trim() + "\n" +
                                                "POKOK PAJAK:Rp " + AmountFormatter.pad(yourFormattedString, 15) + "\n" +
                                                "DENDA      :Rp " + AmountFormatter.pad(aj1, 15) + "\n" +
                                                "ADMIN PPOB :Rp " + AmountFormatter.pad(aj2, 15) + "\n" +
                                                "TOTAL BAYAR:Rp " + AmountFormatter.pad(aj3, 15) + "\n" +
                                                "KODE REFF  :" + kodeReff + "\n\n"+promo + "\n5UK5E5\n";

                                        // reprinted receipt
                                        if(statusFaktur.substring(0,3).equalsIgnoreCase(">CU")) {
                                            // A reprint appends the balance once here and once
                                            // more below. The text therefore carries two "~!"
                                            // blocks, and the split yields more pieces.
                                            struk = struk + "(CETAK ULANG).~!" + saldo + "~!";
                                        }

                                        String ser = struk + "~!" + saldo + "~!";
                                        showResult(ser);

                                    }
                                }

                                else if (!response.substring(0,5).equalsIgnoreCase("00000")
                                        && !response.substring(0,6).equalsIgnoreCase("TYPEOF")) {
                                    if (response.toUpperCase().indexOf("9999") > 0
                                            && response.split("[;]")[1].replace("$", "").equals("9999")) {
                                        String ser = "GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
                                        showResult(ser);
                                    }
                                }
                                else {
                                    // Replies starting with "00000" or "TYPEOF" show their second
                                    // ';' field with '%' removed. They contain no "~!", so the
                                    // balance stays unchanged.
                                    String se2 = response.split("[;]")[1];
                                    se2 = se2.replace("%", "");

                                    showResult(se2);
                                }
                            }
                        } catch (Exception es) {

                            // Parsing errors are only printed, and nothing is shown to the user
                            // for that reply.
                            es.printStackTrace();
                        }
                    }

                }));

                // Starts reading replies and marks the connection as started, so later
                // PaymentTasks skip creating another one.
                connection.startReader();
                connecting = true;
            }

            // Always returns null, so onPostExecute receives null.
            return null;
        }

        // Weak reference to the owning fragment.
        public WeakReference<PbbFragment2> activityRef;

        /**
         * Holds the fragment only weakly; the inner-class access to PbbFragment2.this still refers
         * to it strongly.
         */
        public PaymentTask(PbbFragment2 fragment) {
            activityRef = new WeakReference<PbbFragment2>(fragment);

        }


        public PbbFragment2 activity = null;


        /**
         * Called on the listener's thread. It ends the progress display and resets awaitingReply,
         * then posts the UI work. For "TEXT~!1.000.000~!" the split gives ["TEXT", "1.000.000",
         * ""].
         */
        public void showResult(String ...messages) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                awaitingReply = false;
                String s11 = messages[0];

                // The split is on the "~!" pair and keeps empty pieces, so a receipt holding a lone
                // '~' or '!' stays whole and the balance is stri[1], even when it is empty.
                String[] stri = s11.split("~!", -1);
                final String stri1 = stri[0];

                // If getActivity() is null here the call throws, and the catch below only prints
                // it, so the reply is dropped.
                PbbFragment2.this.getActivity().runOnUiThread(() -> {
                    handleReply(stri1, messages, stri);
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {

        }

        /**
         * Runs on the UI thread. It appends the receipt text to the list, picks the next button
         * state from label matches in the full reply, and for a finished payment clears the input,
         * may print and offers to save. It then updates and stores the balance.
         */
        private void handleReply(String stri1, String[] messages, String[] stri) {
            // A reply that lands after the screen was left has no screen to show it on.
            if (PbbFragment2.this.getActivity() == null) return;
            getMessages().add(stri1.replace("5UK5E5", ""));
            adapter.notifyDataSetChanged();

            // From here on stri1 is the full reply, balance part included, so the label searches
            // also cover text after "~!".
            stri1 = messages[0];

            // indexOf(...) > 0 ignores a match at index 0. A reply containing labels[8] switches
            // the button to labels[9] (payment); any other reply switches it to labels[11].
            if (stri1.indexOf(labels[8])>0) {
                Button az = PbbFragment2.this.getActivity().findViewById(R.id.sendMessageButton);
                az.setText(labels[9]);
            }
            else {
                Button az = PbbFragment2.this.getActivity().findViewById(R.id.sendMessageButton);
                az.setText(labels[11]);
            }

            // A reply containing labels[10] past index 0 resets the button and the input for a new
            // registration number, then handles printing and saving of the receipt.
            if (stri1.indexOf(labels[10])>0)
            {
                Button az =PbbFragment2.this.getActivity().findViewById(R.id.sendMessageButton);
                az.setText(labels[11]);

                EditText et9 =PbbFragment2.this.getActivity().findViewById(R.id.messageEditText);
                et9.setText("");
                et9.setHint("nomor registrasi");

                // Printing happens only when PrinterConfig.autoPrint is "ya" and the reply carries
                // a "~!" part after index 0.
                if (PrinterConfig.autoPrint.equals("ya")) {
                    if(messages[0].indexOf("~!") > 0) {
                        printReceipt(stri[0]);
                    }
                }

                // Takes the 12 characters at indices 9 to 20 of the receipt text, so the text must
                // be at least 21 characters long.
                String tmid = stri[0].substring(9, 9+12);
                showSaveReceiptDialog(stri[0], tmid, PbbFragment2.this.getActivity().findViewById(R.id.msgListView).getRootView());
            }

            if (messages[0].indexOf("~!") > 0) {
                // This reads the second "~!" piece, which is present only when the reply held
                // "~!<balance>". A reply whose first "~!" is at index 0 skips this block.
                String cJmlSld = stri[1];
                // A blank balance leaves the shown text unchanged, but the current text is still
                // stored below.
                if (cJmlSld.trim().length()>0)
                {
                    balanceView = (TextView) PbbFragment2.this.getActivity().findViewById(R.id.saldo);
                    balanceView.setText("Rp." + cJmlSld);
                }

                SharedPreferences sharedPref =
                        PbbFragment2.this.getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                TextView sal = (TextView) PbbFragment2.this.getActivity().findViewById(R.id.saldo);

                // Stores the shown text, including any "Rp." prefix, under "sld", so
                // loadPreferences shows it again next time. commit() writes synchronously.
                editor.remove("sld");
                editor.putString("sld", sal.getText().toString());
                editor.commit();
            }
        }
    }

    /**
     * Removes handler work tagged with the connection object. While connection is still null, the
     * null token removes every pending callback and message on that handler.
     */
    public void removeCallbacks() {
        handler.removeCallbacksAndMessages(connection);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sendMessageButton)
            clearInput(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pbb_pemkot_denpasar, container, false);
        view.setClickable(true);

        // Permits disk and network access on the UI thread, where the click handler calls
        // connection.send and preferences are written.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        objectNumberInput = view.findViewById(R.id.messageEditText);
        TextView cp = view.findViewById(R.id.stprint);
        cp.setText(PrinterConfig.printerName);

        messages = new ArrayList<String>();
        balanceView = (TextView) view.findViewById(R.id.saldo);
        taxYearInput = (EditText) view.findViewById(R.id.tahunpajak1);
        accountView = (TextView) view.findViewById(R.id.pbbnorek);

        // The tax year field starts at the current calendar year.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        taxYearInput.setText(String.valueOf(year));
        objectNumberInput.setHint("nomor objek pajak");
        // Labels must be loaded before loadPreferences and before the first click or reply,
        // because both index into this array.
        labels = getResources().getStringArray(R.array.po);

        loadPreferences();

        handler = new Handler();

        messageList = view.findViewById(R.id.msgListView);
        adapter = new ReceiptAdapter(getActivity(), messages);
        messageList.setAdapter(adapter);

        // A placeholder dialog keeps progressDialog non-null for showResult and the tick handler
        // before the first send.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        // Requires a "norek" argument; a missing argument or key throws here.
        region = getArguments().getString("norek").toUpperCase();
        accountView.setText(region);

        // The first task opens the connection used by all later sends.
        task = new PaymentTask(this);
        task.execute2();

        Button sendButton2 = view.findViewById(R.id.sendMessageButton);

        sendButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connection!=null)
                {
                    // Only an object number of exactly 18 characters is sent; any other length
                    // shows a toast and stops.
                    if (getObjectNumberInput().length() == 18)
                    {
                        // In the labels[11] state an inquiry is sent: ":  " + labels[57] + "-" +
                        // number + "|#" + region + "#PBB#" + year + "|1|1|" + kpp + "@PEMPROV
                        // JATENG2". For region "PEMKAB BANTUL" the region becomes "PEMKO BANTUL"
                        // and the suffix "@V862".
                        if (sendButton2.getText().equals(labels[11])) {
                            String bil = ":  "+labels[57] + "-" + getObjectNumberInput().getText().toString()+"|#"
                                    + region +"#PBB#" +
                                    taxYearInput.getText().toString() + "|1|1|"+ kpp+"@PEMPROV JATENG2";
                            if (region.equalsIgnoreCase("PEMKAB BANTUL"))
                                bil = ":  "+labels[57] + "-" + getObjectNumberInput().getText().toString()+"|#"
                                        +"PEMKO BANTUL" +"#PBB#" +
                                        taxYearInput.getText().toString() + "|1|1|"+ kpp+"@V862";

                            // sendPending stays false for an inquiry, so a timeout cannot arm the
                            // automatic re-click until the payment path sets it.
                            sendPending = false;
                            connection.send(bil);
                            gotResponse = false;
                        }

                        if (sendButton2.getText().equals(labels[9])) {
                            // In the labels[9] state a payment is sent, with lastTotal between
                            // "#PBB#" and "#" + year, action "|1|PAY|" and the region after '@'.
                            String bil = ":  "+labels[58] + "-" + getObjectNumberInput().getText().toString()+"|#"
                                    + region +"#PBB#" +
                                    lastTotal + "#" + taxYearInput.getText().toString() + "|1|PAY|"+ kpp+"@" + region;

                            if (region.equalsIgnoreCase("PEMKAB BANTUL"))
                                bil = ":  "+labels[58] + "-" + getObjectNumberInput().getText().toString()+"|#"
                                        +"PEMKO BANTUL" +"#PBB#" +
                                        lastTotal + "#" + taxYearInput.getText().toString() + "|1|PAY|"+ kpp+"@" + region;

                            // resend=false lets a payment timeout arm the automatic re-click in
                            // startProgressAndSend.
                            sendPending = true;
                            resend = false;
                            connection.send(bil);
                            gotResponse = false;
                        }

                        // Polling starts on every valid click, including the Rev1 to Rev3 states
                        // that send nothing here; their resends come from the timeout branch.
                        startProgressAndSend(v);
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    else {
                        showToast("Nomor objek pajak Harus 18 Digit!");
                        return;
                    }

                    // advance the button through the retry states
                    if (sendButton2.getText().equals(labels[9]))
                    {
                        sendButton2.setText("Rev1");
                    }
                    else if (sendButton2.getText().equals("Rev1"))
                    {
                        sendButton2.setText("Rev2");
                    }
                    else if (sendButton2.getText().equals("Rev2"))
                    {
                        sendButton2.setText("Rev3");
                    }
                    else if (sendButton2.getText().equals("Rev3"))
                    {
                        sendButton2.setText(labels[11]);
                    }
                }

                // Refreshes the list even when no connection exists yet.
                adapter.notifyDataSetChanged();
            }
        });

        objectNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the number down below 13 characters abandons a pending payment or retry
                // by setting the text to "Send".
                if (getObjectNumberInput().length() < 13)
                {
                    if ((sendButton2.getText().equals(labels[9]) || sendButton2.getText().equals("Rev1")
                            || sendButton2.getText().equals("Rev2") || sendButton2.getText().equals("Rev3")))
                    {
                        Button b = (Button) view.findViewById(R.id.sendMessageButton);
                        b.setText("Send");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    EditText getObjectNumberInput() {
        return objectNumberInput;
    }

    ArrayList getMessages() {
        return messages;
    }


    /**
     * Stores the new connection and returns it, so the result can be used inline.
     */
    SocketClient setConnection(SocketClient connection) {
        this.connection = connection;
        return connection;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity().isFinishing()) {

        }

        // Cancels the task, allows a new connection next time, posts final ticks, disconnects and
        // clears handler work tagged with the old connection.
        task.cancel();
        connecting = false;
        progressHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);

        if (connection != null)
            connection.disconnect();

        removeCallbacks();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }
}

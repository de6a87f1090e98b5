/*
 * Runs a prepaid purchase screen over a socket connection, with the send button's label serving as
 * the step the user is on. Pressing it with the labels[11] label sends an inquiry for the meter
 * number typed in. The reply, parsed in PrepaidTask's listener, sets the label to labels[25], and
 * the next press opens a purchase confirmation. startRequest then shows a progress bar fed by a
 * timer thread, and on each timeout it reconnects and sends advice messages for the Adv1 to Adv3
 * steps, giving up after four timeouts. Payment replies are shown in the list, saved as the
 * balance, and can be printed or saved as an image. The flags waitingReply, pendingConfirm,
 * responded, adv4Done and retryCount are shared by the UI thread, the timer thread and the
 * response listener.
 */
package app.db.inbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennodor.R;

import task.BackgroundTask;

import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.ReceiptFormatter;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.PrinterException;
import printer.sdk.command.PacketBuilder;
import app.core.util.AmountFormatter;

import app.client.SocketClient;
import app.client.ReceiptAdapter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps all of its state in public fields, which the inner PrepaidTask and the anonymous handlers
 * read and write directly.
 */
public class PrepaidFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Shows the balance: loadPreferences fills it from the stored "sld" value, and handleResponse
     * replaces it with the balance from each reply that carries one.
     */
    public TextView balanceView;

    public ListView messageList;
    /**
     * Meter or customer number; the send handler acts only when its length is 11, 12 or 13.
     */
    public EditText messageInput;

    public ReceiptAdapter messageAdapter;
    /**
     * Backing list of the adapter; each reply handled by handleResponse is appended as one entry,
     * and unrecognised replies also add "rto.".
     */
    public ArrayList<String> messages;

    /**
     * Replaced by every PrepaidTask.doInBackground run, which disconnects the previous client
     * first; null until the first run completes.
     */
    public SocketClient connection;
    /**
     * While true, doInBackground does nothing, so no new connection is made.
     */
    public boolean busy;
    public ProgressDialog progressDialog = null;
    public BackgroundTask task;
    public Handler callbackHandler;

    /**
     * Added to the progress bar on each tick; with ticks every 500 ms and a maximum of 100, a full
     * bar takes 50 ticks, about 25 seconds.
     */
    public int progressStep = 2;

    /**
     * When this and pendingConfirm are both true, the next progressHandler tick clicks the send
     * button by code.
     */
    public boolean waitingReply = false;

    public boolean pendingConfirm = false;
    public boolean replied = false;
    /**
     * Set by the response listener; the timer thread checks it on each tick to stop waiting and
     * reset retryCount.
     */
    public boolean responded = false;
    /**
     * Marks that the advice sequence reached Adv4, so the next timeout only sends a tick instead
     * of arming another automatic click.
     */
    public boolean adv4Done = false;
    public int printerMode = 0;
    /**
     * Meter number from the last payment reply; used as the prefix of the saved receipt file name.
     */
    public String customerId = "";
    /**
     * Replaced by loadPreferences. It must hold digits, since onCreateView and the reprint step
     * parse it as an integer.
     */
    public String adminFee = "2000";
    public String agentCode = "";
    public ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Counts timeouts in a row across the chained startRequest threads; any response sets it back
     * to 0, and at 4 the failure dialog is shown.
     */
    public int retryCount = 0;
    /**
     * Meter number taken from the last inquiry reply; shown in the purchase dialog, used by the
     * reprint message, and cleared once a payment reply is handled.
     */
    public String meterNumber = "";
    public ArrayAdapter<String> nominalAdapter;
    public String nominalValues[] = new String[10];
    /**
     * Spinner entries: nine fixed amounts, plus up to two unsold amounts that inquiry replies may
     * append at positions 9 and 10.
     */
    public ArrayList<String> nominalList;
    public String outgoingMessage = "";
    /**
     * String array resource R.array.po; fixed indexes supply the message prefixes and suffixes and
     * the button labels compared against throughout.
     */
    public String labels[];

    /**
     * Puts nothing in the bundle; all fields are rebuilt in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Reacts only to the send button id, emptying the input; any other view id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sendMessageButton:
                clearMessage(view);
                break;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Each message advances the bar, and the message content is ignored.
     * Any exception, such as a null activity after the view is gone, is swallowed.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressDialog.incrementProgressBy(progressStep);


                // With both flags set and the label not "Send", the dialog is closed and
                // performClick re-runs the send listener for the current label. That sends the
                // step's message where one applies, and advances the label one step.
                if (waitingReply && pendingConfirm) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    Button tsend = ((Button) getActivity().findViewById(R.id.sendMessageButton));
                    if (!tsend.getText().equals("Send")) {
                        tsend.performClick();
                        waitingReply = false;
                    }

                }
                // Checked on every tick: once the label reads Adv4, the advice sequence ends, the
                // label returns to "Send", both flags are cleared and adv4Done is set.
                Button tsend = ((Button) getActivity().findViewById(R.id.sendMessageButton));
                if (tsend.getText().equals("Adv4")) {
                    tsend.setText("Send");
                    waitingReply = false;
                    pendingConfirm = false;
                    adv4Done = true;
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Opens a 0–100 progress dialog and starts a thread that ticks it until a response arrives or
     * the bar fills. A full bar counts as a timeout, which reconnects and may send an advice
     * message. Retries chain through new calls, because the automatic click from progressHandler
     * re-enters the send listener, which calls this method again.
     */
    public void startRequest(final View view) {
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
                    // The bar is advanced on the handler's thread, so this loop reads a value that
                    // another thread changes; from 0 in steps of 2 it reaches 100 after 50 ticks.
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // The response path closes the dialog and sets progress to 0 before
                        // leaving the loop, so the timeout check below does not fire.
                        if (responded) {
                            Thread.interrupted();
                            if (Thread.currentThread().isInterrupted());
                            {
                                retryCount = 0;
                                progressDialog.dismiss();
                                progressDialog.setProgress(0);
                                break;
                            }
                        }
                    }
                    Thread.interrupted();
                    if (Thread.currentThread().isInterrupted());
                    {
                        // Runs after every exit from the loop, whether by a response or by a full
                        // bar.
                        progressHandler.sendEmptyMessage(0);
                        callbackHandler.sendEmptyMessage(0);
                        // Only a full bar gets here: a bar that reaches 100 passes the 99 test,
                        // while the response path has already set progress to 0.
                        if (progressDialog.getProgress() >= 99) {
                            progressDialog.dismiss();
                            progressDialog.setProgress(0);
                            // the user has left the screen: nothing is retried for it
                            if (getActivity() == null) return;
                            // Incremented once per timeout; the response listener sets it back to
                            // 0.
                            retryCount++;

                            Thread.interrupted();
                            if (Thread.currentThread().isInterrupted());
                            {
                                // Clears queued callbacks before a new PrepaidTask replaces the
                                // connection field, so messages for the old connection are not
                                // handled. The replacement runs on this thread, so the advice
                                // below goes out on the new connection, not on the old one it
                                // disconnects.
                                cancelPendingCallbacks();
                                // Called directly on this timer thread rather than through the
                                // task's own start path, so the disconnect and the new
                                // SocketClient happen before the advice below is sent.
                                task = new PrepaidTask(PrepaidFragment.this);
                                task.doInBackground(null);
                                // After Adv4, a single tick is enough. Otherwise both flags are
                                // armed, so the next tick clicks the send button and moves the
                                // label one step further.
                                if (adv4Done) {
                                    progressHandler.sendEmptyMessage(0);
                                } else {
                                    waitingReply = true;
                                    pendingConfirm = true;
                                }
                            }
                            // Cleared so that a response from before this reconnect does not end
                            // the next startRequest loop at once.
                            responded = false;
                            Button tsend = ((Button) getActivity().findViewById(R.id.sendMessageButton));
                            final Spinner denomprepaid = ((Spinner) getActivity().findViewById(R.id.denomprepaid));

                            // The label was already advanced when the purchase was pressed, so the
                            // first timeout after "Beli" finds Adv1 and sends the labels[67]
                            // advice, the next finds Adv2, and so on.
                            if (tsend.getText().equals("Adv1")) {
                                // The advice carries the amount of the purchase it follows:
                                // the same fixed fee, and a whole number.
                                Double admin = 2500.0;
                                // Grouping separators are removed before parsing, so "20.000" or
                                // "20,000" becomes 20000 and the price string is "22500".
                                Double nominal = Double.valueOf(denomprepaid.getSelectedItem().toString().replace(".", "").replace(",", ""));
                                String price = String.valueOf(Math.round(nominal + admin));
                                outgoingMessage = ":  " + labels[67] + price + labels[23] + agentCode + labels[24];
                                pendingConfirm = true;
                                if (connection != null) {
                                    connection.send(outgoingMessage);
                                }


                            } else if (tsend.getText().equals("Adv2")) {
                                // Same amount rule as the Adv1 step, with labels[68] as the
                                // prefix.
                                Double admin = 2500.0;
                                Double nominal = Double.valueOf(denomprepaid.getSelectedItem().toString().replace(".", "").replace(",", ""));
                                String price = String.valueOf(Math.round(nominal + admin));
                                outgoingMessage = ":  " + labels[68] + price + labels[23] + agentCode + labels[24];
                                pendingConfirm = true;
                                if (connection != null) {
                                    connection.send(outgoingMessage);
                                }

                            } else if (tsend.getText().equals("Adv3")) {
                                // Same amount rule, with labels[69]; this step also sends one
                                // extra tick after the message.
                                Double admin = 2500.0;
                                Double nominal = Double.valueOf(denomprepaid.getSelectedItem().toString().replace(".", "").replace(",", ""));
                                String price = String.valueOf(Math.round(nominal + admin));
                                outgoingMessage = ":  " + labels[69] + price + labels[23] + agentCode + labels[24];
                                pendingConfirm = true;
                                if (connection != null) {
                                    connection.send(outgoingMessage);
                                    progressHandler.sendEmptyMessage(0);

                                }

                            }

                            // Checked after the advice is sent, so the fourth timeout still sends
                            // its advice before the failure dialog appears and this thread ends.
                            if (retryCount >= 4) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFailedDialog();
                                    }
                                });
                                return;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    /**
     * Builds and shows a dialog, so it must run on the UI thread; the timer thread calls it
     * through runOnUiThread.
     */
    public final void showFailedDialog() {
        AlertDialog.Builder def = new AlertDialog.Builder(getActivity());
        def.setTitle("Perhatian");
        def.setMessage("TRANSAKSI GAGAL");
        def.setIcon(R.drawable.warning);
        def.setPositiveButton("OK", null);
        def.show();

    }

    /**
     * Shows the meter and the formatted amount. Only "Beli" sends the prepared command, clears
     * responded and adv4Done, and starts the timeout timer; with no connection, the press does
     * nothing.
     */
    public final void confirmPurchase(final String command, String nominal, final View v) {
        AlertDialog.Builder def = new AlertDialog.Builder(getActivity());
        def.setTitle("Konfirmasi Prepaid...");
        def.setMessage("NoMeter : " + meterNumber + "\nNominal : " + nominal);
        def.setIcon(R.drawable.konfirm);
        def.setPositiveButton("Beli", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (connection != null) {
                    connection.send(command);
                    responded = false;
                    adv4Done = false;
                    startRequest(v);
                }
            }
        });
        def.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancelling clears pendingConfirm so that the progress handler will not click the
                // send button on its own, and takes the button back to the purchase step, so no
                // advice follows for a purchase that was never sent.
                pendingConfirm = false;
                ((Button) v).setText(labels[25]);
            }
        });
        def.show();
    }

    /**
     * Asks before saving the receipt. The dialog is posted with runOnUiThread, so handleResponse
     * or any other thread may call this.
     */
    public final void confirmSaveReceipt(String receipt, String cid, View v) {
        AlertDialog.Builder def = new AlertDialog.Builder(getActivity());
        def.setTitle("Konfirmasi Struk...");
        def.setMessage("Simpan Struk to file..?");
        def.setIcon(R.drawable.konfirm);
        def.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String fname = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + cid + "_" + System
                        .currentTimeMillis() + ".jpeg";
                // Up to Android 10 the path depends on connection.isStorageAvailable(); from API
                // 30 on it always goes under the app-specific external files directory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (connection.isStorageAvailable()) {
                        fname = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + cid + "_" + System
                                .currentTimeMillis() + ".jpeg";
                    } else {
                        fname = Environment.getDataDirectory().getPath() + "/TMMFOLDER/" + cid + "_" + System
                                .currentTimeMillis() + ".jpeg";
                    }
                } else {
                    fname = getActivity().getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + cid + "_" + System
                            .currentTimeMillis() + ".jpeg";
                }
                // The image is produced by the adapter from the tmpstr drawable and the receipt
                // text under a fixed title.
                messageAdapter.saveReceiptImage(
                        getActivity(),
                        R.drawable.tmpstr,
                        "STRUK PEMBELIAN PERTAGAS PRABAYAR\n\n" + receipt
                );

            }
        });
        def.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        // Shown through runOnUiThread, so the builder can be prepared off the UI thread.
        getActivity().runOnUiThread(() -> def.show());

    }

    /**
     * Reads the "kodepp" preferences. A missing string key yields the literal "kodepp", and a
     * missing printer key yields 0. The balance field is made non-focusable so it stays
     * display-only.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        agentCode = prefs.getString("pp", "kodepp");
        String saldo = prefs.getString("sld", "kodepp");
        adminFee = prefs.getString("admin", "kodepp");
        printerMode = prefs.getInt("printer", 0);
        balanceView.setText(saldo);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);

    }

    /**
     * Prints the ap2 logo first (a missing bitmap is only logged), then the receipt. The text must
     * contain at least two '@' separators, because pieces 0, 1 and 2 are read. With text from
     * handleResponse, piece 0 is the customer block, piece 1 the token line, and piece 2 the
     * address with its marker. Each piece is formatted separately and the printer is closed at the
     * end.
     */
    public final void printText(String requestBody) {
        try {
            Resources rs = getResources();
            Bitmap map = BitmapFactory.decodeResource(rs, R.drawable.ap2);

            if (map != null) {
                byte[] p = BitmapEncoder.encode(map);
                sendToPrinter(p);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
        String[] sp = requestBody.split("@");
        String token = sp[0];
        String tarifKwh = sp[1];
        String jenisHutang = sp[2];
        String ppName = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE).getString("ppname", "kodepp");
        // Footer line: current time as dd-MM-yy / HH:mm, then the stored "ppname" value.
        String footer = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:" + ppName + "\n\n";

        byte[] header = ReceiptFormatter.format("STRUK PEMBELIAN PERTAGAS PRABAYAR\n\n", (byte) 0, (byte) 49, (byte) 37, (byte) 0, PrinterConfig.printerName);
        byte[] tk = ReceiptFormatter.format(token, (byte) 0, (byte) 48, (byte) 37, (byte) 0, PrinterConfig.printerName);
        byte[] tk1 = ReceiptFormatter.format(tarifKwh, (byte) 8, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
        byte[] hu = ReceiptFormatter.format(jenisHutang, (byte) 18, (byte) 48, (byte) 37, (byte) 0, PrinterConfig.printerName);
        byte[] ft = ReceiptFormatter.format(footer, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
        // The five formatted parts are concatenated in order into one array, with offset advancing
        // by each part's length.
        int size = header.length + tk.length + tk1.length + hu.length + ft.length;
        byte[] receipt = new byte[size];
        int offset = 0;
        System.arraycopy(header, 0, receipt, offset, header.length);
        offset += header.length;
        System.arraycopy(tk, 0, receipt, offset, tk.length);
        offset += tk.length;
        System.arraycopy(tk1, 0, receipt, offset, tk1.length);
        offset += tk1.length;
        System.arraycopy(hu, 0, receipt, offset, hu.length);
        offset += hu.length;
        System.arraycopy(ft, 0, receipt, offset, ft.length);
        // The joined receipt goes out as one packet, followed by closePrinter, so each print ends
        // the printer session.
        byte[] printBuffer = PacketBuilder.build((byte) 0x44, receipt, 0, receipt.length);
        sendToPrinter(printBuffer);
        closePrinter();

    }

    /**
     * Closes the shared printer from PrinterConfig; failures are only logged.
     */
    public final void closePrinter() {
        try {
            PrinterConfig.printer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes raw bytes to the shared printer; only PrinterException is caught and logged, and
     * anything else reaches the caller.
     */
    public final void sendToPrinter(final byte[] receipt) {
        try {
            PrinterConfig.printer.write(receipt);
        } catch (PrinterException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the view, wires the spinner, the send-button state machine and the input watcher, and
     * starts the first PrepaidTask.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_gas_prepaid, container, false);
        v.setClickable(true);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll lifts the thread-policy checks, so disk or network work done from the
            // click handlers on the main thread is not flagged by StrictMode.
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        messageInput = (EditText) v.findViewById(R.id.messageEditText);
        TextView charsetInfo = (TextView) v.findViewById(R.id.stprint);
        String p =  PrinterConfig.printerName;
        charsetInfo.setText(p);
        messages = new ArrayList<>();

        balanceView = (TextView) v.findViewById(R.id.saldo);
        messageInput.setHint("nomor meter/ID");
        final Spinner denomprepaid = (Spinner) v.findViewById(R.id.denomprepaid);
        Resources resources = getResources();
        // Loaded before any listener is attached, since every step compares the button text
        // against these entries.
        labels = resources.getStringArray(R.array.po);
        // Must run before the adminFee parse below.
        loadPreferences();
        // Created on the main thread; cancelPendingCallbacks uses it.
        callbackHandler = new Handler();

        messageList = (ListView) v.findViewById(R.id.msgListView);

        messageAdapter = new ReceiptAdapter(getActivity(), messages);
        messageList.setAdapter(messageAdapter);
        // Placeholder; startRequest replaces it with a new dialog on each request.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        task = new PrepaidTask(PrepaidFragment.this);
        task.execute2();
        denomprepaid.setEnabled(true);
        int fee = Integer.valueOf(adminFee);
        // Default-locale grouping, for example "20,000" or "20.000"; the send and advice steps
        // strip both '.' and ',' before parsing.
        NumberFormat nf = NumberFormat.getInstance();
        String formatted1 = nf.format(20000);
        String formatted2 = nf.format(50000);
        String formatted3 = nf.format(100000);
        String formatted4 = nf.format(200000);
        String formatted5 = nf.format(500000);
        String formatted6 = nf.format(1000000);
        String formatted7 = nf.format(5000000);
        String formatted8 = nf.format(10000000);
        String formatted9 = nf.format(50000000);
        // Nine amounts at spinner positions 0 to 8; the list below holds the same values so
        // entries can be added and removed later.
        String[] nominalValues = {formatted1, formatted2, formatted3, formatted4, formatted5, formatted6, formatted7, formatted8,
                formatted9};
        nominalList = new ArrayList<>();
        nominalList.add(formatted1);
        nominalList.add(formatted2);
        nominalList.add(formatted3);
        nominalList.add(formatted4);
        nominalList.add(formatted5);
        nominalList.add(formatted6);
        nominalList.add(formatted7);
        nominalList.add(formatted8);
        nominalList.add(formatted9);
        nominalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nominalList);
        nominalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        denomprepaid.setAdapter(nominalAdapter);
        int id = R.id.sendMessageButton;
        final Button sendButton = (Button) v.findViewById(id);
        this.nominalValues = nominalValues;

        // Swaps the colours on press and release. It returns false, so the click listener still
        // receives the click.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View V, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    sendButton.setBackgroundResource(R.drawable.landing_btn_login_border);
                    sendButton.setTextColor(Color.rgb(38, 25, 107));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    sendButton.setBackgroundColor(Color.rgb(38, 25, 107));
                    sendButton.setTextColor(Color.rgb(255, 255, 255));
                }
                return false;
            }
        });
        // Chooses the action from the current label, then advances the label one step.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                InputMethodManager snd_imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                snd_imm.hideSoftInputFromWindow(v1.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Purchase step: builds the purchase message and opens the confirmation; nothing
                // is sent until "Beli" is pressed.
                if (sendButton.getText().equals(labels[25])) {
                    // This step uses a fixed fee of 2500 instead of the stored adminFee; 20000
                    // becomes "22500".
                    Double admin = 2500.0;
                    Double nominal = Double.valueOf(denomprepaid.getSelectedItem().toString().replace(".", "").replace(",", ""));
                    // A whole number, so 10.000.000 goes out as "10002500", not as "1.00025E7".
                    String price = String.valueOf(Math.round(nominal + admin));
                    outgoingMessage = ":  " + labels[65] + price + labels[23] + agentCode + labels[24];
                    pendingConfirm = true;
                    // Positions 9 and 10 exist only after an inquiry reply has appended unsold
                    // amounts, and those use a different message layout with the price repeated.
                    if (denomprepaid.getSelectedItemPosition() == 9 || denomprepaid.getSelectedItemPosition() == 10) {
                        pendingConfirm = true;
                        outgoingMessage = ":  " + labels[65] + price.replace(".0", "") + "|" + price.replace(".0", "") + "|1|1|" + agentCode + ">UNSOLD>@V102";
                    }

                    Double vlr = Double.valueOf(price);
                    // The dialog shows the amount with grouping, for example 22500 as "22,500".
                    confirmPurchase(outgoingMessage, NumberFormat.getInstance().format(vlr), v1);

                }
                if (connection != null) {
                    // The length check and everything under it require a connection; without one,
                    // the press only refreshes the list.
                    if ((messageInput.length() == 12) || (messageInput.length() == 11) || (messageInput.length() == 13)) {
                        // Inquiry step. The number is padded with spaces to 13 characters before
                        // the suffix: 11 digits get two spaces, 12 get one, 13 get none.
                        if (sendButton.getText().equals(labels[11])) {
                            if (messageInput.length() == 11) {
                                outgoingMessage = ":  " + labels[63] + "2100" + messageInput.getText().toString() + "  " + labels[23] + agentCode + labels[24];
                            } else if (messageInput.length() == 12) {
                                outgoingMessage = ":  " + labels[63] + "2100" + messageInput.getText().toString() + " " + labels[23] + agentCode + labels[24];
                            } else {
                                outgoingMessage = ":  " + labels[63] + "2100" + messageInput.getText().toString() + labels[23] + agentCode + labels[24];
                            }

                            pendingConfirm = false;
                            responded = false;
                            connection.send(outgoingMessage);

                        } else if (sendButton.getText().equals("CETAK ULANG") || sendButton.getText().equals("Cetak Ulang")) {
                            // Reprint amount: the selected amount minus adminFee, for example
                            // "50.000" with adminFee "2000" gives 48000. The meter number used is
                            // the one kept from the inquiry, padded the same way.
                            final int b = (Integer.valueOf(denomprepaid.getSelectedItem().toString()
                                    .replace(".", "")
                                    .replace(",", "")) - Integer.valueOf(adminFee));
                            if (meterNumber.length() == 11) {
                                outgoingMessage = ":  " + labels[63] + "2100" + meterNumber + "  |" + b + "|1|1|" + agentCode + ">CU@V900";
                            } else if (meterNumber.length() == 12) {
                                outgoingMessage = ":  " + labels[63] + "2100" + meterNumber + " |" + b + "|1|1|" + agentCode + ">CU@V900";
                            } else {
                                outgoingMessage = ":  " + labels[63] + "2100" + meterNumber + "|" + b + "|1|1|" + agentCode + ">CU@V900";
                            }
                            pendingConfirm = false;
                            responded = false;
                            connection.send(outgoingMessage);
                        }

                        // Every step except purchase starts the timer at once; the purchase step
                        // starts it from the dialog's "Beli" button.
                        if (!sendButton.getText().equals(labels[25])) {
                            responded = false;
                            startRequest(v1);
                        }
                    } else {
                        // The label still advances below, because that block is outside the length
                        // check.
                        showToast("Nomor Meter/Pelanggan Salah!");
                    }

                    // Each press advances the advice step: labels[25] -> Adv1 -> Adv2 -> Adv3 -> Adv4
                    if (sendButton.getText().equals(labels[25])) {
                        sendButton.setText("Adv1");
                    } else if (sendButton.getText().equals("Adv1")) {
                        sendButton.setText("Adv2");
                    } else if (sendButton.getText().equals("Adv2")) {
                        sendButton.setText("Adv3");
                    } else if (sendButton.getText().equals("Adv3")) {
                        sendButton.setText("Adv4");
                    }
                }

                messageAdapter.notifyDataSetChanged();
            }
        });

        messageInput.addTextChangedListener(

                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Shortening the input below 11 characters during the purchase step or
                        // Adv1 to Adv3 returns the button to the inquiry label, so a new number
                        // starts over. Adv4 and "Send" are left unchanged.
                        if (messageInput.length() < 11 &&
                                (sendButton.getText().equals(labels[25])
                                        || sendButton.getText().equals("Adv1")
                                        || sendButton.getText().equals("Adv2")
                                        || sendButton.getText().equals("Adv3"))) {

                            ((Button) v.findViewById(R.id.sendMessageButton)).setText(labels[11]);
                            final Spinner denomprepaid = ((Spinner) v.findViewById(R.id.denomprepaid));
                            View denom = denomprepaid.getSelectedView();

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }

        );

        return v;
    }

    /**
     * An inner class, so it uses the fragment's fields directly; fragmentRef is consulted only in
     * onPostExecute.
     */
    public class PrepaidTask extends BackgroundTask<String, String, SocketClient> {

        public WeakReference<PrepaidFragment> fragmentRef;
        public PrepaidFragment host = null;

        public PrepaidTask(PrepaidFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }


        @Override
        public SocketClient doInBackground(String arg) {
            // Skipped when cancelled or busy. Otherwise it drops the old connection, builds a new
            // client whose listener parses every reply, and starts its reader. It always returns
            // null.
            if (!this.isCancelled() && !busy) {
                if (connection != null) connection.disconnect();
                connection = new SocketClient(getActivity().getApplicationContext(), new SocketClient.ResponseListener() {


                    @Override
                    public void onResponse(String message) {

                        try {
                            replied = true;
                            waitingReply = false;
                            pendingConfirm = false;
                            responded = true;
                            retryCount = 0;

                            if (message.length() > 6) {
                                if (message.substring(0, 5).equalsIgnoreCase(labels[64])) {
                                    // Inquiry reply. The part before '>' holds the customer text
                                    // ('%' removed, '~' read as a space), with the meter number at
                                    // characters 7 to 17. The part after '>' may carry unsold
                                    // amounts. The third ';' field, without '$', is the balance.
                                    String[] prt = message.split("[>]");
                                    String customer = prt[0].replace("%", "").replace("~", " ");
                                    String rk = prt[1];
                                    String nomin = "";
                                    String mtr = customer.substring(7, 18);
                                    final String[] Statusrc = message.split("[;]");
                                    String stats = Statusrc[2].replace("$", "");
                                    int item = 0;
                                    // From character 31 on, rk holds the unsold amounts. More than
                                    // 15 characters means two: the first 11 characters and the
                                    // rest. Each is parsed and appended to the spinner list,
                                    // landing at positions 9 and 10.
                                    if (rk.length() > 32) {
                                        String rest = rk.substring(31);
                                        if (rest.length() > 15) {
                                            String firstAmount = rest.substring(0, 11);
                                            String secondAmount = rest.substring(11);
                                            int number1 = Integer.parseInt(firstAmount);
                                            int number2 = Integer.parseInt(secondAmount);
                                            nomin = "\nUnSold    :" + number1 + "\nUnSold    :" + number2;
                                            nominalList.add(String.valueOf(number1));
                                            nominalList.add(String.valueOf(number2));
                                        } else {
                                            int number = Integer.parseInt(rest);
                                            nomin = "\nUnSold    :" + number;
                                            nominalList.add(String.valueOf(number));
                                        }
                                    } else {
                                        // Trims the list back to the nine fixed amounts. With 11
                                        // entries, i=9 removes index 9 twice and i=10 then throws,
                                        // which is caught. With 10 entries, the second removal
                                        // throws. Both end with nine entries.
                                        try {
                                            item = nominalList.size();
                                            for (int i = 0; i < item; i++) {
                                                if (i > 8) {
                                                    nominalList.remove(i);
                                                    nominalList.remove(i);

                                                }
                                            }

                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                    // The last 38 characters hold the name (0–24), a
                                    // four-character class (25–28, spaces removed) and, in the
                                    // last nine, the power as an integer; for example "000001300"
                                    // becomes 1300.
                                    String tgl = customer.substring(customer.length() - 38);
                                    String tarif = tgl.substring(25, 29).replace(" ", "") + "/" + Integer.parseInt(tgl.substring(tgl.length() - 9));
                                    String nama = tgl.substring(0, 25);
                                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                                    Date date = new Date();
                                    String number = dateFormat.format(date);
                                    customer = number + "\nNoMeter    :" + mtr + "\nNama       :" + nama.trim() + "\nTarif/daya :" + tarif + nomin;
                                    // The balance is wrapped in "~!" so handleResponse can split
                                    // it from the text.
                                    String rkts = customer + "~!" + stats + "~!";
                                    showResult(rkts);
                                    // Kept for the confirmation dialog and the reprint message.
                                    meterNumber = mtr;

                                } else if (message.substring(0, 5).equalsIgnoreCase(labels[66])) {
                                    String d = ";";
                                    // Payment reply. Field 1, split on '#', holds the receipt
                                    // values, field 2 the balance and field 3 the reprint flag,
                                    // where "CU" marks a reprint.
                                    String[] Statusrc = message.split("[" + d + "]");
                                    String customer = Statusrc[1].replace("%", "");
                                    customer = customer.replace("~", " ");

                                    String p = "#";
                                    String dbalance = Statusrc[2].replace("$", "");

                                    String slc = Statusrc[3];
                                    String[] pltx = customer.split("[" + p + "]");
                                    String nomIdPel = pltx[0];
                                    String rcIdPel = pltx[1];
                                    String kwh = pltx[3];
                                    String nama = pltx[5];
                                    String tarifdaya = pltx[6].replace(" ", "") + "/" + Integer.parseInt(pltx[7]) + " VA";
                                    String astr = "###,###,###";
                                    DecimalFormat formater = new DecimalFormat(astr);
                                    // Integer division by 100, for example "250000" gives 2500.
                                    int adm = (Integer.valueOf(pltx[8]) / 100);

                                    String admin = formater.format(adm);
                                    String nom = formater.format(Integer.valueOf(pltx[9]));
                                    String rpbayar = formater.format(Integer.valueOf(pltx[10]));
                                    String abodemen = formater.format(Integer.valueOf(pltx[11]));
                                    String ppn = formater.format(Integer.valueOf(pltx[12]));
                                    String materai = formater.format(Integer.valueOf(pltx[13]));
                                    String total = formater.format(Integer.parseInt(pltx[16]));
                                    Double totadm = Double.valueOf(pltx[16]);
                                    // Amount shown as paid: the total minus the admin value, for
                                    // example 22500 − 2500 = 20000.
                                    String admb = formater.format(totadm - Double.valueOf(adm));
                                    String vol = formater.format(Double.valueOf(pltx[14]));
                                    String noToken = pltx[15];
                                    int giro = pltx[18].toUpperCase().indexOf("ATAU");
                                    String blth = pltx[17];
                                    String alamat = pltx[18];
                                    // When "ATAU" appears after the first character, the address
                                    // is split into three lines around it and blth is appended.
                                    // Otherwise the address is used as is and blth is not shown.
                                    if (giro > 0) {
                                        alamat = pltx[18].substring(0, giro) + '\n' + "               " + pltx[18].substring(giro, giro + 4) + '\n' + "     " + pltx[18].substring(giro + 4) + " " + blth + '\n';
                                    }

                                    // Token is printed in groups of four digits separated by dots
                                    String nometok = "";
                                    int i = 0;
                                    while (i < 21) {
                                        if (i < 17) {
                                            nometok = nometok + "." + noToken.substring(i, i + 4);
                                        }
                                        i = i + 4;
                                    }


                                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                                    Date date = new Date();
                                    String number = dateFormat.format(date);
                                    customer = "     " + number + '\n';
                                    customer = customer + "NO METER  : " + nomIdPel + '\n';
                                    customer = customer + "IDPEL     : " + rcIdPel + '\n';
                                    customer = customer + "NAMA      : " + nama.trim() + '\n';
                                    customer = customer + "GSPREF: " + kwh + '\n';
                                    customer = customer + "VOLUME    : " + vol + " M3" + '\n';
                                    customer = customer + "TARIF     : " + tarifdaya + '\n';
                                    customer = customer + "RP BAYAR   : " + "Rp " + AmountFormatter.pad(admb, 12) + '\n';
                                    customer = customer + "ADMIN BANK : " + "Rp " + AmountFormatter.pad(admin, 12) + '\n';
                                    customer = customer + "TOTAL BAYAR: " + "Rp " + AmountFormatter.pad(total, 12) + '\n';

                                    nometok = nometok.substring(1);
                                    customer = customer + '\n';

                                    // Receipt sections are separated by '@', balance is wrapped in "~!"
                                    String rkt = alamat + '\n';
                                    // The marker is removed by handleResponse before display; a
                                    // reprint adds a suffix after it.
                                    if (slc.equalsIgnoreCase("CU")) {
                                        rkt = rkt + "5UK5E5";
                                        rkt = rkt + "(CETAK ULANG).";
                                    } else {
                                        rkt = rkt + "5UK5E5";
                                    }
                                    // Final layout: details, '@', the token line, '@', the address
                                    // with marker, '@', then the balance in "~!". printText relies
                                    // on this '@' order.
                                    customer = customer + "@" + "TOKEN : " + nometok + '\n' + "@" + rkt + "@";
                                    customer = customer + "~!" + dbalance + "~!";
                                    String mssg = customer;
                                    showResult(mssg);
                                    // Becomes the prefix of the saved receipt file name.
                                    customerId = nomIdPel;
                                } else if (message.substring(0, 5).equalsIgnoreCase(labels[6])
                                        || message.substring(0, 6).equalsIgnoreCase(labels[7])

                                ) {

                                    // For these replies, the second ';' field is shown with '%'
                                    // removed.
                                    String response = message.split("[;]")[1].replace("%", "");
                                    showResult(response);

                                } else {
                                    // Any other reply: its second ';' field is a status code, and
                                    // "9999" shows the low-balance message. A reply without ';'
                                    // throws here and is caught below. Either way "rto." is added
                                    // to the list.
                                    String stt = message.split("[;]")[1].replace("$", "");
                                    if (stt.equals("9999")) {
                                        showResult("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                    }

                                    messages.add("rto.");
                                    messageAdapter.notifyDataSetChanged();

                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                connection.startReader();
            }
            return null;
        }


        @Override
        public void onPostExecute(SocketClient result) {
            super.onPostExecute(result);
            PrepaidFragment fragment = fragmentRef.get();
            if (fragment != null && !getActivity().isFinishing()) {
                if (!getActivity().isFinishing()) {

                }
            }
        }

        /**
         * Called from the listener. It closes the dialog and clears waitingReply, then hands the
         * text to handleResponse on the UI thread; exceptions, such as a detached fragment, are
         * only printed.
         */
        public void showResult(String... message) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                waitingReply = false;
                getActivity().runOnUiThread(() -> handleResponse(message));
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }

        private void handleResponse(String[] message) {
            // Split on the "~!" pair, keeping empty pieces: data[0] is the text and data[1] the
            // balance, even when the balance is empty or the text holds a lone '~' or '!'.
            final String[] data = message[0].split("~!", -1);
            // The marker and the '@' separators are removed for the list entry; data[0] keeps them
            // for printing.
            String receipt = data[0].replace("5UK5E5", "");
            String reply = receipt.replace("@", "");
            messages.add(reply);
            messageAdapter.notifyDataSetChanged();

            String rcvdmsg = message[0];
            // Inquiry results contain "Nama" after the date, so they move the button to the
            // purchase label. indexOf is case-sensitive, so the payment receipt's "NAMA" leads to
            // "Send".
            if (rcvdmsg.indexOf("Nama") > 0) {
                ((Button) getActivity().findViewById(R.id.sendMessageButton)).setText(labels[25]);
                final Spinner denomprepaid = ((Spinner) getActivity().findViewById(R.id.denomprepaid));
                View denom = denomprepaid.getSelectedView();
            } else {
                ((Button) getActivity().findViewById(R.id.sendMessageButton)).setText("Send");
                final Spinner denomprepaid = ((Spinner) getActivity().findViewById(R.id.denomprepaid));
                View denom = denomprepaid.getSelectedView();
            }
            // Replies containing labels[10] after position 0 reset the input, may print, clear the
            // kept meter number and offer to save the receipt.
            if (rcvdmsg.indexOf(labels[10]) > 0) {
                ((Button) getActivity().findViewById(R.id.sendMessageButton)).setText("Send");
                final Spinner denomprepaid = ((Spinner) getActivity().findViewById(R.id.denomprepaid));
                View denom = denomprepaid.getSelectedView();
                EditText textInputLayout = getActivity().findViewById(R.id.messageEditText);
                textInputLayout.setText("");
                textInputLayout.setHint("Nomor Meter");
                // Printing happens only with auto-print set to "ya" and a balance part present;
                // printText receives the text with its '@' separators.
                if (PrinterConfig.autoPrint.equals("ya") && rcvdmsg.indexOf("~!") > 0) {
                    receipt = data[0];
                    printText(receipt);
                }
                meterNumber = "";
                confirmSaveReceipt(
                        reply, customerId,
                        getActivity().findViewById(R.id.msgListView).getRootView()
                );
            }
            // The length test guards the 82-character prefix; such replies switch the button to
            // the reprint label, so the next press sends the reprint message.
            if (rcvdmsg.length() > 81 && rcvdmsg.substring(0, 82).equalsIgnoreCase("RUPIAH NOMINAL TERSEBUT SUDAH PERNAH DITRANSAKSIKAN HARI INI, SILAHKAN CETAK ULANG")) {
                ((Button) getActivity().findViewById(R.id.sendMessageButton)).setText("Cetak Ulang");

            }
            // The view is updated only when the balance part is non-blank, but "sld" is always
            // rewritten from the view's text, "Rp." prefix included, so the stored value matches
            // what is shown.
            if (message[0].indexOf("~!") > 0) {
                String stat = data[1];
                String clas = stat.trim();
                if (clas.length() > 0) {
                    ((TextView) getActivity().findViewById(R.id.saldo))
                            .setText("Rp." + stat);
                }

                SharedPreferences.Editor edt = getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE).edit();
                final TextView baka = getActivity().findViewById(R.id.saldo);
                edt.remove("sld");
                edt.putString("sld", baka.getText().toString());
                // commit writes synchronously on the UI thread.
                edt.commit();

            }

        }


        @Override
        public void onError(Exception ex) {


        }

    }

    /**
     * Empties the input only when it holds text. The text watcher then sees a length under 11 and
     * may return the button to the inquiry label.
     */
    public void clearMessage(View view) {
        if (!messageInput.getEditableText().toString().equalsIgnoreCase("")) {
            messageInput.setText("");
        }
    }

    /**
     * Failures, such as a fragment that is no longer attached, are swallowed.
     */
    public final void showToast(String msg) {
        try {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Handler.removeCallbacksAndMessages(token) removes only entries posted with the current
     * connection as their token, or every pending entry when connection is null.
     */
    public void cancelPendingCallbacks() {
        callbackHandler.removeCallbacksAndMessages(connection);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Pertagas Prepaid");
    }

    /**
     * Cancels the task, clears busy, pulses both handlers, disconnects the client and clears
     * callbacks tagged with it. A timer thread still running stops on its own at the next timeout,
     * through the getActivity() check.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();


        boolean shouldExit = getActivity().isFinishing();
        task.cancel();
        busy = false;
        progressHandler.sendEmptyMessage(0);
        callbackHandler.sendEmptyMessage(0);
        if (connection != null) {
            connection.disconnect();
        }
        cancelPendingCallbacks();
    }
}

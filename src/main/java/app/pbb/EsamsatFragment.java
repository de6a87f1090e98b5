/*
 * Runs a payment screen that sends a KTP number and a second ten-plus-character entry over a
 * socket connection, lists each reply, and can print or save a receipt. PaymentTask builds the
 * SocketClient in the background, and its listener parses every reply into receipt text.
 * publishMessage then updates the list, the send button's label, the shown balance and the stored
 * balance on the UI thread. The send button's text acts as the state: it picks which request goes
 * out and advances through Rev1, Rev2 and Rev3 as resends happen. showProgressDialog runs a
 * one-second ticker thread that shares the boolean flags with the listener and resends on timeout,
 * while onPause and onResume tear down and rebuild the task and its connection.
 */
package app.pbb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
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

public class EsamsatFragment extends Fragment implements View.OnClickListener {

    /**
     * ktpEditText holds the KTP number and plateEditText the second entry; the send listener
     * refuses to send unless both have at least 10 trimmed characters.
     */
    public EditText ktpEditText, plateEditText;

    /**
     * Filled by loadPreferences from the "sld" preference and replaced by publishMessage when a
     * reply carries a non-blank value after the "~!" marker.
     */
    public TextView balanceView;

    /**
     * Replaced on every showProgressDialog call; the ticker thread, uiHandler and publishMessage
     * all dismiss and reset whichever instance is current.
     */
    public ProgressDialog progressDialog = null;
    /**
     * When the ticker thread sees a timeout it sets waitingResponse and sendPending together,
     * which makes the next uiHandler tick click the send button again; a reply longer than two
     * trimmed characters clears both.
     */
    public boolean waitingResponse = false;
    public boolean sendPending = false;
    /**
     * Set on every reply that reaches the listener, whatever its content.
     */
    public boolean responseReceived = false;
    /**
     * Polled once per second by the ticker thread to stop waiting; the listener sets it and each
     * send clears it.
     */
    public boolean responseReady = false;
    /**
     * Set when a tick finds the Rev3 label, so a later timeout only posts a tick instead of arming
     * another resend; a request sent under the labels[9] label clears it again.
     */
    public boolean skipReceipt = false;

    /**
     * The adapter and list show the receipt texts gathered in messages, which publishMessage
     * appends to on the UI thread.
     */
    public ReceiptAdapter messageAdapter;
    public ListView messageListView;
    public ArrayList<String> messages;

    public boolean isConnecting;
    public SocketClient client;
    public BackgroundTask paymentTask;
    /**
     * A plain Handler made in onCreateView; cancelPendingCallbacks removes whatever was posted to
     * it with the current client as token.
     */
    public Handler handler;

    public ArrayList<BluetoothDevice> devices = new ArrayList<>();

    /**
     * Loaded from the R.array.po string array; its entries are compared with the send button's
     * text and are concatenated into request strings, so changing the array's order changes both.
     */
    public String[] labels;
    /**
     * Each tick adds 2 to a bar whose maximum is 100, so an unanswered request fills it after 50
     * ticks, about 50 seconds.
     */
    public int progressStep = 2;

    public int printerMode = 0;

    public String lastTotal = "";
    public String loketCode = "";
    /**
     * The default "2500" holds only until loadPreferences runs, which replaces it with the "admin"
     * preference or "kodepp" when that is missing.
     */
    public String adminCode = "2500";
    public String responseText = "";
    /**
     * Counts consecutive timeouts; reset only when the ticker thread sees responseReady.
     */
    public int retryCount = 0;

    /**
     * Built during field initialisation with the no-argument constructor, so it runs on the looper
     * of the thread that creates the fragment. Each message, whatever its content, is one tick.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {

                // Advances the bar by progressStep; the ticker thread reads the same progress to
                // decide when time is up.
                progressDialog.incrementProgressBy(progressStep);

                // A pending resend dismisses the dialog and clicks the send button, which runs its
                // click listener again: it sends, opens a new progress dialog and advances the
                // label. A label of "Send" is left alone and keeps the flag set.
                if (waitingResponse && sendPending == true) {
                    progressDialog.setProgress(0);
                    progressDialog.dismiss();
                    Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                    if (!sendButton.getText().equals("Send")) {
                        sendButton.performClick();
                        waitingResponse = false;
                    }
                }
                // A tick that finds Rev3 gives up on resending: the label goes back to "Send" and
                // all flags are cleared, with skipReceipt set.
                Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                if (sendButton.getText().equals("Rev3")) {
                    sendButton.setText("Send");
                    waitingResponse = false;
                    sendPending = false;
                    responseReady = false;
                    skipReceipt = true;
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Empty and without calling super, so nothing is written to the saved-state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("ESAMSAT JAWA BARAT");
    }

    /**
     * Opens a cancelable progress dialog and starts a thread that ticks once per second until a
     * response arrives or the bar fills. When it fills, the thread resends, reconnecting if onPause
     * dropped the client. After the third timeout it shows the timeout dialog.
     */
    public void showProgressDialog(View v) {
        progressDialog = new ProgressDialog(v.getContext());
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Kirim req ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Dismissing a dialog that was never shown has no visible effect; the following show is
        // what opens it.
        progressDialog.dismiss();
        progressDialog.show();

        progressDialog.setCanceledOnTouchOutside(false);

        // The thread keeps no reference of its own; it works through the fragment's fields, so a
        // send started while an older thread still runs leaves both ticking the shared handler.
        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    // Each pass sleeps one second and then posts a tick, so the bar reaches 100
                    // after 50 passes unless a reply ends the loop first.
                    while ((progressDialog.getProgress() < progressDialog.getMax())) {
                        Thread.sleep(1000);
                        uiHandler.sendMessage(uiHandler.obtainMessage());
                        // A reply ends the wait: retryCount returns to zero and the dialog is
                        // closed before breaking out.
                        if (responseReady) {
                            // Thread.interrupted clears the interrupt flag and the isInterrupted
                            // call only reads it, so neither stops the thread.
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
                    // One more tick lets uiHandler act on any flags the loop ended with, and an
                    // empty message is posted to handler.
                    uiHandler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(0);

                    // No response before the bar filled up: resend, reconnecting if onPause
                    // dropped the client
                    if (progressDialog.getProgress() >= 99) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        retryCount++;

                        Thread.interrupted();
                        Thread.currentThread().isInterrupted();
                        // Clears work posted for the client before a new PaymentTask, which makes a
                        // new client only if onPause dropped it.
                        cancelPendingCallbacks();
                        paymentTask = new PaymentTask(EsamsatFragment.this);
                        paymentTask.execute2();

                        // When skipReceipt is set the resend is not armed and only a tick is
                        // posted; otherwise the flags make the next tick click the send button.
                        if (skipReceipt) {
                            uiHandler.sendEmptyMessage(0);
                        } else {
                            waitingResponse = true;
                            sendPending = true;
                        }
                        responseReady = false;
                        // v is the clicked send button, and View.findViewById matches the view's
                        // own id first, so this returns v itself.
                        Button sendButton = (Button) v.findViewById(R.id.sendMessageButton);
                        // Rev1 and Rev2 both resend the same request built from labels 59, 12 and
                        // 30, the KTP text and loketCode, sent only when a client exists.
                        if (sendButton.getText().equals("Rev1")) {
                            String req = ":  " + labels[59] + ktpEditText.getText().toString() + labels[12] + loketCode + "@" + labels[30];
                            sendPending = true;
                            if (client != null) {
                                client.send(req);
                            }
                        } else if (sendButton.getText().equals("Rev2")) {
                            String req = ":  " + labels[59] + ktpEditText.getText().toString() + labels[12] + loketCode + "@" + labels[30];
                            sendPending = true;
                            if (client != null) {
                                client.send(req);
                            }
                        } else if (sendButton.getText().equals("Rev3")) {
                            uiHandler.sendEmptyMessage(0);
                        }
                        // retryCount is reset only when a response arrives, so three consecutive
                        // timeouts end the retries. The dialog must be shown on the UI thread,
                        // which is why runOnUiThread is used; a screen already left shows none.
                        if (retryCount >= 3) {
                            // getActivity is null once the fragment is detached, and in that case
                            // the thread ends without a dialog.
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showTimeoutDialog();
                                }
                            });
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        background.start();
    }

    /**
     * Builds an AlertDialog with an OK button that only closes it; it must run on the UI thread,
     * which the ticker thread ensures through runOnUiThread.
     */
    public final void showTimeoutDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Perhatian");
        dialog.setMessage("TRANSAKSI TIMEOUT");
        dialog.setIcon(R.drawable.warning);
        dialog.setPositiveButton("OK", null);
        dialog.show();

    }

    /**
     * Asks whether to keep the receipt; only "Simpan" saves, and "Batal" cancels the dialog.
     */
    public final void showSaveDialog(final String message, final String fileName, View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Konfirmasi Struk...");
        dialog.setMessage("Simpan Struk to file..?");
        dialog.setIcon(R.drawable.konfirm);
        dialog.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The path ends in "/TMMFOLDER/" plus the file-name stem, an underscore, the
                // current milliseconds and ".jpeg", so for a stem "ABC" the name is "ABC_"
                // followed by the time and ".jpeg".
                String path = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + fileName + "_" + System.currentTimeMillis() + ".jpeg";

                // Up to API level Q the path is under external storage if the client reports
                // storage available, else under the data directory; newer levels use the app's own
                // external files directory.
                if(android.os.Build.VERSION.SDK_INT<=android.os.Build.VERSION_CODES.Q) {
                    if(client.isStorageAvailable()){
                        path =  Environment.getExternalStorageDirectory().toString()+"/TMMFOLDER/"+fileName+"_"+System.currentTimeMillis()+".jpeg";
                    } else {
                        path =  Environment.getDataDirectory().getPath()+"/TMMFOLDER/"+fileName+"_"+System.currentTimeMillis()+".jpeg";
                    }
                } else {
                    path = getActivity().getApplicationContext().getExternalFilesDir(null)+"/TMMFOLDER/"+fileName+"_"+System.currentTimeMillis()+".jpeg";
                }
                // The saved image gets a fixed title line and a blank line ahead of the receipt
                // text, drawn with the tmpstr drawable.
                messageAdapter.saveReceiptImage(getActivity(), R.drawable.tmpstr, "BUKTI PEMBAYARAN PKB DAN SWDKLLJ\n\n" + message);
            }
        });

        dialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog is shown through runOnUiThread so it can be requested from any thread.
        getActivity().runOnUiThread(()->
                dialog.show());

    }

    /**
     * Reads the "kodepp" preference file: "pp" sets loketCode, "sld" the shown balance and "admin"
     * adminCode, each falling back to "kodepp", and "printer" sets printerMode with a default of
     * 0.
     */
    public final void loadPreferences() {
        SharedPreferences settings = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        loketCode = settings.getString("pp", "kodepp");
        String balance = settings.getString("sld", "kodepp");
        adminCode = settings.getString("admin", "kodepp");
        printerMode = settings.getInt("printer", 0);
        // balanceView has to be bound before this runs, which onCreateView ensures by binding it
        // first.
        balanceView.setText(balance);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);

    }


    /**
     * Sends the ap2 logo as its own command, then one packet holding a title, the receipt text, a
     * blank line and a timestamp footer, and finally closes the printer.
     */
    public final void printReceipt(String output) {

        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
            if (bitmap != null) {
                byte[] command = BitmapEncoder.encode(bitmap);
                sendToPrinter(command);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        // The footer reads the counter name from "ppname", not loketCode, and falls back to
        // "kodepp".
        String ppname = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE).getString("ppname", "kodepp");
        String rjam = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm");
        rjam += " loket:" + ppname + "\n\n";

        byte[] prototol = ReceiptFormatter.format("BUKTI PEMBAYARAN PKB\n", (byte) 0x00, (byte) 0x30, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        byte[] content = ReceiptFormatter.format(output, (byte) 0x00, (byte) 0x30, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        // The blank line uses 0x31 as its third format byte where the other three parts use 0x30.
        byte[] footer = ReceiptFormatter.format("\n", (byte) 0x00, (byte) 0x31, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        byte[] footer2 = ReceiptFormatter.format(rjam, (byte) 0x00, (byte) 0x30, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

        // The four parts are copied back to back; for lengths 20, 300, 2 and 30 the buffer is 352
        // bytes and the parts start at 0, 20, 320 and 322.
        byte data[] = new byte[prototol.length + content.length + footer.length + footer2.length];
        int start = 0;
        System.arraycopy(prototol, 0, data, start, prototol.length);
        start += prototol.length;

        System.arraycopy(content, 0, data, start, content.length);
        start += content.length;

        System.arraycopy(footer, 0, data, start, footer.length);
        start += footer.length;

        System.arraycopy(footer2, 0, data, start, footer2.length);

        // The combined bytes are wrapped by PacketBuilder with 0x44 as its first argument before
        // being written.
        byte[] orderData = PacketBuilder.build((byte)0x44, data, 0, data.length);

        sendToPrinter(orderData);
        // The printer is closed after every receipt, so a later print depends on
        // PrinterConfig.printer being usable again.
        closePrinter();

    }

    /**
     * Exceptions from closing are only printed.
     */
    public final void closePrinter() {
        try {
            PrinterConfig.printer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Only PrinterException is caught here; any other exception from write reaches the caller.
     */
    public final void sendToPrinter(byte[] bytes) {
        try {
            PrinterConfig.printer.write(bytes);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    /*Method for Clear Text KTP*/
    public void clearKtpField(View view) {

        // An already empty field is left untouched, so its TextWatcher does not fire.
        if (!ktpEditText.getEditableText().toString().equalsIgnoreCase("")) {
            ktpEditText.setText("");
        }
    }


    /**
     * Any failure, such as a null activity after detaching, is dropped without a toast.
     */
    public final void showToast(String text) {
        try {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }


    /**
     * Removes callbacks and messages on handler whose token is the current client; when client is
     * null, Handler removes every callback and message instead.
     */
    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(client);
    }

    @Override
    public void onClick(View button) {
        // Reached only for views that have this fragment as click listener; the send button gets
        // its own listener in onCreateView.
        if (button.getId() == R.id.sendMessageButton) {
            clearKtpField(button);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View lView = inflater.inflate(R.layout.fragment_esamsat, container, false);

        lView.setClickable(true);

        //Strict Mode
        StrictMode.ThreadPolicy policy;
        // permitAll turns off main-thread checks, so calls such as client.send from the click
        // listener run on the UI thread without a StrictMode violation.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        ((TextView) lView.findViewById(R.id.stprint)).setText(PrinterConfig.printerName);

        ktpEditText = (EditText) lView.findViewById(R.id.messageEditText2);
        messages = new ArrayList<>();


        balanceView = (TextView) lView.findViewById(R.id.saldo);
        plateEditText = (EditText) lView.findViewById(R.id.messageEditText);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        ktpEditText.setHint("nomor KTP");

        // labels is loaded before the button and text listeners are set up, because they compare
        // the button text with its entries.
        labels = getResources().getStringArray(R.array.po);

        loadPreferences();
        handler = new Handler();
        messageListView = (ListView) lView.findViewById(R.id.msgListView);
        messageAdapter = new ReceiptAdapter(getActivity(), messages);
        messageListView.setAdapter(messageAdapter);
        messageListView.setVisibility(View.INVISIBLE);

        // A dialog exists before the first send so uiHandler, the ticker thread and publishMessage
        // never see progressDialog as null; showProgressDialog replaces it.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        // The first task builds the client; onResume builds another one only after onPause
        // cancelled this one.
        paymentTask = new PaymentTask(this);
        paymentTask.execute2();

        final Button sendButton = (Button) lView.findViewById(R.id.sendMessageButton);

        final Button btn_keluar = (Button) lView.findViewById(R.id.btn_finish);
        // The finish button swaps the info panel for the reply list.
        btn_keluar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                LinearLayout tblinfo = lView.findViewById(R.id.info);
                messageListView.setVisibility(view.VISIBLE);
                tblinfo.setVisibility(view.GONE);

            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a client nothing is sent and no dialog opens; only the list adapter is
                // refreshed.
                if (client != null) {
                    int ktpLength = ktpEditText.getText().toString().trim().length();
                    int plateLength = plateEditText.getText().toString().trim().length();

                    // Both entries need at least 10 trimmed characters, so a 9-character KTP
                    // number only shows the toast.
                    if (ktpLength < 10 || plateLength < 10) {
                        showToast("Silahkan Lengkapi semua data terlebih dulu dengan benar.");
                        return;
                    }
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Both request kinds carry the KTP text, "[][][]", the second entry and "[]"
                    // as one field between '|' separators.
                    String page = ktpEditText.getText() + "[][][]" + plateEditText.getText() + "[]";
                    // Under labels[11] the request uses labels[70] and ends with "@V1018" and
                    // sendPending stays false; under labels[9] it uses labels[71], sets
                    // sendPending and clears skipReceipt. Any other label sends nothing here.
                    if (sendButton.getText().equals(labels[11])) {

                        String req = ":  " + labels[70] + "|" + page + "|" + "JABAR" + "|1|1|" + loketCode + "@V1018";
                        sendPending = false;
                        client.send(req);
                        responseReady = false;
                    }
                    if (sendButton.getText().equals(labels[9])) {
                        String req = ":  " + labels[71] + "|" + page + "|" + "JABAR" + "|1|1|" + loketCode;
                        sendPending = true;
                        skipReceipt = false;
                        client.send(req);
                        responseReady = false;
                    }

                    // The progress dialog opens on every accepted click, even when the label
                    // matched neither request.
                    showProgressDialog(v);

                    // Each resend advances the button through the retry labels
                    if (sendButton.getText().equals(labels[9])) {
                        sendButton.setText("Rev1");
                    } else if (sendButton.getText().equals("Rev1")) {
                        sendButton.setText("Rev2");
                    } else if (sendButton.getText().equals("Rev2")) {
                        sendButton.setText("Rev3");
                    } else if (sendButton.getText().equals("Rev3")) {
                        // Rev3 wraps back to labels[11]; a click under labels[11] or "Send" leaves
                        // the label as it is.
                        sendButton.setText(labels[11]);
                    }

                }
                messageAdapter.notifyDataSetChanged();
            }
        });


        ktpEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Shortening the KTP text below 13 characters, for example from 16 to 12, returns
                // a labels[9] or Rev label to "Send".
                if (ktpEditText.length() < 13) {
                    if (sendButton.getText().equals(labels[9]) || sendButton.getText().equals("Rev1") || sendButton.getText().equals("Rev2") || sendButton.getText().equals("Rev3")) {
                        // The same button as sendButton, looked up again by id.
                        Button btn = (Button) lView.findViewById(R.id.sendMessageButton);
                        btn.setText("Send");
                    }
                }
            }
        });
        return lView;


    }


    /**
     * Stops the connection task, posts reset ticks and disconnects the client. onResume rebuilds
     * the connection on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().isFinishing();

        // Cancelling makes onResume start a fresh task, and clearing isConnecting lets that task
        // build a new client.
        paymentTask.cancel();
        isConnecting = false;
        // One tick to uiHandler lets it finish any pending resend or Rev3 reset before the client
        // goes away.
        uiHandler.sendEmptyMessage(0);
        handler.sendEmptyMessage(0);
        if (client != null) {
            client.disconnect();
        }
        // Runs after disconnect, clearing handler messages tokened with the client instance still
        // held in the field.
        cancelPendingCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the task was never cancelled, as on the first resume after onCreateView.
        if (paymentTask.isCancelled()) {
            paymentTask = new PaymentTask(this);
            paymentTask.execute2();
        }
    }

    /**
     * Builds the SocketClient off the UI thread and holds the listener that turns replies into
     * receipt text for publishMessage.
     */
    public class PaymentTask extends BackgroundTask<String, String, SocketClient> {


        /**
         * A weak reference so the task does not keep a left fragment alive; only onPostExecute
         * reads it.
         */
        public WeakReference<EsamsatFragment> activityRef;
        public EsamsatFragment owner = null;

        public PaymentTask(EsamsatFragment fragment) {
            activityRef = new WeakReference<EsamsatFragment>(fragment);
        }

        /**
         * Errors from the background work are ignored.
         */
        @Override
        public void onError(Exception e) {

        }

        /**
         * Always returns null; the client is stored in the outer client field instead of being
         * returned.
         */
        @Override
        public SocketClient doInBackground(String param) {
            if (isCancelled()) {
                return null;
            }

            // A new client is created only while isConnecting is false. It is set once the client
            // is made, and onPause sets it back to false.
            if (isConnecting == false) {
                client = new SocketClient(getActivity().getApplicationContext(), new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String data) {

                        try {
                            String respCode = null;
                            responseReceived = true;

                            // A reply counts as an answer only when it has more than two trimmed
                            // characters; that stops the ticker thread and any pending resend.
                            if (data.trim().length() > 2) {
                                waitingResponse = false;
                                sendPending = false;
                                responseReady = true;
                            }

                            // Replies of 14 or more characters are sorted by prefix: the first
                            // five characters against labels[72], then labels[73], then "00000" or
                            // "TYPEOF", and last any "9999" after position 0.
                            if (data.length() > 13) {
                                String out = null;
                                String outp = null;

                                if (data.substring(0, 5).equalsIgnoreCase(labels[72])) {


                                    // Full replies over 50 characters split on ';': field 1, with
                                    // '$' removed, holds '|' separated details and field 2 the
                                    // reference text.
                                    if (data.length() > 50) {

                                        String[] result = data.split("[;]");


                                        outp = result[1].replace("$", "");

                                        String refNumber = result[2].replace("$", "");

                                        String[] arrayinfo = outp.split("[|]");

                                        final String trxNo = arrayinfo[1];
                                        final String namaKend = arrayinfo[3];
                                        final String noKend = arrayinfo[7];

                                        final String noMesin = arrayinfo[23];
                                        final String nama = arrayinfo[6];
                                        final String merk = arrayinfo[11];

                                        DecimalFormat dcf = new DecimalFormat("#,###,###");
                                        String pDenda3 = arrayinfo[14];
                                        // Integer.parseInt fails on any non-numeric amount field,
                                        // and the catch at the end of the listener then drops the
                                        // reply without a message.
                                        String pokokPajak = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[13])));
                                        String totalDenda = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[14])));
                                        String swPokok = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[17])));
                                        String swDenda = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[18])));

                                        String totalAdmin = dcf.format(Integer.valueOf(arrayinfo[20]));
                                        // The total is field 12 plus field 20; for "150000" and
                                        // "2500" cost is 152500.0, which the "#,###,###" pattern
                                        // formats as "152,500".
                                        Double cost = Double.valueOf(arrayinfo[12]) + Double.valueOf(arrayinfo[20]);
                                        String TOTALBAYAR = String.valueOf(dcf.format(cost));

                                        lastTotal = String.valueOf(dcf.format(cost));

                                        out = "TRANSAKSI: PEMBAYARAN PKB DAN SWDKLLJ" + "\nNO.TRX   : " + trxNo + "\nNO.KEND  : "
                                                + namaKend + "\nNAMA     : " + nama.trim() + "\nMERK/TIPE: " + merk.trim() + "\nNO.MESIN : "
                                                + noMesin.trim() + "\n" + "DETAIL TAGIHAN: " + "\nPOKOK PAJAK  :" + "Rp " + AmountFormatter.pad(pokokPajak, 15)
                                                + "\nDENDA        :" + "Rp " + AmountFormatter.pad(totalDenda, 15)
                                                + "\nSWDKLLJ POKOK:" + "Rp " + AmountFormatter.pad(swPokok, 15)
                                                + "\nSWDKLLJ DENDA:" + "Rp " + AmountFormatter.pad(swDenda, 15)
                                                + "\nBIAYA ADMIN  :" + "Rp " + AmountFormatter.pad(totalAdmin, 15)
                                                + "\nTOTAL BAYAR  :" + "Rp " + AmountFormatter.pad(TOTALBAYAR, 15)
                                                + "\n";
                                        // The reference goes between "~!" markers, where
                                        // publishMessage reads it as the value at index 1.
                                        out = out + "~!" + refNumber + "~!";
                                        publishMessage(out);
                                    } else {
                                        // For shorter replies only a field 1 of exactly "9999"
                                        // after '$' removal gets a message; anything else shows
                                        // nothing.
                                        String out2 = data.split("[;]")[1].replace("$", "");
                                        if (out2.equals("9999")) {
                                            publishMessage("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                        }

                                    }
                                } else if (data.substring(0, 5).equalsIgnoreCase(labels[73])) {

                                    if (data.length() > 50) {
                                        String[] result = data.split("[;]");
                                        // This branch also needs a fifth ';' field; with fewer
                                        // fields the array access fails and the reply is dropped
                                        // by the catch.
                                        respCode = result[4];

                                        outp = result[1].replace("$", "");

                                        String refNumber = result[2].replace("$", "");

                                        String[] arrayinfo = outp.split("[|]");
                                        final String trxNo = arrayinfo[1];
                                        final String namaKend = arrayinfo[3];
                                        final String plateNo = arrayinfo[4];
                                        final String noKend = arrayinfo[7];

                                        final String noMesin = arrayinfo[23];
                                        final String nama = arrayinfo[6];
                                        final String merk = arrayinfo[11];

                                        DecimalFormat dcf = new DecimalFormat("#,###,###");
                                        String pokokPajak = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[13])));
                                        String totalDenda = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[14])));
                                        String swPokok = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[17])));
                                        String swDenda = String.valueOf(dcf.format(Integer.parseInt(arrayinfo[18])));

                                        String totalAdmin = dcf.format(Integer.valueOf(arrayinfo[20]));
                                        Double cost = Double.valueOf(arrayinfo[12]) + Double.valueOf(arrayinfo[20]);
                                        String TOTALBAYAR = String.valueOf(dcf.format(cost));

                                        lastTotal = String.valueOf(dcf.format(cost));

                                        // codeReff reads the same field 3 as namaKend.
                                        String codeReff = arrayinfo[3];

                                        // The receipt starts with the time in "dd-MM-yy / HH:mm"
                                        // form and loketCode, so publishMessage's file-name stem
                                        // is cut from this line.
                                        String out3 = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm");

                                        out3 += " loket:" + loketCode + "\n";

                                        out = out3 + "\n    PEMBAYARAN PKB DAN SWDKLLJ" + "\n\nNO.TRX   : " + trxNo + "\nNO.KEND  : "
                                                + plateNo + "\nNAMA : " + nama.trim() + "\nMERK/TIPE: " + merk.trim() + "\nNO.MESIN : "
                                                + noMesin.trim() + "\n--------------\n" + "DETAIL TAGIHAN: " + "\nPOKOK PAJAK  :" + "Rp " + AmountFormatter.pad(pokokPajak, 15)
                                                + "\nDENDA        :" + "Rp " + AmountFormatter.pad(totalDenda, 15)
                                                + "\nSWDKLLJ POKOK:" + "Rp " + AmountFormatter.pad(swPokok, 15)
                                                + "\nSWDKLLJ DENDA:" + "Rp " + AmountFormatter.pad(swDenda, 15)
                                                + "\nBIAYA ADMIN  :" + "Rp " + AmountFormatter.pad(totalAdmin, 15)
                                                + "\nTOTAL BAYAR  :" + "Rp " + AmountFormatter.pad(TOTALBAYAR, 15)
                                                + "\nKODE REFF    :" + codeReff + "\n" + "\n5UK5E5" + "\n";

                                        // A response code shorter than two characters makes
                                        // substring fail, and the reply is then dropped by the
                                        // catch.
                                        if (respCode.substring(0, 2).equalsIgnoreCase("CU")) {
                                            // For a reprint the reference block is appended twice.
                                            // The first copy still lands at index 1 after
                                            // splitting.
                                            out = out + "(CETAK ULANG)." + "~!" + refNumber + "~!";
                                        }

                                        out = out + "~!" + refNumber + "~!";
                                        publishMessage(out);
                                    }
                                } else if (data.substring(0, 5).equalsIgnoreCase("00000") || data.substring(0, 6).equalsIgnoreCase("TYPEOF")) {
                                    // For these prefixes field 1 is published with every '%'
                                    // removed and without any "~!" block.
                                    String out2 = data.split("[;]")[1].replace("%", "");
                                    publishMessage(out2);
                                } else if (data.toUpperCase().indexOf("9999") > 0) {
                                    String out2 = data.split("[;]")[1].replace("$", "");

                                    if (out2.equals("9999")) {
                                        publishMessage("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                    }

                                }

                            }

                        } catch (
                                Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                client.startReader();
                isConnecting = true;
            }

            return null;
        }

        @Override
        public void onPostExecute(SocketClient result) {
            // Beyond the superclass call nothing changes; the fragment reference is only checked.
            super.onPostExecute(result);
            EsamsatFragment activity = activityRef.get();
            if (activity != null && !getActivity().isFinishing()) {
                getActivity().isFinishing();
            }
        }

        /**
         * Runs on the listener's thread: the dialog is closed and waitingResponse cleared there,
         * and the screen work is posted to the UI thread.
         */
        public void publishMessage(final String... msg) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                waitingResponse = false;

                // Splits on the "~!" pair, keeping empty pieces: text, then the balance at index 1,
                // even when it is empty or the text holds a lone '~' or '!'
                final String[] ss = msg[0].split("~!", -1);

                getActivity().runOnUiThread(() -> {
                    // A reply that lands after the screen was left has no screen to show it on.
                    if (getActivity() == null) return;

                    String out = ss[0];

                    // Only the text before the first "~!" is listed.
                    messages.add(out.replace("5UK5E5", ""));
                    messageAdapter.notifyDataSetChanged();

                    String line = msg[0];

                    // The full message decides the next label: labels[8] after position 0 selects
                    // labels[9], otherwise labels[11].
                    if (line.indexOf(labels[8]) > 0) {
                        Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                        sendButton.setText(labels[9]);
                    } else {
                        Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                        sendButton.setText(labels[11]);
                    }

                    // A message holding labels[10] after position 0 also clears the second entry
                    // field, may print, and offers the save dialog.
                    if (line.indexOf(labels[10]) > 0) {
                        Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                        sendButton.setText(labels[11]);
                        EditText editText = (EditText) getActivity().findViewById(R.id.messageEditText);
                        editText.setText("");

                        // Printing happens only when PrinterConfig.autoPrint is exactly "ya" and
                        // the message has a "~!" block after position 0.
                        if (PrinterConfig.autoPrint.equals("ya")) {
                            if (msg[0].indexOf("~!") > 0) {
                                printReceipt(ss[0]);
                            }
                        }
                        // The file-name stem is the 12 characters at indexes 9 to 20 of the listed
                        // text.
                        final String rff = ss[0].substring(9, 21);
                        showSaveDialog(out, rff, getActivity().findViewById(R.id.msgListView).getRootView());
                    }

                    if (msg[0].indexOf("~!") > 0) {
                        String saldo = ss[1];
                        // A blank value keeps the shown balance, and the text already in the view
                        // is stored again under "sld".
                        if (saldo.trim().length() > 0) {
                            balanceView = (TextView) getActivity().findViewById(R.id.saldo);
                            balanceView.setText("Rp." + saldo);
                        }

                        SharedPreferences.Editor preferencesEditor = getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE).edit();
                        TextView saldo2 = (TextView) getActivity().findViewById(R.id.saldo);

                        preferencesEditor.remove("sld");
                        preferencesEditor.putString("sld", saldo2.getText().toString());
                        // commit writes synchronously, so the stored balance is in place before
                        // the next reply is handled.
                        preferencesEditor.commit();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

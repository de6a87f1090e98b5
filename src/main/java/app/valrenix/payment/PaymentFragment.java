/*
 * Runs a counter screen that looks up a 13-digit registration number, collects customer details
 * and a power value, pays the installation inspection fee over a text socket protocol, and then
 * shows, saves and prints the receipt. The send button's label holds the state. The inquiry label
 * sends a lookup, and a reply containing "Nama" switches the button to the payment label. Paying
 * then walks it through Adv1 to Adv4 and then "Send", and a duplicate-amount reply switches it to
 * "Cetak Ulang" for a reprint. RequestTask owns the SocketClient and parses each reply into
 * handleResult, which updates the log, inputs, balance and label. startProgress runs a timed
 * thread that, when no reply arrives before its bar fills, reconnects and sends the advice request
 * for the current label; the reply listener, that thread and progressHandler coordinate only
 * through the shared public flags.
 */
package app.valrenix.payment;

import android.annotation.SuppressLint;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements View.OnClickListener for onClick at the end; the send button uses its own anonymous
 * listener instead.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener{
    public ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * Replaced by a fresh dialog in each startProgress call; progressHandler increments whichever
     * instance the field holds when a tick arrives, and handleResult dismisses it.
     */
    public ProgressDialog progressDialog = null;
    public EditText meterInput;
    public EditText nameInput,addressInput,phoneInput,installerInput;
    public RelativeLayout jenisLayout;
    /**
     * doInBackground builds a connection only while this is false; onDestroy sets it to false
     * after cancelling the task.
     */
    public boolean cancelled;
    public ReceiptAdapter logAdapter;
    public BackgroundTask requestTask;
    /**
     * Backs the ReceiptAdapter list view; parsed replies and the "rto." marker are appended here
     * and the adapter is notified.
     */
    public ArrayList<String> logList;
    /**
     * Amount each progressHandler tick adds: with ticks every 500 ms against a max of 100, the bar
     * fills after 50 ticks, about 25 seconds, which is the reply timeout startProgress acts on.
     */
    public int progressStep = 2;
    /**
     * Replaced by every doInBackground run, including the one the progress thread makes on a
     * timeout; it stays null until the first run, and the send listener and Bayar button check it
     * before sending.
     */
    public SocketClient connection;
    public Handler uiHandler;
    /**
     * When a timeout leaves both paymentPending and sendPending set, the next progressHandler tick
     * auto-clicks the send button; any reply clears both.
     */
    public boolean paymentPending = false;
    /**
     * Set while a payment or advice request is outstanding; the payment confirmation's cancel
     * button clears it so no auto-click follows.
     */
    public boolean sendPending = false;
    public boolean hasResponse = false;
    /**
     * Set by the reply listener to make the running progress loop dismiss its dialog and stop;
     * cleared again before each new request.
     */
    public boolean stopRequested = false;
    /**
     * Registration number of the last paid receipt, passed to showSaveReceiptDialog as the
     * customer id.
     */
    public String lastCustomerId = "";
    public String ppCode = "";
    /**
     * Last request built: the payment text is handed to showPaymentConfirm, while inquiry, reprint
     * and advice texts are sent at once.
     */
    public String requestText = "";
    /**
     * Set from the last inquiry reply and used in the "Cetak Ulang" reprint request; cleared once
     * a reply containing messages[10] arrives.
     */
    public String lastRegNumber ="";
    /**
     * Overwritten from prefs in onCreateView; it is parsed with Double.valueOf and, for reprints,
     * Integer.valueOf, so it must hold whole-number text such as "2000".
     */
    public String adminFee = "2000";
    /**
     * Replaced in onCreateView by the 28 locale-formatted power values that the spinner shows.
     */
    public String[] denomList = new String[10];
    public String[] typeList = new String[2];
    /**
     * Loaded from a string-array resource; fixed indices serve as command prefixes, reply prefixes
     * and button labels, and messages[56] is read, so the array needs at least 57 entries.
     */
    public String[] messages ;
    /**
     * Counts consecutive timeouts: each one in startProgress adds 1, any reply or a stopped loop
     * resets it, and reaching 4 shows the failure dialog.
     */
    public int retryCount = 0;
    /**
     * True once the label has gone from Adv4 to "Send"; a timeout then only posts a progress tick
     * instead of arming the auto-click flags. Bayar resets it to false.
     */
    public boolean canRetry = false;
    /**
     * Fields with a "[]" after each one; built on the payment step, rebuilt from each inquiry
     * reply, and cleared after a completed payment.
     */
    public String receiptData = "";
    public int printerType=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View tmPaymentView = inflater.inflate(R.layout.jsr, container, false);
        // Marks the root clickable so touches do not fall through to views behind this fragment.
        tmPaymentView.setClickable(true);
        // permitAll switches off StrictMode's checks for the main thread, so network or disk
        // access made there, such as from the click listeners, is not rejected.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        meterInput = tmPaymentView.findViewById(R.id.editText);
        EditText balanceText = tmPaymentView.findViewById(R.id.saldo);
        TextView printerEncoding = tmPaymentView.findViewById(R.id.stprint);
        printerEncoding.setText(PrinterConfig.printerName);
        nameInput  = tmPaymentView.findViewById(R.id.jname1);
        addressInput  = tmPaymentView.findViewById(R.id.jalamat1);
        phoneInput  = tmPaymentView.findViewById(R.id.jtelp1);
        installerInput  = tmPaymentView.findViewById(R.id.jinst1);
        
        messages = getResources().getStringArray(R.array.po);
        meterInput.setHint("nomor registrasi PLN");
        final Button sendButton = tmPaymentView.findViewById(R.id.send_button);
        final Spinner denomPicker = tmPaymentView.findViewById(R.id.denomprepaid);
        final Spinner jenisPicker = tmPaymentView.findViewById(R.id.jenisp);
        jenisLayout = tmPaymentView.findViewById(R.id.jenis1);
        // All four values come from the "kodepp" prefs. A missing string key yields the literal
        // default "kodepp", which then shows as the balance; for "admin" it makes the
        // Double.valueOf below throw.
        SharedPreferences kodeppPrefer = getActivity().getSharedPreferences("kodepp",Context.MODE_PRIVATE);
        ppCode = kodeppPrefer.getString("pp","kodepp");
        String saldoTxt = kodeppPrefer.getString("sld","kodepp");
        adminFee = kodeppPrefer.getString("admin","kodepp");
        printerType = kodeppPrefer.getInt("printer",0);
        balanceText.setText(saldoTxt);
        balanceText.setFocusable(false);
        balanceText.setFocusableInTouchMode(false);
        uiHandler = new Handler();
        logList = new ArrayList<String>();
        logAdapter = new ReceiptAdapter(getActivity(), logList);
        ListView logView = (ListView) tmPaymentView.findViewById(R.id.list);
        logView.setAdapter(logAdapter);
        // Placeholder so progressHandler has a dialog to act on before the first startProgress; it
        // is never shown here.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        Double adminFeeValue = Double.valueOf(adminFee);
        // Formatted with the default locale, so the grouping separator varies: 1300 becomes
        // "1,300" in an English locale. Code that turns a selection back into a number strips both
        // '.' and ',', while the inquiry request turns ',' into '.'.
        String fee0450 = NumberFormat.getInstance().format(450L);
        String fee0900 = NumberFormat.getInstance().format(900L);
        String fee1300 = NumberFormat.getInstance().format(1300L);
        String fee2200 = NumberFormat.getInstance().format(2200L);
        String fee3500 = NumberFormat.getInstance().format(3500L);
        String fee3900 = NumberFormat.getInstance().format(3900L);
        String fee4400 = NumberFormat.getInstance().format(4400L);
        String fee5500 = NumberFormat.getInstance().format(5500L);
        String fee6600 = NumberFormat.getInstance().format(6600L);
        String fee6600a = NumberFormat.getInstance().format(6600);
        String fee7700 = NumberFormat.getInstance().format(7700);
        String fee10600 = NumberFormat.getInstance().format(10600);
        String fee11000 = NumberFormat.getInstance().format(11000);
        String fee13200 = NumberFormat.getInstance().format(13200);
        String fee13900 = NumberFormat.getInstance().format(13900);
        String fee16500 = NumberFormat.getInstance().format(16500);
        String fee22000 = NumberFormat.getInstance().format(22000);
        String fee23000 = NumberFormat.getInstance().format(23000);
        String fee33000 = NumberFormat.getInstance().format(33000);
        String fee41500 = NumberFormat.getInstance().format(41500);
        String fee53000 = NumberFormat.getInstance().format(53000);
        String fee66000 = NumberFormat.getInstance().format(66000);
        String fee82500 = NumberFormat.getInstance().format(82500);
        String fee105000 = NumberFormat.getInstance().format(105000);
        String fee131000 = NumberFormat.getInstance().format(131000);
        String fee147000 = NumberFormat.getInstance().format(147000);
        String fee164000 = NumberFormat.getInstance().format(164000);
        String fee197000 = NumberFormat.getInstance().format(197000);

        // Hidden until an inquiry reply carries the "bAru" status (an empty name), at which point
        // handleResult shows it.
        jenisLayout.setVisibility(View.GONE);
        final String[] denom = {fee0450, fee0900, fee1300, fee2200, fee3500, fee3900,fee4400,fee5500,
                fee6600, fee6600a, fee7700, fee10600, fee11000, fee13200, fee13900, fee16500, fee22000,
                fee23000, fee33000, fee41500, fee53000, fee66000, fee82500, fee105000, fee131000, fee147000, fee164000, fee197000};
        // The two request types offered; the selection becomes the sixth field of receiptData.
        final String[] jenis = {"PENYAMBUNGAN BARU","PENAMBAHAN DAYA"};
        typeList = jenis;
        denomList = denom;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, denomList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        denomPicker.setAdapter(adapter);
        ArrayAdapter<String> jadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeList);
        jadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jenisPicker.setAdapter(jadapter);


        // The connection is opened through RequestTask; until its doInBackground assigns
        // connection, the send listener skips everything after the payment-step check.
        requestTask = new RequestTask(this);
        requestTask.execute2();
        // Acts on the current label. The payment step validates and asks for confirmation, and the
        // inquiry and "Cetak Ulang" labels send requests. Every click made while a connection
        // exists then moves the label one step along messages[9], Adv1, Adv2, Adv3, Adv4.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hides the soft keyboard before any dialog or toast appears.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if(sendButton.getText().equals(messages[9])){
                    // Minimum trimmed lengths are name 4, registration number 5, address 10, phone
                    // 6 and installer 5; failing any one aborts the click with a toast and leaves
                    // the label unchanged.
                    if( (nameInput.getText().toString().trim().length() <4)||
                            (meterInput.getText().toString().trim().length() <5) ||
                            (addressInput.getText().toString().trim().length() <10) ||
                            (phoneInput.getText().toString().trim().length() <6 ) ||
                            (installerInput.getText().toString().trim().length() <5 )
                    ){
                        showToast("Silahkan Lengkapi semua data terlebih dulu dengan benar.");
                        return;
                    }else {
                        // Seven fields, each followed by "[]": number, power, name, address,
                        // installer, type and phone.
                        receiptData = meterInput.getText().toString() + "[]" +
                                denomPicker.getSelectedItem().toString() + "[]" +
                                nameInput.getText().toString() + "[]" +
                                addressInput.getText().toString() + "[]" +
                                installerInput.getText().toString() + "[]" +
                                jenisPicker.getSelectedItem().toString() + "[]" +
                                phoneInput.getText().toString() + "[]";
                        // sendPending is set before the confirmation dialog opens; the request
                        // itself goes out only from its Bayar button.
                        requestText = ":  " + messages[55] + "-" + receiptData + "|GSP|1|1|" + ppCode;
                        sendPending = true;
                        showPaymentConfirm(requestText, meterInput.getText().toString(), nameInput.getText().toString().trim(),view);
                    }

                }
                // The payment step falls through to here too. With the label still messages[9],
                // nothing is sent and no progress starts, but the label becomes Adv1 while the
                // confirmation dialog is open.
                if (connection != null) {
                    if (meterInput.length() == 13) {
                    if (sendButton.getText().equals(messages[11])) {
                            // Inquiry request: the power value has ',' replaced by '.', so "1,300"
                            // becomes "1.300", and it is appended directly after the 13-digit
                            // number.
                            requestText = ":  "+ messages[53] + "-" + meterInput.getText().toString() + denomPicker.getSelectedItem().toString().replace(",",".") + "|GSP|1|1|" + ppCode +"@V105";
                            sendPending = false;
                            stopRequested = false;
                            connection.send(requestText);
                        } else if (sendButton.getText().equals("Cetak Ulang")) {
                            // The reprint amount is the power value minus the admin fee: "3,500"
                            // becomes 3500, and with adminFee "2000" the request carries "1500".
                            Integer amount = Integer.valueOf(denomPicker.getSelectedItem().toString().replace(".", "").replace(",", ""));
                            String amountTxt = String.valueOf(amount - Integer.valueOf(adminFee));
                            requestText = ":  "+ messages[19] + lastRegNumber +"|" + amountTxt+ "|1|1|"+ ppCode +"> CU@V102";
                            sendPending = false;
                            stopRequested = false;
                            connection.send(requestText);
                        }
                        // Starts the timeout bar for inquiries, reprints and the Adv labels. A
                        // click on an Adv label, such as progressHandler's auto-click, sends
                        // nothing itself but restarts the bar, so the next timeout sends the
                        // following advice.
                        if (!sendButton.getText().equals(messages[9])) {
                            stopRequested = false;
                            startProgress(view);
                        }
                    }else{
                        showToast("Nomor Registrasi PLN harus 13 digit!");
                    }

                    // Runs whatever the length check found, so the label advances even after the
                    // 13-digit toast; Adv4 is left for progressHandler to turn into "Send".
                    if (sendButton.getText().equals(messages[9])) {
                        sendButton.setText("Adv1");
                    } else if (sendButton.getText().equals("Adv1")) {
                        sendButton.setText("Adv2");
                    } else if (sendButton.getText().equals("Adv2")) {
                        sendButton.setText("Adv3");
                    } else if (sendButton.getText().equals("Adv3")) {
                        sendButton.setText("Adv4");
                    }
                }

                logAdapter.notifyDataSetChanged();
            }
        });

        meterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the number to below 13 characters abandons a payment in progress: the
                // payment and Adv1 to Adv3 labels fall back to the inquiry label messages[11], and
                // the type picker hides. The Adv4, "Send" and "Cetak Ulang" labels are kept.
                if (meterInput.length() < 13) {
                    if (sendButton.getText().equals(messages[9]) || sendButton.getText().equals("Adv1")
                            || sendButton.getText().equals("Adv2") || sendButton.getText().equals("Adv3")) {
                        ((Button) getActivity().findViewById(R.id.send_button)).setText(messages[11]);
                        jenisLayout.setVisibility(View.GONE);
                    }
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        return tmPaymentView;
    }

    /**
     * Shows a fresh horizontal progress dialog for the request just sent. It then starts a thread
     * that ticks progressHandler every 500 ms until a reply sets stopRequested or the bar reaches
     * its maximum, which counts as a timeout.
     */
    public void startProgress(final View view){
        progressDialog = new ProgressDialog(view.getContext());
        // Back can cancel the dialog but touches outside cannot; the thread does not watch for
        // cancellation and keeps ticking.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Kirim req ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // show it
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        // create a thread for updating the progress bar
        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    // The loop reads the dialog's own progress; it ends after about 50 ticks at
                    // progressStep 2, or earlier when a reply sets stopRequested.
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // A reply arrived: the dialog is reset to 0 and closed, the retry count is
                        // cleared, and the loop ends, so the timeout check below fails.
                        if (stopRequested) {
                            // Thread.interrupted() clears this thread's interrupt flag; the
                            // isInterrupted() calls only read it, and their results are discarded.
                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();
                            progressDialog.setProgress(0);
                            progressDialog.dismiss();
                            retryCount =0;
                            break;
                        }
                    }
                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    // One more progressHandler tick either way, which also lets it turn an Adv4
                    // label into "Send".
                    progressHandler.sendEmptyMessage(0);
                    uiHandler.sendEmptyMessage(0);
                    // No response before the bar filled up: reconnect and retry
                    if (progressDialog.getProgress() >= progressDialog.getMax() -1) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        // the user has left the screen: nothing is retried for it
                        if (getActivity() == null) return;
                        // Each timeout adds one, and a reply resets the count, so it runs across
                        // consecutive timed-out requests.
                        retryCount +=1;
                        // interrupt() followed by Thread.interrupted() leaves the flag cleared
                        // before the reconnect below runs.
                        Thread.currentThread().interrupt();
                        Thread.interrupted();
                        Thread.currentThread().isInterrupted();
                        // Drops uiHandler entries tied to the old connection before doInBackground
                        // replaces it.
                        cancelPendingCallbacks();
                        requestTask = new RequestTask(PaymentFragment.this);
                        // on this thread, so the advice below goes out on the new connection, not
                        // on the old one it disconnects
                        requestTask.doInBackground(null);
                    // Before the label reaches "Send", a timeout arms both flags so the next
                    // progressHandler tick auto-clicks send; once canRetry is set, only a plain
                    // tick is posted.
                    if(canRetry) {
                        progressHandler.sendEmptyMessage(0);
                    }else{
                        paymentPending = true;sendPending = true;
                    }
                    stopRequested = false;

                        Button sendButton = getActivity().findViewById(R.id.send_button);
                        Spinner denomPicker = getActivity().findViewById(R.id.denomprepaid);
                        // Advice for the current label. The amount is the power value plus the
                        // admin fee as a Double, so "1,300" with adminFee "2000" gives "3300.0".
                        // Adv1 uses the messages[21] prefix, while Adv2 and Adv3 use messages[22].
                        if (sendButton.getText().equals("Adv1")) {
                            Double adminFeeValue = Double.valueOf(adminFee);
                            Double feeNumber = Double.valueOf(denomPicker.getSelectedItem().toString().replace(".", "").replace(",", ""));
                            String feeText = String.valueOf(feeNumber + adminFeeValue);
                            requestText = ":  " + messages[21] + feeText + messages[23] + ppCode + messages[24];
                            sendPending = true;
                            if (connection != null) {
                                connection.send(requestText);
                            }
                        } else if (sendButton.getText().equals("Adv2")) {
                            Double adminFeeValue = Double.valueOf(adminFee);
                            Double feeNumber = Double.valueOf(denomPicker.getSelectedItem().toString().replace(".", "").replace(",", ""));
                            String feeText = String.valueOf(feeNumber + adminFeeValue);
                            requestText = ":  " + messages[22] + feeText + messages[23] + ppCode + messages[24];
                            sendPending = true;
                            if (connection != null) {
                                connection.send(requestText);
                            }
                        } else if (sendButton.getText().equals("Adv3")) {
                            Double adminFeeValue = Double.valueOf(adminFee);
                            Double feeNumber = Double.valueOf(denomPicker.getSelectedItem().toString().replace(".", "").replace(",", ""));
                            String feeText = String.valueOf(feeNumber + adminFeeValue);
                            requestText = ":  " + messages[22] + feeText + messages[23] + ppCode + messages[24];
                            sendPending = true;
                            if (connection != null) {
                                connection.send(requestText);
                                // Only the Adv3 branch queues an extra progressHandler tick after
                                // sending.
                                progressHandler.sendEmptyMessage(0);
                            }
                        }
                        // The fourth consecutive timeout shows the failure dialog on the UI thread
                        // and ends the thread; the advice for that round has already been sent.
                        if(retryCount>=4){
                            getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                               showFailedDialog();
                            }
                        });return;
                    }
                    }
                } catch (InterruptedException e) {
                }
            }
        });

        background.start();
    }

    /**
     * Plain notice shown after four timeouts; it must run on the UI thread, so startProgress posts
     * it with runOnUiThread.
     */
    public final void showFailedDialog(){
        AlertDialog.Builder payConfirmationBuilder = new AlertDialog.Builder(getActivity());
        payConfirmationBuilder.setTitle("Perhatian");
        payConfirmationBuilder.setMessage("TRANSAKSI GAGAL");
        payConfirmationBuilder.setIcon(R.drawable.warning);
        payConfirmationBuilder.setPositiveButton("OK", null);
        payConfirmationBuilder.show();
    }

    /**
     * Asks the user to confirm the payment command built on the payment step; only Bayar sends it
     * and starts the timeout bar. customerId and customerName appear only in the dialog text.
     */
    public final void showPaymentConfirm (final String command, String customerId, String customerName, final View view){
        AlertDialog.Builder payConfirmationBuilder = new AlertDialog.Builder(getActivity());
        payConfirmationBuilder.setTitle("Konfirmasi Valrenix...");
        payConfirmationBuilder.setMessage("No SIP : "+customerId+
                                        "\nNama   : "+customerName);
        payConfirmationBuilder.setIcon(R.drawable.konfirm);
        payConfirmationBuilder.setPositiveButton("Bayar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // With no connection Bayar does nothing; the label also stayed at the payment
                // step, because the listener only advances it when a connection exists.
                if (connection != null) {
                    connection.send(command);
                    stopRequested = false;
                    // canRetry false makes timeouts of this payment arm the auto-click flags.
                    canRetry = false;
                    startProgress(view);
                }
            }
        });
        payConfirmationBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Clearing sendPending keeps a later progress tick from auto-clicking send for a
                // cancelled payment, and the button goes back to the payment step, so no advice
                // follows for a payment that was never sent.
                dialog.cancel();
                sendPending=false;
                ((Button) view).setText(messages[9]);
            }
        });
        payConfirmationBuilder.show();
    }

    /**
     * Offers to save a completed receipt as an image. The receipt text, prefixed with a title
     * line, goes to the adapter's saveReceiptImage together with the tmpstr drawable.
     */
    public final void showSaveReceiptDialog (final String response, final String customerId, final View view) {
        AlertDialog.Builder payConfirmationBuilder = new AlertDialog.Builder(getActivity());
        payConfirmationBuilder.setTitle("Konfirmasi Struk...");
        payConfirmationBuilder.setMessage("Simpan Struk to file..?");
        payConfirmationBuilder.setIcon(R.drawable.konfirm);
        payConfirmationBuilder.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String pathArkeFile = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + customerId + "_" + System.currentTimeMillis() + ".jpeg";
                // Up to API level Q the path is on shared external storage when the connection
                // reports storage available, and under the data directory otherwise; later levels
                // use the app's own external files directory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    if (connection.isStorageAvailable()) {
                        pathArkeFile = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + customerId + "_" + System.currentTimeMillis() + ".jpeg";
                    } else {
                        pathArkeFile = Environment.getDataDirectory().getPath()+ "/TMMFOLDER/" + customerId + "_" + System.currentTimeMillis() + ".jpeg";

                    }
                } else{
                    pathArkeFile = getActivity().getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + customerId + "_" + System.currentTimeMillis() + ".jpeg";

                }

                logAdapter.saveReceiptImage(getActivity(),R.drawable.tmpstr,"STRUK PEMBAYARAN PEMERIKSAAN INSTALASI\n\n"+
                        response);
            }
        });
        payConfirmationBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The builder is made on the caller's thread, but show() is posted through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                payConfirmationBuilder.show();

            }
        });

    }
    /**
     * Sends the ap2 drawable as an image first, then one packet holding a header, the receipt
     * text, a blank line and the print time with the counter name, and finally closes the printer.
     * If the image cannot be decoded, this is logged and the text still prints.
     */
    public final void printReceipt(String text) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
            if(bitmap != null){
                byte[] command = BitmapEncoder.encode(bitmap);
                sendToPrinter(command);
            }else{
                Log.e("Print Photo error", "the file isn't exists");
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
        SharedPreferences kodePPP = getActivity().getSharedPreferences("kodepp",Context.MODE_PRIVATE);
        // The counter name comes from the prefs key "ppname"; when it is missing, the literal
        // default "kodepp" is printed.
        String ppname= kodePPP.getString("ppname","kodepp");
        String tempText = "STRUK PEMBAYARAN BIAYA INSTALASI\n\n";
        String fformat = "dd-MM-yy / HH:mm";
        int length = 0;
        String strDate = DateFormatter.format(System.currentTimeMillis(),fformat) + " loket:" + ppname +"\n\n";

        // The header and the blank line pass 49 as the third argument, and the body and date line
        // pass 48; the other arguments match.
        byte[] struc1 = ReceiptFormatter.format(tempText, (byte) 0, (byte) 49, (byte) 26, (byte) 0,
                PrinterConfig.printerName);
        byte[] struc2 = ReceiptFormatter.format(text, (byte) 0, (byte) 48, (byte) 26, (byte) 0,
                PrinterConfig.printerName);
        byte[] struc2a = ReceiptFormatter.format("\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0,
                PrinterConfig.printerName);

        byte[] struc3 = ReceiptFormatter.format(strDate, (byte) 0, (byte) 48, (byte) 26, (byte) 0,
                PrinterConfig.printerName);
        // Blocks are copied end to end: with sizes 10, 40, 2 and 30 they land at offsets 0, 10, 50
        // and 52 in an 82-byte buffer.
        length =  struc1.length+struc2.length+struc2a.length+struc3.length;
        byte[] sendData = new byte[length];
        int curPos = 0;

        System.arraycopy(struc1, 0, sendData, curPos,
                struc1.length);
        curPos += struc1.length;
        System.arraycopy(struc2, 0, sendData, curPos,
                struc2.length);
        curPos += struc2.length;
        System.arraycopy(struc2a, 0, sendData, curPos,
                struc2a.length);
        curPos += struc2a.length;
        System.arraycopy(struc3, 0, sendData, curPos,
                struc3.length);
        // The whole buffer is wrapped by PacketBuilder.build with 0x44 as its first argument and
        // written in one call.
        byte[] printdata =  PacketBuilder.build((byte) 0x44, sendData, 0, length);
        sendToPrinter(printdata);

        // Closing PrinterConfig.printer here ends the printer session after every receipt.
        disconnectPrinter();
    }
    public final void disconnectPrinter () {
        try {

            // Any exception from close is printed and swallowed.
            PrinterConfig.printer.close();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }
    public final void sendToPrinter(byte[] data) {
            try {
                // PrinterException is printed and swallowed, so printReceipt carries on with its
                // next write and still closes the printer.
                PrinterConfig.printer.write(data);
            } catch (PrinterException e1) {
                e1.printStackTrace();
            }
    }
    public void clearInput(View view) {
        // Skips setText when the field is already empty, so the TextWatcher is not fired for
        // nothing.
        if (!meterInput.getEditableText().toString().equalsIgnoreCase("")) {
            meterInput.setText("");
        }
    }
    public final void showToast(final String text) {
        try {
            // Any exception from building or showing the toast is swallowed, so callers on every
            // path continue.
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }catch (Exception e){}
    }
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each tick advances the current dialog by progressStep.
                progressDialog.incrementProgressBy(progressStep);
                // Both flags set means a timeout left the payment waiting, so the dialog is closed
                // and send is clicked; the listener then restarts the bar and moves the label on.
                // paymentPending is cleared only when the click happens, so with a "Send" label
                // later ticks keep resetting the dialog.
                if (paymentPending && sendPending) {
                    progressDialog.setProgress(0);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Button sendButton = getActivity().findViewById(R.id.send_button);
                    if(!sendButton.getText().equals("Send")){
                        sendButton.performClick();
                        paymentPending = false;
                    }
                }
                Button sendButton = getActivity().findViewById(R.id.send_button);
                // Adv4 is the last advice step: the label becomes "Send", both flags clear, and
                // canRetry stops later timeouts from arming auto-clicks.
                if (sendButton.getText().equals("Adv4")) {
                    sendButton.setText("Send");
                    paymentPending = false;
                    sendPending = false;
                    canRetry = true;
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Non-static inner task: it reads and writes the fragment's fields directly, and the progress
     * thread also calls its doInBackground directly to reconnect.
     */
    public class RequestTask extends BackgroundTask<String, String, SocketClient> {

        /**
         * Weak reference, read only by onPostExecute.
         */
        public WeakReference<PaymentFragment> activityRef;
        public PaymentFragment activity = null;

        public RequestTask(PaymentFragment activity) {
            this.activityRef = new WeakReference<PaymentFragment>(activity);
        }

        @Override
        public SocketClient doInBackground(String input) {
            if (!isCancelled() && !cancelled) {
                if (connection != null) connection.disconnect();
                connection = new SocketClient(getActivity().getApplicationContext(), new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // res starts as the raw reply, and the catch blocks pass it to
                        // handleResult when parsing fails.
                        String res = response;
                        try {
                            // Any reply, even one too short to parse, counts as an answer: it
                            // clears both pending flags, stops the progress loop and resets the
                            // retry count.
                            hasResponse = true;
                            paymentPending = false;
                            sendPending =false;
                            stopRequested = true;
                            retryCount =0;
                            // Replies of 6 characters or fewer are dropped; this check also keeps
                            // the substring(0,6) below in range.
                            if(response.length()<=6){
                                return;
                            }
                            // Payment receipt
                            if (response.substring(0,5).equalsIgnoreCase(messages[56])) {
                                try {
                                // The ';' fields give the number block (field 1, '%' removed), the
                                // balance (field 2, '$' removed) and the command type (field 3).
                                // The '|' fields give name, address, unit, installer, the three
                                // amounts, area and contact by index. A missing field or a
                                // non-numeric amount throws into the catch, which shows the raw
                                // reply.
                                String[] resPart = response.split("[;]");
                                String noreg = resPart[1].replace("%", "");
                                String res1 = resPart[2].replace("$","");
                                String commandType = resPart[3];
                                    String[] message = response.split("[|]");
                                    Spinner denomPicker = getActivity().findViewById(R.id.denomprepaid);
                                    // The number block must be at least 124 characters long: 0 to
                                    // 13 is the registration number, 13 to 45 the reference, and
                                    // 116 to 124 the value shown as the payment date.
                                    String regNumber = noreg.substring(0, 13);
                                    message[1].trim();
                                    String name = message[2].trim();
                                    String address = message[3].trim();
                                    String installer = message[6].trim();
                                    String fee = message[10];
                                    String admin = message[12];
                                    String total = message[13];
                                    // Groups every three digits with the locale's separator:
                                    // "150000" becomes "150,000" in an English locale.
                                    DecimalFormat df = new DecimalFormat("###,###,###");
                                    String strfee = df.format(Integer.valueOf(fee));
                                    String strAdmin = df.format(Integer.valueOf(admin));
                                    String strTotal = df.format(Integer.valueOf(total));
                                    String area = message[14].trim();
                                    String contact = message[15].trim();
                                    String unit = message[5].trim();
                                    String reff = noreg.substring(13,45);
                                    String timeLimit = noreg.substring(116, 124);
                                    receiptData ="";
                                    String formattedResponse = "", formattedResponse2 = DateFormat.getDateTimeInstance().format(new Date())+
                                            "\nSTRUK PEMBAYARAN PEMERIKSAAN INSTALASI"+
                                            "\nTgl Bayar "+": " + timeLimit +
                                            "\nNo SIP: " + regNumber +
                                            "\nNama  : " + name.trim()+
                                            "\nAlamat: " + address +
                                            "\nInstalatir:" + installer +
                                            "\nArea  : " + area +
                                            "\nUnit  : " + unit +
                                            "\nReff  : " + reff +
                                            "\nBiaya Pemeriksaan:Rp." + AmountFormatter.pad(strfee,12) +
                                            "\nBiaya Admin      :Rp." + AmountFormatter.pad(strAdmin,12)+
                                            "\nTotal Biaya      :Rp." + AmountFormatter.pad(strTotal,12)+
                                            "\n\nVALRENIX menyatakan struk ini sebagai bukti pembayaran yang sah, mohon disimpan.";
                                    String formattedResponse3 = "\n1. Hubungi instalatir yang syah untuk dipasang instalasi dan membuat gambar instalasi.";
                                    String formattedResponse4 = "\n2. Hubungi PT. Valrenix untuk pemeriksaan instalasi dan serahkan bukti pembayaran ini.";
                                    String formattedResponse5 = "\nUntuk Informasi Hubungi: "+ area;
                                    // The "5UK5E5" marker appended here is stripped by
                                    // handleResult before display.
                                    formattedResponse = formattedResponse2 + formattedResponse3 + formattedResponse4 + formattedResponse5 +
                                            "\n" + contact + "\n5UK5E5";
                                    if(commandType.equalsIgnoreCase("CU")) {
                                        formattedResponse = formattedResponse + "(CETAK ULANG).";
                                    }
                                    res = formattedResponse;
                                    // The "~!" separators are what handleResult relies on: the
                                    // first segment is the receipt text and the second is the
                                    // balance.
                                    handleResult(res + "~!"+ res1 + "~!");
                                    lastCustomerId= regNumber;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handleResult(res);
                                }
                                return;
                            // Registration inquiry
                            }else if(response.substring(0,5).equalsIgnoreCase(messages[54])) {
                                try {
                                    // Same ';' layout as the receipt. Here the registration number
                                    // is characters 7 to 20 of the first '|' field with '%'
                                    // removed, and '|' field 1 is the category.
                                    String[] resPart = response.split("[;]");
                                    String res2 = resPart[2].replace("$","");
                                        String commandType = resPart[3];
                                        String[] message = response.split("[|]");
                                        String noreg = message[0].replace("%", "");
                                        Spinner denomPicker = getActivity().findViewById(R.id.denomprepaid);
                                        String regNumber = noreg.substring(7, 20);
                                        String category = message[1].trim();
                                        String name = message[2].trim();
                                        String address = message[3].trim();
                                        String installer = message[6].trim();
                                        String fee = message[10];
                                        String admin = message[12];
                                        String total = message[13];
                                        DecimalFormat df = new DecimalFormat("###,###,###");
                                        String strfee = df.format(Integer.valueOf(fee));
                                        String strAdmin = df.format(Integer.valueOf(admin));
                                        String strTotal = df.format(Integer.valueOf(total));
                                        String area = message[14].trim();
                                        String contact = message[15].trim();
                                        String unit = message[5].trim();

                                        // Rebuilt with six fields: it uses the currently selected
                                        // power value and has no phone.
                                        receiptData = regNumber + "[]" +denomPicker.getSelectedItem().toString() + "[]" +name.trim()+ "[]" +address+ "[]" +installer+ "[]" +category+ "[]" ;

                                        // An empty name marks a new registration ("bAru"), which
                                        // makes handleResult show the type picker; otherwise the
                                        // status is "ada".
                                        String status = "bAru";
                                        if (name.trim().length() < 1) {
                                            status = "bAru";
                                        } else {
                                            status = "ada";
                                        }
                                        String formattedResponse = "", formattedResponse2 = DateFormat.getDateTimeInstance().format(new Date()) +
                                                "\nNoRegistrasi PLN : " + regNumber +
                                                "\nDaya      :" + denomPicker.getSelectedItem().toString() + " va"+
                                                "\nNama      :" + name.trim()+
                                                "\nAlamat    :" + address +
                                                "\nJenis     :" + category +
                                                "\nInstalatir:" + installer +
                                                "\nArea      :" + area +
                                                "\nUnit      :" + unit +
                                                "\nB. Pemeriksaan:Rp." + AmountFormatter.pad(strfee,12) +
                                                "\nBiaya Admin   :Rp." + AmountFormatter.pad(strAdmin,12)+
                                                "\nTotal Biaya   :Rp." + AmountFormatter.pad(strTotal,12)+
                                                "\n";
                                        if(commandType.equalsIgnoreCase("CU")) {
                                            formattedResponse = formattedResponse + formattedResponse2 + "5UK5E5(CETAK ULANG).";
                                        }else{
                                            formattedResponse = formattedResponse + formattedResponse2;
                                        }
                                        res = formattedResponse;
                                        // Layout handed on is
                                        // text~!balance~!status~!@name@address@installer@;
                                        // handleResult fills the inputs from the '@' pieces.
                                        handleResult(res + "~!"+ res2 + "~!"+status+"~!@"+name.trim()+"@"+address+"@"+installer+"@");
                                         // Kept for the reprint request that the send listener
                                         // builds on the "Cetak Ulang" label.
                                         lastRegNumber = regNumber;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    handleResult(res);
                                }
                                return;
                            }else if(response.substring(0,5).equalsIgnoreCase(messages[6])||response.substring(0,6).equalsIgnoreCase(messages[7])){
                                String res1 = response.split("[;]")[1].replace("%","");
                                handleResult(res1);return;
                            }
                            // Any other reply: ';' field 1 with '$' removed is a status code, and
                            // "9999" reports insufficient balance. A reply without ';' throws
                            // here, and the raw reply is shown instead.
                            String res1 = response.split("[;]")[1].replace("$","");
                            if (res1.equals("9999")) {
                                res = "GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
                                handleResult(res);
                            }
                            // Every reply reaching this line, including the 9999 case, also logs
                            // "rto.".
                            String x = "rto.";
                            logList.add(x);
                            logAdapter.notifyDataSetChanged();
                        } catch (Exception e) {

                            e.printStackTrace();
                            handleResult(res);

                        }
                    }
                });
                // Starts reading replies; onResponse runs for each one.
                connection.startReader();
            }
            return null;
        }

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onPostExecute(final SocketClient connection) {
            super.onPostExecute(connection);
            if (activityRef.get() != null && !getActivity().isFinishing()) {
                getActivity().isFinishing();
            }
        }
        /**
         * Applies a parsed reply. It closes the progress dialog, then on the UI thread logs the
         * text, sets the label and type picker, finishes a completed payment and stores the
         * balance. Finally it fills the name, address and installer inputs from the '@' pieces.
         */
        public void handleResult(final String... response) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                paymentPending =false;
                // Split on the "~!" pair, keeping empty pieces: "text~!1500~!" gives
                // {"text", "1500", ""}, so the balance is respData[1], even when it is empty or
                // the text holds a lone '~' or '!'.
                String[] respData = response[0].split("~!", -1);
                // The shown text drops the "5UK5E5" marker and every '@'.
                String res = respData[0].replace("5UK5E5", "").replace("@", "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logList.add(res);
                        logAdapter.notifyDataSetChanged();

                        String res1 = response[0];
                        // Looks for "bAru" case-sensitively anywhere after the first character of
                        // the full reply.
                        if (res1.indexOf("bAru")>0){
                            jenisLayout.setVisibility(View.VISIBLE);
                        }
                        // Both the inquiry and the receipt texts contain "Nama", so either one
                        // sets the payment label; any other reply resets the button to "Send" and
                        // hides the type picker. The messages[10] check below can still override
                        // this.
                        if (res1.indexOf("Nama")>0){
                            ((Button) getActivity().findViewById(R.id.send_button)).setText(messages[9]);
                        }else {
                            ((Button) getActivity().findViewById(R.id.send_button)).setText("Send");
                            jenisLayout.setVisibility(View.GONE);
                        }if (res1.indexOf(messages[10])>0){
                            ((Button) getActivity().findViewById(R.id.send_button)).setText("Send");
                            // A reply containing messages[10] ends the payment: the label becomes
                            // "Send" and the number is cleared and hinted as a meter number. It
                            // auto-prints when PrinterConfig.autoPrint is "ya" and the reply has
                            // the "~!" layout, clears the saved request state and offers the save
                            // dialog.
                            jenisLayout.setVisibility(View.GONE);
                            EditText meterInput = getActivity().findViewById(R.id.editText);
                            // Clearing the number fires the TextWatcher, but with the label
                            // already "Send" it changes nothing.
                            meterInput.setText("");
                            meterInput.setHint("nomor meter");
                        if (PrinterConfig.autoPrint.equals("ya") && res1.indexOf("~!") > 0) {
                            printReceipt(respData[0]);
                        }

                            lastRegNumber = "";
                            receiptData = "";

                            showSaveReceiptDialog(res, lastCustomerId, getActivity().findViewById(R.id.list).getRootView());
                       }
                        // The duplicate-amount notice is 82 characters long; length > 81 keeps
                        // substring(0, 82) in range, and a match switches the label to "Cetak
                        // Ulang".
                        if(res1.length() > 81){
                            if (res1.substring(0,82).equalsIgnoreCase( "RUPIAH NOMINAL TERSEBUT SUDAH PERNAH DITRANSAKSIKAN HARI INI, SILAHKAN CETAK ULANG")){
                            ((Button) getActivity().findViewById(R.id.send_button)).setText("Cetak Ulang");
                            }
                        }
                        // The balance is taken from respData[1] only when the reply has the "~!"
                        // layout, and it is kept in prefs under "sld" so onCreateView can show it
                        // next time.
                        if (res1.indexOf("~!") > 0) {
                            String balance = respData[1];
                            if (balance.trim().length() > 0) {
                                ((EditText) getActivity().findViewById(R.id.saldo)).setText("Rp." + balance);
                            }
                            // Stores the field's full text with its "Rp." prefix, or the previous
                            // text when the balance piece was empty; commit writes it
                            // synchronously.
                            SharedPreferences preff = getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preff.edit();
                            TextView tv = (TextView) getActivity().findViewById(R.id.saldo);
                            editor.remove("sld");
                            editor.putString("sld", tv.getText().toString());
                            editor.commit();
                        }


                    }
                });
                // Inquiry replies end in "@N@A@I@", which splits into the prefix plus N, A and I.
                // A reply with no '@' gives one piece, so part[1] throws and the catch leaves the
                // inputs unchanged.
                String[] part = response[0].split("[@]");
                String name = part[1].trim();
                String address = part[2].trim();
                String installer = part[3].trim();
                nameInput.setText(name);
                addressInput.setText(address);
                installerInput.setText(installer);
            }catch (Exception e){e.printStackTrace();}

        }

    }

    public void cancelPendingCallbacks() {
        // Removes only uiHandler callbacks and messages whose token is the current connection
        // object; if connection is null, all of them are removed.
        uiHandler.removeCallbacksAndMessages(connection);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (getActivity().isFinishing()) {}
        requestTask.cancel();
        cancelled = false;
        progressHandler.sendEmptyMessage(0);
        uiHandler.sendEmptyMessage(0);
        if(connection != null) {
            connection.disconnect();
        }
        cancelPendingCallbacks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("VALRENIX");
    }

    @Override
    public void onClick(View v) {
        // Only the view with id sendMessageButton is handled; it clears the registration number.
        switch (v.getId()) {
            case R.id.sendMessageButton:
                clearInput(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }
}

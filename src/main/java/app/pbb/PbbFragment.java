/*
 * Runs a tax-payment screen. The user enters an 18-character tax object number, the fragment sends
 * an inquiry or payment request string over a SocketClient, and it lists the parsed reply. It also
 * updates and stores the balance, and can print or save a receipt. The send button's text works as
 * the state machine: an inquiry label, then a pay label, then Rev1, Rev2 and Rev3, then back to
 * the inquiry label. The response listener, the one-second progress thread and the UI thread all
 * share the public flags, retryCount, totalAmount and progressDialog. Each click starts a progress
 * thread that waits for gotResponse or runs into the timeout and resend path.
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

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import app.core.util.AmountFormatter;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Entry fragment for PBB - Pajak Bumi & Bangunan
 */
public class PbbFragment extends Fragment  implements View.OnClickListener{
    public ListView messageList;

    public EditText numberInput;
    public TextView balanceView;
    public TextView accountView;
    /**
     * Loaded from the R.array.po resource in onCreateView. Its entries serve as request prefixes,
     * reply prefixes, reply markers and button labels, so index order matters everywhere below.
     */
    public String[] labels;
    /**
     * Stays null until PaymentTask.doInBackground builds it. Until then the send button's listener
     * skips all work.
     */
    public SocketClient connection;
    public ReceiptAdapter adapter;
    /**
     * Backing list of adapter. Each delivered reply is appended here on the UI thread, followed by
     * notifyDataSetChanged.
     */
    public ArrayList<String> messages;
    public ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public ProgressDialog progressDialog = null;
    public Handler uiHandler;
    /**
     * Amount added per progress tick. With max 100 and one tick per second, 2 means about 50
     * seconds pass before the timeout path runs.
     */
    public int progressStep = 2;
    /**
     * Set true with sendPending by the timeout path. progressHandler then re-clicks the send
     * button. Any reply longer than two characters clears it.
     */
    public boolean awaitingReply = false;
    public boolean sendPending = false;
    public boolean connecting;
    public boolean dataReceived = false;
    /**
     * Set by the response listener when a reply arrives. The progress thread polls it to stop
     * waiting.
     */
    public boolean gotResponse = false;
    /**
     * Set once the Rev3 stage is reached. It makes the next timeout skip the automatic re-click
     * flags.
     */
    public boolean reversePending = false;
    public BackgroundTask<String, String, SocketClient> paymentTask;
    public int printerType = 0;
    /**
     * Formatted total from the last inquiry slip. The payment request embeds it as is, grouping
     * separators included.
     */
    public String totalAmount="";
    public String adminFee="2500";
    public String accountNo="";
    public String counterCode="";
    /**
     * Counts consecutive timeouts. A reply resets it to 0, and a count of 3 or more shows the
     * timeout dialog.
     */
    public int retryCount = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("PBB JAWA BARAT");
    }

    /**
     * Every call builds and shows a new horizontal progress dialog and starts a worker thread. The
     * worker posts one tick per second to progressHandler, which advances the bar by progressStep.
     * It stops early when gotResponse turns true. Otherwise it runs until the bar reaches max and
     * then enters the timeout path.
     */
    public void startProgress(final View view) {
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Kirim req ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.dismiss();
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Progress is read here but only changed by progressHandler ticks. A tick lost
                // before the handler runs just delays the loop by a second.
                while (progressDialog.getProgress() < progressDialog.getMax()) {
                    try {
                        Thread.sleep(1000);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // Checked after each tick. On a reply the progress is set back to 0, so
                        // the timeout check after the loop stays false.
                        if (gotResponse){
                            // Clears the current thread's interrupt status before leaving the
                            // loop.
                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();
                            retryCount = 0;
                            progressDialog.dismiss();
                            progressDialog.setProgress(0);
                            break;
                        }

                    } catch (java.lang.InterruptedException e) {
                        return;
                    }
                }
                Thread.interrupted();
                Thread.currentThread().isInterrupted();
                // One extra tick is posted after the loop. It lets progressHandler act on the
                // final flag state, such as the Rev3 reset or the re-click.
                progressHandler.sendEmptyMessage(0);
                uiHandler.sendEmptyMessage(0);
                // Timeout path. Reaching it needs about 50 ticks at step 2 (0 to 100) with no
                // reply. An early exit set the progress to 0, which fails this test.
                if(progressDialog.getProgress()>=99){
                    progressDialog.dismiss();
                    progressDialog.setProgress(0);
                    retryCount +=1;
                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    cancelPendingCallbacks();
                    // A fresh task is executed. Its doInBackground builds a new client only while
                    // connecting is false.
                    paymentTask = new PaymentTask(PbbFragment.this);
                    paymentTask.execute2();
                    // After the Rev3 stage only a tick is sent. Otherwise both flags are raised,
                    // so the next progressHandler tick re-clicks the send button, which resends
                    // and advances the Rev label.
                    if (reversePending){
                        progressHandler.sendEmptyMessage(0);
                    }else{
                        awaitingReply =true;
                        sendPending = true;
                    }
                    gotResponse = false;
                    Button sendButton =  view.findViewById(R.id.sendMessageButton);
                    // Under Rev1 or Rev2 a follow-up request is sent directly: labels[59], then
                    // the input number, labels[12], the counter code, "@" and labels[30].
                    if (sendButton.getText().equals("Rev1")) {
                        String inputMessage = ":  " +  labels[59] + numberInput.getText().toString() + labels[12] + counterCode +"@"+labels[30];
                        sendPending = true;
                        if (connection != null) {
                            connection.send(inputMessage);
                        }
                    }
                    else if (sendButton.getText().equals("Rev2")) {
                        String inputMessage = ":  " +  labels[59] + numberInput.getText().toString() + labels[12] + counterCode +"@"+labels[30];
                        sendPending = true;
                        if (connection != null) {
                            connection.send(inputMessage);
                        }
                    }
                    else if (sendButton.getText().equals("Rev3")) {
                        progressHandler.sendEmptyMessage(0);
                    }
                    // The dialog must be posted to the UI thread because this code runs on the
                    // worker thread.
                    if(retryCount>=3){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTimeoutDialog();
                            }
                        });

                    }
                }
            }
        }).start();
    }

    public final void showTimeoutDialog(){
        AlertDialog.Builder upldDialog = new AlertDialog.Builder(getActivity());
        upldDialog.setTitle("Perhatian");
        upldDialog.setMessage("TRANSAKSI TIMEOUT");
        upldDialog.setIcon(R.drawable.warning);
        upldDialog.setPositiveButton("OK", null);
        upldDialog.show();

    }

    /**
     * Builds the SocketClient and its response listener. It also turns replies into display text
     * and passes them to deliverResult. The weak reference lets onPostExecute stop without holding
     * the fragment.
     */
    public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
        public PbbFragment owner = null;
        public WeakReference<PbbFragment> activityRef;

        public PaymentTask(PbbFragment activity) {
            activityRef = new WeakReference<>(activity);
        }



        @Override
        public SocketClient doInBackground(String params) {
            if (!this.isCancelled()) {
                // A new client and listener are created only while connecting is false. This
                // method never sets that flag, and onDestroy sets it back to false.
                if (!connecting) {
                    connection = new SocketClient(getActivity().getApplicationContext(), new SocketClient.ResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            // Exceptions from parsing, such as a missing field or a non-numeric
                            // amount, are caught and printed. gotResponse may already be true by
                            // then, so the progress thread stops without any message being listed.
                            try {
                                dataReceived = true;
                                // Any reply longer than two characters after trimming counts as an
                                // answer, even if none of the branches below delivers text for it.
                                if(response.trim().length()>2){
                                    awaitingReply = false;
                                    sendPending = false;
                                    gotResponse = true;
                                }
                                // Replies of 13 characters or fewer are not parsed further. This
                                // also makes the 5- and 6-character prefix substrings below valid.
                                if (response.length() > 13) {
                                    // Inquiry reply. Fields are split by ';'. Field 1, with '$'
                                    // removed, holds the slip, which is split by '#'. Field 2,
                                    // with '$' removed, is carried along after the slip text.
                                    if (response.substring(0, 5).equalsIgnoreCase(labels[60])) {
                                        // Replies longer than 50 characters carry a full slip.
                                        // Shorter ones are status replies, and only the status
                                        // "9999" produces a message.
                                        if (response.length() > 50) {
                                            String[] inq = response.split("[;]");
                                            String slip = inq[1].replace("$", "");
                                            String rc = inq[2].replace("$", "");
                                            String[] inqSlip = slip.split("[#]");
                                            String noRek = inqSlip[0];
                                            String jnsTrx = "PBB " + inqSlip[15];
                                            String kdJns = inqSlip[7];
                                            String lang = inqSlip[0];
                                            String nama = inqSlip[4];
                                            String jalan = inqSlip[5];
                                            String rtrw = inqSlip[13];
                                            String kel = inqSlip[14];
                                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                                            String nilai1 = String.valueOf(formatter.format(Integer.parseInt(inqSlip[8])));
                                            String nilai2 = String.valueOf(formatter.format(Integer.parseInt(inqSlip[9])));
                                            String nilai3 = formatter.format(Integer.valueOf(inqSlip[10]).intValue());
                                            // The shown total is slip field 11 plus field 10. For
                                            // example, 150000 and 2500 give 152500.0, which the
                                            // formatter renders as 152,500 under a comma-grouping
                                            // locale.
                                            Double total = Double.valueOf(inqSlip[11]) + Double.valueOf(inqSlip[10]);
                                            String nilai4 = String.valueOf(formatter.format(total));
                                            // Kept for the payment request that the pay-labelled
                                            // button sends next.
                                            totalAmount = String.valueOf(formatter.format(total));
                                            String trxResult = "PAJAK BUMI DAN BANGUNAN" + "\n"
                                                    + "TRANSAKSI: " + jnsTrx + "\n"
                                                    + "NOP      : " + noRek + "\n"
                                                    + "TAHUN    : " + kdJns + "\n"
                                                    + "NAMA     : " + nama.trim() + "\n"
                                                    + "LETAK    : " + jalan.trim() + "\n"
                                                    + "KELURAHAN: " + rtrw.trim() + "\n"
                                                    + "KECAMATAN: " + kel.trim() + "\n"
                                                    + "POKOK PAJAK:Rp " + AmountFormatter.pad(nilai1, 15) + "\n"
                                                    + "DENDA      :Rp " + AmountFormatter.pad(nilai2, 15) + "\n"
                                                    + "BIAYA ADMIN:Rp " + AmountFormatter.pad(nilai3, 15) + "\n"
                                                    + "TOTAL BAYAR:Rp " + AmountFormatter.pad(nilai4, 15) + "\n";
                                            // The delivered string is the text, then "~!", then
                                            // field 2, then "~!". deliverResult splits this on '~'
                                            // or '!' so that element 2 is field 2.
                                            deliverResult("" + trxResult + "~!" + rc + "~!");
                                        } else {
                                            String[] processResp = response.split("[;]");
                                            String ketTrx = processResp[1].replace("$", "");

                                            if (ketTrx.equals("9999")) {
                                                deliverResult("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                            }
                                        }
                                    }  else if (response.substring(0, 5).equalsIgnoreCase(labels[61])) {
                                        if (response.length() > 50) {
                                            String[] inq = response.split("[;]");
                                            String slip1 = inq[4];
                                            String slip = inq[1].replace("$", "");
                                            String rc = inq[2].replace("$", "");
                                            String[] inqSlip = slip.split("[#]");
                                            String noRek = inqSlip[0];
                                            String jnsTrx = "PBB " + inqSlip[15];
                                            String kdJns = inqSlip[7];
                                            String lang = inqSlip[0];
                                            String nama = inqSlip[4];
                                            String jalan = inqSlip[5];
                                            String rtrw = inqSlip[5];
                                            String kel = inqSlip[14];
                                            String reff = inqSlip[12];
                                            // String.replace works on the literal two characters
                                            // "[]" here, not on a regex, so the free text can
                                            // carry its own line breaks.
                                            String keterangan = inqSlip[13].replace("[]","\n");
                                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                                            String nilai1 = String.valueOf(formatter.format(Integer.parseInt(inqSlip[8])));
                                            String nilai2 = String.valueOf(formatter.format(Integer.parseInt(inqSlip[9])));
                                            String nilai3 = formatter.format(Integer.valueOf(inqSlip[10]).intValue());
                                            Double total = Double.valueOf(inqSlip[11]) + Double.valueOf(inqSlip[10]);
                                            String nilai4 = String.valueOf(formatter.format(total));
                                            // The receipt starts with the local time and the
                                            // counter code. deliverResult later cuts characters 9
                                            // to 20 from the text's start.
                                            String dtm = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:" + counterCode + "\n";
                                            String trxResult = dtm + "\n"+ "PAJAK BUMI DAN BANGUNAN\n"
                                                    + "TRANSAKSI : " + jnsTrx + "\n"
                                                    + "NOP       : " + noRek + "\n"
                                                    + "TAHUNPAJAK: " + kdJns + "\n"
                                                    + "NAMA      : " + nama.trim() + "\n"
                                                    + "LETAK     : " + jalan.trim() + "\n"
                                                    + "KELURAHAN : " + rtrw.trim() + "\n"
                                                    + "KECAMATAN : " + kel.trim() + "\n"
                                                    + "POKOK PAJAK:Rp " + AmountFormatter.pad(nilai1, 15) + "\n"
                                                    + "DENDA      :Rp " + AmountFormatter.pad(nilai2, 15) + "\n"
                                                    + "BIAYA ADMIN:Rp " + AmountFormatter.pad(nilai3, 15) + "\n"
                                                    + "TOTAL BAYAR:Rp " + AmountFormatter.pad(nilai4, 15) + "\n"
                                                    + "KODE REFF  :" + reff + "\n\n"
                                                    +keterangan + "\n5UK5E5\n";
                                            // A reply field 4 starting with ">CU", in any case,
                                            // tags the receipt as a reprint. A field shorter than
                                            // 3 characters throws, and the catch below stops
                                            // parsing.
                                            if(slip1.substring(0,3).equalsIgnoreCase(">CU")) trxResult = trxResult + "(CETAK ULANG).~!" + rc + "~!";

                                            deliverResult("" + trxResult + "~!" + rc + "~!");
                                        }
                                    }else if ((response.substring(0, 5).equalsIgnoreCase("00000")) || (response.substring(0, 6).equalsIgnoreCase("TYPEOF"))) {
                                        String[] processResp = response.split("[;]");
                                        String ketTrx = processResp[1].replace("%", "");
                                        deliverResult(ketTrx);
                                    } else {
                                        // For any other reply, "9999" found after the first
                                        // character is checked against field 1. Only an exact
                                        // "9999" there produces the insufficient-balance message.
                                        if (response.toUpperCase().indexOf("9999") > 0) {
                                            String[] processResp = response.split("[;]");
                                            String ketTrx = processResp[1].replace("$", "");

                                            if (ketTrx.equals("9999")) {
                                                deliverResult("GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
                                            }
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

        @Override
        public void onError(Exception ex) {

        }

        @Override
        public void onPostExecute(SocketClient connection) {
            super.onPostExecute(connection);
            final PbbFragment activity = activityRef.get();
            if (activity == null) return;
            if (!getActivity().isFinishing()) {
                getActivity().isFinishing();
            }

        }

        /**
         * Runs on the thread that delivered the reply. It stops the progress dialog and splits the
         * string on each single '~' or '!', with trailing empty parts dropped. For example,
         * "SLIP~!123~!" gives ["SLIP", "", "123"]. Button text, the input field, printing, the
         * save dialog and the balance are then updated on the UI thread.
         */
        public void deliverResult(String... params) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                awaitingReply = false;
                final String[] result = params[0].split("[~!]");
                final String resp = result[0];
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messages.add(resp.replace("5UK5E5", ""));
                        adapter.notifyDataSetChanged();
                        String slip = params[0];
                        // The button label comes from markers in the full delivered string.
                        // labels[8] found after position 0 sets labels[9], which is the pay stage.
                        // Otherwise the label returns to labels[11].
                        int isPrintSlip = slip.indexOf(labels[8]);
                        if (isPrintSlip > 0) {
                            Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                            sendButton.setText(labels[9] );

                        } else {
                            Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                            sendButton.setText( labels[11]);
                        }
                        // labels[10] after position 0 marks a finished payment slip. The button
                        // returns to labels[11], the input is cleared, and the slip may be printed
                        // and offered for saving.
                        isPrintSlip = slip.indexOf(labels[10]);
                        if (isPrintSlip > 0) {
                            Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                            sendButton.setText( labels[11]);
                            EditText clear = (EditText) getActivity().findViewById(R.id.messageEditText);
                            clear.setText("");
                            clear.setHint("nomor registrasi");
                            // Auto-printing needs PrinterConfig.autoPrint to equal "ya" and the
                            // reply to carry "~!". Only the display text before the first
                            // separator goes to the printer.
                            if(PrinterConfig.autoPrint.equals("ya")){
                                if(params[0].indexOf("~!") > 0){
                                    slip = result[0];
                                    printReceipt(slip);
                                }
                            }
                            // Throws if the text is shorter than 21 characters. The cut-out part
                            // is passed to showSaveDialog as its second argument.
                            String accNo = result[0].substring(9,21);
                            showSaveDialog(resp,accNo,getActivity().findViewById(R.id.msgListView).getRootView());

                        }

                        int isReply = params[0].indexOf("~!");
                        // Only slip replies carry "~!". Element 2 then holds reply field 2, which
                        // is shown after "Rp." unless it is blank.
                        if (isReply > 0) {
                            slip = result[2];
                            if (slip.trim().length() > 0) {
                                balanceView = (TextView) getActivity().findViewById(R.id.saldo);
                                balanceView.setText("Rp." + slip);
                            }
                            // The balance view's current text is stored under "sld" in the
                            // "kodepp" preferences, which loadPreferences shows on the next start.
                            // commit writes synchronously.
                            SharedPreferences sharedpreferences = getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            TextView saldo = (TextView) getActivity().findViewById(R.id.saldo);
                            editor.remove("sld");
                            editor.putString("sld",saldo.getText().toString());
                            editor.commit();
                        }
                    }
                });
            }catch (Exception e){
              e.printStackTrace();
            }
        }
    }

    /**
     * Builds a confirmation dialog and shows it through runOnUiThread, so callers on any thread
     * can use it. Confirming passes the tax heading plus dt to ReceiptAdapter.saveReceiptImage
     * along with the tmpstr drawable.
     */
    public final void showSaveDialog(final String dt,final String jenis,final View view) {
        AlertDialog.Builder upldDialog = new AlertDialog.Builder(getActivity());
        upldDialog.setTitle("Konfirmasi Struk...");
        upldDialog.setMessage("Simpan Struk to file..?");
        upldDialog.setIcon(R.drawable.konfirm);
        upldDialog.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String path = android.os.Environment.getExternalStorageDirectory().toString()+"/TMMFOLDER/"+jenis+"_"+System.currentTimeMillis()+".jpeg";
                int build = Build.VERSION.SDK_INT;

                if (build <= Build.VERSION_CODES.Q) {
                    // Reached only after a reply, so connection has already been built.
                    if (connection.isStorageAvailable()){
                        path = android.os.Environment.getExternalStorageDirectory().toString()+"/TMMFOLDER/"+jenis+"_"+System.currentTimeMillis()+".jpeg";
                    }else{
                        path = Environment.getDataDirectory().getPath()+"/TMMFOLDER/"+jenis+"_"+System.currentTimeMillis()+".jpeg";
                    }
                }else{
                    path = getActivity().getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/"+jenis+"_"+System.currentTimeMillis()+".jpeg";
                }

                adapter.saveReceiptImage(getActivity(),R.drawable.tmpstr, "STRUK PAJAK BUMI DAN BANGUNAN"+"\n"+"\n"+dt);
            }


        });
        upldDialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                upldDialog.show();
            }
        });
    }

    /**
     * Reads the "kodepp" preferences. Any missing string key falls back to the literal "kodepp"
     * and the printer type to 0. balanceView must already be bound, which onCreateView does before
     * calling this.
     */
    public final void loadPreferences() {
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
        counterCode = sharedpreferences.getString("pp", "kodepp");
        String sal = sharedpreferences.getString("sld", "kodepp");
        adminFee = sharedpreferences.getString("admin", "kodepp");
        printerType = sharedpreferences.getInt("printer", 0);
        balanceView.setText(sal);
        balanceView.setFocusable(false);
        balanceView.setFocusableInTouchMode(false);
    }

    /**
     * Writes the logo bitmap first and then one packet with the heading, the receipt text, a
     * newline and a timestamp line that carries the stored "ppname" value. It then closes the
     * shared printer. A failed logo still lets the text be sent.
     */
    public final void printReceipt(String sl) {

        String pesan = sl;

        try {
            Bitmap img = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ap2);
            if (img != null) {
                byte[] bmpByte = BitmapEncoder.encode(img);
                sendToPrinter(bmpByte);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("kodepp",Context.MODE_PRIVATE);
        String tp = sharedpreferences.getString("ppname","kodepp");

        String dtm = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:" + tp + "\n\n";

        String noPel = "STRUK PEMBAYARAN PAJAK BUMI DAN BANGUNAN" + "\n" + "\n";
        byte[] dataNoPel = ReceiptFormatter.format(noPel, (byte) 0, (byte) 0x31, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

        byte[] dataTrans = ReceiptFormatter.format(pesan, (byte) 0, (byte) 0x30, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        byte[] sl1 = ReceiptFormatter.format("\n", (byte) 0, (byte) 0x31, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        byte[] dataTgl = ReceiptFormatter.format(dtm, (byte) 0, (byte) 0x30, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
        // The four segments are copied back to back at running offsets. For example, lengths 40,
        // 300, 1 and 30 give a 371-byte buffer with offsets 0, 40, 340 and 341.
        int allbyte = dataNoPel.length + dataTrans.length + sl1.length + dataTgl.length;

        byte[] combinedbyte = new byte[allbyte];
        int position = 0;
        System.arraycopy(dataNoPel, 0, combinedbyte, position, dataNoPel.length);
        position = position + dataNoPel.length;
        System.arraycopy(dataTrans, 0, combinedbyte, position, dataTrans.length);
        position = position + dataTrans.length;
        System.arraycopy(sl1, 0, combinedbyte, position, sl1.length);
        position = position + sl1.length;
        System.arraycopy(dataTgl, 0, combinedbyte, position, dataTgl.length);

        sendToPrinter(PacketBuilder.build((byte) 0x44, combinedbyte, 0, combinedbyte.length));

        // Closing happens after every receipt, so the next print depends on PrinterConfig.printer
        // being usable again.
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
     * Write failures are printed and not rethrown, so callers go on as if the data was sent.
     */
    public final void sendToPrinter(byte[] buffer) {
        try {
            PrinterConfig.printer.write(buffer);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }


    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Each tick advances the bar. It also performs the automatic re-click
     * after a timeout and ends the Rev cycle. Any exception, such as a null activity after detach,
     * is ignored.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressDialog.incrementProgressBy(progressStep);
                // Both flags are set only by the timeout path. The re-click runs the send listener
                // again, which starts a new progress thread and moves the label one Rev step on.
                if (awaitingReply) {
                    if (sendPending){
                        progressDialog.setProgress(0);
                        progressDialog.dismiss();
                        Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                        if (!sendButton.getText().equals("Send")) {
                            sendButton.performClick();
                            awaitingReply = false;
                        }
                    }
                }

                Button sendButton = (Button) getActivity().findViewById(R.id.sendMessageButton);
                // Once Rev3 is reached, the label goes back to "Send" and every waiting flag is
                // cleared. reversePending makes the next timeout only tick.
                if (sendButton.getText().equals("Rev3")) {
                    sendButton.setText("Send");
                    awaitingReply = false;
                    sendPending = false;
                    gotResponse = false;
                    reversePending = true;
                }
            }catch (Exception e){

            }
        }
    };

    /**
     * Exceptions are swallowed, so calling this after the fragment is detached does nothing.
     */
    public final void displayToast(String msg){
        try{
            Toast.makeText(getActivity(),msg , Toast.LENGTH_SHORT).show();
        }catch (Exception e){
        }
    }

    public void clearInput(View view) {
        if (!numberInput.getEditableText().toString().equalsIgnoreCase(""))
            numberInput.setText("");
    }

    /**
     * Removes only callbacks and messages whose token is the current connection object. Empty
     * messages sent with sendEmptyMessage carry no token and are left in the queue.
     */
    public void cancelPendingCallbacks() {
        uiHandler.removeCallbacksAndMessages(connection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().isFinishing();
        paymentTask.cancel();
        connecting = false;
        progressHandler.sendEmptyMessage(0);
        uiHandler.sendEmptyMessage(0);
        if (connection!=null){ connection.disconnect();}
        cancelPendingCallbacks();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendMessageButton) {
            clearInput(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdam_badung, container, false);
        view.setClickable(true);
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // Permits all operations, including network and disk access, on the calling thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        numberInput = (EditText) view.findViewById(R.id.messageEditText);
        TextView stx = (TextView) view.findViewById(R.id.stprint);
        stx.setText(PrinterConfig.printerName);
        messages = new ArrayList<>();
        balanceView = (TextView) view.findViewById(R.id.saldo);
        accountView = (TextView) view.findViewById(R.id.idnorek);
        Calendar calendar = Calendar.getInstance();

        int yy = calendar.get(Calendar.YEAR);
        numberInput.setHint("nomor objek pajak");
        labels = getResources().getStringArray(R.array.po);
        loadPreferences();
        uiHandler = new Handler();
        messageList = view.findViewById(R.id.msgListView);
        adapter = new ReceiptAdapter(getActivity(), messages);
        messageList.setAdapter(adapter);
        // Placeholder dialog. startProgress replaces it with a new one on each click.
        progressDialog = new ProgressDialog(getActivity().getBaseContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        Bundle extras = getArguments();
        String norek = extras.getString("norek");
        accountNo = norek.toUpperCase();
        accountView.setText(norek.toUpperCase());
        paymentTask = new PaymentTask(PbbFragment.this);
        paymentTask.execute2();
        final Button sendButton = (Button) view.findViewById(R.id.sendMessageButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a client the click only refreshes the list. Input of any length other
                // than 18 characters just shows a toast, but the Rev label below still advances.
                if (connection != null) {
                    if(numberInput.length()==18){
                        if (sendButton.getText().equals(labels[11])) {
                            // Inquiry request. For example, number 123456789012345678, account
                            // "ABC" and counter "K01" give ":  " + labels[57] +
                            // "-123456789012345678|#ABC#PBB#|1|1|K01@MMBC". Accounts in the fixed
                            // list below get "@" plus the account name instead of "@MMBC".
                            String inputMessage = ":  " +  labels[57] + "-" + numberInput.getText().toString() + "|#" + accountNo +"#PBB#|1|1|" + counterCode +"@MMBC";
                            if(accountNo.equalsIgnoreCase("PEMKAB TABANAN") ||
                                    accountNo.equalsIgnoreCase("PEMKOT DENPASAR") || accountNo.equalsIgnoreCase("PEMKAB KLUNGKUNG")||
                                    accountNo.equalsIgnoreCase("PEMKAB BANGLI") || accountNo.equalsIgnoreCase("PEMKAB BULELENG") ||
                                    accountNo.equalsIgnoreCase("PEMKAB GIANYAR") || accountNo.equalsIgnoreCase("PEMKAB KARIMUN")||
                                    accountNo.equalsIgnoreCase("PEMPROV DKI") ||
                                    accountNo.equalsIgnoreCase("PEMKAB JEMBRANA")){
                                inputMessage = ":  " +  labels[57] + "-" + numberInput.getText().toString() + "|#" + accountNo +"#PBB#|1|1|" + counterCode +"@"+accountNo;
                            }
                            sendPending = false;
                            connection.send(inputMessage);
                            gotResponse = false;
                        }
                        if (sendButton.getText().equals(labels[9])) {
                            // Payment request. It reuses totalAmount from the last inquiry and
                            // raises sendPending, so a timeout re-clicks the button and resends.
                            String inputMessage = ":  " +  labels[58] + "-" + numberInput.getText().toString() + "|#" + accountNo +"#PBB#"+totalAmount+"#|1|PAY|" + counterCode +"@"+ accountNo;
                            sendPending = true;
                            reversePending = false;
                            connection.send(inputMessage);
                            gotResponse = false;
                        }
                        // Starts for every 18-character input, including under a Rev label. In
                        // that case no request goes out here, and the resend for Rev1 and Rev2
                        // happens in the progress thread's timeout path.
                        startProgress(view);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }else{
                        displayToast("Nomor objek pajak Harus 18 Digit!");
                    }
                    // Runs after the sends, so a payment sent under labels[9] leaves the button at
                    // Rev1. Each later click moves Rev1 to Rev2 to Rev3 and then back to
                    // labels[11].
                    if (sendButton.getText().equals(labels[9])) {
                        sendButton.setText( "Rev1");
                    } else if (sendButton.getText().equals("Rev1")) {
                        sendButton.setText( "Rev2");
                    } else if (sendButton.getText().equals("Rev2")) {
                        sendButton.setText( "Rev3");
                    } else if (sendButton.getText().equals("Rev3")) {
                        sendButton.setText( labels[11]);
                    }

                }
                adapter.notifyDataSetChanged();
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shortening the input below 13 characters during the pay or Rev stages resets the
                // label to "Send". The started payment cycle is then left behind.
                if (numberInput.length() < 13) {
                    if (sendButton.getText().equals(labels[9]) || sendButton.getText().equals("Rev1") || sendButton.getText().equals("Rev2") || sendButton.getText().equals("Rev3")) {
                        Button sendButton = (Button) view.findViewById(R.id.sendMessageButton);
                        sendButton.setText("Send");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        return view;
    }

}

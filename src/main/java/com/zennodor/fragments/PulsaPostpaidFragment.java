/*
 * Runs a purchase screen for phone credit, data packages and wallet top-ups: the user picks a
 * number and an entry from a provider-specific list, and a request string is sent over a
 * SocketClient whose replies are parsed, shown and optionally printed. onCreate fills the list
 * from the "status" extra and starts TransactionTask, which opens the connection and routes every
 * reply into onProgressUpdate. Each send also starts addButtonListener, whose thread advances a
 * progress bar until a reply sets cancelled or the bar fills, which closes the socket and
 * reconnects. The connection, cancelled, busy and waiting fields are shared by the UI thread, that
 * progress thread and the reply callback.
 */
package com.zennodor.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;

import contactpicker.ContactsPickerActivity;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lifecycle methods and the contact picker both close the connection before leaving, and onCreate
 * or onResume start a new TransactionTask to reopen it.
 */
public class PulsaPostpaidFragment extends AppCompatActivity {

    /**
     * Loaded from R.array.po; the entries at indexes 14 to 18 build purchase requests and the
     * entry at 17 is matched against the first six characters of a reply.
     */
    public String[] codes;
    /**
     * The current connection task; it is replaced in onResume when cancelled, and after a timeout
     * when it was not cancelled.
     */
    public BackgroundTask loaderTask;
    /**
     * Spinner entries are either plain amounts such as "10.000" or "code|label" pairs such as
     * "10|Quota 50MB-110MB"; confirmTransaction sends only the code part, with dots removed.
     */
    public ArrayList<String> denoms;
    /**
     * Replaced by a fresh dialog on every request, so the progress thread, progressHandler and
     * onProgressUpdate all act on whichever instance is current.
     */
    public ProgressDialog progressDialog = null;
    public ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public String devName = "", printEnabled = "no", printerSetting = "", provider = "";
    /**
     * Read from the "printer" preference in onCreate.
     */
    public int printType = 0;
    public Handler timeoutHandler;
    /**
     * Added to the bar on each 500 ms tick, so a bar with max 100 fills after 50 ticks, about 25
     * seconds with no reply.
     */
    public int progressStep = 2;
    public ImageView logoView;
    /**
     * Set true when a request times out and false as soon as any reply arrives.
     */
    public boolean waiting = false;
    /**
     * Set true by the reply listener and polled by the progress thread to stop early; every send
     * resets it to false first.
     */
    public boolean cancelled = false;
    public String confirmed = "0";
    /**
     * Null until TransactionTask runs; every sender checks it before use, and lifecycle methods
     * disconnect it.
     */
    public SocketClient connection;
    /**
     * doInBackground opens a connection only while this is false; leaving the screen resets it to
     * false.
     */
    public boolean busy;
    /**
     * Backs the on-screen list; it starts with a heading, then price lists and voucher receipts
     * are appended as replies arrive.
     */
    public ArrayList<String> priceList;
    public ReceiptAdapter priceAdapter;
    public ArrayAdapter<String> denomAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pulsa3);

        // permitAll drops every thread-policy check for the main thread, from which the click
        // handlers below call connection.send.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        codes = getResources().getStringArray(R.array.po);
        logoView = findViewById(R.id.imagepulsa);
        final Button btnPurchase = findViewById(R.id.button);
        Button pickContactButton = findViewById(R.id.buttoncontact);
        Button btnCheckPrice = findViewById(R.id.btncekharga);
        Spinner denomSpinner = findViewById(R.id.denomspinner);
        final EditText phoneInput = findViewById(R.id.nohp);

        denoms = new ArrayList<>();
        priceList = new ArrayList<>();
        priceList.add("DAFTAR HARGA :");
        Intent intent = getIntent();
        // "kontakn" carries a number chosen in the contact picker and "status" the provider name;
        // the picker is started with the same "status" extra so the provider survives the round
        // trip.
        String phoneNumber = intent.getStringExtra("kontakn");
        provider = intent.getStringExtra("status");
        // A missing or empty provider falls back to Telkomsel, which also selects the Telkomsel
        // list and logo below.
        if (provider == null || provider.isEmpty() || provider.length() < 1) {
            provider = "Telkomsel";
        }

        if (phoneNumber != null) {
            // Strips dashes and spaces and turns the +62 prefix into 0; for example "+62 812-3456"
            // becomes "0 8123456" after the first two replacements and "08123456" at the end.
            phoneNumber = phoneNumber.trim().replace("-", "").replace("+62", "0").replace(" ", "");
        }
        initPrinterPrefs();

        ListView priceListView = findViewById(R.id.list);
        priceAdapter = new ReceiptAdapter(this, priceList);
        phoneInput.setText(phoneNumber);

        // A failure to attach the adapter is swallowed, leaving the list empty on screen.
        try {
            priceListView.setAdapter(priceAdapter);
        } catch (Exception ignored) {
        }

        // Ten base amounts shared by the phone providers; the wallet, card and store cases clear
        // them and add their own amounts.
        denoms.add("5.000");
        denoms.add("10.000");
        denoms.add("20.000");
        denoms.add("25.000");
        denoms.add("50.000");
        denoms.add("100.000");
        denoms.add("150.000");
        denoms.add("200.000");
        denoms.add("300.000");
        denoms.add("500.000");

        // Picks the logo and appends "code|label" packages per provider. The default label sits
        // mid-switch, but Java matches cases by value regardless of order, and its break keeps it
        // from falling into the Shopee case, so an unknown name keeps the base amounts with the
        // Telkomsel logo.
        switch (provider) {
            case "Telkomsel":
                logoView.setImageResource(R.drawable.as);
                denoms.add("52|Quota 20MB-40MB");
                denoms.add("10|Quota 50MB-110MB");
                denoms.add("20|Quota 200MB-420MB");
                denoms.add("25|Quota 360MB-700MB");
                denoms.add("50|Quota 800MB-1.1GB");
                denoms.add("100|Quota 2.5GB-3.5GB");
                denoms.add("101|DATA ZONING QUOTA A-G 30.000(DIAL*363*46#)");
                denoms.add("102|DATA ZONING QUOTA A-G 50.000(DIAL*363*46#) ");
                denoms.add("103|DATA ZONING QUOTA A-G 75.000(DIAL*363*46#)");
                denoms.add("104|DATA ZONING QUOTA A-G 100.000(DIAL*363*46#)");
                denoms.add("105|DATA ZONING QUOTA A-G 150.000(DIAL*363*46#)");
                denoms.add("106|DATA ZONING QUOTA A-G 200.000(DIAL*363*46#)");
                denoms.add("107|DATA BULK 3GB + 1GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("108|DATA BULK 4.5GB + 2GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("109|DATA BULK 8GB + 2GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("110|DATA BULK 12GB + 2GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("111|DATA BULK 25GB + 2GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("112|DATA BULK 50GB + 2GB OMG/30 HARI(ZONA 1-8)");
                denoms.add("113|MAX-STREAM 20.000(4GB)/30HARI");
                denoms.add("11|Telp 80 Menit ZONA 1,20Mnt opr lain,1 Hari");
                denoms.add("12|Telp (170 Menit ZONA 1,30Mnt opr lain,3 Hari");
                denoms.add("13|Telp 350 Menit ZONA 1,50Mnt opr lain,7 Hari");
                denoms.add("14|Telp 350 Menit ZONA 1+200 sms,50Mnt opr lain,7 Hari");
                denoms.add("15|Telp 1000 Menit ZONA 1,100Mnt opr lain,30 Hari");
                denoms.add("16|Telp 2250 Menit ZONA 1,250Mnt opr lain,30 Hari");
                break;
            case "XL":
                logoView.setImageResource(R.drawable.xl);
                denoms.add("30|HotRoad 800MB,30 Hari");
                denoms.add("15|HotRoad 1.5GB,30 Hari");
                denoms.add("32|HotRoad 3 GB,30 Hari");
                denoms.add("62|HotRoad 6 GB,30 Hari");
                denoms.add("130|HotRoad 8 GB,30 Hari");
                denoms.add("214|XL DATA XTRA COMBO 10GB");
                denoms.add("215|XL DATA XTRA COMBO 20GB");
                denoms.add("216|XL DATA XTRA COMBO 30GB");
                denoms.add("217|XL DATA XTRA COMBO 40GB");
                denoms.add("218|XL DATA XTRA COMBO 70GB");
                break;
            case "Three":
                logoView.setImageResource(R.drawable.three);
                denoms.add("1.000");
                denoms.add("2.000");
                denoms.add("3.000");
                denoms.add("4.000");
                denoms.add("12|Quota 1 GB");
                denoms.add("22|Quota 2 GB");
                denoms.add("32|Quota 3 GB");
                denoms.add("52|Quota 5 GB");
                denoms.add("10|Quota 10 GB");
                denoms.add("401|THREE DATA AON 1GB + 1GB  ");
                denoms.add("402|THREE DATA AON 2GB + 3GB  ");
                denoms.add("403|THREE DATA AON 3GB + 6GB  ");
                denoms.add("404|THREE DATA AON 4GB + 4GB  ");
                break;
            case "Axis":
                logoView.setImageResource(R.drawable.axis);
                denoms.add("201|AXIS DATA 1GB/30 HARI");
                denoms.add("202|AXIS DATA 2GB/30 HARI");
                denoms.add("203|AXIS DATA 3GB/30 HARI");
                denoms.add("204|AXIS DATA 4GB/30 HARI");
                denoms.add("205|AXIS DATA 8GB/30 HARI ");
                denoms.add("206|AXIS DATA 10GB/30 HARI ");
                denoms.add("207|AXIS DATA 12GB/30 HARI ");
                denoms.add("208|AXIS DATA 16GB/30 HARI ");
                denoms.add("209|AXIS DATA OWSEM 16GB+UNLIMITED GAMES");
                denoms.add("210|AXIS DATA OWSEM 24GB+UNLIMITED GAMES");
                denoms.add("211|AXIS DATA OWSEM 32GB+UNLIMITED GAMES");
                denoms.add("212|AXIS DATA OWSEM 48GB+UNLIMITED GAMES");
                denoms.add("213|AXIS DATA OWSEM 80GB+UNLIMITED GAMES");
                break;
            case "Indosat":
                logoView.setImageResource(R.drawable.mthree);
                denoms.add("4|Kuota utama 2GB,Lokal 1GB,Malam (01-06)1GB,30Hr");
                denoms.add("8|Kuota utama 4GB,Lokal 2GB,Malam (01-06)2GB,30Hr");
                denoms.add("14|Kuota utama 7.5GB,Lokal 3.5GB,Malam(01-06)3GB,30Hr");
                denoms.add("20|Kuota utama 11GB,Lokal 5GB,Malam (01-06)4GB,30Hr");
                denoms.add("5002|5000 SMS");
                denoms.add("25001|25000 SMS");
                break;
            case "Smartfren":
                logoView.setImageResource(R.drawable.smart);
                denoms.add("501|SMARTFREN SUPER 4G UNLIMITED 7 HARI ");
                denoms.add("502|SMARTFREN SUPER 4G UNLIMITED 14 HARI ");
                denoms.add("503|SMARTFREN SUPER 4G LITE  28 HARI ");
                denoms.add("504|SMARTFREN SUPER 4G UNLIMITED 28 HARI ");
                break;
            case "TopUp GoPay Customer":
                logoView.setImageResource(R.drawable.gopay);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("150.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "TopUp GRAB":
                logoView.setImageResource(R.drawable.grab);
                denoms.clear();
                denoms.add("10.000");
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("30.000");
                denoms.add("40.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("200.000");
                break;
            case "TopUp OVO":
                logoView.setImageResource(R.drawable.ovo);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "TopUp Emoney Mandiri":
                logoView.setImageResource(R.drawable.mandiri);
                denoms.clear();
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("100.000");
                denoms.add("200.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "TopUp BNI TAPCASH":
                logoView.setImageResource(R.drawable.bni);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("50.000");
                denoms.add("100.000");
                denoms.add("250.000");
                denoms.add("500.000");
                break;
            case "TopUp BRIZZI":
                logoView.setImageResource(R.drawable.brizzi);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("50.000");
                denoms.add("100.000");
                denoms.add("150.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("500.000");
                break;
            case "TopUp GoPay Driver":
                logoView.setImageResource(R.drawable.gopay);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("150.000");
                denoms.add("200.000");
                denoms.add("200.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "TopUp DANA":
                logoView.setImageResource(R.drawable.dana);
                denoms.clear();
                denoms.add("10.000");
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "GooglePlay":
                logoView.setImageResource(R.drawable.gplay);
                denoms.clear();
                denoms.add("20.000");
                denoms.add("50.000");
                denoms.add("100.000");
                denoms.add("150.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            default:
                logoView.setImageResource(R.drawable.as);
                break;
            case "Shopee":
                logoView.setImageResource(R.drawable.shoopee);
                denoms.clear();
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("100.000");
                denoms.add("150.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
            case "TopUp LINKAJA":
                logoView.setImageResource(R.drawable.linkaja);
                denoms.clear();
                denoms.add("10.000");
                denoms.add("20.000");
                denoms.add("25.000");
                denoms.add("50.000");
                denoms.add("75.000");
                denoms.add("100.000");
                denoms.add("200.000");
                denoms.add("250.000");
                denoms.add("300.000");
                denoms.add("500.000");
                break;
        }

        // The adapter wraps the denoms list itself, so the spinner shows exactly the entries built
        // above, in that order.
        denomAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, denoms);
        denomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        denomSpinner.setAdapter(denomAdapter);

        // "pp" is the agent PIN appended to every request and "terminal" goes into purchase
        // requests; both fall back to "kodepp" when never stored.
        SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
        final String agentPin = prefs.getString("pp", "kodepp");
        final String terminalId = prefs.getString("terminal", "kodepp");
        printType = prefs.getInt("printer", 0);

        // Placeholder dialog; addButtonListener builds and shows a new one for every request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        // Opens the socket connection in the background; until it completes, connection stays null
        // and the buttons send nothing.
        loaderTask = new TransactionTask(this);
        loaderTask.execute2();

        timeoutHandler = new Handler();

        btnCheckPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Price-check request for the current provider; replies starting with "71002" are
                // parsed into the price list in onProgressUpdate.
                String cmd = ":  70002-" + provider + "||1|1|" + agentPin;
                // With no connection the click does nothing, and no progress dialog appears.
                if (connection != null) {
                    connection.send(cmd);
                    cancelled = false;
                    // Starts the progress dialog and its timeout thread; cancelled is cleared just
                    // before this so an earlier reply does not stop the new bar at once.
                    addButtonListener(view);
                }
            }
        });
        btnPurchase.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the click listener still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnPurchase.setBackgroundResource(R.drawable.landing_btn_login_border);
                    btnPurchase.setTextColor(Color.rgb(38, 25, 107));

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnPurchase.setBackgroundColor(Color.rgb(38, 25, 107));
                    btnPurchase.setTextColor(Color.rgb(255, 255, 255));
                }
                return false;
            }
        });
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least two characters; the spinner's selected entry is passed unchanged,
                // for example "10|Quota 50MB-110MB", and split later.
                if (phoneInput.getText().toString().length() > 1) {
                    confirmTransaction(phoneInput.getText().toString().trim(), denomSpinner.getSelectedItem().toString(), view, terminalId, agentPin, provider);
                } else {
                    showResponse("Nomor Hp tidak boleh kosong!.");
                }
            }
        });
        pickContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchContactPicker();
            }
        });
    }

    /**
     * Used by TransactionTask to start the reader on the connection it has just stored.
     */
    private SocketClient getConnection() {
        return connection;
    }

    /**
     * Stores the connection and returns it.
     */
    private SocketClient setConnection(SocketClient value) {
        connection = value;
        return value;
    }

    /**
     * Uses the application context and must run on the UI thread; showToastOnUiThread wraps it for
     * other threads.
     */
    private void showToast(String msg) {
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without READ_CONTACTS it only asks for it with request code 0, on Android M and newer, and
     * the user must press again after granting; below M nothing happens. With the permission it
     * closes the connection and opens the picker.
     */
    public final void launchContactPicker() {
        boolean permissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(PulsaPostpaidFragment.this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
        } else {
            isFinishing();
            // Before leaving for the picker, this stops the task, sends "1" and closes the socket.
            // When the picker returns with a number, onCreate builds a new connection; when it is
            // left with back, onResume does.
            loaderTask.cancel();
            busy = false;
            progressHandler.sendEmptyMessage(0);
            timeoutHandler.sendEmptyMessage(0);
            if (connection != null) {
                connection.send("1");
                connection.disconnect();
            }
            cancelPendingCallbacks();
            // "caller" names this class and "status" the provider, which the picker can hand back
            // in the intent that onCreate reads.
            Intent i = new Intent(PulsaPostpaidFragment.this, ContactsPickerActivity.class);
            i.putExtra("caller", getClass().getName()).putExtra("status", provider);
            startActivity(i);
        }
    }

    /**
     * Created in a field initializer, so it runs on the thread that builds the activity; each
     * message adds progressStep to the current dialog, and a failing update is ignored.
     */
    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressDialog.incrementProgressBy(progressStep);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Shows a horizontal dialog and runs a thread that ticks it every 500 ms until it fills or a
     * reply arrives. With progressStep 2 it fills after 50 ticks. A reply sets cancelled, so the
     * loop resets the bar to 0 and breaks, and the timeout check below then fails, leaving the
     * socket open.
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
        progressDialog.setCanceledOnTouchOutside(false);

        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The loop reads progressDialog on each pass, so a dialog created by a later
                    // request replaces the one this thread watches.
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                        // Checked only after each sleep, so stopping can lag a reply by up to 500
                        // ms.
                        if (cancelled) {

                            Thread.interrupted();
                            Thread.currentThread().isInterrupted();
                            progressDialog.setProgress(0);
                            break;
                        }
                    }
                    Thread.interrupted();
                    Thread.currentThread().isInterrupted();
                    progressHandler.sendEmptyMessage(0);
                    timeoutHandler.sendEmptyMessage(0);
                    // The timeout path is reached only when the bar actually filled. It closes the
                    // dialog and the socket, and waiting records that no reply came; unless the
                    // screen has been left, a new task then connects again for the next request.
                    // It dereferences connection without a null check, so it relies on connection
                    // already being set when a request was sent.
                    if (progressDialog.getProgress() >= 99) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        waiting = true;
                        connection.disconnect();
                        if (!loaderTask.isCancelled()) {
                            loaderTask = new TransactionTask(PulsaPostpaidFragment.this);
                            loaderTask.execute2();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e("Error thread", e.getMessage());
                }
            }
        });
        background.start();
    }

    /**
     * Shows the number and the raw spinner entry, and on "Beli" builds and sends the purchase
     * request. "Batal" only closes the dialog and sends nothing.
     */
    public final void confirmTransaction(final String recipient, final String denomCode, final View evt, final String terminalId,
                                    final String agentPin, final String providerName) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Konfirmasi Transaksi...");
        dialogBuilder.setMessage("Nomor HP: " + recipient + "\nNominal   : " + denomCode);
        dialogBuilder.setIcon(R.drawable.konfirm);

        dialogBuilder.setPositiveButton("Beli", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String cmdPrefix;
                String code;
                confirmed = "ya";

                // The day-and-month string feeds the check field below; SimpleDateFormat uses the
                // device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMM");
                String dateStr = sdf.format(new Date());

                // Keeps the text before the first '|' only when the pipe is past position 0:
                // "10|Quota 50MB-110MB" gives "10", while a plain "10.000" stays whole and becomes
                // "10000" once the dots are removed.
                if (denomCode.indexOf("|") > 0) {
                    String[] parts = denomCode.split("[|]");
                    code = parts[0];
                } else {
                    code = denomCode;
                }

                // Check field is "0", the digit count of ddMM*2+5, then that value. For "0503",
                // 503*2+5 is 1011, which gives "041011"; for "0101", 101*2+5 is 207, which gives
                // "03207".
                String validation = "0" + String.valueOf(Integer.valueOf(dateStr) * 2 + 5).length() + "" + String.valueOf(Integer.valueOf(dateStr) * 2 + 5);

                // Recipient twice, product code twice (the second with ";1"), the check field and
                // the terminal id, joined by codes[18] and closed by codes[16].
                cmdPrefix = recipient.trim() + codes[18] + recipient.trim() + codes[18] + code.replace(".", "") + codes[18] +
                        code.replace(".", "") + ";1" + codes[18] + validation + codes[18] + terminalId + codes[16];
                // Adds the ":  " and codes[15] prefix, then "|1|", the agent PIN, "@" and
                // codes[14]; the suffixes below are appended after this.
                cmdPrefix = ":  " + codes[15] + cmdPrefix + "|1|" + agentPin + "@" + codes[14];

                // Names compare case-insensitively and are all different, so at most one suffix is
                // added; the phone providers get none.
                if (providerName.equalsIgnoreCase("TopUp GoPay Customer")) {
                    cmdPrefix += "@GOPAY";
                }
                if (providerName.equalsIgnoreCase("TopUp GoPay Driver")) {
                    cmdPrefix += "@GOPAYDR";
                }
                if (providerName.equalsIgnoreCase("TopUp Emoney Mandiri")) {
                    cmdPrefix += "@ETOLLM";
                }
                if (providerName.equalsIgnoreCase("TopUp BNI TAPCASH")) {
                    cmdPrefix += "@ETOLLB";
                }
                if (providerName.equalsIgnoreCase("TopUp BRIZZI")) {
                    cmdPrefix += "@BRIZZI@1";
                }
                if (providerName.equalsIgnoreCase("TopUp GRAB")) {
                    cmdPrefix += "@GRAB";
                }
                if (providerName.equalsIgnoreCase("BOLT")) {
                    cmdPrefix += "@BOLT";
                }
                if (providerName.equalsIgnoreCase("TopUp OVO")) {
                    cmdPrefix += "@OVO@1";
                }
                if (providerName.equalsIgnoreCase("TopUp DANA")) {
                    cmdPrefix += "@DANA@1";
                }
                if (providerName.equalsIgnoreCase("TopUp LINKAJA")) {
                    cmdPrefix += "@LINKAJA@1";
                }
                if (providerName.equalsIgnoreCase("Shopee")) {
                    cmdPrefix += "@SHOPEE@1";
                }
                if (providerName.equalsIgnoreCase("GooglePlay")) {
                    cmdPrefix += "@GooglePlay@1";
                }
                // With no connection the request is dropped without any message and no progress
                // dialog is shown.
                if (connection != null) {
                    connection.send(cmdPrefix);
                    cancelled = false;
                    addButtonListener(evt);
                }
            }
        });
        dialogBuilder.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        // Shown through runOnUiThread, so this method can also be called from a non-UI thread.
        runOnUiThread(() -> dialogBuilder.show());
    }

    public final void initPrinterPrefs() {
        getSharedPreferences("kodepp", MODE_PRIVATE);
    }

    /**
     * Prints the logo, then a heading, the given text and a footer with time and counter name, and
     * closes the printer. It expects PrinterConfig.printer to be open already. A missing logo is
     * only logged, and the text still prints.
     */
    public final void printReceiptData(String text) {
        try {
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
            if (logoBitmap != null) {
                sendToPrinter(BitmapEncoder.encode(logoBitmap));
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
        SharedPreferences prefs = getSharedPreferences("kodepp", MODE_PRIVATE);
        // The "ppname" preference fills the counter name after "loket:" in the footer, with a
        // "dd-MM-yy / HH:mm" timestamp before it.
        String pp = prefs.getString("ppname", "kodepp");
        String timestamp = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm");

        String footer = timestamp + " loket:" + pp + "\n\n";
        // The heading differs from the body and footer only in its third argument, 49 instead of
        // 48; all three use printerSetting.
        byte[] header = ReceiptFormatter.format("STRUK PEMBELIAN TRANSAKSI\n\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0, printerSetting);
        byte[] body = ReceiptFormatter.format(text, (byte) 0, (byte) 48, (byte) 26, (byte) 0, printerSetting);
        byte[] footerData = ReceiptFormatter.format(footer, (byte) 0, (byte) 48, (byte) 26, (byte) 0, printerSetting);

        //Buffer the printable content
        int totalLength = header.length + body.length + footerData.length;
        // The three parts are copied back to back, so offset ends equal to totalLength and the
        // whole buffer is wrapped in one packet.
        byte[] payload = new byte[totalLength];
        int offset = 0;
        System.arraycopy(header, 0, payload, 0, header.length);
        offset += header.length;
        System.arraycopy(body, 0, payload, offset, body.length);
        offset += body.length;
        System.arraycopy(footerData, 0, payload, offset, footerData.length);
        offset += footerData.length;

        sendToPrinter(PacketBuilder.build((byte) 68, payload, 0, offset));
        disconnectPrinter();
    }

    /**
     * Any failure, including a printer that was never set, is printed and ignored.
     */
    public final void disconnectPrinter() {
        try {
            PrinterConfig.printer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only PrinterException is caught here, so other runtime failures reach the caller; only the
     * logo write in printReceiptData sits inside a try block.
     */
    public final void sendToPrinter(byte[] data) {
        try {
            PrinterConfig.printer.write(data);
        } catch (PrinterException e) {
            e.printStackTrace();
        }
    }

    public final void showToastOnUiThread(final String message) {
        runOnUiThread(() -> showToast(message));
    }

    /**
     * The builder is created on the calling thread, and only show() is posted to the UI thread; OK
     * just closes the dialog.
     */
    public final void showResponse(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("RESPON TRANSAKSI");
        alertDialog.setIcon(R.drawable.rc1);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("OK", null);
        runOnUiThread(alertDialog::show);
    }

    /**
     * Removes only messages whose token equals the current connection; when connection is null,
     * Android's Handler removes every pending callback and message.
     */
    public void cancelPendingCallbacks() {
        timeoutHandler.removeCallbacksAndMessages(connection);
    }

    /**
     * Clears the picked number so a later start does not refill it, sends "1" before closing the
     * socket, as the contact picker path does, and cancels the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isFinishing();
        busy = false;
        progressHandler.sendEmptyMessage(0);
        timeoutHandler.sendEmptyMessage(0);
        getIntent().removeExtra("kontakn");
        if (connection != null) {
            connection.send("1");
            connection.disconnect();
        }
        cancelPendingCallbacks();
        if (loaderTask != null) {
            loaderTask.cancel();
        }
    }

    /**
     * Restarts the connection only when the task was cancelled, for example after returning from
     * the contact picker with back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loaderTask.isCancelled()) {
            loaderTask = new TransactionTask(this);
            loaderTask.execute2();
        }
    }

    /**
     * Unlike the back and picker paths, the socket is closed without first sending "1".
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFinishing();
        loaderTask.cancel();
        busy = false;
        progressHandler.sendEmptyMessage(0);
        timeoutHandler.sendEmptyMessage(0);
        if (connection != null) {
            connection.disconnect();
        }
        cancelPendingCallbacks();
        if (loaderTask != null) {
            loaderTask.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(i, permissions, grantResults);
        // Only request code 0 from launchContactPicker is handled, and only when a result is
        // present.
        if (i == 0 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * Inner class, so it reads and writes the activity's fields directly; the weak reference is
     * consulted only in onPostExecute.
     */
    public class TransactionTask extends BackgroundTask<String, String, SocketClient> {

        public WeakReference<PulsaPostpaidFragment> fragmentRef;
        public PulsaPostpaidFragment ctx = null;

        public TransactionTask(PulsaPostpaidFragment parent) {
            fragmentRef = new WeakReference<PulsaPostpaidFragment>(parent);
        }

        /**
         * Creates a SocketClient and starts its reader, unless the task is cancelled or busy is
         * set; the return value is always null, and the connection reaches the activity through
         * setConnection.
         */
        @Override
        public SocketClient doInBackground(String param) {
            if (!isCancelled() && !busy) {
                setConnection(new SocketClient(PulsaPostpaidFragment.this, new SocketClient.ResponseListener() {
                    @Override
                    public void onResponse(String message) {
                        // Setting cancelled first stops the progress thread's loop, so a reply
                        // never leads into the timeout disconnect.
                        PulsaPostpaidFragment.this.cancelled = true;
                        onProgressUpdate(message);
                    }
                }));
                getConnection().startReader();
            }
            return null;
        }

        @Override
        public void onPostExecute(SocketClient result) {
            super.onPostExecute(result);
            // Returns either way and does nothing more, so finishing the task has no visible
            // effect.
            if (fragmentRef.get() == null || isFinishing()) return;
        }

        /**
         * Errors from the task are ignored, so a failed connection leaves connection unchanged and
         * the buttons keep whatever state they had.
         */
        @Override
        public void onError(Exception ex) {
        }

        /**
         * Called straight from the reply listener rather than through the task's publishing, so it
         * runs on the listener's thread. The dialog is dismissed directly, while views and
         * adapters are changed only through runOnUiThread.
         */
        public void onProgressUpdate(String... parts) {
            try {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                waiting = false;

                String response = parts[0];

                // Replies over 50 characters are sorted by prefix: codes[17] means a purchase
                // receipt, "71002" a price list, "71020" a voucher, and "000001;Layanan" is
                // ignored before the wider "00000" error test. Shorter replies with at least 20
                // characters only show as a toast.
                if (response.length() > 50) {

                    // The codes[17] test runs first and compares six characters; the order of the
                    // later tests matters because "000001;Layanan" also begins with "00000".
                    if (response.substring(0, 6).equalsIgnoreCase(codes[17])) {
                        String[] dataParts = response.split("[#]");
                        // The reply is split on '#'. Field 0 minus its first 7 characters
                        // names the transaction, field 2 is the nominal, and field 3 is
                        // appended as is. It is read here, before the UI step, so a reply with
                        // fewer than four fields throws into the catch below, which swallows it.
                        String printData = "TRANSAKSI : " + dataParts[0].substring(7) + "\nNOMINAL   : " + dataParts[2] + "\n" + dataParts[3] + "\n5UK5ES.";
                        runOnUiThread(() -> {
                            EditText input = findViewById(R.id.nohp);
                            input.setText("");
                            showResponse(printData);

                            if (PrinterConfig.autoPrint.equals("ya")) {
                                printReceiptData(printData);
                            }
                        });
                    } else if (response.substring(0, 5).equalsIgnoreCase("71002")) {
                        String product = "";
                        // len counts the pipes in the reply. For "710022;|a;x;1000|b;y;2000|"
                        // there are 3 pipes. After the header is removed, "a;x;1000|b;y;2000|"
                        // splits into 2 items, and the loop runs j < 2. Each item needs at
                        // least three ';' fields, because field 0 is the name and field 2 is
                        // the price. They are read here, before the UI step, so a reply that
                        // breaks this throws into the catch below.
                        int len = parts[0].length();
                        len -= parts[0].replace("|", "").length();

                        String cleaned = response.replace("710022;|", "");
                        String[] items = cleaned.split("[|]");

                        for (int j = 0; j < len - 1; j++) {
                            String[] record = items[j].split("[;]");
                            product += record[0] + "-Harga: " + record[2] + "\n";
                        }
                        String prices = product;
                        runOnUiThread(() -> {
                            priceList.add(prices);
                            priceAdapter.notifyDataSetChanged();
                        });

                    } else if (response.substring(0, 5).equalsIgnoreCase("71020")) {
                        // Voucher replies are pipe-separated. Field 1 is the price, and fields
                        // 4, 5 and 6 are the reference, the voucher code and the serial. "CU"
                        // found anywhere after position 0 marks the receipt as a reprint. They are
                        // read here, before the UI step, so a shorter reply throws into the catch
                        // below.
                        String[] voucherParts = response.split("[|]");
                        // indexOf > 0 ignores a "CU" at position 0; any later occurrence turns the
                        // status line into "CETAK ULANG".
                        String status = response.indexOf("CU") > 0 ? "CETAK ULANG" : "5UK5ES.";
                        String printData = "TRANSAKSI : KODE VOUCHER GOOGLE PLAY\n" + voucherParts[0].replace("710202;", "")
                                + "\nNOMOR REF : " + voucherParts[4] + "\nKD VOUCHER: " + voucherParts[5] + "\nSN        : " + voucherParts[6]
                                + "\nHARGA     : " + voucherParts[1] + "\nTANGGAL    : " + DateFormat.getDateTimeInstance().format(new Date())
                                + "\nPERSYARATAN: G.CO/PLAYERMSID\nPENUKARAN  : G.CO/REDEEMPLAYID\n" + status;
                        runOnUiThread(() -> {
                            EditText input = findViewById(R.id.nohp);
                            input.setText("");
                            showResponse(printData);

                            if (PrinterConfig.autoPrint.equals("ya")) {
                                printReceiptData(printData);
                            }

                            // Besides the dialog and optional print, the voucher receipt is kept
                            // in the on-screen list.
                            priceList.add(printData);
                            priceAdapter.notifyDataSetChanged();
                        });

                    } else if (response.substring(0, 14).equalsIgnoreCase("000001;Layanan")) {

                    } else if (response.substring(0, 5).equalsIgnoreCase("00000")) {
                        // Shows the text after the first ';' with every '%' removed; for
                        // "000005;Saldo kurang%;..." both the toast and the dialog read "Saldo
                        // kurang".
                        String[] responseParts = response.split("[;]");
                        String errorMessage = responseParts[1].replace("%", "");
                        showToastOnUiThread(errorMessage);
                        showResponse(errorMessage);
                    }
                } else {
                    // Replies shorter than 20 characters are dropped without any message.
                    if (response.length() >= 20) {
                        String[] messageParts = response.split("[;]");
                        String toastMsg = response;
                        showToastOnUiThread(toastMsg);
                    }
                }
            } catch (Exception e) {

                // Any parse failure is only printed; the progress dialog was already dismissed at
                // the top, so the user sees no reply at all.
                System.out.println(e);
            }
        }

    }
}

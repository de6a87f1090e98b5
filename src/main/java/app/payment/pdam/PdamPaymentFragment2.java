package app.payment.pdam;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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

import app.client.ReceiptAdapter;
import app.client.SocketClient;
import app.core.util.AmountFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import contactpicker.ContactsPickerActivity;

public class PdamPaymentFragment2 extends Fragment implements View.OnClickListener {
  /**
   * Shows the balance: loadPreferences fills it from saved preferences, and sendResult replaces it
   * with "Rp." plus the amount from a reply.
   */
  public TextView balanceView;
  public EditText districtInput;
  /**
   * Loaded from the pm string array and read purely by position: request codes and suffixes, the
   * separator at 56, the two button labels at 57 and 58, and extra codes at 54, 55, 59, 60 and 65
   * to 67. The array must keep this order and hold at least 68 entries.
   */
  public String[] pdamValues;
  public ImageView logoView;
  /**
   * Replaced with a new dialog on every startLoading call; progressHandler, sendResult and the
   * progress thread all act on whichever dialog this field holds at that moment.
   */
  public ProgressDialog progressDialog = null;
  /**
   * Set only after a pay, Adv1 or Adv2 request is built; progressHandler needs it before it
   * presses send again, and every reply clears it.
   */
  public boolean readyToSend = false;
  public boolean paymentStarted = false;
  /**
   * Cleared after each send and set by every reply; the progress thread leaves its loop early when
   * it sees true, so a reply stops the bar.
   */
  public boolean cancelRequested = false;
  public boolean resultShown = false;
  /**
   * Number of the customer on the latest receipt that carries the marker line or answers a
   * payment; showSaveDialog uses it as the file name prefix.
   */
  public String lastCustomerId = "";
  public BackgroundTask taskRunner;
  public SocketClient paymentClient;
  /**
   * Set true only by the progress thread once the bar fills without being stopped; sendResult and
   * every reply set it back to false.
   */
  public boolean responseReceived = false;
  /**
   * Never set true in this class; doInBackground opens the connection only while it is false.
   */
  public boolean requestPending;
  /**
   * Created in onCreateView without a callback; cancelHandlerMessages clears its queue.
   */
  public Handler workerHandler;
  public EditText messageInput;
  /**
   * Percent added per tick; with the 500 ms sleep in startLoading and a maximum of 100, the bar
   * fills after 50 ticks, about 25 seconds.
   */
  public int progressStep = 2;
  public ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();
  /**
   * Inquiry receipts keyed by the text in the number field when the reply arrived; the payment
   * parsers remove the first entry with the same key and reuse its text.
   */
  public ArrayList<AmountFormatter> receipts = new ArrayList<>();
  public int printerType = 0;
  public String adminCode = "2000";
  /**
   * Read from preferences key pp; every request line places it right after pdamValues[56].
   */
  public String ppCode = "";
  /**
   * Upper-cased region from the suggestion list. The send handler refuses to build a request while
   * it is shorter than four characters, and its final character selects the "." and "*" request
   * forms.
   */
  public String regionName = "";
  public int counter = 0;
  /**
   * Static, yet replaced with a new helper each time onCreateView runs.
   */
  public static RecordDbHelper recordDatabase;
  public CheckBox saveCheckBox;
  public ArrayAdapter<String> suggestionAdapter;
  public ListView suggestionList;
  public ArrayList<String> messageLog;
  public ListView messageList;
  public ReceiptAdapter messageAdapter;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the fragment; the progress thread sends it one message per tick.
   */
  public Handler progressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      progressDialog.incrementProgressBy(progressStep);
      // Each tick advances the bar by progressStep. When a reply has arrived and the next step is
      // armed, the dialog is closed and the send button is clicked programmatically to send that
      // step, while the screen's view is still there. Both flags are cleared afterwards, so the
      // click happens once per armed step.
      if (PdamPaymentFragment2.this.responseReceived && PdamPaymentFragment2.this.readyToSend && PdamPaymentFragment2.this.getView() != null) {
        progressDialog.setProgress(0);
        progressDialog.dismiss();
        ((Button) PdamPaymentFragment2.this.getActivity().findViewById(R.id.sendMessageButton)).performClick();
        PdamPaymentFragment2.this.responseReceived = false;
        PdamPaymentFragment2.this.readyToSend = false;
      }
    }
  };

  /**
   * Inflates the layout and wires every listener, then starts PaymentTask, so a connection is
   * opened each time the view is created.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
    View rootView = inflater.inflate(R.layout.fragment_pdam_badung2, parent, false);
    rootView.setClickable(true);
    // Permits every operation on the calling thread, which includes the network writes the send
    // button makes directly from its click handler.
    if (Build.VERSION.SDK_INT>9){StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();StrictMode.setThreadPolicy(policy);}
    TextView titleText = (TextView) rootView.findViewById(R.id.stprint);titleText.setText(PrinterConfig.printerName);

    // Each view creation opens the record database file anew and stores the helper in the static
    // field.
    recordDatabase = new RecordDbHelper(getActivity(), "RECORDDB.sqlite", null, 1);
    saveCheckBox = (CheckBox) rootView.findViewById(R.id.check1);
    // A client kept from an earlier view of this fragment is closed before PaymentTask replaces
    // it.
    if (paymentClient != null) {
      paymentClient.disconnect();
    }

    String[] pdamNames = getResources().getStringArray(R.array.pdam_arrays);

    districtInput = (EditText) rootView.findViewById(R.id.txtdapil);
    suggestionList = (ListView) rootView.findViewById(R.id.listViewid);

    // Entries may have the form "shown|region"; the item listener below splits them.
    suggestionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, pdamNames);
    suggestionList.setAdapter(suggestionAdapter);
    suggestionList.setVisibility(View.GONE);

    messageInput = (EditText) rootView.findViewById(R.id.messageEditText);

    // Throws if the fragment was created without arguments; idpel from them prefills the customer
    // number.
    Bundle args = getArguments();
    String customerId = args.getString("idpel");
    messageInput.setText(customerId);

    messageLog = new ArrayList<>();
    balanceView = (TextView) rootView.findViewById(R.id.saldox);
    messageInput.setHint("nomor sambungan");
    logoView = (ImageView) rootView.findViewById(R.id.icpdam);

    pdamValues = getResources().getStringArray(R.array.pm);
    // Must run after balanceView is looked up, since it writes the saved balance into that view.
    loadPreferences();
    workerHandler = new Handler();

    messageList = (ListView) rootView.findViewById(R.id.msgListView);
    messageAdapter = new ReceiptAdapter(getActivity(), messageLog);
    messageList.setAdapter(messageAdapter);
    // Placeholder so progressHandler has a dialog before the first send; startLoading replaces it.
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setProgress(0);
    progressDialog.setMax(100);
    // paymentClient stays null until doInBackground creates it, and the send handler sends nothing
    // while it is null.
    taskRunner = new PaymentTask(PdamPaymentFragment2.this);
    taskRunner.execute2();

    ImageView contactPickerButton = (ImageView) rootView.findViewById(R.id.imgkontak);
    contactPickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          // Opens the contact picker and then tears this screen down: the task is cancelled, the
          // connection is sent "1" and closed, queued handler messages are dropped and the host
          // activity finishes.
          Intent intent = new Intent(PdamPaymentFragment2.this.getActivity(), ContactsPickerActivity.class);
          intent.putExtra("caller", PdamPaymentFragment2.this.getActivity().getClass().getName());
          PdamPaymentFragment2.this.startActivity(intent);
          if (PdamPaymentFragment2.this.taskRunner != null) PdamPaymentFragment2.this.taskRunner.cancel();
          PdamPaymentFragment2.this.requestPending = false;
          PdamPaymentFragment2.this.progressHandler.sendEmptyMessage(0);
          PdamPaymentFragment2.this.workerHandler.sendEmptyMessage(0);
          if (PdamPaymentFragment2.this.paymentClient != null) {
            PdamPaymentFragment2.this.paymentClient.send("1");
            PdamPaymentFragment2.this.paymentClient.disconnect();
          }
          PdamPaymentFragment2.this.cancelHandlerMessages();
          PdamPaymentFragment2.this.getActivity().finish();
      }
    });

    Button sendMessageButton = (Button) rootView.findViewById(R.id.sendMessageButton);
    // Tapping the region field swaps the receipt list for the suggestion list; picking an item
    // swaps them back.
    districtInput.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        suggestionList.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.GONE);
      }
    });

    districtInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) { }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Narrows the suggestions to entries matching the typed text, using the adapter's default
        // filter.
        PdamPaymentFragment2.this.suggestionAdapter.getFilter().filter(charSequence);
      }
    });

    suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For an entry such as "Abc|def" the field shows "Abc" and regionName becomes "DEF". The
        // bar must come after the first character; an entry starting with it takes the else branch
        // whole.
        if (PdamPaymentFragment2.this.suggestionAdapter.getItem(position).toString().indexOf("|")>0) {
          String[] varPP = PdamPaymentFragment2.this.suggestionAdapter.getItem(position).toString().split("[|]");
          PdamPaymentFragment2.this.districtInput.setText(varPP[0]);
          PdamPaymentFragment2.this.suggestionList.setVisibility(View.GONE);
          PdamPaymentFragment2.this.regionName = varPP[1].toUpperCase();
          PdamPaymentFragment2.this.messageList.setVisibility(View.VISIBLE);
        } else {
        // Entries without a bar are both shown and used, upper-cased, as the region.
        PdamPaymentFragment2.this.districtInput.setText(PdamPaymentFragment2.this.suggestionAdapter.getItem(position));
        PdamPaymentFragment2.this.suggestionList.setVisibility(View.GONE);
        PdamPaymentFragment2.this.regionName = PdamPaymentFragment2.this.suggestionAdapter.getItem(position).toUpperCase();
        PdamPaymentFragment2.this.messageList.setVisibility(View.VISIBLE);
        }
      }
    });

    sendMessageButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so the click listener still fires.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
          // Pressed look on touch down; touch up restores the filled look.
          sendMessageButton.setBackgroundResource(R.drawable.landing_btn_login_border);
          sendMessageButton.setTextColor(Color.rgb(38, 25, 107));
          return false;
        } else if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
          return false;
        } else {
          sendMessageButton.setBackgroundColor(Color.rgb(38, 25, 107));
          sendMessageButton.setTextColor(Color.rgb(255, 255, 255));
          return false;
        }
      }
    });

      // Builds one request per press from regionName, the padded number and the button label,
      // sends it and advances the label. Everything sits in one try block, so a failed substring,
      // such as padding a number longer than its width, ends the press with the wrong-number toast
      // and sends nothing.
      sendMessageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          ((InputMethodManager) PdamPaymentFragment2.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Also guarantees the three characters that the substring(0, 3) prefix checks below need.
        if (PdamPaymentFragment2.this.regionName.length() < 4) {
          PdamPaymentFragment2.this.showToast("SILAHKAN PILIH WILAYAH PDAM TERLEBIH DULU!");
          return;
        }
        // Last character of the region; "." and "*" pick the alternative request forms further
        // down.
        String ubahFlag = PdamPaymentFragment2.this.regionName.substring(PdamPaymentFragment2.this.regionName.length() - 1);
        int inCodePP = -1;

        // Maps a region name to a case index; a name not listed keeps -1 and lands in the default
        // branch, so its codes and suffix are empty strings.
        switch (PdamPaymentFragment2.this.regionName) {
          case "PDAM BALIKPAPAN":
            inCodePP = 0;
            break;
          case "PDAM CIANJUR":
            inCodePP = 1;
            break;
          case "PDAM KAB. PATI":
            inCodePP = 2;
            break;
          case "PDAM MAKASSAR":
            inCodePP = 3;
            break;
          case "PDAM PONTIANAK":
            inCodePP = 4;
            break;
          case "PDAM BOYOLALI":
            inCodePP = 5;
            break;
          case "PDAM JKT-PALYJA":
            inCodePP = 6;
            break;
          case "PDAM JKT-AETRA":
            inCodePP = 7;
            break;
          case "PDAM SEMARANG":
            inCodePP = 8;
            break;
          case "PDAM KOTA CIREBON":
            inCodePP = 9;
            break;
          case "PDAM SRAGEN":
            inCodePP = 10;
            break;
          case "PDAM DENPASAR":
            inCodePP = 11;
            break;
          case "PDAM BADUNG":
            inCodePP = 12;
            break;
          case "PDAM KLUNGKUNG":
            inCodePP = 13;
            break;
          case "PDAM KAB.KUPANG":
            inCodePP = 14;
            break;
          case "PDAM TAKALAR":
            inCodePP = 15;
            break;
          case "PDAM BULELENG":
            inCodePP = 16;
            break;
          case "PDAM KAB. CIREBON":
            inCodePP = 17;
            break;
          case "PDAM SUKOHARJO":
            inCodePP = 18;
            break;
          case "PDAM LOMBOK TENGAH":
            inCodePP = 19;
            break;
          case "PDAM BANYUMAS":
            inCodePP = 20;
            break;
          case "PDAM INDRAMAYU":
            inCodePP = 21;
            break;
          case "PDAM KAB BOGOR":
            inCodePP = 22;
            break;
          case "PDAM MANADO":
            inCodePP = 23;
            break;
          case "PDAM CILACAP":
            inCodePP = 24;
            break;
          case "PDAM MATARAM":
            inCodePP = 25;
            break;
          case "PDAM BERAU":
            inCodePP = 26;
            break;
          case "PDAM PASER":
            inCodePP = 27;
            break;
          case "PDAM KUBURAYA":
            inCodePP = 28;
            break;
          case "PDAM SIDOARJO":
            inCodePP = 29;
            break;
          case "PDAM KOTA SURABAYA*":
            inCodePP = 30;
            break;
        }

        String partKodepp;
        String payKodepp;
        String requestSuffix;
        String regionTag;
        switch (inCodePP) {
          case 0:
            partKodepp = PdamPaymentFragment2.this.pdamValues[0];
            payKodepp = PdamPaymentFragment2.this.pdamValues[1];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[2];
            // Left-pads the number with zeros to 11 digits: "12345" takes substring(5) of the 11
            // zeros and becomes "00000012345". A number already 11 long gains nothing, so pressing
            // again leaves it as is, and a longer one throws and ends in the toast.
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 1:
            partKodepp = PdamPaymentFragment2.this.pdamValues[0];
            payKodepp = PdamPaymentFragment2.this.pdamValues[1];
            requestSuffix = "|V107|[]" + PdamPaymentFragment2.this.regionName;
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 2:
            partKodepp = PdamPaymentFragment2.this.pdamValues[0];
            payKodepp = PdamPaymentFragment2.this.pdamValues[1];
            requestSuffix = "|V107|[]" + PdamPaymentFragment2.this.regionName;
            // Same zero padding, to 13 digits.
            PdamPaymentFragment2.this.messageInput.setText("0000000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 3:
            partKodepp = PdamPaymentFragment2.this.pdamValues[3];
            payKodepp = PdamPaymentFragment2.this.pdamValues[4];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[5];
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 4:
            partKodepp = PdamPaymentFragment2.this.pdamValues[6];
            payKodepp = PdamPaymentFragment2.this.pdamValues[7];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[8];
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 5:
            partKodepp = PdamPaymentFragment2.this.pdamValues[9];
            payKodepp = PdamPaymentFragment2.this.pdamValues[10];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[11];
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          // These three indices share one set of codes and leave the number unpadded.
          case 6:
          case 7:
          case 8:
            partKodepp = PdamPaymentFragment2.this.pdamValues[12];
            payKodepp = PdamPaymentFragment2.this.pdamValues[13];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[14];
            regionTag = "";
            break;
          case 9:
            partKodepp = PdamPaymentFragment2.this.pdamValues[12];
            payKodepp = PdamPaymentFragment2.this.pdamValues[13];
            regionTag = "";
            // Shares the codes of the group above but uses its own fixed suffix.
            requestSuffix = "|V104|";
            break;
          case 10:
            partKodepp = PdamPaymentFragment2.this.pdamValues[15];
            payKodepp = PdamPaymentFragment2.this.pdamValues[16];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[17];
            regionTag = "";
            break;
          case 11:
            partKodepp = PdamPaymentFragment2.this.pdamValues[18];
            payKodepp = PdamPaymentFragment2.this.pdamValues[19];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[20];
            regionTag = "";
            break;
          case 12:
            partKodepp = PdamPaymentFragment2.this.pdamValues[21];
            payKodepp = PdamPaymentFragment2.this.pdamValues[22];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[23];
            regionTag = "";
            break;
          case 13:
            partKodepp = PdamPaymentFragment2.this.pdamValues[24];
            payKodepp = PdamPaymentFragment2.this.pdamValues[25];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[26];
            regionTag = "";
            break;
          case 14:
            // Codes for this index are literals rather than entries of pdamValues.
            partKodepp = "54301";
            payKodepp = "54311";
            requestSuffix = "|V867|";
            regionTag = "";
            break;
          case 15:
            // Indices 15 to 18 share pdamValues 24 and 25 and differ in suffix and in regionTag,
            // which is appended only for the names listed in the four-zero checks below.
            partKodepp = PdamPaymentFragment2.this.pdamValues[24];
            payKodepp = PdamPaymentFragment2.this.pdamValues[25];
            requestSuffix = "|V870|";
            regionTag = "#TAKALAR#";
            break;
          case 16:
            partKodepp = PdamPaymentFragment2.this.pdamValues[24];
            payKodepp = PdamPaymentFragment2.this.pdamValues[25];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[26];
            regionTag = "#BULELENG#";
            break;
          case 17:
            partKodepp = PdamPaymentFragment2.this.pdamValues[24];
            payKodepp = PdamPaymentFragment2.this.pdamValues[25];
            requestSuffix = "|V870|";
            regionTag = "#CIREBON#";
            break;
          case 18:
            partKodepp = PdamPaymentFragment2.this.pdamValues[24];
            payKodepp = PdamPaymentFragment2.this.pdamValues[25];
            requestSuffix = "|V870|";
            regionTag = "#SUKOHARJO#";
            break;
          case 19:
            partKodepp = PdamPaymentFragment2.this.pdamValues[27];
            payKodepp = PdamPaymentFragment2.this.pdamValues[28];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[29];
            regionTag = "";
            break;
          case 20:
            // Reads entries 65 to 67 and pads the number to 12 digits.
            partKodepp = PdamPaymentFragment2.this.pdamValues[65];
            payKodepp = PdamPaymentFragment2.this.pdamValues[66];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[67];
            PdamPaymentFragment2.this.messageInput.setText("000000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 21:
            partKodepp = PdamPaymentFragment2.this.pdamValues[30];
            payKodepp = PdamPaymentFragment2.this.pdamValues[31];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[32];
            PdamPaymentFragment2.this.messageInput.setText("0000000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 22:
            partKodepp = PdamPaymentFragment2.this.pdamValues[33];
            payKodepp = PdamPaymentFragment2.this.pdamValues[34];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[35];
            PdamPaymentFragment2.this.messageInput.setText("0000000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 23:
            partKodepp = PdamPaymentFragment2.this.pdamValues[36];
            payKodepp = PdamPaymentFragment2.this.pdamValues[37];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[38];
            PdamPaymentFragment2.this.messageInput.setText("00000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 24:
            partKodepp = PdamPaymentFragment2.this.pdamValues[39];
            payKodepp = PdamPaymentFragment2.this.pdamValues[40];
            // Pads to 10 digits; the suffix is a literal set after the padding.
            PdamPaymentFragment2.this.messageInput.setText("0000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            requestSuffix = "|V445|0|";
            break;
          case 25:
            partKodepp = PdamPaymentFragment2.this.pdamValues[42];
            payKodepp = PdamPaymentFragment2.this.pdamValues[43];
            requestSuffix = PdamPaymentFragment2.this.pdamValues[44];
            // Pads with spaces rather than zeros, to 12 characters: "123" becomes nine spaces
            // followed by "123".
            PdamPaymentFragment2.this.messageInput.setText("            ".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            regionTag = "";
            break;
          case 26:
            partKodepp = PdamPaymentFragment2.this.pdamValues[45];
            payKodepp = PdamPaymentFragment2.this.pdamValues[46];
            requestSuffix = "|V1028|";
            // Pads toward "140000000000" and then forces the first two characters to "14". "123"
            // becomes "140000000123"; a 12-character "991234567890" gains no padding and becomes
            // "141234567890"; an empty field becomes "140000000000".
            PdamPaymentFragment2.this.messageInput.setText("140000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            if (PdamPaymentFragment2.this.messageInput.getText().length() == 12) {
              PdamPaymentFragment2.this.messageInput.setText("14" + PdamPaymentFragment2.this.messageInput.getText().toString().substring(2, 12));
            }
            regionTag = "";
            break;
          case 27:
            partKodepp = PdamPaymentFragment2.this.pdamValues[48];
            payKodepp = PdamPaymentFragment2.this.pdamValues[49];
            requestSuffix = "|V123|";
            // Same scheme with "15" as the forced prefix.
            PdamPaymentFragment2.this.messageInput.setText("150000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            if (PdamPaymentFragment2.this.messageInput.getText().length() == 12) {
              PdamPaymentFragment2.this.messageInput.setText("15" + PdamPaymentFragment2.this.messageInput.getText().toString().substring(2, 12));
            }
            regionTag = "";
            break;
          case 28:
            partKodepp = PdamPaymentFragment2.this.pdamValues[51];
            payKodepp = PdamPaymentFragment2.this.pdamValues[52];
            // Pads to 12 digits and then zeros the first four: "123456789012" becomes
            // "000056789012".
            PdamPaymentFragment2.this.messageInput.setText("000000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            if (PdamPaymentFragment2.this.messageInput.getText().length() == 12) {
              PdamPaymentFragment2.this.messageInput.setText("0000" + PdamPaymentFragment2.this.messageInput.getText().toString().substring(4, 12));
            }
            requestSuffix = "|V108|";
            regionTag = "";
            break;
          case 29:
            // Codes for this index are literals; the number is padded to 10 digits.
            partKodepp = "51001";
            PdamPaymentFragment2.this.messageInput.setText("0000000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText());
            requestSuffix = "|V859|";
            payKodepp = "52001";
            regionTag = "";
            break;
          case 30: {
            String yearMonth = new SimpleDateFormat("yyyyMM").format(new Date());
            // Appends the current yyyyMM after a 7-digit zero pad. Example: "123" in March 2020
            // becomes "0000123202003". A number that already ends with it (the inquiry padded it) is
            // sent as it is at the later stages. There is no break here, so the default branch
            // still clears all codes and tags for this region.
            if (!PdamPaymentFragment2.this.messageInput.getText().toString().endsWith(yearMonth)) PdamPaymentFragment2.this.messageInput.setText("0000000".substring(PdamPaymentFragment2.this.messageInput.getText().length()) + PdamPaymentFragment2.this.messageInput.getText() + yearMonth);
          }
          // falls through to default: no codes are set for this region
          default:
            regionTag = "";
            requestSuffix = "";
            partKodepp = "";
            payKodepp = "";
            break;
        }

        // Default inquiry line: a colon and two spaces, the inquiry code, a dash, five zeros, the
        // number, a bar, the region, pdamValues[56], ppCode and the suffix. With code C and number
        // N it begins ":  C-00000N|". Each check below replaces the whole line, so when several
        // match, the last one wins.
        String idpel = ":  " + partKodepp + "-" + "00000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;

        // These names use four zeros and, alone among the inquiry forms, append regionTag.
        if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KLUNGKUNG") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM SRAGEN") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM TAKALAR") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KAB. CIREBON") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KAB.KUPANG") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM SUKOHARJO")) {
          idpel = ":  " + partKodepp + "-" + "0000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix + regionTag;
        }

        // These names use six zeros before the number.
        if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM BERAU") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM PASER") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KUBURAYA")) {
          idpel = ":  " + partKodepp + "-" + "000000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;
        }

        if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM CILACAP")) {
          idpel = ":  " + partKodepp + "-" + "0000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;
        }

        // Names ending in "." and one exact name use the code at pdamValues[54] and append "|V10|"
        // after the suffix.
        if (ubahFlag.equals(".") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PGN")) {
          idpel = ":  " + PdamPaymentFragment2.this.pdamValues[54] + "-" + "0000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix + "|V10|";
        }

        // This name also ends in ".", so it passes the check above first and is then replaced
        // here, with part of the name rewritten in the request.
        if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KAB. GORONTALO.")) {
          idpel = ":  " + PdamPaymentFragment2.this.pdamValues[54] + "-" + "0000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName.replace("KAB. GORONTALO", "LIMBOTO") + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix + "|V1046|";
        }

        // Names ending in "*" use the code at pdamValues[59]; index 30's name reaches this form
        // with the empty suffix from the default branch.
        if (ubahFlag.equals("*")) {
          idpel = ":  " + PdamPaymentFragment2.this.pdamValues[59] + "-" + "0000" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix + "|V10|";
        }

        // Names starting with these three letters get a fixed line that ignores the codes chosen
        // above.
        if (PdamPaymentFragment2.this.regionName.substring(0, 3).equals("BTN")) {
          idpel = ":  " + "45001-2100" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + "GRIYABTN|1|1|" + PdamPaymentFragment2.this.ppCode + "|V102|" + PdamPaymentFragment2.this.regionName + "|";
        }

        // An inquiry never arms the automatic resend; only the pay and Adv forms below set this.
        PdamPaymentFragment2.this.readyToSend = false;
          // The button shows pdamValues[57] after an inquiry returned a customer name; the next request pays
          if (sendMessageButton.getText().equals(PdamPaymentFragment2.this.pdamValues[57])) {
          // Pay form, used when the label is pdamValues[57]: the pay code, a dash, two zeros and
          // the number. As with the inquiry, each matching check below replaces the line.
          String phstr = ":  " + payKodepp + "-00" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;

          if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM MANADO")) {
            // This name ends with a fixed tail in place of the suffix.
            phstr = ":  " + payKodepp + "-00" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + "$122099";
          }

          // These names send the number with no zero prefix and append regionTag.
          if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KLUNGKUNG") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM SRAGEN") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM TAKALAR") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM TAKALAR") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KAB. CIREBON") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM KAB.KUPANG") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM SUKOHARJO")) {
            phstr = ":  " + payKodepp + "-" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix + regionTag;
          }

          if (PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PDAM INDRAMAYU")) {
            // Drops the first two characters of the padded number: "0001234567890" is sent as
            // "01234567890".
            phstr = ":  " + payKodepp + "-" + PdamPaymentFragment2.this.messageInput.getText().toString().substring(2, PdamPaymentFragment2.this.messageInput.getText().length()) + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;
          }

          if (ubahFlag.equals(".") || PdamPaymentFragment2.this.regionName.equalsIgnoreCase("PGN")) {
            // Names ending in "." use pdamValues[55] and rewrite part of the name, as the inquiry
            // does.
            phstr = ":  " + PdamPaymentFragment2.this.pdamValues[55] + "-" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName.replace("KAB. GORONTALO", "LIMBOTO") + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode;
          }

          if (ubahFlag.equals("*")) {
            // Names ending in "*" use pdamValues[60].
            phstr = ":  " + PdamPaymentFragment2.this.pdamValues[60] + "-" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode;
          }

          if (PdamPaymentFragment2.this.regionName.substring(0, 3).equals("BTN")) {
            // The names with the fixed prefix again get a fixed line.
            phstr = ":  " + "45101-" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + "GSP|1|1|" + PdamPaymentFragment2.this.ppCode + "|" + PdamPaymentFragment2.this.regionName + "|";
          }

          PdamPaymentFragment2.this.readyToSend = true;
          idpel = phstr;
        } else if (sendMessageButton.getText().equals("Adv1")) {
          // Adv1 reuses the inquiry layout with a fixed code and two zeros.
          idpel = ":  " + "43000-00" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + PdamPaymentFragment2.this.regionName + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;
          PdamPaymentFragment2.this.readyToSend = true;
        } else if (sendMessageButton.getText().equals("Adv2")) {
          // Adv2 is the same but sends a fixed word where the region name would be.
          idpel = ":  " + "43000-00" + PdamPaymentFragment2.this.messageInput.getText().toString() + "|" + "PDAM" + PdamPaymentFragment2.this.pdamValues[56] + PdamPaymentFragment2.this.ppCode + requestSuffix;
          PdamPaymentFragment2.this.readyToSend = true;
        }

          // With no client nothing is sent and the label stays. Otherwise the label moves from
          // pdamValues[57] to Adv1 to Adv2 to pdamValues[58]; any other label, such as
          // pdamValues[58], is kept, so the inquiry can be repeated.
          if (PdamPaymentFragment2.this.paymentClient != null) {
          PdamPaymentFragment2.this.paymentClient.send(idpel);
          PdamPaymentFragment2.this.cancelRequested = false;
          if (sendMessageButton.getText().equals(PdamPaymentFragment2.this.pdamValues[57])) {
            sendMessageButton.setText("Adv1");
          } else if (sendMessageButton.getText().equals("Adv1")) {
            sendMessageButton.setText("Adv2");
          } else if (sendMessageButton.getText().equals("Adv2")) {
            sendMessageButton.setText(PdamPaymentFragment2.this.pdamValues[58]);
          }
          // Starts the progress thread that waits for the reply or runs out after about 25
          // seconds.
          PdamPaymentFragment2.this.startLoading(v);
        }
          PdamPaymentFragment2.this.messageAdapter.notifyDataSetChanged();
      } catch (Exception e) {
        // Any exception in the block, not only a bad number, ends in this toast.
        PdamPaymentFragment2.this.showToast("NOMOR SAMBUNGAN SALAH!!");
      }
          PdamPaymentFragment2.this.messageAdapter.notifyDataSetChanged();
    }
    });
    // Emptying the number while a later step is shown resets the label to pdamValues[58], so the
    // next press makes an inquiry again.
    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) { }
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }
      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (PdamPaymentFragment2.this.messageInput.length() < 1 && (sendMessageButton.getText().equals(PdamPaymentFragment2.this.pdamValues[57]) || sendMessageButton.getText().equals("Adv1") || sendMessageButton.getText().equals("Adv2") || sendMessageButton.getText().equals("Adv3"))) {
          Button sendMessageButton = (Button) PdamPaymentFragment2.this.getActivity().findViewById(R.id.sendMessageButton);
          sendMessageButton.setText(PdamPaymentFragment2.this.pdamValues[58]);
        }
      }
    });
    return  rootView;
  }

  /**
   * doInBackground installs the reply listener that parses every reply, and sendResult is the step
   * that puts any parsed reply on screen.
   */
  public class PaymentTask extends BackgroundTask<String, String, SocketClient> {
    public PdamPaymentFragment2 owner = null;
    public WeakReference<PdamPaymentFragment2> ownerRef;

    /**
     * Takes text of the form "receipt~!balance~!", or plain text for messages without a balance.
     * It closes the progress dialog, clears responseReceived so no resend follows, logs today's
     * date and then posts the display work to the UI thread.
     */
    public void sendResult(String... methodArgs) {
      try {
        PdamPaymentFragment2.this.progressDialog.dismiss();
        PdamPaymentFragment2.this.progressDialog.setProgress(0);
        PdamPaymentFragment2.this.responseReceived = false;
        // The date line enters the log at once; the receipt text follows it inside the posted
        // block.
        String todayDateString = DateFormat.getDateInstance().format(new Date());
        PdamPaymentFragment2.this.messageLog.add(todayDateString);
        // Splits on the "~!" pair, keeping empty pieces: [0] is the receipt text, [1] the new
        // balance, even when it is empty or the text holds a lone '~' or '!'
        String[] resultStatus = methodArgs[0].split("~!", -1);
        PdamPaymentFragment2.this.getActivity().runOnUiThread(() -> {
          // A reply that lands after the screen was left has no screen to show it on.
          if (PdamPaymentFragment2.this.getActivity() == null) return;
          PdamPaymentFragment2.this.messageLog.add(resultStatus[0]);
          PdamPaymentFragment2.this.messageAdapter.notifyDataSetChanged();
          EditText mEdit = (EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText);
          Button sendMessageButton = (Button) PdamPaymentFragment2.this.getActivity().findViewById(R.id.sendMessageButton);

          // A reply with "NAMA" after its first character moves the button to the pay label; any
          // other reply returns it to pdamValues[58]. Receipts built by the inquiry parser contain
          // "NAMA     :", so they arm the pay step.
          if (methodArgs[0].indexOf("NAMA") > 0 ) {
            sendMessageButton.setText(PdamPaymentFragment2.this.pdamValues[57]);
          } else {
            sendMessageButton.setText(PdamPaymentFragment2.this.pdamValues[58]);
          }

          // Each indexOf gives -1 when absent, so the sum is positive when one string sits at
          // index 2 or later and the other is absent, or when both are present. "PEMBAYARAN GAGAL.
          // SALDO ..." gives -1 + 11 = 10 and passes; "GAGAL. SALDO ..." gives -1 + 0 = -1 and
          // does not. Running after the NAMA check, this one wins over it.
          if (methodArgs[0].indexOf("5UK5E5")+methodArgs[0].indexOf("GAGAL. SALDO") > 0 ) {
            sendMessageButton.setText(PdamPaymentFragment2.this.pdamValues[58]);
            mEdit.setText("");
            mEdit.setHint("nomor sambungan");
            // Printing needs the autoPrint setting "ya" and a "~!" past the first character; only
            // the receipt section is printed.
            if (PrinterConfig.autoPrint.equals("ya") && methodArgs[0].indexOf("~!")>0)
              PdamPaymentFragment2.this.printReceipt(resultStatus[0]);

            // Offers to save the receipt image, named after lastCustomerId.
            PdamPaymentFragment2.this.showSaveDialog(resultStatus[0], lastCustomerId, PdamPaymentFragment2.this.getActivity().findViewById(R.id.msgListView).getRootView());
          }

          // A blank balance leaves the shown value, which is still written back.
          if (methodArgs[0].indexOf("~!")>0) {
            String balance = resultStatus[1];
            if (balance.trim().length()>0) {
              ((TextView) PdamPaymentFragment2.this.getActivity().findViewById(R.id.saldox)).setText("Rp." + balance);
            }

            // The stored "sld" value keeps the "Rp." prefix, and loadPreferences shows it verbatim
            // on the next view.
            SharedPreferences rbPP = PdamPaymentFragment2.this.getContext().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorPP = rbPP.edit();
            TextView saldoText = (TextView) PdamPaymentFragment2.this.getActivity().findViewById(R.id.saldox);
            editorPP.remove("sld");
            editorPP.putString("sld", saldoText.getText().toString());
            editorPP.commit();
          }
        });

      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }

    public PaymentTask(PdamPaymentFragment2 owner) {
      ownerRef = new WeakReference<>(owner);
    }
    @Override
    public void onError(Exception exc) {  }
    /**
     * Creates the client only when the task is not cancelled and requestPending is false,
     * registers the reply parser and starts reading; the result handed on is always null.
     */
    @Override
    public SocketClient doInBackground(String param) {
      if (!isCancelled() && !PdamPaymentFragment2.this.requestPending) {
        paymentClient = new SocketClient(PdamPaymentFragment2.this.getActivity().getApplicationContext(), new SocketClient.ResponseListener() {
          @Override
          public void onResponse(String response) {
            try {
              // Every reply, even one too short to parse, tells the progress thread to stop and
              // disarms the automatic resend.
              paymentStarted = true;
              responseReceived = false;
              readyToSend = false;
              cancelRequested = true;
              Intent intent2 = PdamPaymentFragment2.this.getActivity().getIntent();
              // Region checks in this listener use the text in the region field, not regionName;
              // for "shown|region" entries that is the shown part, and equalsIgnoreCase absorbs
              // only case.
              String regionName= PdamPaymentFragment2.this.districtInput.getText().toString();

              // Replies of six characters or fewer stop here, after the flags above have already
              // changed.
              if (response.length() <= 6) return;

              // The first five characters choose the parser; a reply matching no group shows
              // nothing.
              String leading = response.substring(0, 5);
              // First group: a long reply splits on ';' into a fixed-width record at [1], the
              // balance passed to sendResult at [2] and a marker at [3] compared with "CU". Short
              // replies fall to the else branch below.
              if (leading.equalsIgnoreCase("41100") || leading.equalsIgnoreCase("41402") || leading.equalsIgnoreCase("41102") || leading.equalsIgnoreCase("41602") || leading.equalsIgnoreCase("49111") || leading.equalsIgnoreCase("54102") || leading.equalsIgnoreCase("41902") || leading.equalsIgnoreCase("41302") || leading.equalsIgnoreCase("41502") || leading.equalsIgnoreCase("54202") || leading.equalsIgnoreCase("51102") || leading.equalsIgnoreCase("58102") || leading.equalsIgnoreCase("55502") || leading.equalsIgnoreCase("54502") || leading.equalsIgnoreCase("49211") || leading.equalsIgnoreCase("45002") || leading.equalsIgnoreCase("65502") || leading.equalsIgnoreCase("61102") || leading.equalsIgnoreCase("51002") || leading.equalsIgnoreCase("54302")) {

                if (response.length() > 100) {
                  String[] arrStr = response.split("[;]");
                  String bl1 = arrStr[1].replace("$", "");
                  String Data = arrStr[2].replace("$", "");
                  String logo = arrStr[3];

                  // Fixed offsets in the record: 0-11 number (0-12 for one name), 13-15 month
                  // count, 47-71 name, 72-107 address, 112-121 fee, 121-133 total. A record
                  // shorter than 133 throws and the raw reply is shown.
                  String nosamabung = bl1.substring(0, 11);
                  if (regionName.equalsIgnoreCase("PDAM PASER")){
                    nosamabung = bl1.substring(0, 12);
                  }

                  String ALAMAT = bl1.substring(72, 107);
                  String cusNAMA = bl1.substring(47, 71);
                  int jumlahbulan = Integer.valueOf(bl1.substring(13, 15));
                  String period = "";
                  String dana = "0";
                  DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                  // By default the total field includes the fee: total 000000052500 and fee
                  // 000002500 give a bill of 50,000, a fee of 2,500 and a total of 52,500. The
                  // pattern groups digits in threes with the locale's separator.
                  String tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - Integer.valueOf(bl1.substring(112, 121))));
                  String admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                  String total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                  Boolean fadana = false;

                  // Here the fee is per month: fee 2500 over 3 months with total 107500 gives a
                  // bill of 100,000 and a fee of 7,500.
                  if (regionName.equalsIgnoreCase("PDAM KAB. GORONTALO.")) {
                    tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - (Integer.valueOf(bl1.substring(112, 121))*jumlahbulan)));
                    admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121))*jumlahbulan);
                    total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                  }

                  // The condition comes down to five codes. For the names listed inside, the total
                  // field holds the bill alone and the fee is added: 50000 and 2500 show a bill of
                  // 50,000 and a total of 52,500.
                  if (leading.equalsIgnoreCase("54202")||(leading.equalsIgnoreCase("49111") || leading.equalsIgnoreCase("55502") || leading.equalsIgnoreCase("65502") || leading.equalsIgnoreCase("54302") || leading.equalsIgnoreCase("54202")) || leading.equalsIgnoreCase("49111")) {
                    if (regionName.equalsIgnoreCase("PDAM TAKALAR") || regionName.equalsIgnoreCase("PDAM KAB.GARUT*") || regionName.equalsIgnoreCase("PDAM KOTA CIREBON") || regionName.equalsIgnoreCase("PDAM KOTA BANDUNG.") || regionName.equalsIgnoreCase("PDAM Kota Palembang.") || regionName.equalsIgnoreCase("PDAM Kota Jambi.") || regionName.equalsIgnoreCase("PDAM Kota Lampung.") || regionName.equalsIgnoreCase("PDAM Kota Medan.") || regionName.equalsIgnoreCase("PDAM Kab.Bojonegoro.") || regionName.equalsIgnoreCase("PDAM SEMARANG") || regionName.equalsIgnoreCase("PDAM KAB. CIREBON") || regionName.equalsIgnoreCase("PDAM SUKOHARJO") || regionName.equalsIgnoreCase("PDAM KAB.KUPANG") || regionName.equalsIgnoreCase("PDAM KLUNGKUNG") || regionName.equalsIgnoreCase("PDAM JKT-AETRA") || regionName.equalsIgnoreCase("PDAM JKT-PALYJA")) {
                      tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                      admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                      total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) + Integer.valueOf(bl1.substring(112, 121))));
                    }
                    // With the CU marker the number is taken from the input field; the listed
                    // names and any name ending in "*" treat the total field as fee-inclusive, all
                    // others add the fee.
                    if (logo.equalsIgnoreCase("CU")) {
                      nosamabung = ((EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText)).getText().toString();
                      String lkarkater_last = regionName.substring(regionName.length() - 1);
                      if (regionName.equalsIgnoreCase("PDAM GROBOGAN*") || regionName.equalsIgnoreCase("PDAM TAKALAR") || regionName.equalsIgnoreCase("PDAM KAB.KUPANG") || regionName.equalsIgnoreCase("PDAM KLUNGKUNG") || regionName.equalsIgnoreCase("PDAM SEMARANG") || regionName.equalsIgnoreCase("PDAM KAB. CIREBON") || regionName.equalsIgnoreCase("PDAM SUKOHARJO") || regionName.equalsIgnoreCase("PDAM KAB.BANDUNG*") || regionName.equalsIgnoreCase("PGN") || regionName.equalsIgnoreCase("PDAM KOTA SURABAYA*") || regionName.equalsIgnoreCase("PDAM KOTA CIREBON") || regionName.equalsIgnoreCase("PDAM KAB. SUBANG.") || regionName.equalsIgnoreCase("PDAM JKT-AETRA") || regionName.equalsIgnoreCase("PDAM JKT-PALYJA") || regionName.equalsIgnoreCase("PDAM CIAMIS*") || regionName.equalsIgnoreCase("PDAM KAB.TEGAL*") || lkarkater_last.equals("*")) {
                        tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - Integer.valueOf(bl1.substring(112, 121))));
                        admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                        total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                        // Reached because the name ends in "*"; it switches back to the fee-added
                        // form.
                        if (regionName.equalsIgnoreCase("PDAM Kab.Garut*")) {
                          tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                          admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                          total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) + Integer.valueOf(bl1.substring(112, 121))));
                        }
                      } else {
                        tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                        admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                        total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) + Integer.valueOf(bl1.substring(112, 121))));

                      }
                    }

                    // This name is in neither list above; it picks the form by the marker alone.
                    if (regionName.equalsIgnoreCase("PDAM TASIKMALAYA.")) {
                      if (logo.equalsIgnoreCase("CU")) {
                        tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));
                        admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                        total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) + Integer.valueOf(bl1.substring(112, 121))));
                      } else {
                        tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - Integer.valueOf(bl1.substring(112, 121))));
                        admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                        total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));

                      }
                    }
                  }
                  // A fee above 3500 per month is split: the shown fee becomes 2500 per month and
                  // the rest goes on its own line. One month with fee 5000 shows a fee of 2,500
                  // and an extra line of 2,500; two months with fee 6000 stay unsplit, since 6000
                  // is not over 7000.
                  if (Integer.valueOf(bl1.substring(112, 121)) > jumlahbulan * 3500) {
                    fadana = true;
                    dana = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)) - (jumlahbulan * 2500));
                    // Works out to jumlahbulan * 2500.
                    admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)) - (Integer.valueOf(bl1.substring(112, 121)) - (jumlahbulan * 2500)));
                  }

                  // The text after the first '%' holds one '#'-separated record per month; each
                  // splits on '|', with the start meter at field 10, end meter at 11 and usage at
                  // 12. Fewer records than the month count throw.
                  String dataini = String.valueOf(response.split("[%]")[1]);
                  String[] datax = dataini.split("[#]");
                  String[] periodePDAM = dataini.split("[#]");
                  String[] stmeterPDAM = dataini.split("[#]");

                  String ANGSKE = "0";
                  String RPANGS = "0";
                  String stmeter = "";
                  String PEMAKAIAN = "";
                  // Looks for the first month record whose first field has five characters or
                  // fewer; that record gives the installment number and, from field 3, the
                  // installment amount.
                  if (regionName.equalsIgnoreCase("PDAM SUKOHARJO*")) {
                    String angskenya = "0";
                    String header_ANGS = "0";
                    for (int ii = 0; ii < jumlahbulan; ii++) {
                      String[] anhlskAngsk = datax[ii].split("[|]");
                      angskenya = anhlskAngsk[0];
                      if (angskenya.length() <= 5) {
                        ANGSKE = anhlskAngsk[0];
                        header_ANGS = anhlskAngsk[3];
                        break;
                      }
                    }

                    String stmeterA = "";
                    String stmeterB = "";
                    for (int ii = 0; ii < jumlahbulan; ii++) {
                      // Each pass sets the same period, first to last month, while the meter span
                      // ends up running from the first record's start to the last record's end:
                      // 1200 and 1235 give "1200-1235" and a usage of 35.
                      period = toPeriodLabel(periodePDAM[0]) + "-" + toPeriodLabel(datax[jumlahbulan-1]);
                      String[] stmeterAr = datax[0].split("[|]");
                      String[] stmeterBr = datax[ii].split("[|]");
                      stmeterA = stmeterAr[10];
                      stmeterB = stmeterBr[11];
                      stmeter = stmeterA + "-" + stmeterB;
                      PEMAKAIAN = String.valueOf(Integer.parseInt(stmeterBr[11]) - Integer.parseInt(stmeterAr[10]));
                    }
                    admin = myFormatter.format(Integer.valueOf(bl1.substring(112, 121)));
                    total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133))));

                    // With an installment found the month count drops by one and the bill excludes
                    // it: total 60000, fee 2500 and installment 7500 leave a bill of 50,000. With
                    // zero months angskenya keeps "0", so this branch runs with an installment of
                    // 0.
                    if (angskenya.length() <= 5) {
                      jumlahbulan = --jumlahbulan;
                      tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - Integer.valueOf(bl1.substring(112, 121)) - Integer.valueOf(header_ANGS)));
                      RPANGS = header_ANGS;
                    } else {
                      tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(121, 133)) - Integer.valueOf(bl1.substring(112, 121))));
                    }
                    // Formatted only here; other names keep "0".
                    RPANGS = String.valueOf(myFormatter.format(Integer.parseInt(RPANGS)));
                  } else if (regionName.equalsIgnoreCase("PDAM SIDOARJO")) {
                    for (int ii = 0; ii < jumlahbulan; ii++) {
                      period = toPeriodLabel(periodePDAM[0]) + "-" + toPeriodLabel(datax[jumlahbulan - 1]);
                      String[] stmeterBsa = datax[ii].split("[|]");
                      PEMAKAIAN = stmeterBsa[12];
                      stmeter = "-";
                    }
                  } else {
                    // Other names follow the same period and meter rule as the first branch.
                    for (int ii = 0; ii < jumlahbulan; ii++) {
                      period = toPeriodLabel(periodePDAM[0]) + "-" + toPeriodLabel(periodePDAM[jumlahbulan - 1]);
                      String[] valuestmeterAr = stmeterPDAM[0].split("[|]");
                      String[] valuestmeterBr = stmeterPDAM[ii].split("[|]");
                      String valuestmeterA = valuestmeterAr[10];
                      String valuestmeterB = valuestmeterBr[11];
                      stmeter = valuestmeterA + "-" + valuestmeterB;
                      PEMAKAIAN = String.valueOf(Integer.parseInt(valuestmeterBr[11]) - Integer.parseInt(valuestmeterAr[10]));
                    }
                  }

                  // Builds the receipt line by line; the labels are padded to one width so the
                  // values line up, and the amounts go through AmountFormatter.pad with width 12.
                  String STRUKTUR = regionName.replace("LIMBOTO", "GORONTALO") + "\n" + "NOSMBG   : " + nosamabung + "\n" + "NAMA     : " + cusNAMA.trim() + "\n" + "ALAMAT   : " + ALAMAT.trim() + "\n" + "PERIODE  : " + period + "\n" + "STMETER  : " + stmeter + "\n" + "PEMAKAIAN: " + PEMAKAIAN + " m3" + "\n" + "LBR      : " + jumlahbulan + " BLN" + "\n" + "Angs.Ke  : " + ANGSKE + "\n" + "Rp.Angs  : " + AmountFormatter.pad(RPANGS, 12) + "\n" + "Rp.TAGIH : " + AmountFormatter.pad(tag, 12) + "\n" + "Rp.ADMIN : " + AmountFormatter.pad(admin, 12) + "\n";
                  if (fadana) {
                    STRUKTUR = STRUKTUR + "Dana PMI : " + AmountFormatter.pad(dana, 12) + "\n";
                  }
                  STRUKTUR = STRUKTUR + "-----------------------------+" + "\n" + "Rp.TOTAL : " + AmountFormatter.pad(total, 12);

                  // With the CU marker the text gets a leading word and the marker line, which
                  // makes sendResult reset the label and offer saving, and the number becomes
                  // lastCustomerId.
                  if (logo.equalsIgnoreCase("CU")) {
                    STRUKTUR = "PEMBAYARAN " + STRUKTUR + "\n.:5UK5E5(Cetak Ulang):.";
                    lastCustomerId = nosamabung;
                  }

                  // The receipt is stored under the number field's current text. Padding is stable
                  // once the number has full width, so the pay press leaves the field unchanged
                  // and the key still matches when the payment reply comes.
                  sendResult(STRUKTUR + "~!" + Data + "~!");
                  String idx = ((EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText)).getText().toString();
                  AmountFormatter receipt = new AmountFormatter(idx, STRUKTUR);
                  receipts.add(receipt);

                  // Deletes then inserts, so the database keeps one row per number with the latest
                  // name.
                  if (saveCheckBox.isChecked()) {
                    try {
                      recordDatabase.deleteByCustomerNumber(nosamabung.trim());
                      recordDatabase.insertRecord(cusNAMA.trim(), nosamabung.trim(), "5");
                    } catch (Exception exc) {
                      exc.printStackTrace();
                    }
                  }

              } else {
                // Short reply: "9999" in field 1 becomes the fixed balance message; any other
                // short reply shows nothing.
                String bl1 = response.split("[;]")[1].replace("$", "");
                if (bl1.equals("9999")) {
                  bl1 = "PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
                  sendResult(bl1);
                }
              }

            } else if (leading.equalsIgnoreCase("42100") || leading.equalsIgnoreCase("42402") || leading.equalsIgnoreCase("42602") || leading.equalsIgnoreCase("42102") || leading.equalsIgnoreCase("49112") || leading.equalsIgnoreCase("54112") || leading.equalsIgnoreCase("42002") || leading.equalsIgnoreCase("42902") || leading.equalsIgnoreCase("42302") || leading.equalsIgnoreCase("42502") || leading.equalsIgnoreCase("54212") || leading.equalsIgnoreCase("52102") || leading.equalsIgnoreCase("45102") || leading.equalsIgnoreCase("62002") || leading.equalsIgnoreCase("58104") || leading.equalsIgnoreCase("54512") || leading.equalsIgnoreCase("54312") || leading.equalsIgnoreCase("49212") || leading.equalsIgnoreCase("62102") || leading.equalsIgnoreCase("65512") || leading.equalsIgnoreCase("52002")) {

                // Second group: the number comes from the input field, and field [2], stripped of
                // '$', becomes the balance.
                if (response.length() > 100) {
                  String nosamabung = ((EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText)).getText().toString();
                  String logo = response.split("[;]")[2];
                  String PPBANK = "";
                  logo = logo.replace("$", "");

                  // Take the receipt stored at inquiry time for this customer
                  for (AmountFormatter idPPBANK : receipts) {
                    // Breaking right after remove keeps the for-each from touching its iterator
                    // again, which would throw. Without a match the text stays empty and only the
                    // marker line is shown.
                    if (idPPBANK.getKey().equals(nosamabung)) {
                      PPBANK = idPPBANK.getText();
                      receipts.remove(idPPBANK);
                      break;
                    }
                  }


                  // For this name the stored receipt's zero meter line is filled in from the
                  // reply's month records.
                  if (regionName.equalsIgnoreCase("PDAM KAB.TEGAL*")) {
                    String bl1 = response.split("[;]")[1].replace("$", "");

                    String dataini = String.valueOf(response.split("[%]")[1]);
                    String[] datax = dataini.split("[#]");
                    String[] periodePDAM = dataini.split("[#]");
                    String[] stmeterPDAM = dataini.split("[#]");
                    String bln = "";
                    String stmeter = "";
                    int jumlahbulan = Integer.valueOf(bl1.substring(13, 15));
                    for (int ii = 0; ii < jumlahbulan; ii++) {
                      String[] valuestmeterAr = stmeterPDAM[0].split("[|]");
                      String[] valuestmeterBr = stmeterPDAM[ii].split("[|]");
                      String valuestmeterA = valuestmeterAr[10];
                      String valuestmeterB = valuestmeterBr[11];
                      stmeter = valuestmeterA + "-" + valuestmeterB;
                      bln = String.valueOf(Integer.parseInt(valuestmeterBr[12]));
                    }
                    PPBANK = PPBANK.replace("STMETER  : 0-0", "STMETER  : " + stmeter);
                  }

                  // The marker line makes sendResult reset the label and offer saving: even with
                  // an empty stored text its index is 4, giving -1 + 4 = 3.
                  PPBANK = PPBANK + "\n" + ".: 5UK5E5 :.";
                  sendResult(PPBANK + "~!" + logo + "~!");
                  lastCustomerId = nosamabung;
                }
              } else if (leading.equalsIgnoreCase("55512")) {

                // This code has a lower length limit and no record parsing; it only closes out the
                // stored receipt.
                if (response.length() > 10) {
                  String nosamabung = ((EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText)).getText().toString();
                  String logo = response.split("[;]")[2].replace("$", "");
                  String PPBANK = "";

                  for (AmountFormatter idPPBANK : receipts) {
                    if (idPPBANK.getKey().equals(nosamabung)) {
                      PPBANK = idPPBANK.getText();
                      receipts.remove(idPPBANK);
                      break;
                    }
                  }

                  PPBANK = PPBANK + "\n" + ".: 5UK5E5 :.";
                  sendResult(PPBANK + "~!" + logo + "~!");
                  lastCustomerId = nosamabung;
                }
              } else if (leading.equalsIgnoreCase("41002") || leading.equalsIgnoreCase("61002")) {

                // Another layout: number 0-12, a single-digit month count at 13, address 15-55,
                // name 79-104 and bill 145-157. The fee is not read but set to 2000 per month: 2
                // months and a bill of 80000 give a fee of 4,000 and a total of 84,000.
                if (response.length() > 130) {
                  String[] arrStr = response.split("[;]");
                  String bl1 = arrStr[1].replace("$", "");
                  String Data = arrStr[2].replace("$", "");
                  String logo = arrStr[3];

                  String nosamabung = bl1.substring(0, 12);
                  String ALAMAT = bl1.substring(15, 55);
                  String cusNAMA = bl1.substring(79, 104);
                  String lbr = bl1.substring(13, 14);
                  String period = "";

                  DecimalFormat myFormatter = new DecimalFormat("#,###,###");
                  String tag = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(145, 157))));
                  int admninZ = Integer.valueOf(lbr) * 2000;
                  String total = String.valueOf(myFormatter.format(Integer.parseInt(bl1.substring(145, 157)) + admninZ));
                  String admin = String.valueOf(myFormatter.format(admninZ));

                  String dataini = String.valueOf(response.split("[%]")[1]);
                  // Here the '%' tail splits on ':' and its pieces go straight to toPeriodLabel.
                  String[] datax = dataini.split("[:]");

                  // Code 61002 closes out the stored receipt, or builds a fresh one from the
                  // record when the marker is CU; code 41002 continues below as an inquiry.
                  if (!leading.equalsIgnoreCase("41002")) {
                    String PPBANK = "";
                    for (AmountFormatter idPPBANK : receipts) {
                      if (idPPBANK.getKey().equals(nosamabung)) {
                        PPBANK = idPPBANK.getText();
                        receipts.remove(idPPBANK);
                        break;
                      }
                    }


                    PPBANK = "PEMBAYARAN " + PPBANK;
                    PPBANK = PPBANK + "\n" + ".: 5UK5E5 :.";

                    if (logo.equalsIgnoreCase("CU")) {
                      // Month counts 1 to 4 label the span starting at datax[0]; any other count
                      // leaves the period empty.
                      switch (lbr) {
                        case "1":
                          period = toPeriodLabel(datax[0]);
                          break;
                        case "2":
                          period = toPeriodLabel(datax[0]) + "-" + toPeriodLabel(datax[1]);
                          break;
                        case "3":
                          period = toPeriodLabel(datax[0]) + "-" + toPeriodLabel(datax[2]);
                          break;
                        case "4":
                          period = toPeriodLabel(datax[0]) + "-" + toPeriodLabel(datax[3]);
                          break;
                      }

                      String STRUKTUR = regionName + "\n" + "NOSAMB  : " + nosamabung + "\n" + "NAMA    : " + cusNAMA.trim() + "\n" + "ALAMAT  : " + ALAMAT.trim() + "\n" + "PERIODE : " + period + "\n" + "LBR     : " + lbr + " BLN" + "\n" + "Rp.TAGIH: " + AmountFormatter.pad(tag, 12) + "\n" + "Rp.ADMIN: " + AmountFormatter.pad(admin, 12) + "\n" + "-----------------------------+" + "\n" + "Rp.TOTAL: " + AmountFormatter.pad(total, 12);

                      STRUKTUR = "PEMBAYARAN " + STRUKTUR;
                      STRUKTUR = STRUKTUR + "\n" + ".: 5UK5E5 :.CETAK ULANG";
                      sendResult(STRUKTUR + "~!" + Data + "~!");

                      lastCustomerId = nosamabung;
                      return;
                    }
                    sendResult(PPBANK + "~!" + Data + "~!");
                    lastCustomerId = nosamabung;
                    return;
                  }

                  // The inquiry reads its month pieces from index 4: three months give datax[4] to
                  // datax[6].
                  switch (lbr) {
                    case "1":
                      period = toPeriodLabel(datax[4]);
                      break;
                    case "2":
                      period = toPeriodLabel(datax[4]) + "-" + toPeriodLabel(datax[5]);
                      break;
                    case "3":
                      period = toPeriodLabel(datax[4]) + "-" + toPeriodLabel(datax[6]);
                      break;
                    case "4":
                      period = toPeriodLabel(datax[4]) + "-" + toPeriodLabel(datax[7]);
                      break;
                  }

                  String STRUKTUR = regionName + "\n" + "NOSAMB  : " + nosamabung + "\n" + "NAMA    : " + cusNAMA.trim() + "\n" + "ALAMAT  : " + ALAMAT.trim() + "\n" + "PERIODE : " + period + "\n" + "LBR     : " + lbr + " BLN" + "\n" + "Rp.TAGIH: " + AmountFormatter.pad(tag, 12) + "\n" + "Rp.ADMIN: " + AmountFormatter.pad(admin, 12) + "\n" + "-----------------------------+" + "\n" + "Rp.TOTAL: " + AmountFormatter.pad(total, 12);
                  // Stored for the payment reply, as in the first group; each inquiry adds an
                  // entry, so repeated inquiries for one number pile up and the earliest is used
                  // first.
                  sendResult(STRUKTUR + "~!" + Data + "~!");
                  String idx = ((EditText) PdamPaymentFragment2.this.getActivity().findViewById(R.id.messageEditText)).getText().toString();
                  AmountFormatter receipt = new AmountFormatter(idx, STRUKTUR);
                  receipts.add(receipt);

                  if (!saveCheckBox.isChecked()) {
                    return;
                  }

                  try {
                    recordDatabase.deleteByCustomerNumber(nosamabung.trim());
                    recordDatabase.insertRecord(cusNAMA.trim(), nosamabung.trim(), "5");
                  } catch (Exception exc) {
                    exc.printStackTrace();
                  }

                }
              } else if (leading.equalsIgnoreCase("00000") || leading.equalsIgnoreCase("TYPEO") || leading.equalsIgnoreCase("30002")) {
                  // Field 1 with '%' removed is shown as it is, except "9999", which becomes the
                  // fixed balance message.
                  String bl1 = response.split("[;]")[1].replace("%", "");
                  if (bl1.equals("9999")) {
                    bl1 = "GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
                    sendResult(bl1);
                } else {
                  sendResult(bl1);
                }
              }

            } catch (Exception exc) {
              // Any parse failure, such as a missing field or a non-numeric amount, shows the raw
              // reply instead.
              sendResult(response);
            }
          }
        });
        // Reading starts only after the listener is in place.
        paymentClient.startReader();
      }
      return null;
    }

        @Override
        public void onPostExecute(SocketClient result) {
          super.onPostExecute(result);
          PdamPaymentFragment2 activity = ownerRef.get();
          if (activity == null || PdamPaymentFragment2.this.getActivity().isFinishing()) {
            return;
          }
          if (PdamPaymentFragment2.this.getActivity().isFinishing()) {
            return;
          }
        }

  }

  // Turns a "yyyyMM..." value into a label such as "JAN2020"
  public static String toPeriodLabel(String angka) {
    // Reads the month from characters 4-5 and the year from 0-3: "202003" gives "MAR2020". Text
    // after the sixth character is ignored, so a whole record works; a month outside 01-12 gives
    // an empty label, and input under six characters throws.
    String bln = angka.substring(4, 6);

    switch (bln) {
      case "01":
        bln = "JAN" + angka.substring(0,4);
        break;
      case "02":
        bln = "FEB" + angka.substring(0,4);
        break;
      case "03":
        bln = "MAR" + angka.substring(0,4);
        break;
      case "04":
        bln = "APR" + angka.substring(0,4);
        break;
      case "05":
        bln = "MAY" + angka.substring(0,4);
        break;
      case "06":
        bln = "JUN" + angka.substring(0,4);
        break;
      case "07":
        bln = "JUL" + angka.substring(0,4);
        break;
      case "08":
        bln = "AUG" + angka.substring(0,4);
        break;
      case "09":
        bln = "SEP" + angka.substring(0,4);
        break;
      case "10":
        bln = "OKT" + angka.substring(0,4);
        break;
      case "11":
        bln = "NOV" + angka.substring(0,4);
        break;
      case "12":
        bln = "DES" + angka.substring(0,4);
        break;
      default:
        bln = "";

    }
    return bln;

  }
  /**
   * regionName is still empty on a fresh view, so the title starts empty.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getActivity().setTitle(regionName);
  }

  /**
   * Each call makes a new dialog and a new thread. The thread ticks every 500 ms until the bar is
   * full or a reply sets cancelRequested.
   */
  public void startLoading(View view) {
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

    // Start lengthy operation in a background thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (progressDialog.getProgress() < progressDialog.getMax()) {
            Thread.sleep(500);
            progressHandler.sendMessage(progressHandler.obtainMessage());
            if (PdamPaymentFragment2.this.cancelRequested) {
              Thread.interrupted();
              Thread.currentThread().isInterrupted();
              // A reply resets the bar to 0, so the timeout branch below is skipped.
              progressDialog.setProgress(0);
              break;
            }
          }
          Thread.interrupted();
          Thread.currentThread().isInterrupted();
          progressHandler.sendEmptyMessage(0);
          workerHandler.sendEmptyMessage(0);
          // Reached only when the bar filled: the step counts as unanswered, responseReceived is
          // set and the connection closed, so a later progressHandler message can press send for
          // the next step if it is armed.
          if (progressDialog.getProgress() >= 99) {
            progressDialog.dismiss();
            progressDialog.setProgress(0);
            PdamPaymentFragment2.this.responseReceived = true;
            PdamPaymentFragment2.this.paymentClient.disconnect();
          }
        } catch (InterruptedException e) {

        }
      }
    }).start();
  }

  /**
   * Tears down what onCreateView started: cancels the task, closes the connection and drops queued
   * handler messages. Clearing the arguments means a view recreated later finds no idpel and
   * starts with an empty number field.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getActivity().isFinishing();
    taskRunner.cancel();
    getArguments().clear();
    requestPending = false;
    progressHandler.sendEmptyMessage(0);
    workerHandler.sendEmptyMessage(0);
    if (paymentClient != null) {
      paymentClient.disconnect();
    }
    cancelHandlerMessages();
  }

  /**
   * Nothing is written to the bundle, so no fragment state survives recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
  }

  /**
   * Asks whether to save the receipt; on confirm the adapter renders the header and receipt onto
   * the template drawable. show is posted to the UI thread.
   */
  public final void showSaveDialog(String getSBSTRUK, String userFileName, View view) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

    alertDialog.setTitle("Konfirmasi Struk...");
    alertDialog.setMessage("Simpan Struk to file..?");
    alertDialog.setIcon(R.drawable.konfirm);
    alertDialog.setPositiveButton("Simpan", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String newPath = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + userFileName + "_" + System.currentTimeMillis() + ".jpeg";
        // Target path by API level: up to Q, the external storage root when isStorageAvailable
        // reports true and the data directory otherwise; above Q, the app's own external files
        // directory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
          if (paymentClient.isStorageAvailable()) {
            newPath = Environment.getExternalStorageDirectory().toString() + "/TMMFOLDER/" + userFileName + "_" + System.currentTimeMillis() + ".jpeg";
          } else {
            newPath = Environment.getDataDirectory().getPath() + "/TMMFOLDER/" + userFileName + "_" + System.currentTimeMillis() + ".jpeg";
          }
        } else {
          newPath = getActivity().getApplicationContext().getExternalFilesDir(null) + "/TMMFOLDER/" + userFileName + "_" + System.currentTimeMillis() + ".jpeg";
        }
        messageAdapter.saveReceiptImage(getActivity(), R.drawable.tmpstr,"STRUK PEMBAYARAN TAGIHAN " + "\n" + "\n" + getSBSTRUK);
      }
    });

    alertDialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    getActivity().runOnUiThread(() -> alertDialog.show());
  }

  /**
   * Copies the saved pp code, balance, admin code and printer type into fields; a missing string
   * comes back as the literal "kodepp", which the balance view then shows.
   */
  public final void loadPreferences() {
    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
    ppCode = sharedPreferences.getString("pp", "kodepp");
    String saldoPP = sharedPreferences.getString("sld", "kodepp");
    adminCode = sharedPreferences.getString("admin", "kodepp");
    printerType = sharedPreferences.getInt("printer", 0);
    balanceView.setText(saldoPP);
    balanceView.setFocusable(false);
    balanceView.setFocusableInTouchMode(false);
  }

  /**
   * Sends the logo bitmap as one job, then header, receipt, region footer and date line joined
   * into a second packet, then closes the printer. Failures are only logged.
   */
  public final void printReceipt(String messages) {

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

    // Names with the rewritten part are turned back before printing.
    String footer = regionName.replace("LIMBOTO", "GORONTALO");
    footer = footer + " menyatakan struk ini \n sebagai bukti pembayaran yang sah.\n";

    SharedPreferences printerPP = getActivity().getSharedPreferences("kodepp", Context.MODE_PRIVATE);
    String namaPP = printerPP.getString("ppname", "kodepp");
    String footerX  = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:"+ namaPP +"\n\n";
    byte[] headerArr;
    byte[] contentArr;
    byte[] footerArr;
    byte[] footer2Arr;
    byte[] dataArr;
    headerArr = ReceiptFormatter.format("STRUK PEMBAYARAN TAGIHAN " + "\n" + "\n", (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
    contentArr = ReceiptFormatter.format(messages, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
    footerArr = ReceiptFormatter.format(footer, (byte) 0, (byte) 49, (byte) 26, (byte) 0, PrinterConfig.printerName);
    footer2Arr = ReceiptFormatter.format(footerX, (byte) 0, (byte) 48, (byte) 26, (byte) 0, PrinterConfig.printerName);
    // Join header, content and both footers into one print job
    dataArr = new byte[(headerArr.length + contentArr.length + footerArr.length + footer2Arr.length)];
    System.arraycopy(headerArr, 0, dataArr, 0, headerArr.length);
    int offset = headerArr.length + 0;
    System.arraycopy(contentArr, 0, dataArr, offset, contentArr.length);
    offset += contentArr.length;
    System.arraycopy(footerArr, 0, dataArr, offset, footerArr.length);
    // The last piece starts after header, content and region footer: offset plus footerArr.length.
    System.arraycopy(footer2Arr, 0, dataArr, footerArr.length + offset, footer2Arr.length);
    sendToPrinter(PacketBuilder.build((byte) 68, dataArr, 0, dataArr.length));
    disconnectPrinter();
  }


  /**
   * Closes the shared printer connection held in PrinterConfig; a failure is only logged.
   */
  public final void disconnectPrinter() {
    try {
      PrinterConfig.printer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Write failures are printed and dropped, so printReceipt carries on with the next part.
   */
  public final void sendToPrinter(byte[] command) {
    try {
      PrinterConfig.printer.write(command);
    } catch (PrinterException e) {
      e.printStackTrace();
    }
  }

  /**
   * With a non-null client only messages whose object is the client are removed; when
   * paymentClient is null, every pending callback and message on workerHandler goes.
   */
  public void cancelHandlerMessages() {
    workerHandler.removeCallbacksAndMessages(paymentClient);
  }

  public void clearMessage(View sender) {
    if (!messageInput.getEditableText().toString().equalsIgnoreCase("")) {
      messageInput.setText("");
    }
  }

  /**
   * For the send button id this clears the number field.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.sendMessageButton: clearMessage(v);
      break;
    }

  }

  /**
   * Any exception from building or showing the toast is swallowed.
   */
  public final void showToast(String msg) {
    try {
      Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    } catch (Exception exc) {
    }
  }

}

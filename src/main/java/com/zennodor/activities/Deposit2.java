package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.client.SocketClient;

import app.common.security.CryptoHelper;

import com.zennodor.R;

import printer.sdk.util.DateFormatter;

import task.BackgroundTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Deposit screen. It sends an RQPST request over the SocketClient session, and an RPPST reply
 * carrying a URL opens that URL in the WebView.
 */
public class Deposit2 extends AppCompatActivity
{
	public SocketClient session;
	public static final char[] hexDigits = "0123456789abcdef".toCharArray();
	public ProgressDialog loadingDialog = null;
	public ProgressDialog pageDialog;
	public EditText amountInput;
	public Button submitButton;
	public WebView webView;
	public String user = "";
	public String password = "";
	public String terminal = "";
	public String[] arrayValues;
	public BackgroundTask task;
	public boolean busy;

    public boolean cancelRequested = false;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.deposit2);

		amountInput = (EditText) findViewById(R.id.nom);
		submitButton = (Button) findViewById(R.id.button);
		amountInput.requestFocus();

        // The socket session is created on the background pool. Until that runs, session is null
        // and submitPayment sends nothing.
        task = new DataTask(this).execute2();

		loadingDialog = new ProgressDialog(getApplicationContext());
		loadingDialog.setProgress(0);
		loadingDialog.setMax(100);

		pageDialog = new ProgressDialog(getApplicationContext());
		pageDialog.setProgress(0);
		pageDialog.setMax(100);

        // Above Android Q this uses the app's external files dir. Otherwise it uses shared
        // external storage when mounted (even read-only), and the data directory as the last
        // choice.
        String filePath = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? getApplicationContext().getExternalFilesDir(null)+"/PaymentData/" : (isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().toString()+"/PaymentData/" : Environment.getDataDirectory().getPath() + "/PaymentData/");

		arrayValues = this.getResources().getStringArray(R.array.rs);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new DepositWebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.addJavascriptInterface(new JsBridge(this), "Android");

		try
		{
			// If the file is missing or unreadable, user, password and terminal stay empty
			// strings.
			BufferedReader br = new BufferedReader(new FileReader(filePath + "se.txt"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
			}

			try
			{
				// the file holds the remembered user, password and terminal, '#'-separated, each decoded with the first entry of R.array.rs
				String[] result = sb.toString().split("[#]");
				String savedUser = CryptoHelper.decrypt(arrayValues[0], result[0].trim());
				String savedPassword = CryptoHelper.decrypt(arrayValues[0], result[1].trim());
				String savedTerminal = CryptoHelper.decrypt(arrayValues[0], result[2].trim());

				// These are assigned only after all three fields decode. Fewer than three '#'
				// fields or a failed decode leaves all three unchanged.
				user = savedUser;
				password = savedPassword;
				terminal = savedTerminal;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		submitButton.setOnTouchListener(new Button.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						submitButton.setBackgroundResource(R.drawable.landing_btn_login_border);
						submitButton.setTextColor(Color.rgb(38, 25, 107));
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						submitButton.setBackgroundColor(Color.rgb(38, 25, 107));
						submitButton.setTextColor(Color.rgb(255, 255, 255));
					}
					// Returning false lets the click listener still receive the tap.
					return false;
				}
			});

		submitButton.setOnClickListener((v) -> submitPayment(v));
	}

	private void submitPayment(View v){
		SharedPreferences preferences = this.getSharedPreferences("kodepp", MODE_PRIVATE);
		// If no "pp" value has been stored, the literal "kodepp" is used.
		String kopp = preferences.getString("pp", "kodepp");
		String date = DateFormatter.format(System.currentTimeMillis(), "ddMMyyyy");
		String apiKey = "API_KEY_PLACEHOLDER";
		// The four parts are joined without separators before hashing. The 20-byte SHA-1 digest
		// becomes 40 lowercase hex characters.
		String encKey = sha1Hex(apiKey + amountInput.getText().toString() + date + kopp);

		String params = ":  RQPST|" + amountInput.getText().toString() + "|" + kopp + "|" + encKey + "|V108|";

		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// At least two characters are required, so a one-digit amount is rejected the same way as
		// an empty one.
		if (amountInput.getText().toString().length() > 1)
		{
			// A tap before the session exists does nothing and shows no message.
			if (session != null)
			{
                // Cleared so the progress thread started below runs for this request.
                cancelRequested = false;
				session.send(params);
				addButtonListener(v);
			}
		}
		else
		{
			showAlert("Nominal tidak boleh kosong!.Silahkan Input nominal yang akan ditransfer");
		}
	}

	public final Boolean isExternalStorageAvailable()
	{
		boolean state = false;
		try
		{
			String extStorageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(extStorageState))
			{
				state = true;
			}
			else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
			{
				state = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Writes two characters per byte, high nibble first. For example, 0x3F becomes "3f". Masking
	 * with 0xFF keeps negative bytes from producing negative indexes.
	 */
	public static String toHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexDigits[v >>> 4];
			hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Returns null if the platform has no SHA-1 provider.
	 */
	public String sha1Hex(String data)
	{
		String result= null;
		byte[] buffer = data.getBytes(StandardCharsets.UTF_8);
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(buffer, 0, buffer.length);
			byte[] digest = md.digest();
			result = toHex(digest);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public class DataTask extends BackgroundTask<String, String, SocketClient> {

		public final WeakReference<Deposit2> activityRef;

		public DataTask(Deposit2 activity) {
			activityRef = new WeakReference<Deposit2>(activity);
		}

		/**
		 * Any reply sets cancelRequested first, which stops the progress animation before the
		 * reply is parsed.
		 */
		private void onPaymentResult(String result) {
			cancelRequested = true;
			onProgress(result);
		}

		private void handleResponse(String result){
			// The reply splits on ';'. Field 0 is the status with '$' removed. Field 1 is the URL
			// with '$', "<<" and ">>" removed, or empty when there is no second field.
			String[] results = result.split("[;]");
			String status = results[0].replace("$","");
			String url = results.length > 1 ? results[1].replace("$","").replace("<<","").replace(">>","") : "";

			// Only an RPPST status has an effect. It closes the socket and swaps the button for
			// the WebView.
			if(status.equals("RPPST")){
				loadingDialog.dismiss();
				loadingDialog.setProgress(0);
				session.disconnect();

				submitButton.setVisibility(View.GONE);

				webView.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
			}
		}

		private void showToast(String[] values){
			Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG).show();
		}

		@Override
		public SocketClient doInBackground(String input) {
			// The session is only created if the task has not been cancelled before it runs.
			if(!isCancelled() && !busy){
				session = new SocketClient(Deposit2.this, result -> onPaymentResult(result));
				session.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient result) {
			super.onPostExecute(result);
			Deposit2 activity = activityRef.get();
			if(activity == null || activity.isFinishing())return;
		}

		public void onProgress(String... values) {
			try
			{
				String result = values[0];
				// Replies of 50 characters or fewer are ignored.
				if(result.length() > 50){
					runOnUiThread(() -> handleResponse(result));
				}
			}
			catch (Exception e)
			{
				runOnUiThread(() -> showToast(values));
			}
		}

		@Override
		public void onError(Exception e) {
		}
	}

	public void addButtonListener(View view)
	{
		loadingDialog = new ProgressDialog(view.getContext());
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Request ...");
		loadingDialog.setTitle("Loading");
		loadingDialog.setIcon(R.drawable.ard_homexx);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setProgress(0);
		loadingDialog.setMax(100);
		loadingDialog.show();

		new Thread(() -> {
		animateProgress();
		}).start();
	}

	/**
	 * Every 500 ms a message adds 2 to the progress, so reaching 100 takes about 50 ticks, roughly
	 * 25 seconds. A reply or back press sets cancelRequested, which resets progress to 0 and ends
	 * the loop early.
	 */
	private void animateProgress(){
		try
		{
			while (loadingDialog.getProgress() < loadingDialog.getMax())
			{
				Thread.sleep(500);
				progressHandler.sendMessage(progressHandler.obtainMessage());
                if (cancelRequested) {
                    if (Thread.interrupted()) {
						Thread.currentThread().isInterrupted();
					}
                    loadingDialog.setProgress(0);
                    break;
                }
			}

			if (Thread.interrupted()) {
				Thread.currentThread().isInterrupted();
			}
			progressHandler.sendEmptyMessage(0);

            // Only a full run without a reply dismisses the dialog and drops the session.
            if (loadingDialog.getProgress() >= 99){
                loadingDialog.dismiss();
                loadingDialog.setProgress(0);
                session.disconnect();
            }
		}
		catch (InterruptedException e)
		{
			Log.e("Error thread", e.getMessage());
		}
	}

    @Override
    public void onBackPressed() {
		// Back first walks the WebView history. Only leaving the screen cancels the task and
		// closes the session.
		if (webView.canGoBack()) {
			webView.goBack();
		}else{
			super.onBackPressed();
			isFinishing();
			if(task != null){
				task.cancel();
			}
			busy = false;
			cancelRequested = true;// stops the progress thread
			progressHandler.sendEmptyMessage(0);
			if (session != null)
			{
				session.send("1");
				session.disconnect();
			}
		}
	}

	public final void showAlert(String message)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tiket Deposit");
		builder.setIcon(R.drawable.rc1);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		runOnUiThread(() -> builder.show());
	}

	@SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
            loadingDialog.incrementProgressBy(2);
		}
	};

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			// Calls WebView.onPause by reflection. Any failure to find or invoke it is ignored.
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		catch (NoSuchMethodException e)
		{
		}
	}

	public class DepositWebClient extends WebViewClient
	{
		/**
		 * Teardown runs only when the page dialog was showing. The finished page then cancels the
		 * task and closes the socket session.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if(pageDialog.isShowing()){
				pageDialog.dismiss();
				pageDialog = null;
				webView.setEnabled(true);

				isFinishing();
				if(task != null){
					task.cancel();
				}
				busy = false;
				progressHandler.sendEmptyMessage(0);
				if (session != null)
				{
					session.send("1");
					session.disconnect();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A dialog is created only when none is pending, so redirects reuse it.
			if(pageDialog == null){
				pageDialog = new ProgressDialog(Deposit2.this);
				pageDialog.setMessage("Loading please wait...");
				pageDialog.show();
				webView.setEnabled(false);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(Deposit2.this,"Timeout,Cek koneksi internet anda dan coba beberapa saat lagi..",Toast.LENGTH_LONG).show();
			view.stopLoading();
			view.loadData("Timeout, Cek koneksi internet anda dan coba beberapa saat lagi..", "text/html", "utf-8");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			if(pageDialog.isShowing()){
				pageDialog.dismiss();
				pageDialog = null;
				webView.setEnabled(true);
			}
			// The load is always cancelled on a certificate error, after the page dialog is
			// cleared.
			handler.cancel();
			AlertDialog.Builder builder = new AlertDialog.Builder(Deposit2.this);
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public class JsBridge
	{
		public Context context;

		public JsBridge(Context context) {
			this.context = context;
		}
	}
}

/*
 * Shows a chat page in a WebView and, once each page finishes loading, fills its Username field
 * with the code kept in shared preferences. ChatWebViewClient shows a loading dialog while a page
 * loads, and on a load error it replaces the page with a timeout notice. On a certificate error it
 * offers only a cancel button. JavaScript is enabled, and AndroidBridge is exposed to pages under
 * the name Android.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import org.json.JSONObject;

public class LCActivity extends AppCompatActivity {

	public WebView webView;
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	public ProgressDialog loadingDialog;
	/**
	 * Filled from preferences in onCreate and read by onPageFinished for every page.
	 */
	public String username="";
	public LCActivity() {
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact2);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= 11) {getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
		strictGuard();
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new ChatWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.addJavascriptInterface(new AndroidBridge(this), "Android");
		SharedPreferences pref = getSharedPreferences("kodepp", MODE_PRIVATE);
		// Same preferences file and key as the deposit screen.
		username=pref.getString("pp", "kodepp");
		try {webView.loadUrl("https://portal.example/chat/");}
		catch(Exception ex)
		{ex.printStackTrace();}
	}

	public class AndroidBridge {
		public Context context;

		public AndroidBridge(Context context) {
			this.context = context;
		}
	}
	private void strictGuard(){

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	public class ChatWebViewClient extends WebViewClient {





		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// The failed page is replaced with a plain timeout notice, so the WebView shows text
			// instead of its error page.
			Toast.makeText(LCActivity.this, "Timeout,Cek koneksi internet anda dan coba"+" "+"beberapa saat lagi..", Toast.LENGTH_LONG).show();
			view.stopLoading();
			view.loadData("Timeout, Cek koneksi internet anda dan coba"+" "+"beberapa saat lagi..","text/html", "utf-8");
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// Dismissing the dialog and setting it to null lets onPageStarted create a new one
				// for the next navigation.
				if(loadingDialog != null && loadingDialog.isShowing())
				{loadingDialog.dismiss();loadingDialog=null;webView.setEnabled(true);}
				// fills the stored code into the chat page's username field
				String js1="javascript:{document.getElementsByName('Username')[0].value = "+ JSONObject.quote(username) +"};";

				// evaluateJavascript exists from API 19; older versions run the same script as a
				// javascript: URL, with JSONObject.quote having turned the code into an escaped
				// string literal.
				if (Build.VERSION.SDK_INT >= 19) {view.evaluateJavascript(js1, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {}});}
				else {view.loadUrl(js1);}
			}catch(Exception ex){ex.printStackTrace();} }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The null check keeps a single dialog when several pages start before one finishes.
			if (loadingDialog==null){
				loadingDialog = new ProgressDialog(LCActivity.this);loadingDialog.setMessage("Loading please wait...");
				loadingDialog.show();webView.setEnabled(false);}}
		public void onReceivedSslError(final WebView view,
									   final SslErrorHandler handler, final SslError error) {
			// The only button cancels the load, which waits until the user taps it.
			AlertDialog.Builder builder = new AlertDialog.Builder(LCActivity.this);
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {handler.cancel();}});
			final AlertDialog dialog = builder.create();dialog.show();}

	}

}

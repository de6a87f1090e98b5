/*
 * Opens a report portal in a WebView and logs in automatically with credentials decrypted from
 * se.txt in a PaymentData directory. onCreate picks that directory by Android version, configures
 * the WebView and loads the portal, and the anonymous ExternalLinkClient subclass then injects the
 * login script after each portal page finishes. ExternalLinkClient keeps the two portal hosts
 * inside the WebView and hands other links to an ACTION_VIEW intent. The back key first walks the
 * WebView history, and onPause pauses the WebView by reflection.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import app.common.security.CryptoHelper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class LaporanTransaksiActivity extends AppCompatActivity {
	public WebView webView;
	/**
	 * Loaded from the rs string array in onCreate; index 0 decrypts both stored credentials.
	 */
	public String [] cryptKeys;
	/**
	 * Initial value only; onCreate overwrites it according to the Android version.
	 */
	public String storageDir= Environment.getExternalStorageDirectory().getPath()+"/PaymentData/";

	/**
	 * Read-only media counts as available because the directory is only read here.
	 */
	public Boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes without walking WebView history; onKeyDown handles back first while the WebView
		// can go back.
		this.finish();
	}
	@SuppressLint("JavascriptInterface")@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.laporan);
		// Up to Android 10 the path is under the shared external root, or the data directory when
		// storage is unmounted; later versions use the app's own external files directory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			if (isExternalStorageAvailable()){
				storageDir= Environment.getExternalStorageDirectory().toString()+"/PaymentData/";
			}else{
				storageDir= Environment.getDataDirectory().getPath()+"/PaymentData/";
			}
		}else { storageDir= getApplicationContext().getExternalFilesDir(null)+"/PaymentData/";}
		if(Build.VERSION.SDK_INT > 9){strictGuard();}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= 11) {setSupportActionBar(toolbar);getSupportActionBar().setDisplayHomeAsUpEnabled(true);}
		webView = (WebView) findViewById(R.id.webView1);
		cryptKeys = getResources().getStringArray(R.array.rs);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new ExternalLinkClient());
		webView.addJavascriptInterface(new ReportBridge(this), "Android");
		webView.loadUrl("https://www.portal.example/pp-mobile/");
		// Replaces the client set above with a subclass that keeps its link routing and adds the
		// auto-login and the certificate prompt.
		webView.setWebViewClient(new ExternalLinkClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				// only the portal's own pages get the stored login
				if (!url.startsWith("https://www.portal.example/")) return;
				// se.txt holds the encrypted user and password separated by '#'
				try {BufferedReader reader = new BufferedReader(new FileReader(storageDir+"se.txt"));StringBuilder sb = new StringBuilder(); String line;
					while ((line = reader.readLine()) != null) {sb.append(line);}String s = sb.toString();String[] arr = s.split("[#]");
					// File lines are joined without separators before splitting, so with "A#B",
					// arr[0] "A" decrypts to the user and arr[1] "B" to the password; a file
					// without '#' makes arr[1] throw and no script runs.
					try {String user=CryptoHelper.decrypt(cryptKeys[0], arr[0].trim());String password = CryptoHelper.decrypt(cryptKeys[0], arr[1].trim());
						String js="javascript:{document.getElementsByName('user')[0].value = "+ JSONObject.quote(user) +";";
						String js1="document.getElementsByName('pass')[0].value="+JSONObject.quote(password)+";";
						// The script fills user and pass, each escaped with JSONObject.quote, then
						// clicks btnLogin.
						String js2="document.getElementsByName('btnLogin')[0].click();}";String j=js+js1+js2;
						if (Build.VERSION.SDK_INT >= 19) {view.evaluateJavascript(j, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {}});}
						else {view.loadUrl(j);}
					} catch (Exception e) {e.printStackTrace();}}
				catch (IOException e) {e.printStackTrace();}}
			@Override
			public void onReceivedSslError(final WebView view,final SslErrorHandler handler, final SslError error) {
				// Same prompt as the chat screen: the only button cancels the load.
				AlertDialog.Builder builder = new AlertDialog.Builder(LaporanTransaksiActivity.this);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {handler.cancel();}});
				final AlertDialog dialog = builder.create();dialog.show();}});}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back steps through WebView history first; at the start of history it falls through to
		// onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;}
		return super.onKeyDown(keyCode, event); }
	@Override
	public void onPause(){super.onPause();
		// Calls WebView.onPause by reflection, and any failure is swallowed, leaving the WebView
		// running.
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);

		} catch(ClassNotFoundException cnfe) {

		} catch(NoSuchMethodException nsme) {

		} catch(InvocationTargetException ite) {

		} catch (IllegalAccessException iae) {

		}}
	private void strictGuard(){
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); }
	public class ExternalLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the two portal hosts load inside the WebView; any other URL, including one
			// without a host, opens in an external app through ACTION_VIEW.
			Uri uri = Uri.parse(url);String host = uri.getHost();
			if ("demo.portal.example".equals(host) || "www.portal.example".equals(host)) {return false;}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			LaporanTransaksiActivity.this.startActivity(intent);return true;}}
	/**
	 * Exposed to pages as Android; it only holds the context and declares no methods for scripts.
	 */
	public class ReportBridge {
		public Context context;
		public ReportBridge(Context context) {this.context = context;}}}

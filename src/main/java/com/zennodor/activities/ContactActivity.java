package com.zennodor.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

/**
 * Screen that shows one contact page in a WebView, with a progress dialog during loads and a
 * notice on load or certificate errors.
 */
public class ContactActivity extends AppCompatActivity {

	public static final char[] hexChars = "0123456789ABCDEF".toCharArray();
	public WebView webView;
	public ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact2);

		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  		}

		android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
		android.os.StrictMode.setThreadPolicy(policy);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new PageLoadClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		try
		{
			webView.loadUrl("https://company.example/pages/hubungi/");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null progressDialog means no load is in progress. Redirects that fire onPageStarted again
	 * therefore reuse the open dialog instead of stacking new ones.
	 */
	public class PageLoadClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the field lets the next navigation create a new dialog. The WebView stays
			// disabled from page start until this point.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
				webView.setEnabled(true);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(progressDialog == null){
				progressDialog = new ProgressDialog(ContactActivity.this);
				progressDialog.setMessage("Loading please wait...");  
				progressDialog.show();
				webView.setEnabled(false);

			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(ContactActivity.this,"Timeout,Cek koneksi internet anda dan coba beberapa saat lagi..",Toast.LENGTH_LONG).show();
			view.stopLoading();
			// The failed page is replaced by the same text the toast shows.
			view.loadData("Timeout, Cek koneksi internet anda dan coba beberapa saat lagi..", "text/html", "utf-8");
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		{
			// Any certificate error cancels the load. The dialog's only button just closes it and
			// offers no way to proceed.
			handler.cancel();
			AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}

/*
 * Connects a socket client, sends a request built from a spinner choice and a note, and shows the
 * server's replies in a list, a dialog or a toast. onCreate starts ConnectTask, which stores the
 * shared SocketClient; its response listener sets cancelRequested and passes each reply to
 * onMessage. A send tap also starts a thread that advances a progress dialog through
 * progressHandler until a reply arrives or the bar fills, and a full bar disconnects the client.
 * onDestroy and onBackPressed cancel the task, disconnect the client and clear handler callbacks.
 */
package com.zennodor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.client.ReceiptAdapter;
import app.client.SocketClient;

import com.zennodor.R;

import task.BackgroundTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LayananPengaduanActivity extends AppCompatActivity {

	public ProgressDialog progressDialog = null;
	/**
	 * Each message to progressHandler adds this much, so with max 100 the bar fills after 50 ticks
	 * of 500 ms, about 25 seconds.
	 */
	public int progressStep = 2;
	public BackgroundTask<String, String, SocketClient> loadTask;
	public ArrayList<String> messages;
	/**
	 * Set true by the response listener so the progress thread stops early; reset to false before
	 * each send.
	 */
	public boolean cancelRequested = false;
	/**
	 * True when the bar filled with no reply, false again once a reply is handled.
	 */
	public boolean progressComplete = false;
	public ReceiptAdapter adapter;
	public SocketClient client;
	public Handler handler;
	public boolean active;

	@SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message advances the bar, including the empty ones sent on teardown, so
			// progressDialog must be non-null whenever this handler runs.
			progressDialog.incrementProgressBy(progressStep);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!(LayananPengaduanActivity.this).isFinishing()) {
		}
		if (loadTask != null) {
			loadTask.cancel();
		}
		active = false;
		progressHandler.sendEmptyMessage(0);
		handler.sendEmptyMessage(0);
		if (client != null)
			client.disconnect();
		// Removes only callbacks and messages posted with client as their token.
		clearHandlerCallbacks();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (!(LayananPengaduanActivity.this).isFinishing()) {
		}
		if (loadTask != null) {
			loadTask.cancel();
		}
		active = false;
		progressHandler.sendEmptyMessage(0);
		handler.sendEmptyMessage(0);
		// Unlike onDestroy, back navigation also drops this extra and sends "1" to the server
		// before disconnecting.
		getIntent().removeExtra("kontakn");
		if (client != null) {
			client.send("1");
			client.disconnect();
		}
		clearHandlerCallbacks();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pengaduan);
		// permitAll lets socket calls run on the main thread; the send button calls client.send
		// from its click listener.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		Toolbar toolbar =findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setSupportActionBar(toolbar);
			ActionBar bar = getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
		}
		Button buttonLive =  findViewById(R.id.buttonlive);
		Button sendButton =  findViewById(R.id.button);
		final Spinner spinPengaduan =  findViewById(R.id.rekpng);
		final EditText catatPengaduan =  findViewById(R.id.catat);

		TextView textDepo =  findViewById(R.id.depo_text);
		// receipt adapter
		messages = new ArrayList<>();
		adapter = new ReceiptAdapter(this, messages);
		final SharedPreferences preferences = getSharedPreferences("kodepp", MODE_PRIVATE);
		final String ppCode = preferences.getString("pp", "kodepp");
		// Placeholder dialog so onMessage and progressHandler have a non-null dialog before any
		// send; addButtonListener replaces it with a visible one.
		progressDialog =  new ProgressDialog(getBaseContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		loadTask = new ConnectTask(LayananPengaduanActivity.this);
		loadTask.execute2();
		handler = new Handler();
		sendButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				Date date = new Date();
				String tanggale = sdf.format(date);
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
				Date date2 = new Date();
				sdf2.format(date2);
				String request;
				// Sends only when both the note and the spinner's selected text are non-empty.
				if (catatPengaduan.length() > 0 && spinPengaduan.getSelectedItem().toString().length() > 0) {
					// Example: pp "A1", item "X", note "late" gives "00:A1:<X
					// late><><><dd/MM/yyyy> " with today's date filled in.
					request = "00:" + ppCode + ":<" + spinPengaduan.getSelectedItem().toString() + "  " +
						catatPengaduan.getText() + "><><><" + tanggale + "> ";
					if ((client != null)) {
						cancelRequested = false;
						client.send(request);
						// The progress dialog and its thread start only after a send, so nothing
						// shows while client is null.
						addButtonListener(v);
					}
				}
			}
		});
		buttonLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LayananPengaduanActivity.this, LCActivity.class);
				startActivity(intent);
			}
		});
	}

	public final void showResponseDialog(String response) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("RESPON PENGADUAN");
		alertDialog.setIcon(R.drawable.rc1);
		alertDialog.setMessage(response);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.show();
	}

	public class ConnectTask extends BackgroundTask<String, String, SocketClient> {
		public WeakReference<LayananPengaduanActivity> activityRef;
		public LayananPengaduanActivity activity = null;

		public ConnectTask(LayananPengaduanActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		//Socket Client
		@Override
		public SocketClient doInBackground(String param) {
			if (!isCancelled() && !active) {
				// Assigns the outer client field, which the send button, onBackPressed, onDestroy
				// and the progress thread all use.
				client = new SocketClient(LayananPengaduanActivity.this, new SocketClient.ResponseListener() {
					@Override
					public void onResponse(final String response) {
						// Set before onMessage so the progress thread sees the reply and stops
						// ticking.
						cancelRequested = true;
						onMessage(response);
					}
				});
				// Starts listening; replies reach the listener above.
				client.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient result) {
			super.onPostExecute(result);
			if (!(LayananPengaduanActivity.this).isFinishing()) {
			}
		}

		@Override
		public void onError(Exception exception) {
		}
		//Message Handling
		public void onMessage(final String... response) {
			// Runs on the reader's thread; if touching the dialog throws, the catch shows the raw
			// reply as a toast instead of handling it.
			try {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				progressComplete = false;

				runOnUiThread(() -> handleResponse(response));
			} catch (Exception ignored) {
				runOnUiThread(() -> showToast(response));
			}
		}
		/**
		 * Appends each raw reply to the list; replies over 10 characters are split on ';' with '$'
		 * removed, so "$000001$;$Done$" gives code "000001" and text "Done", which opens the
		 * response dialog.
		 */
		private void handleResponse(String[] response) {
			messages.add(response[0]);
			adapter.notifyDataSetChanged();
			String xResponse = response[0];
			if (xResponse.length() > 10) {
				String[] xmessages = xResponse.split("[;]");
				String kodemsg = xmessages[0].replace("$", "");
				String textmsg = xmessages.length > 1 ? xmessages[1].replace("$", "") : "";
				if (kodemsg.equals("000001")) { showResponseDialog(textmsg); }
			}
		}

		private void showToast(String[] response) {
			Toast toast = Toast.makeText(getApplicationContext(), response[0], Toast.LENGTH_LONG);
			toast.show();
		}
	}
	// clear message
	public void clearHandlerCallbacks() {
		handler.removeCallbacksAndMessages(client);
	}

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
		new Thread(new Runnable() {
			public void run() {
				try {
					// Ticks every 500 ms until the bar is full or a reply sets cancelRequested,
					// which resets the bar to 0 and breaks out.
					while (progressDialog.getProgress() < progressDialog.getMax()) {
						Thread.sleep(500);
						progressHandler.sendMessage(progressHandler.obtainMessage());
						if (cancelRequested) {
							Thread.interrupted();
							if (Thread.currentThread().isInterrupted()) {
							}
							progressDialog.setProgress(0);
							break;
						}
					}
					Thread.interrupted();
					if (Thread.currentThread().isInterrupted()) {
					}
					// One more tick after the loop, so a cancelled bar shows one step instead of
					// 0.
					progressHandler.sendEmptyMessage(0);
					handler.sendEmptyMessage(0);
					// Reached only when the loop ran to the end without a reply; with a step of 2
					// the bar stops at exactly 100, so the client is disconnected.
					if (progressDialog.getProgress() >= 99) {
						progressDialog.dismiss();
						progressDialog.setProgress(0);
						progressComplete = true;
						client.disconnect();
					}
				} catch (InterruptedException e) {
                    Log.e("Error thread", e.getMessage());
				}
			}
		}).start();
	}
}

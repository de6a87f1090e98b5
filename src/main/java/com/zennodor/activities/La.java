/*
 * Runs a login screen that opens a socket session in a background task, sends the typed
 * credentials when sign-in is pressed, and acts on the server's reply. A reply whose prefix
 * matches one of the success strings has its pipe-separated fields stored in the "kodepp"
 * preferences, and Mi is started. Any other reply is shown as a toast. While the activity waits, a
 * worker thread advances a progress dialog. If no reply sets the shared cancelled flag before
 * progress reaches 100, the worker rotates the server host kept in sett1.txt and schedules a
 * restart before it exits the process. onCreate also creates local tables, chooses the storage
 * folder by API level, asks for missing permissions in one request, and refills the fields from
 * the encrypted se.txt file.
 */
package com.zennodor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import androidx.appcompat.app.AppCompatActivity;

import bluebamboo.pockdata.util.MainActivity;

import task.BackgroundTask;

import com.zennodor.R;

import app.booking.RecordDatabase;
import app.client.SocketClient;
import app.common.security.CryptoHelper;

import printer.sdk.util.PrinterConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

/**
 * Activity which contains login process
 */
public class La extends AppCompatActivity {
	public EditText emailField, passwordField, terminalField;
	public SocketClient session;
	/**
	 * dbStrings holds the reply prefixes that onResponse compares against. In settingStrings,
	 * index 0 is the CryptoHelper key, and indexes 5, 7 and 6 are the start, separator and end of
	 * the login string.
	 */
	public String dbStrings[], settingStrings[];
	public CheckBox rememberCheck, bluetoothCheck;
	public BackgroundTask loginTask;
	public Handler handler;
	public View progressView;
	public View formView;
	public View alreadyView;
	public Context appContext;
	public RecordDatabase dbHelper;
	/**
	 * Loaded from R.array.cx by each host method. Indexes 0, 3 and 4 are compared with the stored
	 * host to choose the next one after a timeout.
	 */
	public String serverHosts[];
	/**
	 * Checked by doInBackground before a session is opened, and set back to false once a
	 * successful reply has been handled.
	 */
	public boolean loginPending;
	/**
	 * These initial paths are replaced in onCreate and in each host method by the folder chosen
	 * for the running API level.
	 */
	public String dataDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
	public String tmmDir = Environment.getExternalStorageDirectory().getPath() + "/TMMFOLDER/";

	public String deviceId = "";

	/**
	 * Progress counts from 0 toward 100, rising by 3 every 500 ms. That takes 34 ticks (about 17
	 * s) before 102 ends the loop. The cancelled flag is set by onResponse and tells the worker
	 * thread a reply arrived.
	 */
	public int progress = 0;
	public int progressStep = 3;
	public boolean cancelled = false;

	public ProgressDialog progressDialog = null;

	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread. Each message adds progressStep to the dialog and then sets it to the
	 * shared progress value.
	 */
	@SuppressLint("HandlerLeak")
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			progressDialog.incrementProgressBy(progressStep);
			progressDialog.setProgress(progress);
		}
	};

	/**
	 * The Socket Handler
	 */
	public class LoginTask extends BackgroundTask<String, String, SocketClient> {
		/**
		 * LoginTask keeps only a weak reference to the activity, so onPostExecute can check
		 * whether the screen still exists before touching it.
		 */
		public La loginActivity = null;
		public WeakReference<La> activityRef;

		public LoginTask(La activity){
				activityRef = new WeakReference<La>(activity);
		}


        /**
         * Posts the work to the activity's UI thread, so the toast is created there whichever
         * thread calls this. Only the first string is shown.
         */
        public void showOnUiThread(final String... message) {
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast(message);
				}
			});
		}

		private void showToast(String[] message){
			Toast.makeText(getApplicationContext(), message[0], Toast.LENGTH_LONG).show();
		}

		/**
		 * Opens a session only when the task is not cancelled and no login is pending. The
		 * argument is not used, and the method always returns null. Every later server reply is
		 * handled by the listener given to SocketClient.
		 */
		@Override
		public SocketClient doInBackground(String k) {

			if (!isCancelled()) if (!loginPending) {
				session = new SocketClient(La.this, new SocketClient.ResponseListener() {

					// Sets cancelled before anything else, so the progress thread stops on any
					// reply. Replies of 13 characters or fewer are ignored because of the
					// substring(0, 13) calls. For example, a 13-character reply is dropped and a
					// 14-character one is compared.
					public void onResponse(String response) {
						La.this.cancelled = true;

						if (response.length() > 13) {
							String prefix = response.substring(0, 6);
							// Success means the first 6 characters equal dbStrings[0], or the
							// first 13 equal dbStrings[1] or dbStrings[2], compared without regard
							// to case.
							if ((prefix.equalsIgnoreCase(dbStrings[0])) || (response.substring(0, 13).equalsIgnoreCase(dbStrings[1]))
									|| (response.substring(0, 13).equalsIgnoreCase(dbStrings[2]))) {

								// The pipe is wrapped in a character class because a bare | is
								// regex alternation. A reply needs at least 20 fields, since index
								// 19 is read, or the array access throws out of the listener.
								String fields[] = response.split("[|]");
								String pp = fields[7].trim();
								String sldK = fields[8].trim();
								String adminK = fields[1].trim();
								String emailK = fields[17].trim();
								String telpK = fields[18].trim();
								String pinK = fields[19].trim();

								Intent intent2 = new Intent(La.this, Mi.class);

								startActivity(intent2);

								// The password and PIN are stored encrypted with
								// settingStrings[0], and decryptPin reverses the PIN. If an
								// encrypt call throws, only that key is left unwritten. The
								// balance is stored with "Rp." in front.
								SharedPreferences preferences = getSharedPreferences("kodepp", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("pp", pp);//menyimpan Public ID
								editor.putString("user", emailField.getText().toString());
								try { editor.putString("pwd", CryptoHelper.encrypt(settingStrings[0], passwordField.getText().toString())); } catch (Exception e) { e.printStackTrace(); }
								editor.putString("terminal",terminalField.getText().toString());
								editor.putString("sld", "Rp."+sldK);//menyimpan Saldo
								editor.putString("admin", adminK);//menyimpan nama Admin
								editor.putString("ppname", fields[5].trim());//menyimpan nama PPOB
								editor.putString("email", emailK);//menyimpan email
								editor.putString("telp", telpK);//menyimpan telp
								try { editor.putString("pin", CryptoHelper.encrypt(settingStrings[0], pinK)); } catch (Exception e) { e.printStackTrace(); }//menyimpan PIN

								// commit writes synchronously, so the values are on disk when the
								// session is torn down below.
								editor.commit();
								// After a successful login this stops the task, clears the pending
								// flag and disconnects the session, so this listener receives
								// nothing further.
								loginTask.cancel();
								loginPending = false;
								session.disconnect();
								// When remember is checked, user, password and terminal are each
								// encrypted and joined as "a#b#c#", overwriting se.txt. onCreate
								// splits that on '#' to refill the fields. When it is unchecked,
								// se.txt is deleted, so the next start leaves the fields unfilled.
								if (rememberCheck.isChecked()) try {
									String rememberData = CryptoHelper.encrypt(settingStrings[0], emailField.getText().toString());
									rememberData += "#" + CryptoHelper.encrypt(settingStrings[0], passwordField.getText().toString()) + "#" + CryptoHelper.encrypt(settingStrings[0],terminalField.getText().toString()) + "#";
									try {
										File dataFolder = new File(dataDir);
										if (!dataFolder.exists()) {
											dataFolder.mkdirs();
										}
										File dataFile = new File(dataDir + "se.txt");
										dataFile.createNewFile();
										FileOutputStream dataStream = new FileOutputStream(dataFile);
										OutputStreamWriter dataWriter = new OutputStreamWriter(dataStream);
										dataWriter.append(rememberData);
										dataWriter.close();
										dataStream.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								else {
									try {
										File dataFolder = new File(dataDir);
										File dataFile = new File(dataDir + "se.txt");
										dataFile.delete();
									} catch (Exception e) {
										e.printStackTrace();}
								}
							}
							else if (prefix.equalsIgnoreCase(dbStrings[3])) {

								showOnUiThread(response);

							} else {
								showOnUiThread(response);

							}
						}
					}
				});
				// Replies only reach onResponse after the reader has been started on the new
				// session.
				session.startReader();
			}

			return null;
		}

		@Override
		public void onError(Exception e) { }

		@Override
		public void onPostExecute(SocketClient s) {
			super.onPostExecute(s);
			La activity = activityRef.get();
			if (activity == null || activity.isFinishing()){
				return;
			}
			if (isFinishing());
		}
	}
	
	/**
	 * Removes the callbacks and messages whose token is session. Android treats a null token as
	 * "remove all", so before a session exists this clears the whole queue.
	 */
	public void clearHandlerCallbacks() {
		handler.removeCallbacksAndMessages(session);
	}

	/**
	 * A read-only mount still counts as mounted, so a folder may be chosen that can be read but
	 * not written.
	 */
	public final Boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Reports true as soon as any network is active. It does not test whether a server can be
	 * reached.
	 */
	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Chooses dataDir by API level: the app's external files folder above Q, otherwise shared
	 * external storage, or the data directory when storage is not mounted. The stored host is then
	 * returned with its lines joined without breaks, so a file holding "a" and "b" returns "ab".
	 */
	public String readServerHost(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			dataDir = appContext.getExternalFilesDir(null)  +"/PaymentData/";
			tmmDir = appContext.getExternalFilesDir(null)  +"/TMMFOLDER/";
		}else {
			if(isExternalStorageMounted()) dataDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
			else dataDir = Environment.getDataDirectory().getPath() + "/PaymentData/";
		}
		StringBuilder text = new StringBuilder();
		serverHosts = getResources().getStringArray(R.array.cx);
		try {
			String sethost = "sett1.txt";
			String host = serverHosts[0];
			File f = new File(dataDir + sethost);
			File dataFolder = new File(dataDir );
			if(!dataFolder.exists()) {
				dataFolder.mkdirs();
			}
			// the primary host is written only when no host is stored yet
			if (!f.exists()) {
				FileWriter fileWriter = new FileWriter(f);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(host);
				bufferedWriter.flush();
				bufferedWriter.close();
			}
			// The second assignment replaces the first reader before it is used, so only the
			// second reader is read.
			BufferedReader r = new BufferedReader(new FileReader(dataDir +sethost));
			r = new BufferedReader(new FileReader(dataDir +sethost));

			String line;
			while ((line = r.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			String sec = "sett1.txt";
			File f = new File(dataDir + sec);
			try {
				String ServRead = "primary.payment.example";
				File dataFolder = new File(dataDir );
				if(!dataFolder.exists()) {
					dataFolder.mkdirs();
				}
				FileWriter fileWriter = new FileWriter(f);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(ServRead);
				bufferedWriter.flush();
				bufferedWriter.close();
			}catch (Exception e1){
				e1.printStackTrace();
			}
		}
		return text.toString();
	}

	// Writes the secondary server host to the settings file
	public String selectSecondaryServer(){
		// Unlike readServerHost, this overwrites sett1.txt every time and then returns the host
		// read back from the file. The shown caller ignores that result and restarts the app.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			dataDir = appContext.getExternalFilesDir(null)  +"/PaymentData/";
			tmmDir = appContext.getExternalFilesDir(null)  +"/TMMFOLDER/";
		}else {
			if(isExternalStorageMounted()) dataDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
			else dataDir = Environment.getDataDirectory().getPath() + "/PaymentData/";
		}
		StringBuilder text = new StringBuilder();
		serverHosts = getResources().getStringArray(R.array.cx);
		try {
			String sethost = "sett1.txt";
			String host = "secondary.payment.example";
			File f = new File(dataDir + sethost);
			File dataFolder = new File(dataDir );
			if(!dataFolder.exists()) {
				dataFolder.mkdirs();
			}
			FileWriter fileWriter = new FileWriter(f);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(host);
			bufferedWriter.flush();
			bufferedWriter.close();
			BufferedReader r = new BufferedReader(new FileReader(dataDir +sethost));
			r = new BufferedReader(new FileReader(dataDir +sethost));

			String line;
			while ((line = r.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			String sec = "sett1.txt";
			File f = new File(dataDir + sec);
			try {
				String ServRead = "secondary.payment.example";
				File dataFolder = new File(dataDir );
				if(!dataFolder.exists()) {
					dataFolder.mkdirs();
				}
				FileWriter fileWriter = new FileWriter(f);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(ServRead);
				bufferedWriter.flush();
				bufferedWriter.close();
			}catch (Exception e1){
				e1.printStackTrace();
			}
		}
		return text.toString();
	}

	// Writes the alternate server host to the settings file
	public String selectAlternateServer(){
		// Works like selectSecondaryServer, with the alternate host name both on the normal path
		// and after an IOException.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			dataDir = appContext.getExternalFilesDir(null)  +"/PaymentData/";
			tmmDir = appContext.getExternalFilesDir(null)  +"/TMMFOLDER/";
		}else {
			if(isExternalStorageMounted()) dataDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
			else dataDir = Environment.getDataDirectory().getPath() + "/PaymentData/";
		}
		StringBuilder text = new StringBuilder();
		serverHosts = getResources().getStringArray(R.array.cx);
		try {
			String sethost = "sett1.txt";
			String host = "alternate.payment.example";
			File dataFolder = new File(dataDir );
			File f = new File(dataDir + sethost);
			if(!dataFolder.exists()) {
				dataFolder.mkdirs();
			}
			FileWriter fileWriter = new FileWriter(f);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(host);
			bufferedWriter.flush();
			bufferedWriter.close();
			BufferedReader r = new BufferedReader(new FileReader(dataDir +sethost));
			r = new BufferedReader(new FileReader(dataDir +sethost));

			String line;
			while ((line = r.readLine()) != null) {
				text.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			String sec = "sett1.txt";
			File f = new File(dataDir + sec);
			try {
				String ServRead = "alternate.payment.example";
				File dataFolder = new File(dataDir );
				if(!dataFolder.exists()) {
					dataFolder.mkdirs();
				}
				FileWriter fileWriter = new FileWriter(f);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(ServRead);
				bufferedWriter.flush();
				bufferedWriter.close();
			}catch (Exception e1){
				e1.printStackTrace();
			}
		}
		return text.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progress = 0;
		
		emailField = (EditText) findViewById(R.id.email);
		passwordField = (EditText) findViewById(R.id.password);
		terminalField = (EditText) findViewById(R.id.terminal);
		rememberCheck = (CheckBox) findViewById(R.id.check1);
		bluetoothCheck = (CheckBox) findViewById(R.id.checkblue);

		appContext = getApplicationContext();
		settingStrings = getResources().getStringArray(R.array.rs);
		dbStrings = getResources().getStringArray(R.array.DBv);
		final ImageButton maskButton = (ImageButton) findViewById(R.id.button1);


		// The IF NOT EXISTS clauses make these statements harmless on every later start. The index
		// speeds up queries on RECORD by the tgl column.
		dbHelper = new RecordDatabase(this, "RECORDDB.sqlite", null, 1);
		String newInbox = "CREATE TABLE IF NOT EXISTS INBOX(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, idpel VARCHAR, tgl VARCHAR)";
		dbHelper.execute(newInbox);
		String newTable = "CREATE TABLE IF NOT EXISTS RECORD(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, idpel VARCHAR, tgl VARCHAR)";
		dbHelper.execute(newTable);
		dbHelper.execute("CREATE  INDEX IF NOT EXISTS idx_record ON RECORD (tgl)");
		try { if (session != null) session.closeSocket();} catch (Exception e) { e.printStackTrace(); }
		// When PrinterConfig.autoPrint is "ya", bluetooth is turned on and the box is ticked
		// before any listener exists.
		String bluein = PrinterConfig.autoPrint;
		if (bluein.equals("ya"))
		{
			try {
				setBluetooth(true);
				bluetoothCheck.setTextColor(Color.GREEN);
				bluetoothCheck.setText("Bluetooth ON");
				bluetoothCheck.setChecked(true);
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		// permitAll lifts StrictMode checks, so the disk reads in this method and other I/O on the
		// main thread do not trigger penalties.
		if (Build.VERSION.SDK_INT > 8) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		//File Directory
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			dataDir = appContext.getExternalFilesDir(null)  +"/PaymentData/";
			tmmDir = appContext.getExternalFilesDir(null)  +"/TMMFOLDER/";
		}else {
			if(isExternalStorageMounted()) dataDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
			else dataDir = Environment.getDataDirectory().getPath() + "/PaymentData/";
		}
		// the missing permissions are asked for in one request: a second request while one is shown is dropped
		java.util.Set<String> missing = new java.util.LinkedHashSet<>();
		// the phone-state permission is asked for only where the device id needs it (Nougat to Pie)
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.READ_PHONE_STATE);

		} else {
			// This branch runs when the API level is M or below, Q or above, or when the
			// phone-state permission is already granted. API 23 falls through both tests to
			// ANDROID_ID, API 26 with the permission reads getDeviceId, and API 29 or above uses
			// ANDROID_ID. A return taken in this branch ends onCreate at that point.
			int version = Integer.valueOf(Build.VERSION.SDK); //API version
			if (version < 23) {
				if (deviceId.isEmpty()) {
					TelephonyManager mTelephonyMgr;
					mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
							PackageManager.PERMISSION_GRANTED) {
						return;
					}
					deviceId=mTelephonyMgr.getDeviceId();
				}
			} else if (version > 23 && version < 29) {
				TelephonyManager mTelephonyMgr;
				mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
						PackageManager.PERMISSION_GRANTED) {
					return;
				}
				deviceId = mTelephonyMgr.getDeviceId();
			} else {
				deviceId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}

		// Each permission is added only above Lollipop and only when not yet granted. The
		// LinkedHashSet keeps the insertion order and drops the second READ_CONTACTS entry.
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.BLUETOOTH);
		}
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.READ_CONTACTS);
		}
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)){
			missing.add(Manifest.permission.READ_CONTACTS);
		}
		// The request is made with code 0, and only when at least one permission is missing.
		if (!missing.isEmpty()) ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
		if (bluetoothCheck.isChecked()){
			try {
				setBluetooth(true);
				bluetoothCheck.setTextColor(Color.GREEN);
				bluetoothCheck.setText("Bluetooth ON");
			} catch (Exception e) { e.printStackTrace(); }
		}

		// The terminal field starts out with the device id. The saved terminal from se.txt
		// replaces it below when that file can be read.
		String TerminalIdLogin = deviceId;
		terminalField.setText(TerminalIdLogin);

		String which;
		Intent in = getIntent();
		// A "status" extra of "exit" finishes the activity and ends the process. A missing extra
		// becomes "ok", and any value other than "exit" lets setup continue.
		which = in.getStringExtra("status");
		if (which == null) which = "ok";
		switch (which) {
		case "exit":
			finish();
			System.exit(0);
			break;
		}
		
		// If se.txt is missing, the IOException is caught and the fields keep their current
		// values. split drops trailing empty strings, so "u#p#t#" yields exactly three parts. A
		// decrypt failure leaves all three fields unchanged, because nothing is set until all
		// three have been decrypted.
		try {
			StringBuilder text = new StringBuilder();
			BufferedReader r = new BufferedReader(new FileReader(dataDir + "se.txt"));
			String line;
			while ((line = r.readLine()) != null) text.append(line);
			String saved = text.toString();
			try {
				String[] fields = saved.split("[#]");
				String user = CryptoHelper.decrypt(settingStrings[0], fields[0].trim());
				String password = CryptoHelper.decrypt(settingStrings[0], fields[1].trim());
				String terminal = CryptoHelper.decrypt(settingStrings[0], fields[2].trim());
				emailField.setText(user);
				passwordField.setText(password);
				terminalField.setText(terminal);
				
			} catch (Exception e) { e.printStackTrace(); }
		} catch (IOException e) { e.printStackTrace(); }
		
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) { }

		// The title carries the installed versionName. If the package lookup fails, the title is
		// left as it is.
		if (info != null) this.setTitle("Online Payment v"+info.versionName);
		
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
		
		// The background task, and so the session, is created only when a network is active.
		// Without one the sign-in click does nothing, because session stays null.
		if (isNetworkAvailable()) {
			loginTask = new LoginTask(La.this);
			loginTask.execute2();
		} else {
			Context context = La.this;
			String msg = "Not connect to Internet,Cek your connection!";
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		}
        // Ticking the box turns bluetooth on and opens MainActivity. Unticking it turns bluetooth
        // off and resets the label and colour.
        bluetoothCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					try {
						setBluetooth(true);
						bluetoothCheck.setTextColor(Color.GREEN);
						bluetoothCheck.setText("Bluetooth ON");
						Intent intent = new Intent(getBaseContext(), MainActivity.class);
						startActivity(intent);

					} catch (Exception e) { e.printStackTrace(); }
				} else {
					try {
						setBluetooth(false);
						bluetoothCheck.setTextColor(Color.BLACK);
						bluetoothCheck.setText("Bluetooth OFF");
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		});

		maskButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// The type is compared with the bare password variation value. A field holding
					// exactly that value becomes class-text plus password, and any other value
					// goes back to the bare variation, so each click flips between the two types.
					if (terminalField.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
							terminalField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						terminalField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				} catch (Exception e) {
				}
			}
		});
		
		handler = new Handler();
		final Button oksignin = (Button) findViewById(R.id.email_sign_in_button);
		// Swaps the button colours on press and release. Returning false leaves the event
		// unconsumed, so the click listener still fires.
		oksignin.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					oksignin.setBackgroundResource(R.drawable.landing_btn_login_border);
					oksignin.setTextColor(Color.rgb(38, 25, 107));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					oksignin.setBackgroundColor(Color.rgb(38, 25, 107));
					oksignin.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});
		oksignin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Builds settingStrings[5], then separator plus email, separator plus password,
				// separator plus terminal, and finally settingStrings[6]. cancelled is reset
				// before sending so the new progress thread can run until a reply arrives.
				String loginString = settingStrings[5];
				loginString += settingStrings[7] + emailField.getText().toString();
				loginString += settingStrings[7] + passwordField.getText().toString();
				loginString += settingStrings[7] + terminalField.getText().toString()+settingStrings[6];

				if (session != null) {
					cancelled = false;
					session.send(loginString);
					addButtonListener(v);
				}
			}
		});
		
		formView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);
		alreadyView = findViewById(R.id.txt_already);
		// Tears down the session before starting Ra, so no reply can reach this finished screen's
		// listener.
		alreadyView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				if (session != null) {
					session.disconnect();
					session.closeSocket();
				}
				Intent intent = new Intent(La.this, Ra.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Each call makes a new dialog and a new worker thread that reads the shared progress and
	 * cancelled fields. progress is reset only in onCreate, not by this method.
	 */
	public void addButtonListener(View view) {
		//progressBar
		progressDialog = new ProgressDialog(view.getContext());
			progressDialog.setCancelable(true);
		progressDialog.setMessage("LOGIN ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The loop sends one handler message per tick. It leaves either when progress
					// reaches 100 or when a reply has set cancelled, dismissing the dialog in the
					// second case.
					while (progress < 100) {
						Thread.sleep(500);
						progressHandler.sendMessage(progressHandler.obtainMessage());
						System.out.println(progressDialog.getProgress());
						if(!cancelled){
							progress +=3;
						}else {
							Thread.interrupted();
							Thread.currentThread().isInterrupted();
							progressDialog.setProgress(0);
							progressDialog.dismiss();
							break;
						}

					}
					Thread.interrupted();
					if(Thread.currentThread().isInterrupted()) {};
					progressHandler.sendEmptyMessage(0);
					handler.sendEmptyMessage(0);

					// A break caused by a reply leaves progress below 99, so the thread returns
					// here. Reaching this point past the check means the wait ran out: the dialog
					// closes and the session is dropped.
					if(progress < 99) return;
					progressDialog.dismiss();
					session.disconnect();
				} catch (InterruptedException ignored) {
					return;
				}
				try
				{
					// The stored host decides the next one, compared without regard to case.
					// serverHosts[0] leads to the secondary host, serverHosts[3] to the alternate
					// host, and serverHosts[4] deletes the file so readServerHost writes
					// serverHosts[0] again. Any other value changes nothing.
					String hostStore;
					hostStore = readServerHost();
					if(hostStore.equalsIgnoreCase(serverHosts[0])) {
						selectSecondaryServer();
						Intent intent= new Intent(La.this,SplashActivity.class);
						// FLAG_CANCEL_CURRENT replaces any pending intent with the same request
						// code. The alarm starts SplashActivity about 100 ms after System.exit has
						// ended this process.
						PendingIntent pi= PendingIntent.getActivity(La.this,
								123456,intent,PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am= (AlarmManager) getSystemService(ALARM_SERVICE);
						am.set(AlarmManager.RTC,System.currentTimeMillis()+ 100,pi);
						System.exit(0);
					}else if (hostStore.equalsIgnoreCase(serverHosts[3])) {
						selectAlternateServer();
						Intent intent= new Intent(La.this, SplashActivity.class);
						PendingIntent pi= PendingIntent.getActivity(La.this,
								123456,intent,PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am= (AlarmManager) getSystemService(ALARM_SERVICE);
						am.set(AlarmManager.RTC,System.currentTimeMillis()+ 100,pi);
						System.exit(0);
					}else if(hostStore.equalsIgnoreCase(serverHosts[4])) {
						new File(dataDir + "sett1.txt").delete();// back to the primary host
						readServerHost();
						Intent intent= new Intent(La.this, SplashActivity.class);
						PendingIntent pi= PendingIntent.getActivity(La.this,
								123456,intent,PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am= (AlarmManager) getSystemService(ALARM_SERVICE);
						am.set(AlarmManager.RTC,System.currentTimeMillis()+ 100,pi);
						System.exit(0);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (session != null) {
				session.send("1");
				session.disconnect();
			}
			clearHandlerCallbacks();
			loginTask.cancel();
		} catch (Exception e) { }

		isFinishing();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)){
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
					} else {
						deviceId = mTelephonyMgr.getDeviceId();
						}
				}
		}
	}

	/** The PIN as stored encrypted by the login, in plain; a value never encrypted (the "kodepp" of no PIN) stays as it is. */
	public static String decryptPin(Context context, String stored) {
		// Uses R.array.rs[0], the same key the login used as settingStrings[0]. The method is
		// static, so any screen with a Context can read the stored PIN.
		try {
			return CryptoHelper.decrypt(context.getResources().getStringArray(R.array.rs)[0], stored);
		} catch (Exception e) {
			return stored;
		}
	}

	/**
	 * @param stat true to turn on bluetooth
	 * @return true if success
	 */
	public static boolean setBluetooth(boolean stat) {
	    // Returns true when there is no adapter or the adapter is already in the requested state.
	    // Otherwise it returns the result of enable or disable, which only starts the change of
	    // state.
	    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    boolean isEnabled;
	    
	    if (adapter != null) isEnabled = adapter.isEnabled();
	    else return true;
	    
	    if (stat) {
	    	if (!isEnabled) return adapter.enable();
	    } else {
	    	if (isEnabled) return adapter.disable();
	    }
	    
	    return true;
	}

}

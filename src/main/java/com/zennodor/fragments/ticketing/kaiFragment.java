package com.zennodor.fragments.ticketing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;

import app.client.SocketClient;
import app.common.security.CryptoHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class kaiFragment extends AppCompatActivity {

       public Button submitButtonkai;
       public SwipeRefreshLayout kaisw;
       public SocketClient session;
       public String[] rs;
       public WebView webViewkai;
       public ProgressDialog pdp;
       public boolean isPending;
       public BackgroundTask task;
       public String pathNametxt = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
       public String user = "";
       public String password = "";
       public String terminal = "";
       public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
       public ProgressDialog progress = null;
       public boolean publish = false;

       @SuppressLint("HandlerLeak")
       public Handler progressHandler = new Handler() {
              @Override
              public void handleMessage(Message msg) {
                     // Runs on the UI thread, so the bar is only changed there, whichever thread
                     // sends the message.
                     progress.incrementProgressBy(2);
              }
       };

       public Boolean isStorageMounted() {
              String state = Environment.getExternalStorageState();
              if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                     return true;
              }
              return false;
       }

       public void addButtonListener(View view) {
              progress = new ProgressDialog(view.getContext());
              progress.setCancelable(true);
              progress.setMessage("Request ...");
              progress.setTitle("Loading");
              progress.setIcon(R.drawable.ard_homexx);
              progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// progress horizontal
              progress.setProgress(0);
              progress.setMax(100);
              progress.show();
              new Thread(new Runnable() {
                     @Override
                     public void run() {
                            try {
                                   // mulai perulangan proses selama progress belum mencapai maksimal
                                   while (progress.getProgress() < progress.getMax()) {
                                          Thread.sleep(500);
                                          progressHandler.sendMessage(progressHandler.obtainMessage());
                                          // publish is set by the socket listener when a reply
                                          // arrives. Resetting to 0 here keeps the check below
                                          // from treating the reply as a timeout.
                                          if (publish) {
                                                 Thread.interrupted();
                                                 Thread.currentThread().isInterrupted();
                                                 progress.setProgress(0);
                                                 break;
                                          }
                                   }
                                   Thread.interrupted();
                                   Thread.currentThread().isInterrupted();
                                   progressHandler.sendEmptyMessage(0);

                                   // Only the timeout path closes the dialog and the session here.
                                   // On a reply, publishResult does both for an LGKAI answer.
                                   if (progress.getProgress() >= 99) {
                                          progress.dismiss();
                                          progress.setProgress(0);
                                          session.disconnect();
                                   }
                            } catch (InterruptedException ex) {
                                   Log.e("Error thread", ex.getMessage());
                            }
                     }
              }).start();
       }

       @SuppressLint("JavascriptInterface")
       @Override
       public void onCreate(Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
              setContentView(R.layout.pesawat);
              // Lifts the thread policy so the file read below and socket work started from the UI
              // thread are not flagged by StrictMode.
              StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
              StrictMode.setThreadPolicy(policy);
              // Above Android 10 the app-specific external directory is used. Older versions use
              // shared external storage when it is mounted, even read-only, and otherwise the data
              // directory.
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                     pathNametxt = getApplicationContext().getExternalFilesDir(null) + "/PaymentData/";
              } else {
                     if (isStorageMounted()) {
                            pathNametxt = Environment.getExternalStorageDirectory().toString() + "/PaymentData/";
                     } else {
                            pathNametxt = Environment.getDataDirectory().getPath() + "/PaymentData/";
                     }
              }
              submitButtonkai = (Button) findViewById(R.id.button2);
              kaisw = (SwipeRefreshLayout) findViewById(R.id.swlayout);
              // The first request is sent automatically: onPostExecute performs the click that the
              // listener set further down handles.
              task = new RequestTask(this);
              task.execute2();
              // The button stays hidden. Requests come from the automatic click after connecting
              // and from swipe-to-refresh.
              submitButtonkai.setVisibility(View.GONE);
              rs = getResources().getStringArray(R.array.rs);
              webViewkai = (WebView) findViewById(R.id.webView1);
              // These dialogs are never shown. progress is replaced in addButtonListener before
              // each request, and pdp in onPageStarted, because it is not showing.
              progress = new ProgressDialog(getApplicationContext());
              progress.setProgress(0);
              progress.setMax(100);
              pdp = new ProgressDialog(getApplicationContext());
              pdp.setProgress(0);
              pdp.setMax(100);
              webViewkai.setWebViewClient(new PageClient());
              WebSettings webSettings = webViewkai.getSettings();
              webSettings.setJavaScriptEnabled(true);
              webSettings.setLoadWithOverviewMode(true);
              webSettings.setUseWideViewPort(true);
              webViewkai.addJavascriptInterface(new AndroidBridge(this), "Android");
              StringBuilder text = new StringBuilder();
              try {
                     BufferedReader br = new BufferedReader(new FileReader(pathNametxt + "se.txt"));
                     String line;
                     while ((line = br.readLine()) != null) {
                            text.append(line);
                     }
                     // the three '#'-separated values are only decoded when the whole file was read
                     try {
                            // Lines are joined without separators before splitting on '#'. With
                            // fewer than three fields the index throws, the catch below runs, and
                            // user, password and terminal stay empty.
                            String[] text1 = text.toString().split("[#]");
                            String savedUser = CryptoHelper.decrypt(rs[0], text1[0].trim());
                            String savedPassword = CryptoHelper.decrypt(rs[0], text1[1].trim());
                            String savedTerminal = CryptoHelper.decrypt(rs[0], text1[2].trim());
                            user = savedUser;
                            password = savedPassword;
                            terminal = savedTerminal;
                     } catch (Exception e) {
                            e.printStackTrace();
                     }
              } catch (IOException e) {
                     e.printStackTrace();
              }

              kaisw.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                   // Swipe-to-refresh resends the same login request.
                                   submitButtonkai.performClick();
                            }
              });
              submitButtonkai.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                   SharedPreferences spt = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                                   String pp = spt.getString("pp", "kodepp");

                                   // Fields are separated by '|'. pp falls back to "kodepp" when
                                   // nothing is stored, so with user "u", password "p" and
                                   // terminal "t" the line is ":  LGKAI-kodepp|u|p|t|V828|".
                                   String strData1 = ":  LGKAI-" + pp + "|" + user + "|" + password + "|" + terminal + "|V828|";
                                   // Nothing is sent until the background task has created the
                                   // session. Its onPostExecute clicks this button again once it
                                   // exists.
                                   if (session != null) {
                                          publish = false;
                                          session.send(strData1);
                                          addButtonListener(view);
                                   }
                            }
              });
       }

       @Override
       public void onBackPressed() {
              // Back walks the WebView history first. Only leaving the activity cancels the task
              // and closes the session.
              if (webViewkai.canGoBack()) {
                     webViewkai.goBack();
              } else {
                     super.onBackPressed();
                     isFinishing();
                     if (task != null) {
                            task.cancel();
                     }
                     isPending = false;
                     progressHandler.sendEmptyMessage(0);
                     if (session != null) {
                            session.send("1");
                            session.disconnect();
                     }
              }
       }

       public class AndroidBridge {
              public Context context;

              public AndroidBridge(Context context) {
                     this.context = context;
              }
       }


       public class PageClient extends WebViewClient {

              @Override
              public void onPageFinished(WebView view, String url) {

                     // Once a page has loaded after the loading dialog was shown, the socket
                     // session is no longer needed. It is closed the same way as on leaving: "1"
                     // is sent, then the session disconnects.
                     kaisw.setRefreshing(false);
                     if (pdp != null && pdp.isShowing()) {
                            pdp.dismiss();
                            pdp = null;
                            webViewkai.setEnabled(true);
                            isFinishing();
                            if (task != null) {
                                   task.cancel();
                            }
                            isPending = false;
                            progressHandler.sendEmptyMessage(0);
                            if (session != null) {
                                   session.send("1");
                                   session.disconnect();
                            }
                     }
              }

              @Override
              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                     // A dialog is only created when none is showing, so redirects during one load
                     // do not stack dialogs.
                     if (pdp == null || !pdp.isShowing()) {
                            pdp = new ProgressDialog(kaiFragment.this);
                            pdp.setMessage("Loading please wait...");
                            pdp.show();
                            webViewkai.setEnabled(false);
                     }
              }

              @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                     // The failed page is replaced by a plain message so the failing content is
                     // not left on screen.
                     Toast.makeText(kaiFragment.this, "Timeout,Cek koneksi internet anda dan coba beberapa saat lagi..", Toast.LENGTH_LONG).show();
                     view.stopLoading();
                     view.loadData("Timeout, Cek koneksi internet anda dan coba beberapa saat lagi..", "text/html", "utf-8");
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                     return false;
              }

              @Override
              public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                     // The loading dialog is closed first so it does not sit over the certificate
                     // alert.
                     if (pdp != null && pdp.isShowing()) {
                            pdp.dismiss();
                            pdp = null;
                            webViewkai.setEnabled(true);
                     }

                     // The default handling cancels the load. The alert below only informs and
                     // offers no way to proceed.
                     super.onReceivedSslError(view, handler, error);

                     AlertDialog.Builder builder = new AlertDialog.Builder(kaiFragment.this);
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

       @Override
       public void onPause() {
              super.onPause();
              try {
                     // WebView.onPause is called by reflection, and any failure is ignored, so
                     // pausing never throws here.
                     Class.forName("android.webkit.WebView")
                            .getMethod("onPause", (Class[]) null)
                            .invoke(webViewkai, (Object[]) null);
              } catch (ClassNotFoundException cnfe) {

              } catch (NoSuchMethodException nsme) {

              } catch (InvocationTargetException ite) {

              } catch (IllegalAccessException iae) {

              }
       }

       public class RequestTask extends BackgroundTask<String, String, SocketClient> {
              public WeakReference<kaiFragment> parent;
              public kaiFragment fragment = null;

              public RequestTask(kaiFragment a) {
                     parent = new WeakReference<>(a);
              }

              @Override
              public SocketClient doInBackground(String data) {
                     // A session is only created when the task is neither cancelled nor pending.
                     // Otherwise session keeps its previous value, possibly null.
                     if (!isCancelled() && !isPending) {
                            session = new SocketClient(kaiFragment.this, new SocketClient.ResponseListener() {
                                   @Override
                                   public void onResponse(String response) {
                                          // Set before the reply is handled so the progress thread
                                          // stops ticking.
                                          publish = true;
                                          publishResult(response);
                                   }
                            });
                            session.startReader();
                     }
                     // Always null. onPostExecute relies on the session field, not this result.
                     return null;
              }

              @Override
              public void onPostExecute(SocketClient d) {
                     super.onPostExecute(d);

                     Activity activity = parent.get();
                     // The weak reference lets this skip the automatic request once the activity
                     // is gone or finishing.
                     if (activity != null && !activity.isFinishing()) {
                            kaiFragment.this.isFinishing();
                            // the session is set now: the request goes out
                            submitButtonkai.performClick();
                     }
              }

              @Override
              public void onError(Exception ex) {
              }

              public void publishResult(final String... param) {
                     try {
                            final String msg = param[0];
                            // Replies of 50 characters or fewer, or without ';', are dropped. The
                            // first field, with '$' removed, must equal LGKAI. The second, with
                            // '$', '<<' and '>>' removed, is loaded as the page URL.
                            if (msg.length() > 50 && msg.contains(";")) {
                                   runOnUiThread(() -> {
                                          final String[] sv = msg.split("[;]");
                                          final String sts = sv[0].replace("$", "");
                                          final String data = sv[1].replace("$", "").replace("<<", "").replace(">>", "");
                                          if (sts.equals("LGKAI")) {
                                                 progress.dismiss();
                                                 progress.setProgress(0);
                                                 session.disconnect();
                                                 webViewkai.loadUrl(data);
                                          }
                                   });
                            }
                     } catch (Exception ex) {
                            // On a failure while reading the reply, the raw reply text is shown
                            // instead.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), param[0], Toast.LENGTH_LONG).show());
                     }
              }
       }

}

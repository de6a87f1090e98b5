package com.zennodor.fragments.ticketing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.SocketClient;
import app.common.security.CryptoHelper;

import androidx.appcompat.app.AppCompatActivity;

import com.zennodor.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

import task.BackgroundTask;

public class PesawatFragment extends AppCompatActivity {
    public String storageDir = Environment.getExternalStorageDirectory().getPath() + "/PaymentData/";
    public String[] resourceKeys;
    public WebView webView;
    public BackgroundTask loadTask;
    public SwipeRefreshLayout refreshLayout;
    public Button sendButton;
    public String user = "", password = "", terminal = "";
    public ProgressDialog progressDialog = null, pageDialog;
    public boolean cancelled = false, busy;
    public SocketClient client;

    @SuppressLint("HandlerLeak")
    public Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // This runs on the main thread, so the progress bar is only changed from there.
            progressDialog.incrementProgressBy(2);
        }
    };

    public class LoadTask extends BackgroundTask<String, String, SocketClient> {
        public WeakReference<PesawatFragment> ownerRef;
        public PesawatFragment owner = null;

        public LoadTask(PesawatFragment activity) {
            super();
            this.ownerRef = new WeakReference<PesawatFragment>(activity);
        }

        @Override
        public SocketClient doInBackground(String param) {
            // The client is created only when the task is neither cancelled nor busy. Otherwise
            // this returns null and the client field stays as it was.
            if (!this.isCancelled() && !busy) {
                client = new SocketClient(PesawatFragment.this, response -> {
                    // Any response sets cancelled, so the progress thread in addButtonListener
                    // leaves its loop and resets the bar to 0. Because of that reset, the timeout
                    // branch does not run.
                    PesawatFragment.this.cancelled = true;
                    processResult(response);
                });
                client.startReader();
            }
            return null;
        }

        // The response is "category;url"; "$", "<<" and ">>" are stripped
        private void showLoadedUrl(String response) {
            // For example, "$LPSWT$;<<u>>" gives the category "LPSWT" and the url "u".
            String[] ssv = response.split("[;]");
            String category = ssv[0].replace("$", "");
            String url = ssv[1].replace("$", "").replace("<<", "").replace(">>", "");
            // Only the LPSWT category closes the dialog, drops the socket and loads the page. Any
            // other category leaves everything as it is.
            if (category.equals("LPSWT")) {
                progressDialog.dismiss();
                progressDialog.setProgress(0);
                client.disconnect();
                webView.loadUrl(url);
            }
        }

        private void showToast(String... result) {
            Toast.makeText(getApplicationContext(), result[0], Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPostExecute(SocketClient result) {
            super.onPostExecute(result);
            // The weak reference keeps a pending task from holding the activity alive. A finished
            // or finishing activity gets no click.
            PesawatFragment activity = this.ownerRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            PesawatFragment.this.isFinishing();
            // the client is set now: the request goes out
            sendButton.performClick();
        }

        public void processResult(String... result) {
            try {
                String response = result[0];
                // Only responses longer than 50 characters that contain ';' count as a result.
                // Shorter replies are ignored. A failure, such as a null response, shows the raw
                // result as a toast instead.
                if (response.length() > 50 && response.contains(";")) {
                    PesawatFragment.this.runOnUiThread(() -> showLoadedUrl(response));
                }
            } catch (Exception ex) {
                PesawatFragment.this.runOnUiThread(() -> showToast(result));
            }
        }

        @Override
        public void onError(Exception e) {
        }
    }

    public Boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only media also counts as mounted.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public void addButtonListener(final View v) {
        // A new dialog is built on each request with the view's context. The placeholder from
        // onCreate uses the application context and is never shown.
        progressDialog = new ProgressDialog(v.getContext());
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Request ...");
        progressDialog.setTitle("Loading");
        progressDialog.setIcon(R.drawable.ard_homexx);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The handler adds 2 every 500 ms, so an unanswered request reaches the max of
                    // 100 after about 25 s.
                    while (progressDialog.getProgress() < progressDialog.getMax()) {
                        Thread.sleep(500);
                        progressHandler.sendMessage(progressHandler.obtainMessage());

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

                    // The bar only gets this high when no response arrived, so reaching it acts as
                    // a timeout: it closes the dialog and disconnects.
                    if (progressDialog.getProgress() >= 99) {
                        progressDialog.dismiss();
                        progressDialog.setProgress(0);
                        client.disconnect();
                    }
                } catch (InterruptedException e) {
                    Log.e("Error thread", e.getMessage());
                }
            }
        }).start();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesawat);
        // client.send is called on the main thread from the click listener, and permitting
        // everything keeps StrictMode from rejecting that.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.refreshLayout = findViewById(R.id.swlayout);
        // Up to Android Q the shared external directory is used, or the data directory when
        // storage is not mounted. Later versions use the app's own external files directory.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
            if (!isStorageMounted()) {
                storageDir = Environment.getDataDirectory().getPath() + "/PaymentData/";
            } else {
                storageDir = Environment.getExternalStorageDirectory().toString() + "/PaymentData/";
            }
            //versi anroid lebih tinggi
        } else {
            storageDir = getApplicationContext().getExternalFilesDir(null) + "/PaymentData/";
        }

        sendButton = (Button) findViewById(R.id.button2);
        loadTask = new LoadTask(this);
        loadTask.execute2();
        sendButton.setVisibility(View.GONE);

        resourceKeys = getResources().getStringArray(R.array.rs);
        webView = findViewById(R.id.webView1);
        progressDialog = new ProgressDialog(getApplicationContext());
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        pageDialog = new ProgressDialog(getApplicationContext());
        pageDialog.setProgress(0);
        pageDialog.setMax(100);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.addJavascriptInterface(new JsInterface(this), "Android");

        try {
            String line;
            StringBuilder text = new StringBuilder();
            // se.txt holds user#password#terminal, each encrypted with the first entry of
            // R.array.rs. Its lines are joined with no separator. If the file is missing, all
            // three stay empty.
            BufferedReader br = new BufferedReader(new FileReader(storageDir + "se.txt"));

            while ((line = br.readLine()) != null) {
                text.append(line);
            }

            try {
                String str = text.toString();
                String[] ssv = str.split("[#]");

                String savedUser = CryptoHelper.decrypt(resourceKeys[0], ssv[0].trim());
                String savedPassword = CryptoHelper.decrypt(resourceKeys[0], ssv[1].trim());
                String savedTerminal = CryptoHelper.decrypt(resourceKeys[0], ssv[2].trim());

                // The three values are assigned only after all three decrypt, so a bad field
                // leaves every credential unchanged.
                user = savedUser;
                password = savedPassword;
                terminal = savedTerminal;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sendButton.performClick();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SharedPreferences preferences = getSharedPreferences("kodepp", Context.MODE_PRIVATE);
                String profilepp = preferences.getString("pp", "kodepp");
                // The request has the form ":  LPSWT-<pp>|user|password|terminal|V828|". The pp
                // value falls back to "kodepp" when it is not stored.
                String request = ":  LPSWT-" + profilepp + "|" + user + "|" + password + "|" + terminal + "|V828|";
                // Until the background task has created the client, clicks and refreshes do
                // nothing.
                if (client != null) {
                    cancelled = false;
                    client.send(request);
                    addButtonListener(view);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            isFinishing();
            if (loadTask != null) {
                loadTask.cancel();
            }
            busy = false;
            progressHandler.sendEmptyMessage(0);
            if (client != null) {
                // "1" is sent before disconnecting, matching the teardown in onPageFinished.
                client.send("1");
                client.disconnect();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection
        try {
            // Any failure of the reflective call is ignored, and the activity still pauses.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }
    }

    public class JsInterface {
        public Context context;

        public JsInterface(Context context) {
            this.context = context;
        }
    }

    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only one page dialog exists at a time. The WebView stays disabled until the page
            // finishes.
            if (pageDialog == null || !pageDialog.isShowing()) {
                pageDialog = new ProgressDialog(PesawatFragment.this);
                pageDialog.setMessage("Loading please wait...");
                pageDialog.show();
                webView.setEnabled(false);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            refreshLayout.setRefreshing(false);
            // The null check and the reset to null make the teardown run once per shown dialog,
            // which ends the socket session after the first page loads.
            if (pageDialog != null && pageDialog.isShowing()) {
                pageDialog.dismiss();
                pageDialog = null;
                webView.setEnabled(true);
                isFinishing();
                if (loadTask != null) {
                    loadTask.cancel();
                }
                busy = false;
                progressHandler.sendEmptyMessage(0);
                if (client != null) {
                    client.send("1");
                    client.disconnect();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(PesawatFragment.this, "Timeout,Cek koneksi internet anda dan coba beberapa saat lagi..", Toast.LENGTH_LONG).show();
            view.stopLoading();
            // The failed page is replaced with the plain timeout text.
            view.loadData("Timeout, Cek koneksi internet anda dan coba beberapa saat lagi..", "text/html", "utf-8");
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The loading dialog is closed first so that the certificate prompt is visible. The
            // user then decides whether to proceed or cancel.
            if (pageDialog != null && pageDialog.isShowing()) {
                pageDialog.dismiss();
                pageDialog = null;
                webView.setEnabled(true);
            }

            AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PesawatFragment.this);

            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });

            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();
}

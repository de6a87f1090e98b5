/*
 * Keeps one TCP connection per client, sends requests as text lines and passes every line the
 * server sends back to a listener. startReader runs ReaderTask on a new thread. That task connects
 * through connectPrimary, which falls back to other hosts, wraps the socket in an auto-flushing
 * writer and sends the requests queued in pending. It then reads lines until the stream ends or
 * connected is cleared. disconnect clears connected and closes the socket, which ends the blocked
 * read.
 */
package app.client;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zennodor.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketClient {
	public static String dataDir = Environment.getExternalStorageDirectory().getPath()+"/PaymentData/";
	
	public interface ResponseListener
	{
		/**
		 * Called on the reader thread, not the caller's, once for each line received, and with
		 * "rto" on a read timeout.
		 */
		void onResponse(String response);
	}
	
	public class ReaderTask implements Runnable {
		public Thread thread;

		@Override
		public void run() {
			synchronized (this) {
				
				connected = true;

				try {
					
			        synchronized (this) {
						thread = Thread.currentThread();
					}
			        
					connectPrimary();
					
	                InputStreamReader isr;
					try {
						PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(getSocket().getOutputStream())),
								true);
						// Locking the client makes this flush exclusive with send, so a request
						// arriving now waits and goes out after the queued ones, keeping their
						// order.
						synchronized (SocketClient.this) {
							writer = out;
							for (String req : pending) send(req);
							pending.clear();
						}
		                isr = new InputStreamReader(getSocket().getInputStream());
		                BufferedReader reader = new BufferedReader(isr);
					
						while (connected) {
							try {
								lastLine = reader.readLine();
								if (lastLine == null) connected = false; // the server closed the connection
								if (lastLine != null && listener != null)
								{
									listener.onResponse(lastLine);
								}
							}
							catch (SocketTimeoutException exx)
							{
								// A read timeout is reported to the listener as "rto"; the loop
								// keeps reading while connected stays true.
								listener.onResponse("rto");
								Thread.currentThread().interrupt();
							}
						}
						Thread.currentThread().interrupt();
					} catch (Exception e) {
						// disconnect clears connected before closing the socket, so the exception
						// that the close raises in readLine ends the reader here instead of
						// triggering the fallback.
						if (!connected) return; // disconnect() closed the socket to stop this reader
						Log.e("TCP", "S: Error", e);
						// Closing the current socket matters because connectFallback only replaces
						// a null or closed socket; run then starts over on the new one.
						getSocket().close();
						Thread.currentThread();
						Thread.interrupted();
						// read and write on the fallback connection, if one was opened
						if (!connectFallback().isClosed()) run();
					}
					
				} catch (Exception e) {
					Log.e("TCP", "C: Error", e);
				}
			}
		}
	}

	
	
	public Context context;
	/** This client's own connection: each screen reads the replies to its own requests. */
	public Socket socket;
	public PrintWriter writer;
	/** Requests sent before the reader has connected; it sends them once it has. */
	public final java.util.List<String> pending = new java.util.ArrayList<>();

	public boolean connected;

	public String host="";

	public ResponseListener listener = null;

	public String lastLine;
	public String[] config;

	
	public SocketClient(Context context, ResponseListener listener)
	{
		this.listener = listener;
		this.context = context;
	}
	
	public Socket getSocket() {
		return socket;
	}
	
	public Boolean isStorageAvailable() {
	    boolean isAvailable = false;
	    try {
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            isAvailable = true;
	        } else {
	            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	                isAvailable = true;
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

	    return (isAvailable);
	}	

	public void closeSocket(){
		if (socket != null){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public Socket connectPrimary(){
		// config holds the built-in host at index 0, the port at index 1 and the fallback host at
		// index 2.
		config = context.getResources().getStringArray(R.array.cx);
		
		if (socket == null ||  socket.isClosed()) {
			try {
				String confHost = readSettingsHost();
				// a host from the settings file overrides the built-in one
				host = config[0];
				// A settings host replaces the built-in one only when it is longer than six
				// characters, so "example.org" (11 characters) is used. readSettingsHost returns
				// an empty string when it cannot read the file, as before the file is first
				// written, so that call uses config[0].
				if (confHost.length() > 6)
					host=confHost;
				InetAddress serverAddr = InetAddress.getByName(host);
				
				socket = new Socket(serverAddr, Integer.valueOf(config[1]));
			} catch (Exception e) {
				connectFallback();
			}
		}
		return socket;
	}
	public Socket connectFallback(){
		config = context.getResources().getStringArray(R.array.cx);
		
		if (socket == null ||  socket.isClosed()) {
			try {
				InetAddress serverAddr = InetAddress.getByName(config[2]);
				socket = new Socket(serverAddr, Integer.valueOf(config[1]));
			} catch (Exception e) {
				// The last attempt uses a fixed address with the same port. If it fails too, the
				// exception is only printed and the old socket, possibly null, is returned.
				try {
					if (socket != null)
						socket.close();
					InetAddress serverAddr = InetAddress.getByName("203.0.113.10");
					socket = new Socket(serverAddr, Integer.valueOf(config[1]));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return socket;
	}

	
	public String readSettingsHost(){
		StringBuilder text = new StringBuilder();
		// Up to Android 10 the file lives under the shared external storage root when that is
		// mounted, even read-only, and otherwise under the data directory. Later versions use the
		// app's own external files directory.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			if (isStorageAvailable())
				dataDir = Environment.getExternalStorageDirectory().toString()+"/PaymentData/";
			else
				dataDir = Environment.getDataDirectory().getPath()+"/PaymentData/";
		}else{
			dataDir = context.getApplicationContext().getExternalFilesDir(null)+"/PaymentData/";
		}
		config = context.getResources().getStringArray(R.array.cx);
		
	    try
	    {
	    	
	        BufferedReader br = new BufferedReader(new FileReader(dataDir+"sett1.txt"));
	        BufferedReader br2 = new BufferedReader(new FileReader(dataDir+"sett1.txt"));
	        
	        String line;
	        while ((line = br2.readLine()) != null){
	            text.append(line);
	        }
	    }
	    catch (IOException e1) 
	    {
	    	e1.printStackTrace();
	    	// no settings file yet: write the built-in host into it
	    	String tex = config[0];
	    	try
	    	{
		    	
		        File file = new File(dataDir+"sett1.txt");
		        File targetDir = new File(dataDir);
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

		        FileWriter fileWriter = new FileWriter(file);

		       BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
		       bufferedWriter.write(tex);
		        bufferedWriter.flush();
		        bufferedWriter.close();

		    }
		    catch(Exception e) {
		        e.printStackTrace();
		    }
	    }
	    return text.toString();
	}

	public void startReader(){
		Thread RTask = new Thread(new ReaderTask());
		RTask.start();
	}

	/**
	 * Until the reader has created writer, requests are queued in pending. Once the writer has
	 * recorded an error, requests are neither sent nor queued.
	 */
	public synchronized void send(String req) {
		if (writer == null) {
			pending.add(req);
		} else if (! writer.checkError()) {
			writer.println(req);
			writer.flush();
		}
	}

	public void disconnect() {
		connected = false;
		// closing wakes this client's reader from readLine
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		synchronized (this) {
			// Sets and then clears the calling thread's interrupt flag, so the caller leaves with
			// the flag cleared.
			Thread.currentThread().interrupt();
			Thread.interrupted();
		}
		if (writer != null)
		{
			writer.flush();
			writer.checkError();
		}
		
	}

}

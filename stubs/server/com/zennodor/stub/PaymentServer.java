/*
 * Stand-in for the payment host the app talks to (app.client.SocketClient): a TCP server on this
 * machine speaking the app's line protocol, one request line in, one reply line out. It keeps
 * every connection open (each screen's client has its own; "1" only ends a screen's session) and
 * computes each reply from the request and its ServerState.
 * Run alone: java com.zennodor.stub.PaymentServer [port]  (default: R.array.cx[1]).
 */
package com.zennodor.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaymentServer {

	public volatile ServerState state;
	/** Every request line received, in order (runs and tests watch it). */
	public final List<String> received = new CopyOnWriteArrayList<>();
	private final List<Handler> handlers = Arrays.asList(
			new AccountHandler(),
			new AdviceHandler(),
			new TransferHandler(),
			new PlnHandler(),
			new BillsHandler(),
			new RegionalHandler(),
			new TrainHandler());
	private final ServerSocket serverSocket;

	public PaymentServer(int port, ServerState state) throws IOException {
		this.state = state;
		// a server started by an earlier Robolectric sandbox (another class loader) gives up the port
		Object earlier = System.getProperties().get(PaymentServer.class.getName());
		if (earlier instanceof ServerSocket) ((ServerSocket) earlier).close();
		serverSocket = bind(port);
		System.getProperties().put(PaymentServer.class.getName(), serverSocket);
		Thread accept = new Thread(this::acceptLoop, "payment-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** The listening socket; the earlier sandbox's socket frees the port only once its accept thread has woken. */
	private static ServerSocket bind(int port) throws IOException {
		for (int tries = 0; ; tries++) {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			try {
				socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				return socket;
			} catch (java.net.BindException e) {
				socket.close();
				if (tries == 50) throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/** Starts on the app's port with the seeded state. */
	public static PaymentServer start() throws IOException {
		return new PaymentServer(Integer.parseInt(Protocol.array("cx")[1]), ServerState.seeded());
	}

	public static void main(String[] args) throws Exception {
		PaymentServer server = args.length > 0
				? new PaymentServer(Integer.parseInt(args[0]), ServerState.seeded()) : start();
		System.out.println("payment server on port " + server.serverSocket.getLocalPort());
		Thread.currentThread().join();
	}

	/** False once stopped, or once a server of a later Robolectric sandbox took the port. */
	public boolean isListening() {
		return !serverSocket.isClosed();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "payment-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				received.add(line);
				if (line.trim().equals("1")) continue;
				String reply = reply(line);
				// a host answers after a network round trip: the screens reset their waiting flag
				// just after sending, so an instant reply would come before it
				Thread.sleep(150);
				if (reply != null) {
					out.print(reply + "\n");
					out.flush();
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection
		}
	}

	/** The reply to one request line; an unknown request gets the host's refusal. */
	public String reply(String request) {
		for (Handler h : handlers) {
			String r = h.handle(request, state);
			if (r != null) return r;
		}
		return "00000;PERINTAH TIDAK DIKENAL: " + request + "%";
	}
}

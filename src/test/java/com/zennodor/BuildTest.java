package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

import com.zennodor.activities.La;
import com.zennodor.activities.SplashActivity;
import com.zennodor.activities.WA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import app.client.ReceiptAdapter;
import app.client.SearchAdapter;
import app.client.SocketClient;

/** The build's resources as the app's own code uses them, and the start chain to the login form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest {

	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void receiptRowIsInflatedInTheCourierAsset() {
		ReceiptAdapter adapter = new ReceiptAdapter(context, new ArrayList<>(Arrays.asList("TOTAL BAYAR : 52.000")));
		// Passing null for the recycled view and the parent makes the adapter inflate a fresh row
		// each time.
		TextView row = (TextView) adapter.getView(0, null, null).findViewById(R.id.list_item_text_view);
		assertEquals("TOTAL BAYAR : 52.000", row.getText().toString());
		// the asset is monospaced: "i" is as wide as "W", unlike in the default face
		assertEquals(row.getPaint().measureText("W"), row.getPaint().measureText("i"), 0.01);
		// With the default face "i" and "W" differ, so the equal widths above come from the row's
		// asset and not from how text is measured.
		assertNotEquals(new Paint().measureText("W"), new Paint().measureText("i"), 0.01);
	}

	@Test
	public void socketClientReachesTheHostNamedInCx() throws Exception {
		Host.server();
		CopyOnWriteArrayList<String> replies = new CopyOnWriteArrayList<>();
		SocketClient client = new SocketClient(context, replies::add);
		client.startReader();
		// The writer is set by the reader thread once it has connected, so a non-null writer means
		// the connection is up.
		Host.waitFor("connection", 10000, () -> client.writer != null);
		client.send("LOGIN|agen1|rahasia1|TERM0001|V108");
		Host.waitFor("the reply", 5000, () -> !replies.isEmpty());
		// The reply's first field must be the first entry of R.array.DBv, followed by "|".
		assertTrue(replies.get(0), replies.get(0).startsWith(context.getResources().getStringArray(R.array.DBv)[0] + "|"));

		// a read that fails goes on over the fallback host: the next request is answered there
		PrintWriter primary = client.writer;
		// Closing the socket makes the reader's pending read fail.
		client.closeSocket();
		Host.waitFor("the fallback connection", 10000, () -> client.writer != primary);
		client.send("LOGIN|agen1|rahasia1|TERM0001|V108");
		Host.waitFor("the reply over the fallback", 5000, () -> replies.size() == 2);

		// the stream ends: the reader stops instead of reading the end again and again
		client.getSocket().shutdownInput();
		Host.waitFor("the reader to stop", 5000, () -> !client.connected);
		// Ends the client so its thread and socket do not outlive the test.
		client.disconnect();
	}

	@Test
	public void searchAdapterFiltersBanksIgnoringCase() {
		SearchAdapter adapter = new SearchAdapter(context, Arrays.asList(context.getResources().getStringArray(R.array.namabank)));
		// The filter runs off the main thread and posts its result to the main looper, so the
		// count is polled.
		adapter.getFilter().filter("mandiri");
		Host.waitFor("the filter", 2000, () -> adapter.getCount() == 1);
		assertTrue(adapter.getItem(0).toString().toUpperCase().contains("MANDIRI"));
	}

	@Test
	public void startChainFromSplashThroughWelcomeToLogin_welcomeOnlyOnFirstLaunch() throws Exception {
		Host.server();
		Robolectric.buildActivity(SplashActivity.class).setup();
		WA welcome = Host.next(WA.class);
		welcome.findViewById(R.id.btn_start).performClick();
		La login = Host.next(La.class);
		assertTrue(login.findViewById(R.id.email).isShown());
		assertTrue(login.findViewById(R.id.email_sign_in_button).isShown());

		// The second launch in the same test sees the storage left by the first one.
		Robolectric.buildActivity(SplashActivity.class).setup();
		WA again = Host.next(WA.class);
		assertTrue(again.isFinishing());
		Host.next(La.class);
	}
}

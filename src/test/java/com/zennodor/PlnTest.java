package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zennodor.activities.Mi;
import com.zennodor.fragments.RecordListActivity;
import com.zennodor.fragments.ScannerActivity;
import com.zennodor.fragments.pln.PlnNontaglisFragment2;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.fragments.pln.PlnPrepaidFragment2;
import com.zennodor.stub.PaymentServer;

import app.client.SocketClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** PLN electricity: postpaid bills, prepaid tokens, non-bill payments, saved and scanned numbers. */
@RunWith(RobolectricTestRunner.class)
public class PlnTest {

	/**
	 * The stub server each test talks to; its received requests and its state (agent balances,
	 * bills) are what the assertions read.
	 */
	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	/** The text of the last row of the screen's message list. */
	static String lastRow(Activity screen) {
		ListView list = screen.findViewById(R.id.msgListView);
		int n = list.getAdapter().getCount();
		// An empty list gives "" rather than failing, so the waitFor predicates can poll before
		// the first row arrives.
		return n == 0 ? "" : row(list, n - 1);
	}

	static String row(ListView list, int position) {
		// Builds a fresh row view from the adapter with no view to reuse, so the text comes from
		// the adapter's data even for rows the ListView has not laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_text_view)).getText().toString();
	}

	/** Whether a row of the screen's message list contains {@code text}. */
	static boolean shows(Activity screen, String text) {
		ListView list = screen.findViewById(R.id.msgListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (row(list, i).contains(text)) return true;
		}
		return false;
	}

	/** The screen's private SocketClient field {@code name}. */
	static SocketClient client(Activity screen, String name) {
		try {
			// getDeclaredField looks only at the screen's own class, so the field must be declared
			// there and not in a superclass.
			java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (SocketClient) f.get(screen);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test as an assertion instead of leaving a
			// checked exception to every caller.
			throw new AssertionError(e);
		}
	}

	/** Hands {@code line} to the client's listener as its reader does, from another thread, and idles the main looper. */
	static void reply(SocketClient client, String line) throws InterruptedException {
		// The listener runs off the main thread, as it does for the client's own reader. join
		// makes sure everything it posts is queued before the looper is idled.
		Thread reader = new Thread(() -> client.listener.onResponse(line));
		reader.start();
		reader.join();
		// Runs what the listener posted to the main thread, so the screen is updated when this
		// returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static int rows(Activity screen) {
		return ((ListView) screen.findViewById(R.id.msgListView)).getAdapter().getCount();
	}

	/** Sends the screen's last reply, an inquiry, again without its balance: the list shows it, the balance stays. */
	static void inquiryWithoutBalance(Activity screen, SocketClient client) throws InterruptedException {
		// The balance text is read before the reply so it can be compared after.
		String inquiry = client.lastLine, balance = Host.text(screen, R.id.saldox);
		int before = rows(screen);
		// Keeps everything up to and including the last ';' and drops what follows, the balance.
		// For example "A;B;1500000" becomes "A;B;".
		reply(client, inquiry.substring(0, inquiry.lastIndexOf(';') + 1));
		// One more row shows the reply was handled even though it carried no balance.
		Host.waitFor("the inquiry again", 5000, () -> rows(screen) == before + 1);
		assertEquals(balance, Host.text(screen, R.id.saldox));
	}

	static String button(Activity screen) {
		return ((TextView) screen.findViewById(R.id.sendMessageButton)).getText().toString();
	}

	static void click(Activity screen) {
		screen.findViewById(R.id.sendMessageButton).performClick();
	}

	static int savedImages() {
		// Each receipt saved as an image is one insert into the content resolver, so the count
		// grows by one per saved image.
		return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size();
	}

	@Test
	public void postpaidInquiryThenPaymentPrintsAndSavesReceipt_shortAndUnknownIdAreRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ByteArrayOutputStream printed = Printer.connect();
		Host.drawer(mi, "Postpaid");
		PlnPostpaidFragment2 pp = Host.next(PlnPostpaidFragment2.class);
		Host.waitFor("connection", 10000, () -> pp.connection != null && pp.connection.writer != null);

		// An 11-digit number is refused on the device with a toast. The check after the second tap
		// shows it never reached the server; the trailing '|' keeps a longer number from matching.
		Host.type(pp, R.id.messageEditText, "53710000000");
		click(pp);
		assertEquals("Nomor Pelanggan Harus 12 Digit!", Host.toast());
		// Twelve digits passes the length check, but the stub knows no such customer, so the
		// server's refusal is shown.
		Host.type(pp, R.id.messageEditText, "537100000099");
		click(pp);
		Host.waitFor("the refusal", 5000, () -> lastRow(pp).contains("TIDAK DITEMUKAN"));
		assertTrue(server.received.stream().noneMatch(r -> r.contains("53710000000|")));

		Host.type(pp, R.id.messageEditText, "537100000001");
		click(pp);
		// The button turns into "Bayar" only once a bill has arrived.
		Host.waitFor("the bill", 5000, () -> button(pp).equals("Bayar"));
		String bill = lastRow(pp);
		assertTrue(bill, bill.contains("BUDI SANTOSO") && bill.contains("APR2024-MAY2024") && bill.contains("295,000"));
		inquiryWithoutBalance(pp, pp.connection);

		click(pp);
		Host.waitFor("the receipt", 5000, () -> lastRow(pp).contains("NO REF"));
		// The balance falls by exactly the bill: 1,500,000 - 295,000 = 1,205,000, shown as
		// "Rp.1205000".
		assertEquals(1500000 - 295000, server.state.agentByUser("agen1").balance);
		assertEquals("Rp.1205000", ((TextView) pp.findViewById(R.id.saldox)).getText().toString());
		String paper = Printer.text(printed.toByteArray());
		assertTrue(paper, paper.contains("STRUK PEMBAYARAN TAGIHAN LISTRIK") && paper.contains("TOTAL BAYAR:Rp.        295,000")
				&& paper.contains("loket:LOKET SATU") && !paper.contains("5UK5E5"));
		int before = savedImages();
		// Answering yes in the dialog after printing saves the receipt as one image.
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the image", 5000, () -> savedImages() == before + 1);
	}

	@Test
	public void prepaidTokenPurchase_wrongLengthAndPurchaseAboveBalanceAreRefused() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		Host.drawer(mi, "Prepaid/Token");
		PlnPrepaidFragment2 pr = Host.next(PlnPrepaidFragment2.class);
		Host.connected(() -> client(pr, "client"));
		Spinner nominal = pr.findViewById(R.id.denomprepaid);

		// Ten digits are refused on the device; eleven (a meter number) or twelve are accepted.
		Host.type(pr, R.id.messageEditText, "1401234567");
		click(pr);
		assertEquals("Nomor Meter/Pelanggan Salah!", Host.toast());
		assertTrue(server.received.stream().noneMatch(r -> r.contains("1401234567|")));
		Host.type(pr, R.id.messageEditText, "14012345678");
		click(pr);
		Host.waitFor("the meter", 5000, () -> button(pr).equals("Beli"));
		assertTrue(lastRow(pr), lastRow(pr).contains("AGUS SALIM") && lastRow(pr).contains("R1/1300"));

		BillsTest.pick(nominal, 6); // 5,000,000: more than the balance
		click(pr);
		// The confirmation shows the nominal plus 2,500: 5,000,000 + 2,500 = 5,002,500.
		assertTrue(Host.dialogText(), Host.dialogText().contains("Nominal : 5,002,500"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// The refusal need not be the last row, so every row is searched.
		Host.waitFor("the refusal", 5000, () -> shows(pr, "SALDO ANDA TIDAK MENCUKUPI")); // a row "rto." comes too
		// A refused purchase leaves the balance untouched.
		assertEquals(1500000, server.state.agentByUser("agen1").balance);

		Host.type(pr, R.id.messageEditText, "537200000001");
		click(pr);
		Host.waitFor("the meter", 5000, () -> button(pr).equals("Beli"));
		// Position 0 is the 20,000 token, charged 22,500: 1,500,000 - 22,500 = 1,477,500.
		BillsTest.pick(nominal, 0);
		click(pr);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the token", 5000, () -> lastRow(pr).contains("STROOM/TOKEN"));
		// The token is 20 digits: four digits, then four groups of a dot and four digits, each on
		// its own line after the label.
		assertTrue(lastRow(pr), lastRow(pr).matches("(?s).*STROOM/TOKEN: \\n\\d{4}(\\.\\d{4}){4}\\n.*")
				&& lastRow(pr).contains("Rp TOKEN: Rp    20,000.00"));
		assertEquals(1500000 - 22500, server.state.agentByUser("agen1").balance);
		assertEquals("Rp.1477500", ((TextView) pr.findViewById(R.id.saldox)).getText().toString());
	}

	/** Opens Prepaid/Token from the drawer and inquires meter 537200000001. */
	static PlnPrepaidFragment2 prepaidMeterInquired(Mi mi) {
		Host.drawer(mi, "Prepaid/Token");
		PlnPrepaidFragment2 pr = Host.next(PlnPrepaidFragment2.class);
		Host.connected(() -> client(pr, "client"));
		Host.type(pr, R.id.messageEditText, "537200000001");
		click(pr);
		Host.waitFor("the meter", 5000, () -> button(pr).equals("Beli"));
		return pr;
	}

	@Test
	public void prepaidTokenOfTheNominalButtonTappedAfterTheSpinner() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		PlnPrepaidFragment2 pr = prepaidMeterInquired(mi);
		BillsTest.pick(pr.findViewById(R.id.denomprepaid), 2); // 100,000
		// Tapping the 50,000 button after choosing 100,000 in the spinner makes 50,000 the amount:
		// 50,000 + 2,500 = 52,500.
		pr.findViewById(R.id.nom50).performClick();
		click(pr);
		assertTrue(Host.dialogText(), Host.dialogText().contains("Nominal : 52,500"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the token", 5000, () -> lastRow(pr).contains("Rp TOKEN: Rp    50,000.00"));
		assertEquals(1500000 - 52500, server.state.agentByUser("agen1").balance);
	}

	@Test
	public void prepaidUnsoldTokenOfTheLatestInquiryIsBoughtAsUnsold() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		PlnPrepaidFragment2 pr = prepaidMeterInquired(mi);
		SocketClient c = client(pr, "client");
		String inquiry = c.lastLine;
		inquiryWithoutBalance(pr, c);
		// the same meter inquired twice, with one unsold 50,000 token each time
		String unsold = inquiry.replace(">;", ">" + " ".repeat(31) + "00000050000>;");
		// The same inquiry arrives twice. After both, the spinner must hold 10 entries, and the
		// last, index 9, is bought as the unsold 50,000 token, charged 52,500.
		reply(c, unsold);
		reply(c, unsold);
		Spinner nominal = pr.findViewById(R.id.denomprepaid);
		assertEquals(10, nominal.getAdapter().getCount());
		BillsTest.pick(nominal, 9);
		click(pr);
		assertTrue(Host.dialogText(), Host.dialogText().contains("Nominal : 52,500"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// The purchase request must carry the unsold marker.
		assertTrue(Host.request(":  13011-").contains(">>UNSOLD>"));
	}

	@Test
	public void nonBillAndTokenScreensWorkWithoutAnAdminFeeSetting() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		// With no "admin" preference at all, both screens must still open and inquire without
		// throwing.
		AccountTest.prefs().edit().remove("admin").commit();
		Host.drawer(mi, "Non Tagihan Listrik");
		PlnNontaglisFragment2 nt = Host.next(PlnNontaglisFragment2.class);
		Host.connected(() -> nt.client);
		Host.type(nt, R.id.messageEditText, "5371234567890");
		click(nt);
		Host.waitFor("the charge", 5000, () -> button(nt).equals("Bayar"));
		assertTrue(lastRow(nt), lastRow(nt).contains("DEWI LESTARI"));
		nt.onBackPressed();

		// Opening the token screen and inquiring a meter without an exception is the check here.
		PlnPrepaidFragment2 pr = prepaidMeterInquired(mi);
	}

	@Test
	public void nontaglisInquiryThenPayment_shortRegistrationIsRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		Host.drawer(mi, "Non Tagihan Listrik");
		PlnNontaglisFragment2 nt = Host.next(PlnNontaglisFragment2.class);
		// Waiting for the writer means the socket is open before anything is sent.
		Host.waitFor("connection", 10000, () -> nt.client != null && nt.client.writer != null);

		Host.type(nt, R.id.messageEditText, "537123456789");
		click(nt);
		// Registration numbers must have 13 digits; 12 are refused before anything is sent.
		assertEquals("Nomor registrasi Harus 13 Digit!", Host.toast());
		assertTrue(server.received.stream().noneMatch(r -> r.contains("537123456789|")));
		Host.type(nt, R.id.messageEditText, "5371234567890");
		click(nt);
		Host.waitFor("the charge", 5000, () -> button(nt).equals("Bayar"));
		assertTrue(lastRow(nt), lastRow(nt).contains("PASANG BARU") && lastRow(nt).contains("DEWI LESTARI")
				&& lastRow(nt).contains("TOTAL BAYAR:Rp       1,252,500"));
		inquiryWithoutBalance(nt, nt.client);
		click(nt);
		Host.waitFor("the receipt", 5000, () -> lastRow(nt).contains("NO REF"));
		// 1,500,000 - 1,252,500 = 247,500.
		assertEquals(1500000 - 1252500, server.state.agentByUser("agen1").balance);
		// After a payment the button goes back to "Send" for a new inquiry.
		assertEquals("Send", button(nt));
	}

	@Test
	public void savedAndScannedNumbersReopenTheScreenWithTheNumber() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		Host.drawer(mi, "Prepaid/Token");
		PlnPrepaidFragment2 pr = Host.next(PlnPrepaidFragment2.class);
		Host.connected(() -> client(pr, "client"));
		((CheckBox) pr.findViewById(R.id.check1)).setChecked(true);
		Host.type(pr, R.id.messageEditText, "14012345678");
		click(pr);
		Host.waitFor("the meter", 5000, () -> button(pr).equals("Beli"));

		pr.findViewById(R.id.imgkontak).performClick();
		RecordListActivity saved = Host.next(RecordListActivity.class);
		ListView list = saved.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		PlnPrepaidFragment2 again = Host.next(PlnPrepaidFragment2.class);
		assertEquals("14012345678", ((TextView) again.findViewById(R.id.messageEditText)).getText().toString());
		Host.connected(() -> client(again, "client"));

		again.findViewById(R.id.txtscan).performClick();
		ScannerActivity scanner = Host.next(ScannerActivity.class);
		// The scanner asks the camera for a photo with a result.
		Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A CODE_128 barcode of the meter number, drawn pixel by pixel into a 300×60 bitmap, black
		// where the matrix is set.
		BitMatrix bars = new MultiFormatWriter().encode("537200000001", BarcodeFormat.CODE_128, 300, 60);
		Bitmap photo = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bars.getWidth(); x++) {
			for (int y = 0; y < bars.getHeight(); y++) photo.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
		}
		// The photo comes back as the "data" extra, the small bitmap form the image-capture intent
		// returns.
		shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		PlnPrepaidFragment2 scanned = Host.next(PlnPrepaidFragment2.class);
		assertEquals("537200000001", ((TextView) scanned.findViewById(R.id.messageEditText)).getText().toString());
	}
}

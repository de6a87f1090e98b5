package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennodor.activities.Mi;
import com.zennodor.stub.PaymentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import app.booking.RecordListFragment;
import app.client.SocketClient;
import app.db.inbox.PrepaidFragment;
import app.home.RecordDatabase;
import app.payment.pdam.PdamPaymentFragment;
import app.payment.pdam.PdamPaymentFragment2;
import app.pbb.EsamsatFragment;
import app.pbb.PbbFragment;
import app.pbb.PbbFragment2;
import app.valrenix.payment.PaymentFragment;
import contactpicker.ContactsPickerActivity;
import task.TaskExecutor;

/** PBB, E-Samsat, Valrenix, gas and PDAM fragments placed in Mi, and the inbox. */
@RunWith(RobolectricTestRunner.class)
public class RegionalTest {

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		// The stub server; its state holds the balance every test checks.
		server = Host.server();
	}

	/** Does what Mi's drawer does for the entry {@code title}; returns the fragment it placed. */
	static <T extends Fragment> T open(Mi mi, String title, Class<T> type) {
		Host.drawer(mi, title);
		// Idling commits the drawer's fragment transaction before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// Throws ClassCastException if the drawer placed a fragment of another type.
		return type.cast(mi.getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}

	static View view(Fragment f, int id) {
		// requireView throws if the fragment has no view yet or any more.
		return f.requireView().findViewById(id);
	}

	static void type(Fragment f, int id, String text) {
		((TextView) view(f, id)).setText(text);
	}

	static String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	/** Presses the button (or list item) {@code label} of the dialog shown last. */
	static void press(String label) {
		// The wait matches by contains; the search below matches a TextView's whole text and
		// returns null if none equals the label.
		Host.waitFor("a dialog with " + label, 5000, () -> Host.dialogText().contains(label));
		View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		// A list item is clicked through its ListView, so the list's item listener runs.
		if (found.getParent() instanceof ListView) {
			ListView list = (ListView) found.getParent();
			shadowOf(list).performItemClick(list.indexOfChild(found));
		} else {
			found.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View v, String label) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The receipt is done: printed with {@code line}, and saved as an image from the save dialog. */
	static void printedAndSaved(ByteArrayOutputStream printed, String line) {
		// The image count is taken before "Simpan" so exactly one new image can be expected.
		int saved = images().getCount();
		press("Simpan");
		String receipt = Printer.text(printed.toByteArray());
		assertTrue(receipt, receipt.contains(line));
		// Cleared so the next receipt check reads only bytes printed after this one.
		printed.reset();
		Cursor images = images();
		assertEquals(saved + 1, images.getCount());
		// The query has no order, so the last row is taken to be the newest insert.
		assertTrue(images.moveToLast() && images.getString(0).startsWith("Struk-"));
	}

	static Cursor images() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
	}

	long balance() {
		return server.state.agentByUser("agen1").balance;
	}

	static void shows(String text, String... parts) {
		for (String part : parts) assertTrue(text, text.contains(part));
	}

	@Test
	public void pbbDkiAndJatengInquiryPayReceipt_wrongNopLengthAndTaxYearAreRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ByteArrayOutputStream printed = Printer.connect();
		PbbFragment dki = open(mi, "PEMPROV DKI", PbbFragment.class);
		Host.connected(() -> dki.connection);
		// Seventeen digits are refused; a tax object number needs 18.
		type(dki, R.id.messageEditText, "31710100020030040");
		view(dki, R.id.sendMessageButton).performClick();
		assertEquals("Nomor objek pajak Harus 18 Digit!", Host.toast());

		type(dki, R.id.messageEditText, "317101000200300400");
		view(dki, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(dki, R.id.sendMessageButton).equals("Bayar"));
		shows(dki.messages.get(0), "NAMA     : BUDI SANTOSO", "TOTAL BAYAR:Rp ", "152,500");
		view(dki, R.id.sendMessageButton).performClick();
		printedAndSaved(printed, "KODE REFF  :PBB");
		assertEquals(1500000 - 152500, balance());
		// 1,500,000 - 152,500 = 1,347,500.
		assertTrue(text(dki, R.id.saldo).contains("1347500"));

		mi.onBackPressed();
		// The name is changed in the stub's bill so the receipt's NAMA line shows it came from the
		// server.
		server.state.bill("PBB", "337401000500600700").fields[1] = "TOKO SERBA ADA!";
		PbbFragment2 jateng = open(mi, "PEMPROV JATENG", PbbFragment2.class);
		Host.connected(() -> jateng.connection);
		type(jateng, R.id.messageEditText, "337401000500600700");
		// The stub has no bill for 2023, so it refuses; 2024 has one.
		type(jateng, R.id.tahunpajak1, "2023");
		view(jateng, R.id.sendMessageButton).performClick();
		Host.waitFor("the refusal", 5000, () -> jateng.messages.size() == 1);
		assertEquals("TAGIHAN PBB TAHUN 2023 TIDAK ADA", jateng.messages.get(0));
		type(jateng, R.id.tahunpajak1, "2024");
		view(jateng, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(jateng, R.id.sendMessageButton).equals("Bayar"));
		// With the number changed after the bill, the button stays "Bayar" and nothing is paid
		// until the inquired number is back.
		type(jateng, R.id.messageEditText, "33740100050060070");
		view(jateng, R.id.sendMessageButton).performClick();
		assertEquals("Bayar", text(jateng, R.id.sendMessageButton));
		type(jateng, R.id.messageEditText, "337401000500600700");
		view(jateng, R.id.sendMessageButton).performClick();
		// Three messages: the 2023 refusal, the 2024 bill, the receipt.
		Host.waitFor("the receipt", 5000, () -> jateng.messages.size() == 3);
		shows(jateng.messages.get(2), "NAMA      : TOKO SERBA ADA!", "MASA PAJAK: 2024", "KODE REFF  :PBB", "216,700");
		// 1,347,500 - 216,700 = 1,130,800.
		assertEquals(1347500 - 216700, balance());
		assertEquals("Rp." + (1347500 - 216700), text(jateng, R.id.saldo));
	}

	@Test
	public void pbbLeftBeforeItsConnectionTaskRan_theCancelledTaskDeliversNothing() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		// every background thread is busy: the screen's task waits for one
		ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getInstance().getExecutor();
		CountDownLatch busy = new CountDownLatch(1);
		for (int i = 0; i < pool.getMaximumPoolSize(); i++) pool.execute(() -> {
			try { busy.await(); } catch (InterruptedException e) { }
		});
		PbbFragment dki = open(mi, "PEMPROV DKI", PbbFragment.class);
		// The screen is left while its task still waits.
		mi.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Releases the blockers; the screen's task then runs after the screen is gone.
		busy.countDown();
		Host.waitFor("the task", 5000, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled task must not have set a connection.
		assertNull(dki.connection);
	}

	@Test
	public void esamsatInquiryPayReceipt_shortKtpIsRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ByteArrayOutputStream printed = Printer.connect();
		EsamsatFragment samsat = open(mi, "E-Samsat Jabar", EsamsatFragment.class);
		Host.connected(() -> samsat.client);
		// An 8-digit KTP is refused on the device; the assertion after shows no 16001 request
		// reached the server.
		type(samsat, R.id.messageEditText2, "32730101");
		type(samsat, R.id.messageEditText, "D 1234 ABC");
		view(samsat, R.id.sendMessageButton).performClick();
		assertEquals("Silahkan Lengkapi semua data terlebih dulu dengan benar.", Host.toast());
		assertFalse(server.received.stream().anyMatch(r -> r.startsWith(":  16001")));

		type(samsat, R.id.messageEditText2, "3273010101800001");
		view(samsat, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(samsat, R.id.sendMessageButton).equals("Bayar"));
		// Finishing keeps the message list visible.
		view(samsat, R.id.btn_finish).performClick();
		assertEquals(View.VISIBLE, view(samsat, R.id.msgListView).getVisibility());
		shows(samsat.messages.get(0), "NAMA     : AGUS SALIM", "TOTAL BAYAR  :Rp ", "300,000");
		view(samsat, R.id.sendMessageButton).performClick();
		printedAndSaved(printed, "PEMBAYARAN PKB DAN SWDKLLJ");
		shows(samsat.messages.get(1), "NO.KEND  : D 1234 ABC", "KODE REFF    :REF");
		assertEquals(1500000 - 300000, balance());
	}

	@Test
	public void valrenixInquiryConfirmPayReceipt_numberNot13DigitsIsRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		// After login the admin fee preference is "2500".
		assertEquals("2500", AccountTest.prefs().getString("admin", ""));
		ByteArrayOutputStream printed = Printer.connect();
		server.state.bill("VALRENIX", "5123456789012").fields[1] = "RINA WATI!";
		PaymentFragment valrenix = open(mi, "VALRENIX", PaymentFragment.class);
		Host.connected(() -> valrenix.connection);
		type(valrenix, R.id.editText, "512345678901");
		view(valrenix, R.id.send_button).performClick();
		assertEquals("Nomor Registrasi PLN harus 13 digit!", Host.toast());

		type(valrenix, R.id.editText, "5123456789012");
		((Spinner) view(valrenix, R.id.denomprepaid)).setSelection(2);
		view(valrenix, R.id.send_button).performClick();
		assertEquals(":  14001-51234567890121.300|GSP|1|1|PP001@V105", Host.request(":  14001"));
		Host.waitFor("the registration", 5000, () -> text(valrenix, R.id.send_button).equals("Bayar")
				&& !text(valrenix, R.id.jinst1).isEmpty());
		assertEquals("RINA WATI!", text(valrenix, R.id.jname1));
		type(valrenix, R.id.jtelp1, "08123456789");
		view(valrenix, R.id.send_button).performClick();
		// "Batal" cancels: the button stays "Bayar" and nothing is charged.
		press("Batal");
		assertEquals("Bayar", text(valrenix, R.id.send_button));
		view(valrenix, R.id.send_button).performClick();
		press("Bayar");
		printedAndSaved(printed, "STRUK PEMBAYARAN PEMERIKSAAN INSTALASI");
		shows(valrenix.logList.get(1), "No SIP: 5123456789012", "Total Biaya      :Rp.", "77,500");
		assertEquals(1500000 - 77500, balance());
		// 1,500,000 - 77,500 = 1,422,500.
		assertEquals("Rp." + (1500000 - 77500), text(valrenix, R.id.saldo));
	}

	@Test
	public void gasPgnPayAndPertagasTokenReceipts_wrongMeterLengthIsRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ByteArrayOutputStream printed = Printer.connect();
		PdamPaymentFragment pgn = open(mi, "PGN", PdamPaymentFragment.class);
		Host.connected(() -> pgn.paymentClient);
		SocketClient left = pgn.paymentClient;
		// Replacing and popping the PGN screen rebuilds its view (label "PGN") and must connect a
		// new client, not reuse the one it left.
		mi.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).addToBackStack(null).commit();
		shadowOf(Looper.getMainLooper()).idle();
		mi.getSupportFragmentManager().popBackStack();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PGN", text(pgn, R.id.idnorek));
		Host.connected(() -> pgn.paymentClient == left ? null : pgn.paymentClient);
		type(pgn, R.id.messageEditText, "10020030040");
		view(pgn, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(pgn, R.id.sendMessageButton).equals("Bayar"));
		shows(pgn.messageLog.get(1), "NAMA     : ANDI WIJAYA", "LBR      : 2 BLN", "180,000");
		view(pgn, R.id.sendMessageButton).performClick();
		printedAndSaved(printed, "PGN menyatakan struk ini");
		assertEquals(1500000 - 180000, balance());
		mi.onBackPressed();

		server.state.bill("PERTAGAS", "31000012345").fields[1] = "HENDRA GUNAWAN!";
		PrepaidFragment pertagas = open(mi, "PERTAGAS PREPAID", PrepaidFragment.class);
		Host.connected(() -> pertagas.connection);
		// Ten digits are refused; the meter number has 11.
		type(pertagas, R.id.messageEditText, "3100001234");
		view(pertagas, R.id.sendMessageButton).performClick();
		assertEquals("Nomor Meter/Pelanggan Salah!", Host.toast());
		type(pertagas, R.id.messageEditText, "31000012345");
		view(pertagas, R.id.sendMessageButton).performClick();
		Host.waitFor("the meter", 5000, () -> text(pertagas, R.id.sendMessageButton).equals("Beli"));
		shows(pertagas.messages.get(0), "Nama       :HENDRA GUNAWAN!");
		view(pertagas, R.id.sendMessageButton).performClick();
		press("Batal");
		assertEquals("Beli", text(pertagas, R.id.sendMessageButton));
		view(pertagas, R.id.sendMessageButton).performClick();
		press("Beli");
		printedAndSaved(printed, "TOKEN : ");
		// The purchase request carries 22,500: the token plus the 2,500 fee.
		assertEquals(":  15011-22500|0|1|1|PP001@V102", Host.request(":  15011"));
		shows(pertagas.messages.get(1), "VOLUME    : 5 M3", "NAMA      : HENDRA GUNAWAN!");
		assertEquals(1500000 - 180000 - 22500, balance());
		// 1,500,000 - 180,000 - 22,500 = 1,297,500.
		assertEquals("Rp." + (1500000 - 180000 - 22500), text(pertagas, R.id.saldo));

		type(pertagas, R.id.messageEditText, "31000012345");
		view(pertagas, R.id.sendMessageButton).performClick();
		Host.waitFor("the meter again", 5000, () -> text(pertagas, R.id.sendMessageButton).equals("Beli"));
		((Spinner) view(pertagas, R.id.denomprepaid)).setSelection(7);
		view(pertagas, R.id.sendMessageButton).performClick();
		shows(Host.dialogText(), "Nominal : 10,002,500");
		press("Beli");
		assertEquals(":  15011-10002500|0|1|1|PP001@V102", Host.request(":  15011-1000"));
		Host.waitFor("the refusal", 5000, () -> pertagas.messages.contains("GAGAL. SALDO ANDA TIDAK MENCUKUPI."));
		assertEquals(1500000 - 180000 - 22500, balance());
	}

	@Test
	public void pdamRegionScreenFromTheDrawerFilterPayReceiptAndContactNumberBack_noRegionIsRefused() throws Exception {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ByteArrayOutputStream printed = Printer.connect();
		PdamPaymentFragment2 first = open(mi, "Wilayah PDAM", PdamPaymentFragment2.class);
		Host.connected(() -> first.paymentClient);
		view(first, R.id.imgkontak).performClick();
		ContactsPickerActivity picker = Host.next(ContactsPickerActivity.class);
		// The contact picker finishes Mi. Choosing a contact starts a new Mi that places the PDAM
		// screen with the picked number.
		assertTrue(mi.isFinishing());
		picker.onContactSelected("11223344556", "DEWI");
		Mi back = Host.next(Mi.class);
		shadowOf(Looper.getMainLooper()).idle();
		PdamPaymentFragment2 pdam = (PdamPaymentFragment2) back.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals("11223344556", text(pdam, R.id.messageEditText));
		Host.connected(() -> pdam.paymentClient);

		view(pdam, R.id.sendMessageButton).performClick();
		// Sending without a region is refused on the device.
		assertEquals("SILAHKAN PILIH WILAYAH PDAM TERLEBIH DULU!", Host.toast());
		view(pdam, R.id.txtdapil).performClick();
		// "BALIK" leaves exactly one region in the filtered list.
		type(pdam, R.id.txtdapil, "BALIK");
		ListView regions = (ListView) view(pdam, R.id.listViewid);
		Host.waitFor("the filtered regions", 5000, () -> regions.getAdapter().getCount() == 1);
		shadowOf(regions).performItemClick(0);
		assertEquals("PDAM BALIKPAPAN", pdam.regionName);
		((CheckBox) view(pdam, R.id.check1)).setChecked(true);
		// The cursor is opened before the send and read only after the saved number is in the
		// table.
		Cursor saved = PdamPaymentFragment2.recordDatabase.query("SELECT name FROM RECORD");
		view(pdam, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(pdam, R.id.sendMessageButton).equals("Bayar"));
		shows(pdam.messageLog.get(1), "NAMA     : DEWI LESTARI");
		RecordDatabase db = new RecordDatabase(back, "RECORDDB.sqlite", null, 1);
		// A second RecordDatabase on the same file must see the saved record.
		Host.waitFor("the saved number", 5000, () -> db.queryRaw("SELECT id FROM RECORD").getCount() == 1);
		assertTrue(saved.moveToFirst());
		assertEquals("DEWI LESTARI", saved.getString(0));
		view(pdam, R.id.sendMessageButton).performClick();
		printedAndSaved(printed, "PDAM BALIKPAPAN menyatakan struk ini");
		shows(pdam.messageLog.get(3), "5UK5E5");
		// 1,500,000 - 54,500 = 1,445,500.
		assertEquals("Rp." + (1500000 - 54500), text(pdam, R.id.saldox));

		view(pdam, R.id.txtdapil).performClick();
		type(pdam, R.id.txtdapil, "SURABAYA");
		Host.waitFor("the filtered regions", 5000, () -> regions.getAdapter().getCount() == 1);
		shadowOf(regions).performItemClick(0);
		type(pdam, R.id.messageEditText, "123");
		view(pdam, R.id.sendMessageButton).performClick();
		String inquiry = Host.request(":  49110-");
		// The number is left-padded with zeros to 11 digits, "123" becoming "00000000123", then
		// followed by the current yyyyMM and the region name with '*'.
		assertTrue(inquiry, inquiry.startsWith(":  49110-00000000123" + new SimpleDateFormat("yyyyMM").format(new Date()) + "|PDAM KOTA SURABAYA*|"));
		// Six log entries: two from the earlier bill, two from the payment, two from this answer.
		Host.waitFor("the answer", 5000, () -> pdam.messageLog.size() == 6);
		view(pdam, R.id.sendMessageButton).performClick();
		// Tapping again without a bill resends the identical inquiry, so the server gets it twice.
		Host.waitFor("the same inquiry again", 5000, () -> server.received.stream().filter(inquiry::equals).count() == 2);
	}

	@Test
	public void inboxListsFiltersAndDeletesTheChosenMessage() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		RecordDatabase db = new RecordDatabase(mi, "RECORDDB.sqlite", null, 1);
		DateFormat format = DateFormat.getDateTimeInstance();
		// GregorianCalendar months start at 0: 3 is April, 4 is May, so "May" matches two rows in
		// the default locale's date format.
		db.insertInbox(format.format(new GregorianCalendar(2024, 3, 30, 9, 0).getTime()), "PLN POSTPAID 5UK5E5", "X");
		db.insertInbox(format.format(new GregorianCalendar(2024, 4, 1, 9, 0).getTime()), "TELKOM LUNAS", "X");
		db.insertInbox(format.format(new GregorianCalendar(2024, 4, 2, 9, 0).getTime()), "PDAM LUNAS", "X");
		RecordListFragment inbox = open(mi, "Inbox", RecordListFragment.class);
		ListView list = (ListView) view(inbox, R.id.listView);
		assertEquals(3, list.getAdapter().getCount());

		type(inbox, R.id.txtdapil, "May");
		Host.waitFor("the filter", 5000, () -> list.getAdapter().getCount() == 2);
		// Position 1 of the filtered list is "PDAM LUNAS", the row the later check expects gone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		press("Delete");
		// Cancel keeps all three rows in the table.
		press("Cancel");
		assertEquals(3, count(db));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		press("Delete");
		press("OK");
		Host.waitFor("the list", 5000, () -> list.getAdapter().getCount() == 1);
		assertEquals("TELKOM LUNAS", ((app.model.RecordItem) list.getAdapter().getItem(0)).getIdpel());
		Cursor c = db.queryRaw("SELECT idpel FROM INBOX ORDER BY id");
		StringBuilder left = new StringBuilder();
		while (c.moveToNext()) left.append(c.getString(0)).append(';');
		assertEquals("PLN POSTPAID 5UK5E5;TELKOM LUNAS;", left.toString());
		// Clearing the filter shows both remaining rows.
		type(inbox, R.id.txtdapil, "");
		Host.waitFor("all again", 5000, () -> list.getAdapter().getCount() == 2);
	}

	static int count(RecordDatabase db) {
		// Counts every inbox row, filtered or not.
		Cursor c = db.queryRaw("SELECT id FROM INBOX");
		return c.getCount();
	}
}

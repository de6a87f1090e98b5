package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennodor.activities.Mi;
import com.zennodor.fragments.Bpjs;
import com.zennodor.fragments.Finance;
import com.zennodor.fragments.Pdam2;
import com.zennodor.fragments.Pulsa;
import com.zennodor.fragments.PulsaPostpaidFragment;
import com.zennodor.fragments.RecordListActivity;
import com.zennodor.fragments.Telkom;
import com.zennodor.stub.PaymentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import app.client.SocketClient;
import contactpicker.ContactsPickerActivity;
import contacts.ContactDetailFragment;

/** Telkom/TV, PDAM, pulsa and e-wallet top-ups, multifinance and BPJS, through their screens against the payment server. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	static Mi login() {
		// Every test starts as agen1, whose seeded balance is 1500000.
		return AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
	}

	/** Taps the drawer entry {@code title} of the main screen; returns the screen it opens, once connected. */
	static <T extends Activity> T menu(Mi mi, String title, Class<T> type, Function<T, SocketClient> client) {
		Host.drawer(mi, title);
		return connected(Host.next(type), client);
	}

	static <T extends Activity> T connected(T screen, Function<T, SocketClient> client) {
		Host.connected(() -> client.apply(screen));
		return screen;
	}

	/** Waits as {@link Host#waitFor} does, letting time pass for layouts and loaders. */
	static void await(String what, BooleanSupplier done) {
		Host.waitFor(what, 10000, () -> {
			// Advances the paused main looper 20 ms per poll, so posted layouts and loaders run
			// between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return done.getAsBoolean();
		});
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Types {@code number} on a bill screen and sends it; the bill that comes back turns the button to "Bayar". */
	static void billOf(Activity screen, String number) {
		Host.type(screen, R.id.messageEditText, number);
		click(screen, R.id.sendMessageButton);
		// The button reading "Bayar" means the bill has arrived.
		Host.waitFor("the bill", 5000, () -> Host.text(screen, R.id.sendMessageButton).equals("Bayar"));
	}

	/** Picks item {@code position} of {@code spinner} as a tap in its list does (the selection is reported after the next layout). */
	static void pick(Spinner spinner, int position) {
		// Without the 100 ms idle, the listener would not have seen the selection yet.
		spinner.setSelection(position, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Answers the receipt-save question with "Simpan" and waits for the receipt image to be stored. */
	static void saveReceipt() {
		Host.waitFor("the save question", 5000, () -> Host.dialogText().contains("Simpan Struk"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		// Only an insert whose display name starts with "Struk-" counts as the saved receipt.
		Host.waitFor("the receipt image", 5000, () -> shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getInsertStatements().stream().anyMatch(i -> i.getContentValues().getAsString("_display_name").startsWith("Struk-")));
	}

	/** The text of the last receipt printed (a logo before it goes out as a bare raster image). */
	static String receipt(ByteArrayOutputStream printed) {
		byte[] b = printed.toByteArray();
		// i + 4 <= length keeps b[i + 3] in range.
		for (int i = 0; i + 4 <= b.length; i++) {
			// A frame starts with 2 and 'D' and carries a little-endian 16-bit length. It matches
			// only if that length plus 6 reaches exactly the buffer end, so only the last frame
			// counts. Example: at i = 100 in 160 bytes, the length must be 54.
			if (b[i] == 2 && b[i + 1] == 'D' && ((b[i + 2] & 0xff) | (b[i + 3] & 0xff) << 8) == b.length - i - 6) {
				return Printer.text(Arrays.copyOfRange(b, i, b.length));
			}
		}
		return "";
	}

	long balance() {
		// Read from the server's state, not from the screen.
		return server.state.agentByUser("agen1").balance;
	}

	@Test
	public void telkomBillInquiryPayPrintAndSave_kvisionTopUp_shortNumberRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Telkom t = menu(login(), "Telkom/TVLangganan", Telkom.class, s -> s.client);
		Host.type(t, R.id.messageEditText, "002");
		click(t, R.id.sendMessageButton);
		// A short number is refused locally and sends no request.
		assertEquals("NOMOR HARUS 13 DIGIT!", Host.toast());

		Host.type(t, R.id.messageEditText, "00227304460");
		click(t, R.id.sendMessageButton);
		assertEquals(":  81001-41000022007304460|TELKOM|1|1|PP001@ADM", Host.request(":  81001"));
		Host.waitFor("the bill", 5000, () -> Host.text(t, R.id.sendMessageButton).equals("Bayar"));
		click(t, R.id.sendMessageButton);
		Host.waitFor("the receipt", 5000, () -> printed.size() > 0);
		// The bill of 255000 plus the 5000 fee; the receipt shows the sum, 260,000.
		assertEquals(1500000 - 255000 - 5000, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBAYARAN TAGIHAN") && receipt.contains("BUDI SANTOSO")
				&& receipt.contains("MAY2024-JUN2024") && receipt.contains("260,000"));
		saveReceipt();
		assertEquals("Rp." + balance(), Host.text(t, R.id.saldox));

		// Position 8 of the provider spinner is KVISION.
		pick(t.providerSpinner, 8);
		assertEquals("KVISION", t.provider);
		billOf(t, "8123456789");
		click(t, R.id.sendMessageButton);
		assertTrue(Host.dialogText(), Host.dialogText().contains("Nominal   : 50000"));
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(":  92210-8123456789|TELKOM|1|1|PP001<50000>", Host.request(":  92210"));
		// The fourth message is the top-up result.
		Host.waitFor("the top-up", 5000, () -> t.messages.size() == 4 && t.messages.get(3).matches("(?s).*YUSUF HIDAYAT.*NOMINAL : +50,000.*"));
		assertEquals("Rp." + balance(), Host.text(t, R.id.saldox));
	}

	@Test
	public void pdamRegionFromFilteredListNumberPaddedInquiryPayReceipt_noRegionRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Pdam2 p = menu(login(), "PDAM", Pdam2.class, s -> s.session);
		Host.type(p, R.id.messageEditText, "12345");
		click(p, R.id.sendMessageButton);
		assertEquals("SILAHKAN PILIH WILAYAH PDAM TERLEBIH DULU!", Host.toast());

		click(p, R.id.txtdapil);
		Host.type(p, R.id.txtdapil, "BALIK");
		// Filtering is asynchronous, so this waits for it to narrow to one region.
		await("the filtered regions", () -> p.regionAdapter.getCount() == 1);
		shadowOf(p.regionList).performItemClick(0);
		assertEquals("PDAM BALIKPAPAN", Host.text(p, R.id.txtdapil));
		click(p, R.id.sendMessageButton);
		// "12345" is left-padded with zeros to 16 digits: "0000000000012345".
		assertEquals(":  41401-0000000000012345|PDAM BALIKPAPAN|1|1|PP001|V502|", Host.request(":  41401"));
		Host.waitFor("the bill", 5000, () -> Host.text(p, R.id.sendMessageButton).equals("Bayar"));
		click(p, R.id.sendMessageButton);
		Host.waitFor("the receipt", 5000, () -> printed.size() > 0);
		// 98000 with no fee added.
		assertEquals(1500000 - 98000, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("RUDI HARTONO") && receipt.contains("MAY2024-JUN2024")
				&& receipt.contains("98,000") && receipt.contains("PDAM BALIKPAPAN menyatakan struk ini"));
	}

	@Test
	public void topUpEveryMenuEntryReachesItsProducts_smartfrenPriceCheckAndBuy_oneCharacterNumberRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Mi mi = login();
		for (String title : mi.adapter.children.get(mi.adapter.groups.get(3))) {
			// Every top-up entry is opened except Pulsa Postpaid.
			if (title.equals("Pulsa Postpaid")) continue;
			PulsaPostpaidFragment p = menu(mi, title, PulsaPostpaidFragment.class, s -> s.connection);
			assertEquals(title, p.provider);
			int logo = shadowOf(p.logoView.getDrawable()).getCreatedFromResId();
			// Telkomsel is the one entry allowed to show the default logo.
			if (!title.equals("Telkomsel")) assertNotEquals(title + " shows the default products", R.drawable.as, logo);
			p.onBackPressed();
		}
		PulsaPostpaidFragment p = menu(mi, "Smartfren", PulsaPostpaidFragment.class, s -> s.connection);
		// A one-character number is refused as empty.
		Host.type(p, R.id.nohp, "0");
		click(p, R.id.button);
		Host.waitFor("the refusal", 5000, () -> Host.dialogText().contains("Nomor Hp tidak boleh kosong!."));
		Host.answer(DialogInterface.BUTTON_POSITIVE);

		click(p, R.id.btncekharga);
		assertEquals(":  70002-Smartfren||1|1|PP001", Host.request(":  70002"));
		Host.waitFor("the prices", 5000, () -> p.priceList.size() == 2 && p.priceList.get(1).contains("UNLIMITED 7 HARI-Harga: 28000"));
		// The label ends in a space; any other text gives index -1.
		pick(p.findViewById(R.id.denomspinner), p.denoms.indexOf("501|SMARTFREN SUPER 4G UNLIMITED 7 HARI "));
		Host.type(p, R.id.nohp, "08881234567");
		click(p, R.id.button);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		String buy = Host.request(":  18001");
		assertTrue(buy, buy.startsWith(":  18001-08881234567|08881234567|501|501;1|0") && buy.endsWith("|TERM0001|V108|1|PP001@TOPUP"));
		Host.waitFor("the result", 5000, () -> printed.size() > 0);
		assertEquals(1500000 - 28000, balance());
		assertTrue(Host.dialogText(), Host.dialogText().contains("UNLIMITED 7 HARI"));
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBELIAN TRANSAKSI") && receipt.contains("NOMOR 08881234567"));
	}

	@Test
	public void multifinanceInstalmentForEachCompany_unknownContractShown() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Mi mi = login();
		// Each row is the menu title, the contract number, and the inquiry code the request must
		// start with. Only FIF uses 71011.
		String[][] companies = {{"Finance Adira", "7777000022", "41011"}, {"Finance FIF", "9876543210", "71011"},
				{"Finance WOM", "5555000011", "41011"}, {"Finance BAF", "1234567890", "41011"}};
		for (String[] c : companies) {
			Finance f = menu(mi, c[0], Finance.class, s -> s.client);
			billOf(f, c[1]);
			// The request is the code, "-2100", then the contract number.
			assertTrue(server.received.get(server.received.size() - 1).startsWith(":  " + c[2] + "-2100" + c[1]));
			click(f, R.id.sendMessageButton);
			Host.waitFor("the receipt", 5000, () -> f.messages.size() == 2 && f.messages.get(1).contains("5UK5E5"));
			f.onBackPressed();
		}
		// The four instalments together. The last receipt printed is BAF's, checked next.
		assertEquals(1500000 - 305000 - 270000 - 205000 - 355000, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBAYARAN FINANCE BAF") && receipt.contains("ANDI SETIAWAN")
				&& receipt.contains("355,000"));

		Finance f = menu(mi, "Finance BAF", Finance.class, s -> s.client);
		Host.type(f, R.id.messageEditText, "1111111111");
		click(f, R.id.sendMessageButton);
		Host.waitFor("the refusal", 5000, () -> f.messages.size() == 1 && f.messages.get(0).contains("TIDAK TERDAFTAR"));

		// Built directly with its status extra, so it connects without going through the drawer.
		ActivityController<Finance> gone = Robolectric.buildActivity(Finance.class, new Intent().putExtra("status", "Finance BAF")).setup();
		Host.connected(() -> gone.get().client);
		gone.pause().stop().destroy();
		assertTrue("the connection of a screen the system destroyed is closed", gone.get().client.getSocket().isClosed());
	}

	/** Pays the bill {@code screen} shows and presses again twice while waiting: both advices go out after the payment. */
	void payThenBothAdvices(Activity screen) {
		// Counted first, because the same test pays several screens and advices from earlier
		// screens are still in the log.
		long advices = server.received.stream().filter(r -> r.contains("43000-00")).count();
		click(screen, R.id.sendMessageButton);
		// The second press comes while the payment is pending and turns the button to "Adv2"; the
		// third press queues the second advice.
		click(screen, R.id.sendMessageButton);
		assertEquals("Adv2", Host.text(screen, R.id.sendMessageButton));
		click(screen, R.id.sendMessageButton);
		Host.waitFor("two advices", 5000, () -> server.received.stream().filter(r -> r.contains("43000-00")).count() == advices + 2);
		// After both advices the button returns to "Send".
		assertEquals("Send", Host.text(screen, R.id.sendMessageButton));
	}

	@Test
	public void pressingAgainWhilePayingSendsTheFirstAndThenTheSecondAdvice() throws Exception {
		Mi mi = login();
		Finance f = menu(mi, "Finance BAF", Finance.class, s -> s.client);
		billOf(f, "1234567890");
		payThenBothAdvices(f);
		f.onBackPressed();

		Telkom t = menu(mi, "Telkom/TVLangganan", Telkom.class, s -> s.client);
		billOf(t, "00227304460");
		payThenBothAdvices(t);
		t.onBackPressed();

		Pdam2 p = menu(mi, "PDAM", Pdam2.class, s -> s.session);
		click(p, R.id.txtdapil);
		Host.type(p, R.id.txtdapil, "BALIK");
		await("the filtered regions", () -> p.regionAdapter.getCount() == 1);
		shadowOf(p.regionList).performItemClick(0);
		billOf(p, "12345");
		payThenBothAdvices(p);
	}

	@Test
	public void bpjsVaAndMonthsInquiryPayReceipt_shortVaRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Bpjs b = menu(login(), "BPJS Kesehatan", Bpjs.class, s -> s.client);
		Host.type(b, R.id.messageEditText, "8888801234");
		// btn3 picks 3 months, sent as "#3#". The 10-digit VA is refused together with it.
		click(b, R.id.btn3);
		click(b, R.id.sendMessageButton);
		assertEquals("Nomor VA BPJS salah! dan Jumlah bulan bayar tidak boleh null", Host.toast());

		Host.type(b, R.id.messageEditText, "88888012345678");
		click(b, R.id.sendMessageButton);
		assertEquals(":  75010-88888012345678#3#PP001@V114", Host.request(":  75010"));
		Host.waitFor("the bill", 5000, () -> Host.text(b, R.id.sendMessageButton).equals("Bayar"));
		// The same 380,500 is deducted from the balance below.
		assertTrue(b.messageList.get(0), b.messageList.get(0).contains("TOTAL BAYAR    :Rp.        380,500"));
		click(b, R.id.sendMessageButton);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the receipt", 5000, () -> printed.size() > 0);
		assertEquals(1500000 - 380500, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBAYARAN BPJS KESEHATAN") && receipt.contains("SUTRISNO")
				&& receipt.contains("JUMLAH BULAN: 03"));
	}

	@Test
	public void pulsaPriceListFillsButtonsThenBuy_missingNominalRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		login();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pulsa.class).putExtra("status", "Telkomsel");
		Pulsa p = connected(Robolectric.buildActivity(Pulsa.class, intent).setup().get(), s -> s.client);
		Host.type(p, R.id.nohp, "081234567890");
		// Choosing a button before the price list has loaded leaves no nominal, and the buy is
		// refused.
		click(p, R.id.btn2);
		click(p, R.id.button);
		Host.waitFor("the refusal", 5000, () -> Host.dialogText().contains("Silahkan Pilih Nominal terlebih dulu!."));
		Host.answer(DialogInterface.BUTTON_POSITIVE);

		click(p, R.id.btnpulsa);
		assertEquals(":  70002-Telkomsel|PULSA|1|1|PP001", Host.request(":  70002"));
		// The price list fills the buttons' text.
		Host.waitFor("the prices", 5000, () -> Host.text(p, R.id.btn2).startsWith("PULSA 10.000\n(10000)\n"));
		click(p, R.id.btn2);
		click(p, R.id.button);
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		String buy = Host.request(":  18001");
		assertTrue(buy, buy.startsWith(":  18001-081234567890|081234567890|10000|10000;1|0") && buy.endsWith("|TERM0001|V108|1|PP001@TOPUP"));
		Host.waitFor("the result", 5000, () -> printed.size() > 0);
		// 11500 is charged for the 10,000 pulsa: the price comes from the server's list.
		assertEquals(1500000 - 11500, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBELIAN/TOPUP") && receipt.contains("PULSA 10.000") && receipt.contains("NOMOR 081234567890"));
	}

	/** The phone's contacts: Ani with one number, Budi with two. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row is the contact id, the name, then one or more numbers.
		 */
		static final Object[][] PEOPLE = {{1L, "Ani", "+62 812-3456-7890"}, {2L, "Budi", "0813-1111-2222", "+62 857 0000 1111"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] person : PEOPLE) {
				for (int n = 2; n < person.length; n++) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++) {
						// TYPE 2 is TYPE_MOBILE; every other column gets 1.
						row[i] = projection[i].equals("_id") ? person[0] : projection[i].equals("display_name") ? person[1]
								: projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? person[n]
								: projection[i].equals(ContactsContract.CommonDataKinds.Phone.TYPE) ? 2 : 1;
					}
					// A /contacts query lists each person once, with the first number. Other
					// queries return the numbers of the contact whose id is args[0].
					if (uri.getPath().startsWith("/contacts") ? n == 2 : args[0].equals(String.valueOf(person[0]))) cursor.addRow(row);
				}
			}
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** In the contact picker just opened, taps contact {@code row}, and then its number {@code number} if it has several. */
	static void pickContact(int row, int number) {
		ContactsPickerActivity picker = Host.next(ContactsPickerActivity.class);
		ListView contacts = picker.findViewById(android.R.id.list);
		// Waits for both rows and for their numbers, which are looked up asynchronously.
		await("the contacts", () -> contacts.getChildCount() == 2
				&& Host.text(picker, R.id.phone_number).length() > 0 && ((TextView) contacts.getChildAt(row).findViewById(R.id.phone_number)).length() > 0);
		shadowOf(contacts).performItemClick(row);
		// A negative number means the contact has a single number and the picker returns at once.
		if (number < 0) return;
		// The detail fragment replaces the list, so a different ListView marks its arrival.
		await("the numbers", () -> picker.findViewById(android.R.id.list) != contacts && ((ListView) picker.findViewById(android.R.id.list)).getChildCount() == 2);
		shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(number);
	}

	@Test
	public void contactNumberComesBackIntoBothPulsaScreens_afterAskingForTheContactsPermission() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Mi mi = login();
		PulsaPostpaidFragment p = menu(mi, "TopUp OVO", PulsaPostpaidFragment.class, s -> s.connection);
		click(p, R.id.buttoncontact);
		// The first tap only asks for the permission; the picker opens on the second.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(p).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		click(p, R.id.buttoncontact);
		SocketClient closed = p.connection;
		Host.next(ContactsPickerActivity.class).onBackPressed();
		// Opening the picker closes the screen's connection. Returning opens a new one, so this
		// waits for a client other than the closed one.
		Host.connected(() -> p.connection == closed ? null : p.connection);
		click(p, R.id.btncekharga);
		assertEquals(":  70002-TopUp OVO||1|1|PP001", Host.request(":  70002"));
		click(p, R.id.buttoncontact);
		pickContact(0, -1);
		PulsaPostpaidFragment back = connected(Host.next(PulsaPostpaidFragment.class), s -> s.connection);
		assertEquals("TopUp OVO", back.provider);
		// "+62 812-3456-7890" comes back as "081234567890": +62 becomes 0 and separators are
		// dropped.
		assertEquals("081234567890", Host.text(back, R.id.nohp));
		back.onBackPressed();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pulsa.class).putExtra("status", "XL");
		Pulsa u = connected(Host.start(Pulsa.class, intent), s -> s.client);
		click(u, R.id.buttoncontact);
		SocketClient shut = u.client;
		Host.next(ContactsPickerActivity.class).onBackPressed();
		Host.connected(() -> u.client == shut ? null : u.client);
		click(u, R.id.btnpulsa);
		assertEquals(":  70002-XL|PULSA|1|1|PP001", Host.request(":  70002-XL"));
		click(u, R.id.buttoncontact);
		pickContact(1, 1);
		Pulsa again = connected(Host.next(Pulsa.class), s -> s.client);
		assertEquals("XL", again.pulsa);
		// Budi's second number, "+62 857 0000 1111", becomes "085700001111".
		assertEquals("085700001111", Host.text(again, R.id.nohp));
	}

	@Test
	public void contactRowBoundAgainShowsNoNumberOfItsFormerContact_pickerClosesWithItsLookupsStillQueued() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// the rows' number lookups wait until the test runs them
		List<Runnable> lookups = new CopyOnWriteArrayList<>();
		// Number lookups are queued instead of run, so the test decides when they finish.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pulsa.class).putExtra("status", "XL");
		click(connected(Robolectric.buildActivity(Pulsa.class, intent).setup().get(), s -> s.client), R.id.buttoncontact);
		ContactsPickerActivity picker = Host.next(ContactsPickerActivity.class);
		ListView contacts = picker.findViewById(android.R.id.list);
		await("the numbers", () -> {
			while (!lookups.isEmpty()) lookups.remove(0).run();
			return contacts.getChildCount() == 2 && Host.text(picker, R.id.phone_number).equals("+62 812-3456-7890");
		});
		// the list scrolls: Ani's row now shows Budi, whose lookup has not run yet
		View row = contacts.getAdapter().getView(1, contacts.getChildAt(0), contacts);
		assertEquals("Budi", ((TextView) row.findViewById(R.id.display_name)).getText().toString());
		// The number must be empty, not Ani's, until Budi's lookup runs.
		assertEquals("", ((TextView) row.findViewById(R.id.phone_number)).getText().toString());

		shadowOf(contacts).performItemClick(1);
		await("Budi's numbers", () -> picker.findViewById(android.R.id.list) != contacts);
		ContactDetailFragment numbers = (ContactDetailFragment) picker.getSupportFragmentManager().findFragmentById(android.R.id.content);
		picker.onBackPressed();
		await("the contacts again", () -> picker.getSupportFragmentManager().findFragmentById(android.R.id.content) != numbers);
		// The numbers' cursor is closed when their fragment leaves.
		assertTrue(numbers.cursor.isClosed());
		picker.onBackPressed();
		await("the picker to close", picker::isDestroyed);
		while (!lookups.isEmpty()) lookups.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens {@code title} from the drawer, taps its saved-numbers icon and the first saved number; returns the screen it reopens. */
	static <T extends Activity> T reopenFromSavedNumbers(Mi mi, String title, Class<T> type, Function<T, SocketClient> client) {
		// imgkontak opens the saved numbers, which records which screen to reopen.
		click(menu(mi, title, type, client), R.id.imgkontak);
		ListView saved = Host.next(RecordListActivity.class).findViewById(R.id.listView);
		shadowOf(saved).performItemClick(0);
		return connected(Host.next(type), client);
	}

	@Test
	public void paidCustomerSavedWithCheck1_pickingItReopensEachScreenWithTheNumber() throws Exception {
		Mi mi = login();
		Finance f = menu(mi, "Finance BAF", Finance.class, s -> s.client);
		// check1 saves the paid customer's number in RECORD.
		click(f, R.id.check1);
		billOf(f, "1234567890");
		click(f, R.id.sendMessageButton);
		Host.waitFor("the receipt", 5000, () -> f.messages.size() == 2);
		f.onBackPressed();

		Finance again = reopenFromSavedNumbers(mi, "Finance BAF", Finance.class, s -> s.client);
		assertEquals("1234567890", Host.text(again, R.id.messageEditText));
		click(again, R.id.sendMessageButton);
		// Two inquiries: one from billOf above and one from the reopened screen.
		Host.waitFor("a second BAF inquiry", 5000, () -> server.received.stream().filter(r -> r.startsWith(":  41011-21001234567890|BAF|")).count() == 2);
		again.onBackPressed();
		// RECORD is shared, so the same saved number reopens every screen that lists it.
		Telkom t = reopenFromSavedNumbers(mi, "Telkom/TVLangganan", Telkom.class, s -> s.client);
		assertEquals("1234567890", Host.text(t, R.id.messageEditText));
		t.onBackPressed();
		Bpjs b = reopenFromSavedNumbers(mi, "BPJS Kesehatan", Bpjs.class, s -> s.client);
		assertEquals("1234567890", Host.text(b, R.id.messageEditText));
		b.onBackPressed();
		Pdam2 p = reopenFromSavedNumbers(mi, "PDAM", Pdam2.class, s -> s.session);
		assertEquals("1234567890", Host.text(p, R.id.messageEditText));
	}
}

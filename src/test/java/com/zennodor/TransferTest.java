package com.zennodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennodor.activities.ContactActivity;
import com.zennodor.activities.Deposit2;
import com.zennodor.activities.DepositActivity;
import com.zennodor.activities.LCActivity;
import com.zennodor.activities.La;
import com.zennodor.activities.LaporanTransaksiActivity;
import com.zennodor.activities.LayananPengaduanActivity;
import com.zennodor.activities.Mi;
import com.zennodor.activities.PinEntryView;
import com.zennodor.activities.PinEntryViewBank;
import com.zennodor.activities.transfer;
import com.zennodor.activities.transferb;
import com.zennodor.fragments.ticketing.PesawatFragment;
import com.zennodor.fragments.ticketing.kaiFragment;
import com.zennodor.stub.PaymentServer;

import app.client.SocketClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

import task.TaskExecutor;

/** Balance transfers (with their printed receipts), deposit tickets and confirmations, complaints, the report and portal pages. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/**
	 * Index i holds the button for digit i; pin() relies on this order.
	 */
	static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	/** Logs agen1 in; with {@code remember}, La keeps the credentials in se.txt. */
	static Mi logIn(boolean remember) {
		La la = AccountTest.openLogin();
		if (remember) la.findViewById(R.id.check1).performClick();
		AccountTest.logIn(la, "agen1", "rahasia1", "TERM0001");
		Mi mi = Host.next(Mi.class);
		// Waiting for the stored PIN keeps the next screen from opening before the login has been
		// saved.
		Host.waitFor("the login to be stored", 5000, () -> AccountTest.prefs().getString("pin", null) != null);
		// se.txt is checked only when remember was ticked.
		if (remember) Host.waitFor("se.txt", 5000, () -> new File(la.getExternalFilesDir(null), "PaymentData/se.txt").exists());
		return mi;
	}

	/** Taps the drawer entry {@code title} of Mi and returns the screen it starts. */
	static <T extends Activity> T drawer(Mi mi, String title, Class<T> screen) {
		Host.drawer(mi, title);
		return Host.next(screen);
	}

	/** Taps HomeFragment's button {@code id} on Mi and returns the screen it starts. */
	static <T extends Activity> T home(Mi mi, int id, Class<T> screen) {
		mi.findViewById(id).performClick();
		return Host.next(screen);
	}

	static void pin(Activity pad, String pin) {
		// Only digits 0-9 are allowed. Any other character gives an index outside DIGITS and
		// throws.
		for (char c : pin.toCharArray()) pad.findViewById(DIGITS[c - '0']).performClick();
	}

	long count(String prefix) {
		return server.received.stream().filter(r -> r.startsWith(prefix)).count();
	}

	/** Opens the outlet transfer, checks {@code outlet}, and goes on to the PIN pad. */
	static PinEntryView toPinPad(transfer t, String outlet, String amount) {
		Host.connected(() -> t.client);
		Host.type(t, R.id.pptransfer, outlet);
		Host.type(t, R.id.jumlahtransfer, amount);
		t.findViewById(R.id.button).performClick();
		Host.waitFor("the outlet", 5000, () -> Host.text(t, R.id.txtnama1).equals("LOKET DUA"));
		t.findViewById(R.id.btn_verify).performClick();
		PinEntryView pad = Host.next(PinEntryView.class);
		Host.connected(() -> pad.client);
		return pad;
	}

	@Test
	public void transferToOutletMovesBalanceAndPrintsReceipt_unknownOutletOverBalanceAndWrongPinAreRefused() throws Exception {
		Mi mi = logIn(false);
		ByteArrayOutputStream printed = Printer.connect();
		transfer t = drawer(mi, "Transfer Saldo Antar Mitra", transfer.class);
		Host.connected(() -> t.client);
		Host.type(t, R.id.pptransfer, "PP009");
		Host.type(t, R.id.jumlahtransfer, "100000");
		t.findViewById(R.id.button).performClick();
		Host.waitFor("the refusal", 5000, () -> Host.dialogText().contains("LOKET TUJUAN PP009 TIDAK TERDAFTAR"));
		// Each injected reply runs on its own thread, as a reader thread would deliver it, so the
		// screen has to post to the main thread itself.
		new Thread(() -> t.client.listener.onResponse("GAGAL|SISTEM SIBUK")).start();
		// An answer without ';' is shown in a toast exactly as it came.
		Host.waitFor("the answer without ';'", 5000, () -> "GAGAL|SISTEM SIBUK".equals(Host.toast()));
		new Thread(() -> t.client.listener.onResponse("$000001$;$LOKET PP009 DITUTUP|-$")).start();
		// An answer with two fields is shown in a dialog with its text whole.
		Host.waitFor("the answer with two fields", 5000, () -> Host.dialogText().contains("LOKET PP009 DITUTUP|-"));
		new Thread(() -> t.client.listener.onResponse("$000000$;||")).start();
		// Even an answer with empty fields opens the PIN layout.
		Host.waitFor("the answer with empty fields", 5000, () -> t.pinlay.getVisibility() == View.VISIBLE);

		PinEntryView pad = toPinPad(t, "PP002", "5000000");
		pin(pad, "123456");
		// 5000000 is more than the balance, so the server refuses it after the PIN.
		Host.waitFor("the refusal", 5000, () -> pad.statusView.getText().toString().contains("SALDO TIDAK CUKUP"));
		pad.onBackPressed();

		PinEntryView again = toPinPad(Host.next(transfer.class), "PP002", "100000");
		pin(again, "111111");
		// The wrong PIN is refused at once and sends nothing. The keypad stays locked until it
		// unlocks by itself.
		assertEquals("Wrong PIN. Keypad Locked", again.statusView.getText().toString());
		Host.waitFor("the pad to unlock", 5000, () -> !again.keypadLocked);
		pin(again, "123456");
		Host.waitFor("the transfer", 5000, () -> Host.dialogText().contains("Berhasil transfer saldo Rp.100000 ke PP002"));
		assertEquals(2, count(":  RQSLD|")); // the refused one and this one: the wrong PIN sent nothing
		// 1500000 - 100000 = 1400000; agen2's 350000 includes the 100000 received.
		assertEquals(1400000, server.state.agentByUser("agen1").balance);
		assertEquals(350000, server.state.agentByUser("agen2").balance);

		byte[] bytes = printed.toByteArray();
		String receipt = Printer.text(bytes);
		assertTrue(receipt, receipt.contains("STRUK TRANSFER/TOPUP\n\nTransaksi Transfer Saldo Ke \nPP002\nNominal: Rp.100000\nSukses"));
		assertTrue(receipt, receipt.contains(" loket:LOKET SATU"));
		// one packet: STX 'D' length(LE) data XOR-checksum ETX; the title centred, the body left
		int length = (bytes[2] & 0xff) | (bytes[3] & 0xff) << 8;
		// Six bytes surround the data: STX, 'D', two length bytes, the checksum and ETX.
		assertEquals(bytes.length - 6, length);
		byte sum = 0;
		// Only the data bytes go into the XOR, from index 4 up to but not including the checksum.
		for (int i = 4; i < 4 + length; i++) sum ^= bytes[i];
		assertArrayEquals(new byte[] {2, 'D', sum, 3}, new byte[] {bytes[0], bytes[1], bytes[4 + length], bytes[5 + length]});
		// In ESC a n, '1' centres the text and '0' aligns it left.
		assertEquals('1', alignmentOf(bytes, "STRUK TRANSFER/TOPUP"));
		assertEquals('0', alignmentOf(bytes, "Transaksi Transfer Saldo"));

		okOnTheAnswer();
		// After OK the transfer opens again and reaches the PIN pad, so the first run left nothing
		// blocking it.
		toPinPad(drawer(mi, "Transfer Saldo Antar Mitra", transfer.class), "PP002", "100000").onBackPressed();
	}

	/** Taps OK on the transfer's answer, which closes the PIN pad: the user lands on the main screen. */
	static void okOnTheAnswer() {
		// This takes the latest matching dialog still showing; get() throws if none is showing.
		android.app.Dialog answer = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && Host.describe(d.getWindow().getDecorView()).contains("RESPON TRANSFER SALDO")).reduce((earlier, later) -> later).get();
		((AlertDialog) answer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks BCA on the bank transfer screen and checks {@code account} for Rp.100000. */
	static void checkAccount(transferb tb, String account) {
		Host.connected(() -> tb.connection);
		Host.type(tb, R.id.txtbank, "bca");
		// Typing filters the bank list. Waiting for exactly one entry makes position 0 the bank
		// clicked below.
		Host.waitFor("the bank list filtered", 5000, () -> tb.bankAdapter.getCount() == 1);
		tb.bankList.performItemClick(null, 0, 0);
		assertEquals("BANK BCA", Host.text(tb, R.id.txtbank));
		Host.type(tb, R.id.txtnorek, account);
		Host.type(tb, R.id.txtdenom, "100000");
		tb.findViewById(R.id.button).performClick();
	}

	/** The ESC a n alignment that stands right before {@code text} in the printed bytes. */
	static char alignmentOf(byte[] bytes, String text) {
		// ISO-8859-1 maps each byte to one char, so the string index is also the byte index.
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(text);
		// at >= 3 keeps the three bytes before the text inside the array; a -1 from a missing text
		// fails here too.
		assertTrue(text, at >= 3 && bytes[at - 3] == 0x1B && bytes[at - 2] == 'a');
		return (char) bytes[at - 1];
	}

	@Test
	public void transferToBankAccountPrintsAndSavesReceipt_unknownAccountIsRefused() throws Exception {
		File pictures = Pictures.install();
		Mi mi = logIn(false);
		ByteArrayOutputStream printed = Printer.connect();
		transferb tb = drawer(mi, "Transfer Saldo Ke Rekening Bank", transferb.class);
		checkAccount(tb, "999");
		// Before any toast Host.toast() can be null, hence the null check first.
		Host.waitFor("the refusal", 5000, () -> Host.toast() != null && Host.toast().contains("REKENING 999 PADA BANK 014 TIDAK DITEMUKAN"));
		new Thread(() -> tb.connection.listener.onResponse("RQCKP;$999#SERATUS#106500#-#BANK BCA$;$1$")).start();
		// An answer of the wrong shape is shown as it came, and the PIN layout stays hidden.
		Host.waitFor("the odd answer", 5000, () -> Host.toast().startsWith("RQCKP;$999#SERATUS"));
		assertEquals(View.GONE, tb.menuPin2Layout.getVisibility());

		Host.type(tb, R.id.txtnorek, "1234567890");
		tb.findViewById(R.id.button).performClick();
		Host.waitFor("the account", 5000, () -> Host.text(tb, R.id.txtnama1).equals("BUDI SANTOSO"));
		tb.findViewById(R.id.btn_verify).performClick();
		PinEntryViewBank pad = Host.next(PinEntryViewBank.class);
		Host.connected(() -> pad.socketClient);
		pin(pad, "123456");
		Host.waitFor("the save dialog", 5000, () -> Host.dialogText().contains("Simpan Struk"));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> Host.describe(d.getWindow().getDecorView())
				.contains("BANK BCA 1234567890 A.N BUDI SANTOSO Berhasil\nNominal: Rp.100000")));
		// 106500 is taken for a 100000 transfer, 6500 more than the nominal.
		assertEquals(1500000 - 106500, server.state.agentByUser("agen1").balance);
		String receipt = Printer.text(printed.toByteArray());
		assertTrue(receipt, receipt.contains("STRUK TRANSFER BANK/TOPUP") && receipt.contains("Rekening : 1234567890\nNAMA     : BUDI SANTOSO"));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Pictures directory appears only once the provider's output stream is opened.
		Host.waitFor("the receipt image", 5000, () -> new File(pictures, "Pictures").isDirectory());
		File[] saved = new File(pictures, "Pictures").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("Struk-\\d+\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xD8FF is FF D8 read little-endian, the JPEG start-of-image marker.
		assertEquals(0xD8FF, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
		BufferedImage image = ImageIO.read(saved[0]), tmpstr = ImageIO.read(new File("src/main/res/drawable-nodpi/tmpstr.png"));
		// The saved receipt must have the pixel size of the tmpstr.png template.
		assertEquals(tmpstr.getWidth() + "x" + tmpstr.getHeight(), image.getWidth() + "x" + image.getHeight());

		okOnTheAnswer();
		transferb again = drawer(mi, "Transfer Saldo Ke Rekening Bank", transferb.class);
		// After the first transfer has closed, a second bank transfer can still check an account.
		checkAccount(again, "1234567890");
		Host.waitFor("the account", 5000, () -> Host.text(again, R.id.txtnama1).equals("BUDI SANTOSO"));
	}

	/** The device's picture store (MediaStore), which Robolectric lacks: each picture becomes a file in dir/RELATIVE_PATH. */
	public static class Pictures extends ContentProvider {
		static File dir;

		static File install() throws Exception {
			// A new temporary directory on every install, so pictures from earlier tests are never
			// counted.
			dir = Files.createTempDirectory("pictures").toFile();
			// Registered under MediaStore.AUTHORITY, so the app's MediaStore inserts land here.
			Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
			return dir;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The path comes from the RELATIVE_PATH and DISPLAY_NAME the app supplies. The
			// directory is made only when the stream is opened.
			File file = new File(new File(dir, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			Uri picture = Uri.withAppendedPath(uri, file.getName());
			// openOutputStream on the returned Uri writes to the file through this supplier.
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(picture, () -> {
				file.getParentFile().mkdirs();
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					// The supplier cannot throw a checked exception, so the failure is rethrown
					// unchecked.
					throw new IllegalStateException(e);
				}
			});
			return picture;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// No lookups are served: every query gets null.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reads as a JPEG picture.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Hands {@code line} to the screen's connection as its reader thread does, and runs what it posts. */
	static void reply(SocketClient client, String line) throws InterruptedException {
		// The listener runs off the main thread, as it would from the reader thread.
		Thread reader = new Thread(() -> client.listener.onResponse(line));
		reader.start();
		// After join and idle, the reply and everything it posted to the main thread have finished
		// before this returns.
		reader.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Once the wait of a left screen has ended, its {@code progress} stands still. */
	static void assertStandsStill(IntSupplier progress) {
		// The first 1.5 seconds let an ended wait settle; the 3000 ms limit leaves room over it.
		long later = System.currentTimeMillis() + 1500;
		Host.waitFor("the wait to end", 3000, () -> System.currentTimeMillis() > later);
		int stopped = progress.getAsInt();
		long end = System.currentTimeMillis() + 1500;
		Host.waitFor("a while", 3000, () -> System.currentTimeMillis() > end);
		// Any change over the second 1.5 seconds means the wait is still running after the screen
		// was left.
		assertEquals(stopped, progress.getAsInt());
	}

	@Test
	public void depositTicketLoadsTheTicketPage_oneDigitAmountIsRefused() throws Exception {
		Mi mi = logIn(false);
		Deposit2 d = drawer(mi, "Tiket Deposit", Deposit2.class);
		Host.connected(() -> d.session);
		// A one-digit amount is refused at once with a dialog.
		Host.type(d, R.id.nom, "5");
		d.findViewById(R.id.button).performClick();
		assertTrue(Host.dialogText().contains("Nominal tidak boleh kosong"));
		reply(d.session, "TIKET DEPOSIT SEDANG DALAM GANGGUAN, SILAHKAN COBA LAGI NANTI");
		// A service-down reply loads no page.
		assertNull(shadowOf(d.webView).getLastLoadedUrl());
		Host.type(d, R.id.nom, "250000");
		d.findViewById(R.id.button).performClick();
		Host.waitFor("the ticket page", 5000, () -> shadowOf(d.webView).getLastLoadedUrl() != null);
		assertEquals("https://deposit.portal.example/tiket/100001?loket=PP001&nominal=250000", shadowOf(d.webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, d.webView.getVisibility());
		assertEquals(1, count(":  RQPST|"));
		// The server holds exactly one ticket, as its id, the outlet and the amount.
		assertEquals("[100001|PP001|250000]", server.state.tickets.toString());
		d.onBackPressed();

		Deposit2 left = drawer(mi, "Tiket Deposit", Deposit2.class);
		Host.connected(() -> left.session);
		left.session.disconnect(); // the host answers no more: leaving ends the wait
		Host.type(left, R.id.nom, "100000");
		left.findViewById(R.id.button).performClick();
		left.onBackPressed();
		assertStandsStill(() -> left.loadingDialog.getProgress());
	}

	@Test
	public void depositConfirmationShowsTheAnswer_missingSenderSendsNothing() throws Exception {
		Mi mi = logIn(false);
		DepositActivity d = home(mi, R.id.btn_nav_konfirmasi, DepositActivity.class);
		Host.connected(() -> d.connection);
		Host.type(d, R.id.nom, "250000");
		// The first tap has no sender yet and sends nothing, so the '01:' count below stays at 1.
		d.findViewById(R.id.button).performClick();
		Host.type(d, R.id.val, "BUDI");
		Host.type(d, R.id.catat, "setor pagi");
		d.findViewById(R.id.button).performClick();
		Host.waitFor("the answer", 5000, () -> Host.dialogText().contains("RESPON KONFIRMASI DEPOSIT"));
		assertTrue(Host.dialogText(), Host.dialogText().contains("Konfirmasi deposit loket PP001 Rp.250000 ke BNI 1234567890 dari BUDI"));
		assertEquals(1, count("01:"));
		// The request carries the date as dd/MM/yyyy and the time as HH:mm:ss, then the account,
		// the amount and the sender.
		assertTrue(Host.request("01:").matches("01:PP001:  setor pagi:#\\d\\d/\\d\\d/\\d{4}#\\d\\d:\\d\\d:\\d\\d#BNI 1234567890#250000#BUDI"));
		// The amount field is cleared once the confirmation has gone out.
		assertEquals("", Host.text(d, R.id.nom));
		reply(d.connection, "KONFIRMASI DEPOSIT SEDANG DALAM GANGGUAN, SILAHKAN COBA LAGI NANTI");

		d.connection.disconnect(); // the host answers no more: leaving ends the wait
		Host.type(d, R.id.nom, "100000");
		Host.type(d, R.id.val, "BUDI");
		d.findViewById(R.id.button).performClick();
		d.onBackPressed();
		assertStandsStill(() -> d.pDialog.getProgress());
	}

	@Test
	public void complaintShowsTheAnswer_emptyNoteSendsNothing_liveChatOpens() {
		Mi mi = logIn(false);
		LayananPengaduanActivity c = home(mi, R.id.btn_nav_pengaduan, LayananPengaduanActivity.class);
		Host.connected(() -> c.client);
		// This tap has an empty note, so nothing goes out.
		c.findViewById(R.id.button).performClick();
		Host.type(c, R.id.catat, "saldo terpotong tapi token tidak keluar");
		c.findViewById(R.id.button).performClick();
		Host.waitFor("the answer", 5000, () -> Host.dialogText().contains("RESPON PENGADUAN"));
		assertTrue(Host.dialogText(), Host.dialogText().contains("Pengaduan no.100001 (Transaksi Gagal) dari loket PP001 sudah kami terima"));
		assertEquals(1, count("00:"));
		// The category and the note are joined by two spaces.
		assertTrue(server.state.complaints.get(0).endsWith("Transaksi Gagal  saldo terpotong tapi token tidak keluar"));
		new Thread(() -> c.client.listener.onResponse("PENGADUAN SEDANG DIPROSES")).start();
		// An answer without ';' is added to messages exactly as it came.
		Host.waitFor("the answer without ';'", 5000, () -> c.messages.contains("PENGADUAN SEDANG DIPROSES"));

		c.findViewById(R.id.buttonlive).performClick();
		LCActivity chat = Host.next(LCActivity.class);
		WebView page = chat.findViewById(R.id.webView1);
		assertEquals("https://portal.example/chat/", shadowOf(page).getLastLoadedUrl());
		// An SSL error must not bring up a dialog that offers to continue.
		shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {}, null);
		assertFalse(Host.dialogText(), Host.dialogText().contains("continue"));
		c.onBackPressed();
	}

	@Test
	public void reportPageLogsInWithTheRememberedCredentials_contactPageOpens() {
		Mi mi = logIn(true);
		LaporanTransaksiActivity report = home(mi, R.id.btn_nav_laporan, LaporanTransaksiActivity.class);
		assertEquals("https://www.portal.example/pp-mobile/", shadowOf(report.webView).getLastLoadedUrl());
		WebViewClient client = shadowOf(report.webView).getWebViewClient();
		client.onPageFinished(report.webView, "https://other.example/");
		// Credentials are filled in only on the portal's own page.
		assertNull(shadowOf(report.webView).getLastEvaluatedJavascript());
		client.onPageFinished(report.webView, "https://www.portal.example/pp-mobile/");
		String login = shadowOf(report.webView).getLastEvaluatedJavascript();
		// These values come from logIn(true), which ticked remember.
		assertTrue(login, login.contains("('user')[0].value = \"agen1\"") && login.contains("('pass')[0].value=\"rahasia1\""));
		client.onReceivedSslError(report.webView, new SslErrorHandler() {}, null);
		assertFalse(Host.dialogText(), Host.dialogText().contains("continue"));
		// The negative answer closes the SSL dialog before the link checks.
		Host.answer(DialogInterface.BUTTON_NEGATIVE);
		// a link to another host opens in the browser, the portal's own stay in the page and back goes back there
		assertTrue(client.shouldOverrideUrlLoading(report.webView, "https://other.example/"));
		assertEquals("https://other.example/", shadowOf(report).getNextStartedActivity().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(report.webView, "https://www.portal.example/pp-mobile/laporan"));
		shadowOf(report.webView).pushEntryToHistory("https://www.portal.example/pp-mobile/");
		shadowOf(report.webView).pushEntryToHistory("https://www.portal.example/pp-mobile/laporan");
		// With history present, the back key goes back once in the page and the screen stays open.
		report.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(report.webView).getGoBackInvocations());
		assertFalse(report.isFinishing());

		ContactActivity contact = home(mi, R.id.btn_nav_keluar, ContactActivity.class);
		assertEquals("https://company.example/pages/hubungi/", shadowOf(contact.webView).getLastLoadedUrl());
		WebViewClient pages = shadowOf(contact.webView).getWebViewClient();
		pages.onPageStarted(contact.webView, "https://company.example/pages/hubungi/", null);
		pages.onPageFinished(contact.webView, "https://company.example/pages/hubungi/");
		pages.onPageFinished(contact.webView, "https://company.example/pages/hubungi/"); // a redirect's page finishes too
		// The page is enabled again once loading has finished, even with two finishes.
		assertTrue(contact.webView.isEnabled());
	}

	/** The host takes about a second to accept each connection of the app. */
	static final ProxySelector SLOW_HOST = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			try {
				// Each proxy lookup takes one second, and one happens for each connection made
				// through the default ProxySelector.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the caller can still see it.
				Thread.currentThread().interrupt();
			}
			return Collections.singletonList(Proxy.NO_PROXY);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	};

	@Test
	public void planeAndTrainPortalsOpenWithTheRememberedLoginOverASlowConnection_withoutItTheyAreRefused() throws Exception {
		Mi first = logIn(false);
		// the app's task threads are all busy while the screen opens: its request goes out once its task has run
		CountDownLatch busy = new CountDownLatch(1), started = new CountDownLatch(4);
		// Four tasks fill the executor. If it had fewer threads, started would never reach zero
		// and the assert would fail after 5 seconds.
		for (int i = 0; i < 4; i++) {
			TaskExecutor.getInstance().getExecutor().execute(() -> {
				started.countDown();
				try {
					busy.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
		}
		assertTrue(started.await(5, TimeUnit.SECONDS));
		kaiFragment refused = drawer(first, "Kereta Api", kaiFragment.class);
		// Released only after the screen has opened, so its request had to wait behind these
		// tasks.
		busy.countDown();
		Host.waitFor("the refusal", 5000, () -> refused.publish);
		// Without a remembered login, the user and password fields go out empty.
		assertEquals(":  LGKAI-PP001||||V828|", Host.request(":  LGKAI-"));
		PlnTest.reply(refused.session, "LAYANAN TIKET KERETA API SEDANG DALAM PEMELIHARAAN, SILAHKAN COBA LAGI NANTI");
		// The maintenance reply loads no page.
		assertNull(shadowOf(refused.webViewkai).getLastLoadedUrl());
		refused.onBackPressed();

		Mi mi = logIn(true);
		ProxySelector direct = ProxySelector.getDefault();
		// The slow host applies only to this part; finally restores the previous selector so later
		// tests are not slowed.
		ProxySelector.setDefault(SLOW_HOST);
		try {
			PesawatFragment plane = drawer(mi, "Pesawat", PesawatFragment.class);
			Host.waitFor("the plane portal", 5000, () -> shadowOf(plane.webView).getLastLoadedUrl() != null);
			assertTrue(shadowOf(plane.webView).getLastLoadedUrl().startsWith("https://tiket.portal.example/pesawat/?loket=PP001&sesi="));
			// With remember ticked, the request carries the user, the password and the terminal.
			assertEquals(":  LPSWT-PP001|agen1|rahasia1|TERM0001|V828|", Host.request(":  LPSWT-"));
			String url = shadowOf(plane.webView).getLastLoadedUrl();
			PlnTest.reply(plane.client, "LAYANAN TIKET PESAWAT SEDANG DALAM PEMELIHARAAN, SILAHKAN COBA LAGI NANTI");
			// A maintenance reply after the page has loaded leaves the page as it is.
			assertEquals(url, shadowOf(plane.webView).getLastLoadedUrl());
			// the page shows a loading dialog until it has loaded
			WebViewClient page = shadowOf(plane.webView).getWebViewClient();
			page.onPageStarted(plane.webView, url, null);
			assertTrue(Host.dialogText(), Host.dialogText().contains("Loading please wait..."));
			page.onPageFinished(plane.webView, url);
			// The loading dialog is gone once the page has finished.
			assertEquals("", Host.dialogText());
			assertTrue(plane.webView.isEnabled());
			plane.onBackPressed();

			kaiFragment train = drawer(mi, "Kereta Api", kaiFragment.class);
			Host.waitFor("the train portal", 5000, () -> shadowOf(train.webViewkai).getLastLoadedUrl() != null);
			assertTrue(shadowOf(train.webViewkai).getLastLoadedUrl().startsWith("https://tiket.portal.example/kai/?loket=PP001&sesi="));
		} finally {
			ProxySelector.setDefault(direct);
		}
	}
}

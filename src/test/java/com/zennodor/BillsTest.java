package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.zennodor.activities.Mi;
import com.zennodor.fragments.Telkom;
import com.zennodor.stub.PaymentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.function.Supplier;

import app.client.SocketClient;

/** Telkom/TV, PDAM, pulsa and e-wallet top-ups, multifinance and BPJS, through their screens against the payment server. */
@RunWith(RobolectricTestRunner.class)
public class BillsTest {

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	/** Logs agen1 in and taps the drawer entry {@code title} of the main screen; returns the screen it opens once connected. */
	static <T extends Activity> T open(String title, Class<T> type, java.util.function.Function<T, SocketClient> client) {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		for (int g = 0; g < mi.adapter.getGroupCount(); g++) {
			for (int c = 0; c < mi.adapter.getChildrenCount(g); c++) {
				if (mi.adapter.getChild(g, c).equals(title)) mi.adapter.getChildView(g, c, false, null, mi.navMenu).performClick();
			}
		}
		T screen = Host.next(type);
		connected(() -> client.apply(screen));
		return screen;
	}

	static void connected(Supplier<SocketClient> client) {
		Host.waitFor("the screen's connection", 10000, () -> client.get() != null && client.get().writer != null);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps the button {@code which} of the dialog shown last. */
	static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/** Answers the receipt-save question with "Simpan" and waits for the receipt image to be stored. */
	static void saveReceipt() {
		Host.waitFor("the save question", 5000, () -> Host.dialogText().contains("Simpan Struk"));
		answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the receipt image", 5000, () -> shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getInsertStatements().stream().anyMatch(i -> i.getContentValues().getAsString("_display_name").startsWith("Struk-")));
	}

	/** The text of the last receipt printed (the logo before it goes out as a bare raster image). */
	static String receipt(ByteArrayOutputStream printed) {
		byte[] b = printed.toByteArray();
		for (int i = 0; i + 4 <= b.length; i++) {
			if (b[i] == 2 && b[i + 1] == 'D' && ((b[i + 2] & 0xff) | (b[i + 3] & 0xff) << 8) == b.length - i - 6) {
				return Printer.text(java.util.Arrays.copyOfRange(b, i, b.length));
			}
		}
		return "";
	}

	/** Picks item {@code position} of {@code spinner} as a tap in its list does (the selection is reported after the next layout). */
	static void pick(android.widget.Spinner spinner, int position) {
		spinner.setSelection(position, false);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	long balance() {
		return server.state.agentByUser("agen1").balance;
	}

	@Test
	public void telkomBillInquiryPayPrintAndSave_kvisionTopUp_shortNumberRefused() throws Exception {
		ByteArrayOutputStream printed = Printer.connect();
		Telkom t = open("Telkom/TVLangganan", Telkom.class, s -> s.client);
		Host.type(t, R.id.messageEditText, "002");
		click(t, R.id.sendMessageButton);
		assertEquals("NOMOR HARUS 13 DIGIT!", Host.toast());

		Host.type(t, R.id.messageEditText, "00227304460");
		click(t, R.id.sendMessageButton);
		assertEquals(":  81001-41000022007304460|TELKOM|1|1|PP001@ADM", Host.request(":  81001"));
		Host.waitFor("the bill", 5000, () -> text(t, R.id.sendMessageButton).equals("Bayar"));
		click(t, R.id.sendMessageButton);
		Host.waitFor("the receipt", 5000, () -> printed.size() > 0);
		assertEquals(1500000 - 255000 - 5000, balance());
		String receipt = receipt(printed);
		assertTrue(receipt, receipt.contains("STRUK PEMBAYARAN TAGIHAN") && receipt.contains("BUDI SANTOSO")
				&& receipt.contains("MAY2024-JUN2024") && receipt.contains("260,000"));
		saveReceipt();
		assertEquals("Rp." + balance(), text(t, R.id.saldox));

		pick(t.providerSpinner, 8);
		assertEquals("KVISION", t.provider);
		Host.type(t, R.id.messageEditText, "8123456789");
		click(t, R.id.sendMessageButton);
		Host.waitFor("the customer", 5000, () -> text(t, R.id.sendMessageButton).equals("Bayar"));
		click(t, R.id.sendMessageButton);
		assertTrue(Host.dialogText(), Host.dialogText().contains("Nominal   : 50000"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(":  92210-8123456789|TELKOM|1|1|PP001<50000>", Host.request(":  92210"));
		Host.waitFor("the top-up", 5000, () -> t.messages.size() == 4 && t.messages.get(3).matches("(?s).*YUSUF HIDAYAT.*NOMINAL : +50,000.*"));
		assertEquals("Rp." + balance(), text(t, R.id.saldox));
	}
}

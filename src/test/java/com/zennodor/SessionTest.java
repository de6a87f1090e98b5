package com.zennodor;

import static com.zennodor.RegionalTest.open;
import static com.zennodor.RegionalTest.text;
import static com.zennodor.RegionalTest.type;
import static com.zennodor.RegionalTest.view;

import android.app.Activity;

import com.zennodor.activities.KeretaApiActivity;
import com.zennodor.activities.Mi;
import com.zennodor.activities.kij;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.stub.PaymentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.booking.BookingFragment;
import app.db.inbox.PrepaidFragment;
import app.payment.pdam.PdamPaymentFragment;
import app.pbb.EsamsatFragment;
import app.pbb.PbbFragment;
import app.pbb.PbbFragment2;

/** Each screen gets the replies to its own requests, whatever screen was open before it or over it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Set fresh by startServer before each test; paid() reads agent balances from its state.
	 */
	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	/** Waits until the payment has left agen1 with {@code balance}. */
	void paid(long balance) {
		// The balance must match exactly, so a charge of the wrong size makes the wait time out
		// after 5000.
		Host.waitFor("the payment", 5000, () -> server.state.agentByUser("agen1").balance == balance);
	}

	/** Leaves {@code screen} with the back key and waits until the system has destroyed it. */
	static void back(Activity screen) {
		screen.onBackPressed();
		// isDestroyed turns true only after onDestroy has run, so the next step never overlaps a
		// screen that is still closing.
		Host.waitFor(screen.getLocalClassName() + " to close", 5000, screen::isDestroyed);
	}

	/** Opens PLN Postpaid over Mi, shows a bill on it and leaves it. */
	static void plnBillOver(Mi mi) {
		Host.drawer(mi, "Postpaid");
		PlnPostpaidFragment2 pp = Host.next(PlnPostpaidFragment2.class);
		Host.connected(() -> pp.connection);
		Host.type(pp, R.id.messageEditText, "537100000001");
		PlnTest.click(pp);
		// The button reads Bayar only after the bill reply has arrived, so the screen is left only
		// after it got its answer.
		Host.waitFor("the PLN bill", 5000, () -> PlnTest.button(pp).equals("Bayar"));
		back(pp);
	}

	@Test
	public void drawerFragmentStraightAfterAnotherIsAnsweredAndPays() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		// dki is connected but never used. It is there so that jateng opens straight after another
		// connected screen and must still get its own replies.
		PbbFragment dki = open(mi, "PEMPROV DKI", PbbFragment.class);
		Host.connected(() -> dki.connection);
		PbbFragment2 jateng = open(mi, "PEMPROV JATENG", PbbFragment2.class);
		Host.connected(() -> jateng.connection);
		type(jateng, R.id.messageEditText, "337401000500600700");
		type(jateng, R.id.tahunpajak1, "2024");
		view(jateng, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(jateng, R.id.sendMessageButton).equals("Bayar"));
		view(jateng, R.id.sendMessageButton).performClick();
		// 1500000 - 216700 = 1283300: only jateng's bill has been charged.
		paid(1500000 - 216700);

		// pgn is opened and connected but left unused, so pertagas in turn opens straight after
		// another connected screen.
		PdamPaymentFragment pgn = open(mi, "PGN", PdamPaymentFragment.class);
		Host.connected(() -> pgn.paymentClient);
		PrepaidFragment pertagas = open(mi, "PERTAGAS PREPAID", PrepaidFragment.class);
		Host.connected(() -> pertagas.connection);
		type(pertagas, R.id.messageEditText, "31000012345");
		view(pertagas, R.id.sendMessageButton).performClick();
		Host.waitFor("the meter", 5000, () -> text(pertagas, R.id.sendMessageButton).equals("Beli"));
		view(pertagas, R.id.sendMessageButton).performClick();
		RegionalTest.press("Beli");
		// Both bills are now charged: 1283300 - 22500 = 1260800.
		paid(1500000 - 216700 - 22500);
	}

	@Test
	public void screensOpenedOverAFragmentGetTheirReplies_theFragmentStillPaysAfterwards() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		PbbFragment dki = open(mi, "PEMPROV DKI", PbbFragment.class);
		Host.connected(() -> dki.connection);
		// Three screens open and close over Mi before dki, which connected first, sends its
		// inquiry.
		plnBillOver(mi);

		Host.drawer(mi, "Kereta Api Booking");
		KeretaApiActivity booking = Host.next(KeretaApiActivity.class);
		TrainTest.search(TrainTest.searchScreen(booking), "GMR-GAMBIR", "BD-BANDUNG", true, "2");
		// The schedule list is finished first, so back then closes the booking screen itself.
		Host.next(kij.class).finish();
		back(booking);

		type(dki, R.id.messageEditText, "317101000200300400");
		view(dki, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(dki, R.id.sendMessageButton).equals("Bayar"));
		view(dki, R.id.sendMessageButton).performClick();
		// 1500000 - 152500 = 1347500: only dki's bill is charged.
		paid(1500000 - 152500);
	}

	@Test
	public void esamsatAfterPbbAndBackFromAScreenOverMiIsAnsweredAndPays() {
		Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		PbbFragment dki = open(mi, "PEMPROV DKI", PbbFragment.class);
		Host.connected(() -> dki.connection);
		EsamsatFragment samsat = open(mi, "E-Samsat Jabar", EsamsatFragment.class);
		Host.connected(() -> samsat.client);
		// PlnPostpaidFragment2 opens and closes over Mi after samsat is connected; samsat must
		// still get its bill afterwards.
		plnBillOver(mi);

		type(samsat, R.id.messageEditText2, "3273010101800001");
		type(samsat, R.id.messageEditText, "D 1234 ABC");
		view(samsat, R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> text(samsat, R.id.sendMessageButton).equals("Bayar"));
		view(samsat, R.id.sendMessageButton).performClick();
		paid(1500000 - 300000);
	}
}

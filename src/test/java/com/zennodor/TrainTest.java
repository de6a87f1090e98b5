package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennodor.activities.KeretaApiActivity;
import com.zennodor.activities.kic;
import com.zennodor.activities.kij;
import com.zennodor.activities.kip;
import com.zennodor.fragments.pln.PlnPostpaidFragment2;
import com.zennodor.stub.PaymentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.booking.BookingFragment;
import app.common.DayAdapter;

/** Train booking: search, schedule list, confirmation and the ticket receipt. */
@RunWith(RobolectricTestRunner.class)
public class TrainTest {

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.server();
	}

	/** The search as the drawer entry opens it, connected. */
	static BookingFragment searchScreen(KeretaApiActivity host) {
		BookingFragment search = (BookingFragment) host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Searches wait until the writer exists; a bridge without a writer is not enough.
		Host.waitFor("connection", 10000, () -> search.bridge != null && search.bridge.writer != null);
		return search;
	}

	static BookingFragment openSearch() {
		Host.drawer(AccountTest.loggedIn("agen1", "rahasia1", "TERM0001"), "Kereta Api Booking");
		return searchScreen(Host.next(KeretaApiActivity.class));
	}

	/** Fills the form (the date, when asked, picked in the month grid: today) and taps search. */
	static void search(BookingFragment search, String from, String to, boolean pickDate, String passengers) {
		View form = search.getView();
		((TextView) form.findViewById(R.id.kotaasal)).setText(from);
		((TextView) form.findViewById(R.id.kotatujuan)).setText(to);
		if (pickDate) {
			form.findViewById(R.id.tgl).performClick();
			GridView grid = form.findViewById(R.id.gridview);
			// The date is formatted with Locale.US so its digits match the form dayString uses. If
			// today is missing from the grid, indexOf gives -1 and getView fails.
			int today = DayAdapter.dayString.indexOf(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
			// The row is built fresh for the click; both the position and the id are today's
			// index.
			grid.performItemClick(grid.getAdapter().getView(today, null, grid), today, today);
		}
		((TextView) form.findViewById(R.id.penumpang)).setText(passengers);
		form.findViewById(R.id.searchkai).performClick();
	}

	static String row(ListView list, int position, int id) {
		// A null convertView makes the adapter build the row itself, so this works even when the
		// ListView has not laid the row out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Searches GAMBIR to BANDUNG for two, picks the first train and pays for it in the passenger's name. */
	static kip bookTicket(BookingFragment search) {
		search(search, "GMR-GAMBIR", "BD-BANDUNG", true, "2");
		kij trains = Host.next(kij.class);
		shadowOf((ListView) trains.findViewById(R.id.listkai)).performItemClick(0);
		kic booking = Host.next(kic.class);
		Host.waitFor("connection", 10000, () -> booking.client.writer != null);
		// The first train is the one picked above. Its summary must name the train, the departure
		// and the two passengers.
		assertTrue(booking.booking.get(0), booking.booking.get(0).contains("KA LOKET EKSPRES - @ 101")
				&& booking.booking.get(0).contains("GAMBIR 05:40") && booking.booking.get(0).contains("PENUMPANG : 2 orang"));
		booking.findViewById(R.id.button).performClick();
		// The first tap has no name and is refused on the screen.
		Host.waitFor("the refusal", 5000, () -> "NAMA PENUMPANG HARUS DIISI".equals(Host.toast()));
		Host.type(booking, R.id.nama, "Ani Suryani");
		booking.findViewById(R.id.button).performClick();
		return Host.next(kip.class);
	}

	@Test
	public void searchListsTheTrains_emptyFieldAndTooManyPassengersAreRefused() {
		BookingFragment search = openSearch();
		search(search, "GMR-GAMBIR", "BD-BANDUNG", false, "2");
		assertEquals("Silahkan isi semua data terlebih dulu.", Host.toast());
		// 11 digits exceed Integer.MAX_VALUE (2147483647); the answer must still be the limit
		// message.
		search(search, "GMR-GAMBIR", "BD-BANDUNG", true, "12345678901");
		assertEquals("Maksimal 4 orang.", Host.toast());
		search(search, "GMR-GAMBIR", "BD-BANDUNG", true, "5");
		assertEquals("Maksimal 4 orang.", Host.toast());
		// None of the three refused searches may have reached the server.
		assertTrue(server.received.stream().noneMatch(r -> r.startsWith(":  19001-")));

		search(search, "GMR-GAMBIR", "BD-BANDUNG", true, "2");
		String request = Host.request(":  19001-");
		// BD comes before GMR in the request, the reverse of the order on the form.
		assertTrue(request, request.startsWith(":  19001-        BD       GMR"));
		ListView trains = Host.next(kij.class).findViewById(R.id.listkai);
		assertEquals(2, trains.getAdapter().getCount());
		assertEquals("KA LOKET SIANG - @ 103", row(trains, 1, R.id.itemtrain));
		assertEquals("GAMBIR\n12:10", row(trains, 1, R.id.itemdepart1));
		assertEquals("95000", row(trains, 1, R.id.itemadultprice1));
		assertEquals("Bisnis", row(trains, 1, R.id.itemclass1));
		assertEquals("2", row(trains, 1, R.id.itemseat1));
	}

	@Test
	public void monthGridStepsOneMonthFromTheLastDaysOfAMonth() {
		BookingFragment search = openSearch();
		// February 2025 has 28 days, so neither 31 January nor 30 March has a matching day in it.
		// A plain month change on these dates would roll on to 3 March and 2 March, which these
		// asserts catch.
		search.currentMonth.set(2025, Calendar.JANUARY, 31);
		search.getView().findViewById(R.id.next).performClick();
		assertEquals(Calendar.FEBRUARY, search.currentMonth.get(Calendar.MONTH));
		search.currentMonth.set(2025, Calendar.MARCH, 30);
		search.getView().findViewById(R.id.previous).performClick();
		assertEquals(Calendar.FEBRUARY, search.currentMonth.get(Calendar.MONTH));
	}

	@Test
	public void pickedTrainIsBookedAndPaidAndTheTicketShownAndSaved_aMissingNameIsRefused() {
		kip ticket = bookTicket(openSearch());
		String receipt = ticket.receipt.get(0);
		assertTrue(receipt, receipt.contains("KODE BOOKING     : KB100001") && receipt.contains("NAMA KERETA      : KA LOKET EKSPRES")
				&& receipt.contains("NO KURSI         : 10D,10C") && receipt.contains("TOTAL BAYAR      : Rp. 307,500"));
		// Two passengers cost 307500: 1500000 - 307500 = 1192500.
		assertEquals(1500000 - 307500, server.state.agentByUser("agen1").balance);
		// Counted before the positive answer, so exactly one new image is expected.
		int before = PlnTest.savedImages();
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		Host.waitFor("the image", 5000, () -> PlnTest.savedImages() == before + 1);
	}

	@Test
	public void backFromTheTicketReturnsToTheSearch() {
		kip ticket = bookTicket(openSearch());
		ticket.onBackPressed();
		BookingFragment again = searchScreen(Host.next(KeretaApiActivity.class));
		search(again, "GMR-GAMBIR", "BD-BANDUNG", true, "1");
		// The new search reaches the schedule list, so the search screen still gets answers after
		// the ticket.
		assertEquals("38", row(Host.next(kij.class).findViewById(R.id.listkai), 0, R.id.itemseat1));
	}

	@Test
	public void leavingTheSearchEndsItsSession_soTheNextScreenGetsItsReply() {
		AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
		ActivityController<KeretaApiActivity> search = Robolectric.buildActivity(KeretaApiActivity.class).setup();
		searchScreen(search.get());
		search.get().onBackPressed();
		// The controller runs the lifecycle through destroy, so the search's session has ended
		// before PlnPostpaidFragment2 connects.
		search.pause().stop().destroy();
		PlnPostpaidFragment2 pp = Robolectric.buildActivity(PlnPostpaidFragment2.class).setup().get();
		Host.waitFor("connection", 10000, () -> pp.connection != null && pp.connection.writer != null);
		Host.type(pp, R.id.messageEditText, "537100000001");
		pp.findViewById(R.id.sendMessageButton).performClick();
		Host.waitFor("the bill", 5000, () -> PlnTest.button(pp).equals("Bayar"));
	}
}

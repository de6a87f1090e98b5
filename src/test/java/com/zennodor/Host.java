package com.zennodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zennodor.stub.PaymentServer;
import com.zennodor.stub.ServerState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.client.SocketClient;

/** The host's part in runs and tests: the payment server stand-in, and the main looper. */
public final class Host {

	private static PaymentServer server;
	/** The screens started through {@link #start}, bottom first; the stopped ones (all but the top). */
	private static final List<ActivityController<?>> screens = new ArrayList<>();
	private static final Set<ActivityController<?>> stopped = new HashSet<>();

	private Host() {
	}

	/** The payment server on this machine, its state fresh from the seed. */
	public static synchronized PaymentServer server() throws Exception {
		// The server is reused across tests while it still listens; the state reset below keeps
		// one test's data out of the next.
		if (server == null || !server.isListening()) {
			server = PaymentServer.start();
		}
		// Screens tracked for the previous test belong to that test's activities, which are gone.
		screens.clear();
		stopped.clear();
		server.state = ServerState.seeded();
		server.received.clear();
		// These are static fields, so without this reset one test's printer settings would leak
		// into the next.
		printer.sdk.util.PrinterConfig.printer = null;
		printer.sdk.util.PrinterConfig.autoPrint = "tidak";
		return server;
	}

	/** Idles the main looper until {@code done} holds; fails after {@code millis}. */
	public static void waitFor(String what, long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Work posted to the main looper, such as replies from background threads, runs only
			// when the looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			settle(true);
			if (done.getAsBoolean()) return;
			// The condition is checked before the deadline, so a condition met at the last moment
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; the server received " + server.received
						+ "; dialog: " + dialogText() + "; toast: " + toast());
			}
			try {
				// The wait is in real time because reader threads are not on the looper and need
				// time to progress.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the server has received a request starting with {@code prefix}, and returns it. */
	public static String request(String prefix) {
		// A one-element array lets the lambda hand back its match, since it can capture only
		// effectively final locals.
		String[] found = new String[1];
		waitFor("request " + prefix, 10000, () -> {
			for (String r : server.received) {
				if (r.startsWith(prefix)) { found[0] = r; return true; }
			}
			return false;
		});
		return found[0];
	}

	/** Starts the activity started next (by any screen), as the system would; it must be a {@code type}. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent[] found = new Intent[1];
		// started() removes the intents it passes over from the queue, so each is seen only once.
		waitFor(type.getSimpleName() + " to start", 10000, () -> (found[0] = started(type)) != null);
		return start(type, found[0]);
	}

	/** Starts {@code type} over the screen shown, which is paused and then stopped, as the system does. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Finished screens go first so the right one is found underneath; nothing is resumed
		// because the new screen covers it.
		settle(false);
		ActivityController<?> under = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		// A screen already stopped is not paused again. The old screen is paused before the new
		// one is set up and stopped after it, in the system's order.
		boolean cover = under != null && !stopped.contains(under);
		if (cover) under.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		if (cover) stopped.add(under.stop());
		screens.add(screen);
		return screen.get();
	}

	/**
	 * Destroys the finished screens; with {@code resume}, the stopped screen then on top is started and
	 * resumed.
	 */
	private static void settle(boolean resume) {
		// Walking from the top down keeps index i valid when the screen at i is removed.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = screens.get(i);
			if (!screen.get().isFinishing()) continue;
			// A screen not in the stopped set is still resumed and must be paused and stopped
			// before it is destroyed.
			if (!stopped.remove(screen)) screen.pause().stop();
			screen.destroy();
			screens.remove(i);
		}
		ActivityController<?> top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		// Only a stopped top is restarted; a top that is already resumed is left alone.
		if (resume && top != null && stopped.remove(top)) top.restart().resume();
	}

	/** All texts of the dialog shown last (title, message, buttons), or "" if none is showing. */
	public static String dialogText() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : describe(dialog.getWindow().getDecorView());
	}

	/** The text of the toast shown last, or null. */
	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** Taps the button {@code which} of the dialog shown last. */
	public static void answer(int which) {
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/** Waits until the screen's connection has connected (its reader thread made the writer). */
	public static void connected(Supplier<SocketClient> client) {
		waitFor("the screen's connection", 10000, () -> client.get() != null && client.get().writer != null);
	}

	/** Taps the drawer entry {@code title} of the main screen, as the user does. */
	public static void drawer(Activity main, String title) {
		// The cast requires main to be a LifecycleOwner; the wait lets the drawer's adapter be in
		// place.
		waitFor("the main screen to show", 5000, () -> ((androidx.lifecycle.LifecycleOwner) main).getLifecycle().getCurrentState()
				.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
		ExpandableListView nav = main.findViewById(R.id.nav_exp);
		ExpandableListAdapter menu = nav.getExpandableListAdapter();
		for (int g = 0; g < menu.getGroupCount(); g++) {
			for (int c = 0; c < menu.getChildrenCount(g); c++) {
				if (title.equals(menu.getChild(g, c))) {
					menu.getChildView(g, c, false, null, nav).performClick();
					return;
				}
			}
		}
		throw new AssertionError("no drawer entry " + title);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types {@code text} into the EditText {@code id} of {@code activity}. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The next started activity of {@code type} (skipping others, such as permission requests), or null. */
	public static Intent started(Class<? extends Activity> type) {
		Intent intent;
		// Each call removes the returned intent from the queue, so intents of other types skipped
		// here are lost for later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component are skipped, as they name no activity class.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
		}
		return null;
	}

	/** The view tree of {@code view}, one line a view: type, id, and text. */
	public static String describe(View view) {
		StringBuilder sb = new StringBuilder();
		describe(view, "", sb);
		return sb.toString();
	}

	private static void describe(View view, String indent, StringBuilder sb) {
		sb.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception ignored) {
				// an id made at run time
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		}
		sb.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ", sb);
			}
		}
	}
}

package com.zennodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import app.common.security.CryptoHelper;
import com.zennodor.activities.La;
import com.zennodor.activities.Mi;
import com.zennodor.activities.Ra;
import com.zennodor.activities.Ub;
import com.zennodor.activities.pinbaru;
import com.zennodor.stub.PaymentServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The agent's account: login, remember me, registration, password change, transfer PIN. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	PaymentServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh payment server for each test.
		server = Host.server();
	}

	static La openLogin() {
		La la = Host.start(La.class, null);
		// Waits for the login screen's connection before anything is typed.
		Host.connected(() -> la.session);
		return la;
	}

	static void logIn(La la, String user, String password, String terminal) {
		Host.type(la, R.id.email, user);
		Host.type(la, R.id.password, password);
		Host.type(la, R.id.terminal, terminal);
		la.findViewById(R.id.email_sign_in_button).performClick();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("kodepp", 0);
	}

	/**
	 * Logs the seeded agent in and opens the main screen, as AccountTest's first job does.
	 */
	static Mi loggedIn(String user, String password, String terminal) {
		La la = openLogin();
		logIn(la, user, password, terminal);
		Mi mi = Host.next(Mi.class);
		// The "pin" pref is written once the login reply is handled; waiting for it keeps later
		// steps from racing the login.
		Host.waitFor("the login to be stored", 5000, () -> prefs().getString("pin", null) != null);
		return mi;
	}

	@Test
	public void loginOpensMainWithOutletAndBalance_wrongPasswordIsRefused() {
		La la = openLogin();
		// Both permissions are asked for as soon as the login screen opens.
		List<String> asked = Arrays.asList(shadowOf(la).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.toString(), asked.containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CONTACTS)));
		logIn(la, "agen1", "salah", "TERM0001");
		Host.waitFor("the refusal", 5000, () -> Host.toast() != null);
		assertTrue(Host.toast(), Host.toast().contains("PASSWORD SALAH"));
		// A refused login must not open the main screen.
		assertNull(Host.started(Mi.class));

		logIn(la, "agen1", "rahasia1", "TERM0001");
		Mi mi = Host.next(Mi.class);
		Host.waitFor("the login to be stored", 5000, () -> prefs().getString("pin", null) != null);
		androidx.drawerlayout.widget.DrawerLayout drawer = mi.findViewById(R.id.drawer_layout);
		drawer.openDrawer(android.view.Gravity.LEFT);
		// The drawer shows the seeded balance of 1500000 once it has loaded.
		Host.waitFor("the drawer", 2000, () -> ((TextView) mi.findViewById(R.id.txt_saldo)).getText().toString().contains("1500000"));
		assertEquals("PP001", prefs().getString("pp", ""));
		assertTrue(((TextView) mi.findViewById(R.id.txtloket)).getText().toString().contains("PP001"));
	}

	/** After a login timeout La moves on from the host stored in sett1.txt: reading it leaves it as it is. */
	@Test
	public void storedServerHostIsReadBack() {
		La la = openLogin();
		// The host starts as "localhost"; choosing the secondary server must be readable back
		// unchanged.
		assertEquals("localhost", la.readServerHost());
		la.selectSecondaryServer();
		assertEquals("secondary.payment.example", la.readServerHost());
	}

	@Test
	public void rememberMeStoresEncryptedCredentialsAndRefillsLogin() throws Exception {
		La la = openLogin();
		// check1 is "remember me".
		la.findViewById(R.id.check1).performClick();
		logIn(la, "agen1", "rahasia1", "TERM0001");
		Host.next(Mi.class);
		File se = new File(la.getExternalFilesDir(null), "PaymentData/se.txt");
		Host.waitFor("se.txt", 5000, se::exists);
		String stored = new String(Files.readAllBytes(se.toPath()));
		// The file holds three '#'-separated fields, and neither it nor the "pwd" pref contains
		// the plain password.
		assertFalse(stored, stored.contains("rahasia1"));
		assertEquals(3, stored.split("#").length);
		assertNotEquals("rahasia1", prefs().getString("pwd", "rahasia1"));

		La again = openLogin();
		assertEquals("agen1", ((TextView) again.findViewById(R.id.email)).getText().toString());
		assertEquals("rahasia1", ((TextView) again.findViewById(R.id.password)).getText().toString());
		assertEquals("TERM0001", ((TextView) again.findViewById(R.id.terminal)).getText().toString());

		((android.widget.CheckBox) again.findViewById(R.id.check1)).setChecked(false);
		logIn(again, "agen1", "rahasia1", "TERM0001");
		Host.next(Mi.class);
		Host.waitFor("se.txt to be deleted", 5000, () -> !se.exists());
	}

	/** Opens the registration from the login screen, the phone-state permission not granted, as at a first launch. */
	static Ra openRegistration() {
		// Fixes ANDROID_ID and denies the phone-state permission. The terminal must then be this
		// device id, as checked after registering.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0e22c3b4d6e7");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		La la = openLogin();
		la.findViewById(R.id.txt_already).performClick();
		Ra ra = Host.next(Ra.class);
		Host.connected(() -> ra.serviceClient);
		return ra;
	}

	/** Fills the registration form for {@code user}, password baru123. */
	static void fillRegistration(Ra ra, String user, String address, String email, String phone) {
		Host.type(ra, R.id.ruser, user);
		Host.type(ra, R.id.rpwd, "baru123");
		Host.type(ra, R.id.ralamat, address);
		Host.type(ra, R.id.remail, email);
		Host.type(ra, R.id.rtelp, phone);
	}

	@Test
	public void registerNewUserWhoCanThenLogIn_emptyFieldAndExistingUserAreRefused() {
		Ra ra = openRegistration();
		// Delivers a short answer from a background thread, as the socket reader would; it must
		// still reach the dialog.
		new Thread(() -> ra.serviceClient.listener.onResponse("rto")).start();
		Host.waitFor("the short answer", 5000, () -> Host.dialogText().contains("rto"));

		ra.findViewById(R.id.register).performClick();
		assertTrue(Host.dialogText().contains("Please fill all the fields."));
		// An empty form is refused locally, and no REG| request is sent.
		assertTrue(server.received.stream().noneMatch(r -> r.startsWith("REG|")));

		fillRegistration(ra, "agen1", "Jl. Mawar 1", "baru@loket.test", "081299900001");
		ra.findViewById(R.id.register).performClick();
		Host.request("REG|");
		Host.waitFor("the refusal", 5000, () -> Host.dialogText().contains("SUDAH TERDAFTAR"));

		Host.type(ra, R.id.ruser, "agen9");
		ra.findViewById(R.id.register).performClick();
		Host.waitFor("registration", 5000, () -> Host.dialogText().contains("Registration Success"));
		// The register button stays disabled after a success, so the same form cannot be sent
		// twice.
		assertFalse(ra.findViewById(R.id.register).isEnabled());

		String terminal = server.state.agentByUser("agen9").terminal;
		assertEquals("the device id", "5a1f0e22c3b4d6e7", terminal);
		La login = openLogin();
		assertEquals("the same id at the login", terminal, Host.text(login, R.id.terminal));
		logIn(login, "agen9", "baru123", terminal);
		Host.next(Mi.class);
	}

	@Test
	public void leavingTheRegistrationBeforeItsAnswerEndsTheWait() {
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Catches crashes on other threads, since the registration's wait runs off the main
		// thread. The previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			Ra ra = openRegistration();
			fillRegistration(ra, "agen8", "Jl. Melati 2", "agen8@loket.test", "081299900002");
			ra.findViewById(R.id.register).performClick();
			ra.onBackPressed();
			// 1.5 s past the destroy, so the wait ticks at least once with the screen gone.
			long ticked = System.currentTimeMillis() + 1500;
			Host.waitFor("the wait to tick", 5000, () -> ra.isDestroyed() && System.currentTimeMillis() > ticked);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn_mismatchAndWrongOldAreRefused() {
		loggedIn("agen1", "rahasia1", "TERM0001");
		Ub ub = Robolectric.buildActivity(Ub.class).setup().get();
		Host.connected(() -> ub.serviceClient);

		Host.type(ub, R.id.rek, "rahasia1");
		Host.type(ub, R.id.nom, "baru456");
		Host.type(ub, R.id.val, "lain789");
		ub.findViewById(R.id.button).performClick();
		// The mismatch is refused locally, before anything is sent.
		assertTrue(Host.toast().contains("tidak sama dengan Konfirmasi"));

		Host.type(ub, R.id.rek, "keliru");
		Host.type(ub, R.id.val, "baru456");
		ub.findViewById(R.id.button).performClick();
		Host.waitFor("the refusal", 5000, () -> Host.dialogText().contains("PASSWORD LAMA SALAH"));

		Host.type(ub, R.id.rek, "rahasia1");
		ub.findViewById(R.id.button).performClick();
		Host.waitFor("the change", 5000, () -> Host.dialogText().contains("BERHASIL DIRUBAH"));
		assertEquals("baru456", server.state.agentByUser("agen1").password);
		ub.onBackPressed();

		La la = openLogin();
		logIn(la, "agen1", "rahasia1", "TERM0001");
		Host.waitFor("the refusal", 5000, () -> Host.toast() != null && Host.toast().contains("PASSWORD SALAH"));
		logIn(la, "agen1", "baru456", "TERM0001");
		Host.next(Mi.class);

		org.robolectric.android.controller.ActivityController<Ub> closed = Robolectric.buildActivity(Ub.class).setup();
		Host.connected(() -> closed.get().serviceClient);
		// Destroyed through the lifecycle rather than Back; its socket must still be closed.
		closed.pause().stop().destroy(); // by the system, not by Back
		assertTrue(closed.get().serviceClient.getSocket().isClosed());
	}

	@Test
	public void createTransferPinIsStoredByTheServer_differentPinsAreRefused() throws Exception {
		Mi mi = loggedIn("agen2", "rahasia2", "TERM0002");
		// "pin" is stored encrypted with rs[0]; for this agent, before any PIN is created, it
		// decrypts to "X".
		assertEquals("X", CryptoHelper.decrypt(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.rs)[0], prefs().getString("pin", "")));
		pinbaru pin = Robolectric.buildActivity(pinbaru.class).setup().get();
		Host.connected(() -> pin.client);

		Host.type(pin, R.id.rek, "rahasia2");
		Host.type(pin, R.id.val, "654321");
		Host.type(pin, R.id.nom, "654322");
		pin.findViewById(R.id.button).performClick();
		// The new PIN and its confirmation differ, and this is refused before sending.
		assertTrue(Host.toast().contains("PIN baru tidak sama"));

		Host.type(pin, R.id.nom, "654321");
		pin.findViewById(R.id.button).performClick();
		Host.waitFor("the answer", 5000, () -> Host.dialogText().contains("Berhasil"));
		assertEquals("654321", server.state.agentByUser("agen2").pin);
		assertNotEquals(null, mi);
	}
}

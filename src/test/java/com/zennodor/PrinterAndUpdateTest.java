package com.zennodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zennodor.activities.La;
import com.zennodor.activities.Mi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import bluebamboo.pockdata.util.MainActivity;
import printer.sdk.util.PrinterConfig;

/** The receipt printer's connection (the printed receipts: TransferTest), and the app update over FTP. */
@RunWith(RobolectricTestRunner.class)
public class PrinterAndUpdateTest {

	@Before
	public void startServer() throws Exception {
		// Login needs the stub server; its handle is not used here.
		Host.server();
	}

	@Test
	public void printerConnectsFromLoginAndHome_thenHomeSaysConnectedAndLoginShowsBluetoothOn() throws Exception {
		// Paired before the login screen opens, so the Bluetooth box finds a printer.
		Printer.pair();
		La la = AccountTest.openLogin();
		la.findViewById(R.id.checkblue).performClick();
		assertNotNull("La's Bluetooth box opens the printer screen", Host.started(MainActivity.class));

		AccountTest.logIn(la, "agen1", "rahasia1", "TERM0001");
		Mi mi = Host.next(Mi.class);
		mi.findViewById(R.id.btn_nav_printer).performClick();
		MainActivity screen = Host.next(MainActivity.class);
		ListView printers = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(printers).performItemClick(0);
		assertEquals("ya", PrinterConfig.autoPrint);
		assertEquals("P25", PrinterConfig.printerName);
		// Choosing a printer connects it, sets autoPrint to "ya", and closes the printer screen.
		assertTrue(screen.isFinishing());

		mi.findViewById(R.id.btn_nav_printer).performClick();
		// Once connected, the home button only tells so and does not open the printer screen
		// again.
		assertTrue(Host.toast(), Host.toast().startsWith("Printer sudah terkoneksi"));
		assertNull(Host.started(MainActivity.class));
		CheckBox bluetooth = AccountTest.openLogin().findViewById(R.id.checkblue);
		assertTrue(bluetooth.isChecked());
		assertEquals("Bluetooth ON", bluetooth.getText().toString());
	}

	@Test
	public void updateDownloadsTheApkFromTheUpdateServerAndStartsTheInstaller() throws Exception {
		String[] ftp = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ftp);
		// Starts with the zip signature "PK\3\4", as an APK is a zip file.
		byte[] apk = "PK\3\4 app-release".getBytes();
		FakeFtpServer updates = new FakeFtpServer();
		// 21 is the standard FTP control port.
		updates.setServerControlPort(21);
		// The user and password are items 1 and 2 of the app's ftp array, with "/" as home
		// directory.
		updates.addUserAccount(new UserAccount(ftp[1], ftp[2], "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		FileEntry file = new FileEntry("/EDC/app-release.apk");
		file.setContents(apk);
		// Only the directory for now; the package is added later, so the first update attempt
		// fails.
		files.add(new DirectoryEntry("/EDC"));
		updates.setFileSystem(files);
		updates.start();
		try {
			Mi mi = AccountTest.loggedIn("agen1", "rahasia1", "TERM0001");
			// the home screen shown anew stops the banner timer of the one it replaces
			long timers = timers();
			mi.onBackPressed();
			mi.onBackPressed();
			// Two back presses show the home screen anew; the number of timer threads must not be
			// higher than before.
			Host.waitFor("the replaced screens' timers to stop", 5000, () -> timers() <= timers);

			// the package is not there yet: the download fails before the progress dialog is shown
			mi.findViewById(R.id.btn_nav_update).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// the tap's answer starts the download thread, which begins and ends while the main looper stands still
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// First wait up to 5 s for the download thread to appear, then up to 10 s for it to
			// end, then run what it posted.
			for (long end = System.currentTimeMillis() + 5000; !updating() && System.currentTimeMillis() < end; ) Thread.sleep(5);
			for (long end = System.currentTimeMillis() + 10000; updating() && System.currentTimeMillis() < end; ) Thread.sleep(20);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The progress dialog was created but must be gone after the failure.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			files.add(file);
			mi.findViewById(R.id.btn_nav_update).performClick();
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertTrue(Host.dialogText().contains("Apakah anda akan update aplikasi?"));
			((AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// A one-element array, so the lambda can hand out the intent it finds.
			Intent[] install = new Intent[1];
			Host.waitFor("the installer", 10000, () -> {
				Intent started;
				// Drains every started activity; only the installer intent is kept.
				while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if ("android.intent.action.INSTALL_PACKAGE".equals(started.getAction())) install[0] = started;
				}
				return install[0] != null;
			});
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// in the app's private folder, not in external storage that other apps write to
			File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app-release.apk");
			// A content URI from the app's provider, granting the installer exactly read
			// permission and nothing else.
			assertEquals("content://com.zennodor.provider/files/app-release.apk", install[0].getDataString());
			assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install[0].getFlags());
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "app-release.apk").exists());
		} finally {
			updates.stop();
		}
	}

	/** The live banner timers (one per home screen shown). */
	static long timers() {
		// java.util.Timer names its threads "Timer-" plus a number, so any other Timer in the
		// process counts too.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** Whether the update's download thread is still running. */
	static boolean updating() {
		// startsWith also matches HomeFragment's inner and lambda classes, which the download
		// thread runs in.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("app.home.HomeFragment")));
	}
}

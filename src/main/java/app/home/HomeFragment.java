/*
 * Home screen fragment that shows a banner carousel, a set of navigation entries and an exit menu,
 * and can download and launch an app update. onCreateView inflates the layout, fills the carousel
 * from BANNERS and starts a Timer whose ticks go through a main-thread Handler to advance the
 * shared static page counter. onDestroyView cancels that timer. Each navigation row and its button
 * get click handlers that open an activity, the drawer or the printer setup. The update path goes
 * from a confirmation dialog to an FTP download on a worker thread and then to an installer
 * intent, with a progress dialog shown and dismissed through the UI thread.
 */
package app.home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import bluebamboo.pockdata.util.MainActivity;

import com.zennodor.R;
import com.zennodor.activities.ContactActivity;
import com.zennodor.activities.Deposit2;
import com.zennodor.activities.DepositActivity;
import com.zennodor.activities.LaporanTransaksiActivity;
import com.zennodor.activities.LayananPengaduanActivity;
import com.zennodor.activities.Ub;
import com.viewpagerindicator.CirclePageIndicator;

import printer.sdk.util.PrinterConfig;

import app.core.net.FtpClient;
import app.core.adapter.BannerPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment {

	/**
	 * Progress spinner for the update download; showProgressDialog creates it on the UI thread,
	 * and the worker thread dismisses it through a task posted to the main looper.
	 */
	public ProgressDialog dialog;
	/**
	 * Static so the timer's Update runnable and setCurrentPage can reach the carousel; reassigned
	 * on every onCreateView.
	 */
	public static ViewPager mPager;
	/**
	 * Index of the next page the timer will show, ranging from 0 to NUM_PAGES; reset to 0 when it
	 * reaches NUM_PAGES and overwritten by onPageSelected.
	 */
	public static int currentPage = 0;
	/**
	 * Drawable ids of the carousel pages in display order; with five entries, NUM_PAGES becomes 5.
	 */
	public static final Integer[] BANNERS = {R.drawable.iklan1,
		    R.drawable.iklan2,
		    R.drawable.iklan5,
		    R.drawable.iklan7,
		    R.drawable.banner2};
	/**
	 * List handed to BannerPagerAdapter, filled from BANNERS in onCreateView.
	 */
	public final ArrayList<Integer> bannerImages = new ArrayList<Integer>();
	/**
	 * Stays 0 until onCreateView copies BANNERS.length into it.
	 */
	public static int NUM_PAGES = 0;
	/**
	 * Filled when an update is confirmed and before the worker thread starts, so the worker never
	 * reads it unset.
	 */
	public String[] ftp;
	/**
	 * A new client is created for each confirmed update.
	 */
	public FtpClient ftpClient = null;
	/**
	 * Created in onCreateView and cancelled in onDestroyView, so page ticks stop with the view.
	 */
	public Timer swipeTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked, and the exit item would not appear.
		setHasOptionsMenu(true);
	}

	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
        
        // Appends the banners in BANNERS order to the list the adapter shows.
        for(int i=0;i<BANNERS.length;i++)
            bannerImages.add(BANNERS[i]);
        
        mPager = view.findViewById(R.id.carousel_pager);
        mPager.setAdapter(new BannerPagerAdapter(getActivity(),bannerImages));
        CirclePageIndicator indicator = view.findViewById(R.id.indicator);
        // Binds the indicator dots to mPager so they follow the shown page.
        indicator.setViewPager(mPager);
        
        float densities = getResources().getDisplayMetrics().density;
        // Converts 5 density-independent pixels to pixels; at density 2.0 this gives 10 px.
        indicator.setRadius(5 * densities);
        NUM_PAGES = BANNERS.length;
        
        // Auto start of viewpager
        final Handler handler = new Handler();
        // Wraps currentPage before using it, then shows that page and advances the counter.
        // Example with 5 pages: currentPage 4 shows page 4 and becomes 5; the next tick sees 5,
        // resets it to 0 and shows page 0.
        final Runnable Update = new Runnable() {
            public void run() {
                if (currentPage == NUM_PAGES) {
                    currentPage = 0;
                }
                mPager.setCurrentItem(currentPage++, true);
            }
        };
        swipeTimer = new Timer();
        // The first tick comes after 20 seconds and one follows every 20 seconds, all on the
        // Timer's own background thread.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The ViewPager may only be touched on the UI thread, so each tick posts Update to
                // handler. The handler was created on the main thread without a looper argument,
                // so it runs its tasks there.
                handler.post(Update);
            }
        }, 20000, 20000);
        
        // Pager listener over indicator
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
               // Stores the selected page in the shared counter, which Update reads on its next
               // tick.
               currentPage = position;

            }

            @Override
            public void onPageScrolled(int pos, float arg1, int arg2) {

            }

			@Override
			public void onPageScrollStateChanged(int i) {
				
			}

        });

        //start of nav
        LinearLayout ll_nav_about = view.findViewById(R.id.ll_nav_about);
        Button btn_nav_about = view.findViewById(R.id.btn_nav_about);
        
        ImageView img_nav_about = view.findViewById(R.id.img_nav_about);
        
		// The row and the button of each entry call a pair of handlers with identical bodies; here
		// both open the navigation drawer.
		ll_nav_about.setOnClickListener(v -> openNavDrawer(v));

		btn_nav_about.setOnClickListener(v -> openNavDrawerAlt(v));
        
        LinearLayout ll_nav_contact = view.findViewById(R.id.ll_nav_contact);
        Button btn_nav_contact = view.findViewById(R.id.btn_nav_contact);
        
        ImageView img_nav_contact = view.findViewById(R.id.img_nav_contact);
        
		// The contact row and button both open Deposit2.
		ll_nav_contact.setOnClickListener(v -> openDeposit2Alt(v));

		btn_nav_contact.setOnClickListener(v -> openDeposit2(v));
        
        LinearLayout ll_nav_update = view.findViewById(R.id.ll_nav_update);
        Button btn_nav_update = view.findViewById(R.id.btn_nav_update);
        
        ImageView img_nav_update = view.findViewById(R.id.img_nav_update);
        
		// Both update entries show the same confirmation dialog through separate but identical
		// method chains.
		ll_nav_update.setOnClickListener(v -> showUpdateDialog(v));

		btn_nav_update.setOnClickListener(v -> showUpdatePrompt(v));
        
        LinearLayout ll_nav_laporan = view.findViewById(R.id.ll_nav_laporan);
        Button btn_nav_laporan = view.findViewById(R.id.btn_nav_laporan);
        
        ImageView img_nav_laporan = view.findViewById(R.id.img_nav_laporan);
        
		ll_nav_laporan.setOnClickListener(v -> openTransactionReport(v));

		btn_nav_laporan.setOnClickListener(v -> openTransactionReportAlt(v));
        
        LinearLayout ll_nav_konfirmasi = view.findViewById(R.id.ll_nav_konfirmasi);
        Button btn_nav_konfirmasi = view.findViewById(R.id.btn_nav_konfirmasi);
        
        ImageView img_nav_konfirmasi = view.findViewById(R.id.img_nav_konfirmasi);
        
		ll_nav_konfirmasi.setOnClickListener(v -> openDepositActivity(v));

		btn_nav_konfirmasi.setOnClickListener(v -> openDepositActivityAlt(v));
        
        LinearLayout ll_nav_pengaduan = view.findViewById(R.id.ll_nav_pengaduan);
        Button btn_nav_pengaduan = view.findViewById(R.id.btn_nav_pengaduan);
        
        ImageView img_nav_pengaduan = view.findViewById(R.id.img_nav_pengaduan);
        
		ll_nav_pengaduan.setOnClickListener(v -> openComplaint(v));

		btn_nav_pengaduan.setOnClickListener(v -> openComplaintAlt(v));
        
        LinearLayout ll_nav_ubah_password = view.findViewById(R.id.ll_nav_ubah_password);
        Button btn_nav_ubah_password = view.findViewById(R.id.btn_nav_ubah_password);
        
        ImageView img_nav_ubah_password = view.findViewById(R.id.img_nav_ubah_password);
        
		ll_nav_ubah_password.setOnClickListener(v -> openPasswordChange(v));

		btn_nav_ubah_password.setOnClickListener(v -> openPasswordChangeAlt(v));
        
        LinearLayout ll_nav_printer = view.findViewById(R.id.ll_nav_printer);
        Button btn_nav_printer = view.findViewById(R.id.btn_nav_printer);
        
        ImageView img_nav_printer = view.findViewById(R.id.img_nav_printer);
        
		ll_nav_printer.setOnClickListener(v -> openPrinterSetup(v));

		btn_nav_printer.setOnClickListener(v -> openPrinterSetupAlt(v));
        
        LinearLayout ll_nav_keluar = view.findViewById(R.id.ll_nav_keluar);
        Button btn_nav_keluar = view.findViewById(R.id.btn_nav_keluar);
        
        ImageView img_nav_keluar = view.findViewById(R.id.img_nav_keluar);
        
		// The keluar row and button open ContactActivity; leaving the app goes through the options
		// menu's btn_exit item.
		ll_nav_keluar.setOnClickListener(v -> openContact(v));

		btn_nav_keluar.setOnClickListener(v -> openContactAlt(v));  
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops further carousel ticks once the view is gone; a cancelled Timer cannot be reused,
        // so onCreateView builds a new one.
        swipeTimer.cancel();
    }

    /**
     * Sets the shared page counter and returns the new value; it does not move the pager itself.
     */
    public static int setCurrentPage(int position) {
		return currentPage = position;
	}
    
    public boolean onOptionsItemSelected(MenuItem item){
    	// Only the exit item is handled here; any other item falls through to the default
    	// handling.
    	if (item.getItemId() == R.id.btn_exit) {
			AlertDialog alertDialog = (new AlertDialog.Builder(requireActivity())).create();
			alertDialog.setTitle("Keluar Aplikasi");
			alertDialog.setMessage("Apakah anda akan keluar aplikasi?");
			alertDialog.setIcon(R.drawable.konfirm);
			// YES runs exitApp; NO only closes the dialog.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES", (dia, id) -> exitApp(dia, id));
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", (dia, id) -> {
                dia.dismiss();
            });
            alertDialog.show();
            return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Brings up the home screen, finishes the host activity and then ends the whole process with
	 * System.exit, which also stops the app's other activities and threads.
	 */
	private void exitApp(DialogInterface dia, int id) {
		Intent exit = new Intent(Intent.ACTION_MAIN);
		exit.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK together with CLEAR_TASK starts the home activity in a fresh task and clears
		// whatever that task held.
		exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		exit.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(exit);
		getActivity().finish();
		System.exit(0);
	}
    
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Inflates the exit menu with the activity's inflater rather than the one passed in.
		requireActivity().getMenuInflater().inflate(R.menu.exit, menu);
	}
    
    /**
     * Opens DepositActivity; openDepositActivityAlt does the same.
     */
    private void openDepositActivity(View view){
		Intent intent=new Intent(getActivity(), DepositActivity.class);
		startActivity(intent);
	}

	private void openDepositActivityAlt(View view){
		Intent intent=new Intent(getActivity(), DepositActivity.class);
		startActivity(intent);
	}

	private void openDeposit2Alt(View view){
		Intent intent=new Intent(getActivity(), Deposit2.class);
		startActivity(intent);
	}

	/**
	 * Opens Ub; openPasswordChangeAlt is identical.
	 */
	private void openPasswordChange(View view){
		Intent intent=new Intent(getActivity(), Ub.class);
		startActivity(intent);
	}

	private void openPasswordChangeAlt(View view){
		Intent intent=new Intent(getActivity(), Ub.class);
		startActivity(intent);
	}

	private void openDeposit2(View view) {
		Intent intent = new Intent(getActivity(), Deposit2.class);
		startActivity(intent);
	}

	/**
	 * Only a neutral OK button is set, so dismissing the dialog with back or an outside tap is the
	 * only way to decline.
	 */
	private void showUpdateDialog(View view) {
		AlertDialog alertDialog = (new AlertDialog.Builder(requireActivity())).create();
		alertDialog.setTitle("Update Aplikasi");
		alertDialog.setMessage("Apakah anda akan update aplikasi?");
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dia, id) -> onUpdateConfirmed(dia, id));
		alertDialog.show();
	}

	/**
	 * Runs on the UI thread. It closes the prompt, loads the ftp array and a fresh client, then
	 * moves the network work to a new thread, because Android forbids network access on the main
	 * thread.
	 */
	private void onUpdateConfirmed(DialogInterface dia, int id) {
		dia.dismiss();
		this.ftp = getResources().getStringArray(R.array.ftp);
		this.ftpClient = new FtpClient();
		new Thread(this::downloadAndInstallApk).start();
	}

	/**
	 * Runs on the worker thread. status first holds whether the connection succeeded and is then
	 * overwritten by the download result, so the installer starts only when both steps succeed. If
	 * connecting fails, nothing is shown to the user. The fragment must stay attached while this
	 * runs, because requireActivity and getActivity are called from here.
	 */
	private void downloadAndInstallApk() {
		// host, user and password come from the ftp resource array; port is the standard FTP port;
		// the package goes to this app's private folder, which other apps can't write to; before Nougat
		// the installer reads only a file it can open, so there it goes to the app's external folder
		File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? requireActivity().getFilesDir() : requireActivity().getExternalFilesDir(null);
		boolean status = this.ftpClient.connect(this.ftp[0], this.ftp[1], this.ftp[2], 21);
		if (status) {
			// The dialog is built on the UI thread because views cannot be created from this
			// thread.
			getActivity().runOnUiThread(this::showProgressDialog);
			// The remote path is the server url followed by EDC/app-release.apk; the local target
			// is app-release.apk inside dir, the same path that is read back below.
			status = this.ftpClient.download(this.ftpClient.getServerUrl() + "EDC/app-release.apk",
					dir + "/app-release.apk");
			// posted after the task that creates the dialog, so it dismisses that dialog
			new Handler(Looper.getMainLooper()).post(() -> this.dialog.dismiss());
		}

		// Reached with false when either the connection or the download failed, in which case the
		// method just returns.
		if (status) {
			try {
				File f = new File(dir + "/app-release.apk");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Wraps the file in a content URI under the app's FileProvider authority. This
					// throws if dir is not among the provider's configured paths, and the catch
					// below swallows that error.
					Uri contentUri = FileProvider.getUriForFile(requireActivity(), "com.zennodor.provider", f);
					Intent install = new Intent("android.intent.action.INSTALL_PACKAGE");
					install.setData(contentUri);
					// Grants the installer read access to that content URI.
					install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(install);
				} else {
					Intent install = new Intent(Intent.ACTION_VIEW);
					// Before Nougat a plain file URI is accepted; NEW_TASK starts the installer in
					// its own task.
					install.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
					this.ftpClient.disconnect();
				}
			} catch (Exception e) {
				// Failures such as a missing installer activity or a provider error are only
				// printed, and the user gets no message.
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Opens LaporanTransaksiActivity; the Alt variant is identical.
     */
    private void openTransactionReport(View view){
		Intent intent=new Intent(getActivity(), LaporanTransaksiActivity.class);
		startActivity(intent);
	}

	private void openTransactionReportAlt(View view){
		Intent intent=new Intent(getActivity(), LaporanTransaksiActivity.class);
		startActivity(intent);
	}
    
    /**
     * Opens LayananPengaduanActivity; openComplaintAlt matches it.
     */
    private void openComplaint(View view){
		Intent intent=new Intent(getActivity(), LayananPengaduanActivity.class);
		startActivity(intent);
	}

    private void openComplaintAlt(View view){
		Intent intent=new Intent(getActivity(), LayananPengaduanActivity.class);
		startActivity(intent);
	}
    
    /**
     * Opens ContactActivity; openContactAlt is the same.
     */
    private void openContact(View view){
		Intent intent=new Intent(getActivity(), ContactActivity.class);
		startActivity(intent);
	}
    
    private void openContactAlt(View view){
		Intent intent=new Intent(getActivity(), ContactActivity.class);
		startActivity(intent);
	}
    
    /**
     * Needs the host activity's layout to contain drawer_layout; opens that drawer from the left
     * edge.
     */
    private void openNavDrawer(View view){
		DrawerLayout layout = requireActivity().findViewById(R.id.drawer_layout);
		layout.openDrawer(Gravity.LEFT);
	}
    
    private void openNavDrawerAlt(View view){
		DrawerLayout layout = requireActivity().findViewById(R.id.drawer_layout);
		layout.openDrawer(Gravity.LEFT);
	}

	private void openPrinterSetup(View view){
		// When autoPrint equals the literal "ya", the printer is treated as already connected, so
		// only a short toast is shown and nothing is launched.
		if (PrinterConfig.autoPrint.equals("ya")) {
			Toast.makeText(requireActivity().getApplicationContext(),
					"Printer sudah terkoneksi ,tidak perlu konek printer kembali.",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// Marks this launch under the key DARI with the value MAIN.
			intent.putExtra("DARI", "MAIN");
			startActivity(intent);
		}
	}

	/**
	 * Same check and launch as openPrinterSetup.
	 */
	private void openPrinterSetupAlt(View view){
		if (PrinterConfig.autoPrint.equals("ya")) {
			Toast.makeText(requireActivity().getApplicationContext(),
					"Printer sudah terkoneksi ,tidak perlu konek printer kembali.",
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("DARI", "MAIN");
			startActivity(intent);
		}
	}

	/**
	 * Keeps the dialog in the field so the dismiss task posted by the worker can reach it. Because
	 * it is cancelable, the user can close the spinner while the download keeps running.
	 */
	public void showProgressDialog(){
		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(true);
		dialog.setMessage("Proses Download Update Aplikasi Silahkan Tunggu Sampai Selesai..!");
		dialog.setTitle("Update Aplikasi");
		dialog.setIcon(R.drawable.ard_homexx);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.show();
	}
	
	/**
	 * Same prompt as showUpdateDialog, reached from the update button.
	 */
	private void showUpdatePrompt(View view) {
		AlertDialog alertDialog = (new AlertDialog.Builder(requireActivity())).create();
		alertDialog.setTitle("Update Aplikasi");
		alertDialog.setMessage("Apakah anda akan update aplikasi?");
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dia, id) -> onUpdateDialogOk(dia, id));
		alertDialog.show();
	}

	/**
	 * Same steps as onUpdateConfirmed, but it starts runUpdateDownload.
	 */
	private void onUpdateDialogOk(DialogInterface dia, int id) {
		dia.dismiss();
		this.ftp = getResources().getStringArray(R.array.ftp);
		this.ftpClient = new FtpClient();
		new Thread(this::runUpdateDownload).start();
	}

	/**
	 * Identical to downloadAndInstallApk: it connects, downloads while the progress dialog shows,
	 * and launches the installer only if both steps succeeded.
	 */
	private void runUpdateDownload() {
		// host, user and password come from the ftp resource array; port is the standard FTP port;
		// the package goes to this app's private folder, which other apps can't write to; before Nougat
		// the installer reads only a file it can open, so there it goes to the app's external folder
		File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? requireActivity().getFilesDir() : requireActivity().getExternalFilesDir(null);
		boolean status = this.ftpClient.connect(this.ftp[0], this.ftp[1], this.ftp[2], 21);
		if (status) {
			getActivity().runOnUiThread(this::showProgressDialog);
			status = this.ftpClient.download(this.ftpClient.getServerUrl() + "EDC/app-release.apk",
					dir + "/app-release.apk");
			// posted after the task that creates the dialog, so it dismisses that dialog
			new Handler(Looper.getMainLooper()).post(() -> this.dialog.dismiss());
		}

		if (status) {
			try {
				File f = new File(dir + "/app-release.apk");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri contentUri = FileProvider.getUriForFile(requireActivity(), "com.zennodor.provider", f);
					Intent install = new Intent("android.intent.action.INSTALL_PACKAGE");
					install.setData(contentUri);
					install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(install);
				} else {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
					this.ftpClient.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

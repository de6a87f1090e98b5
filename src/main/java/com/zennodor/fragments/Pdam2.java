package com.zennodor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import task.BackgroundTask;

import com.zennodor.R;

import printer.sdk.command.PacketBuilder;
import printer.sdk.util.BitmapEncoder;
import printer.sdk.util.DateFormatter;
import printer.sdk.util.PrinterConfig;
import printer.sdk.util.PrinterException;
import printer.sdk.util.ReceiptFormatter;

import app.core.util.AmountFormatter;
import app.home.RecordDatabase;
import app.client.ReceiptAdapter;
import app.client.SocketClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Pdam2 extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Opens the session in the background and holds all reply handling; as an inner class it reads
	 * and writes the activity's fields and views directly.
	 */
	public class RequestTask extends BackgroundTask<String, String, SocketClient> {

		public final WeakReference<Pdam2> activityRef;

		public RequestTask(Pdam2 context) {
			activityRef = new WeakReference<>(context);
		}

		// Parses a host response; the first five characters carry the response code.
		private void handleResponse(String str) {
			// Any failure while slicing the fixed-width text (too short, non-digit amounts,
			// missing ';' or '%' parts) lands in the outer catch, which shows the raw reply
			// instead of a receipt.
			try {
				// Any reply ends the wait: cancelRequested true stops runProgressLoop at its next
				// check, and awaitingConfirm false keeps progressHandler from resending.
				responseProcessed = true;
				responseReceived = false;
				awaitingConfirm = false;
				cancelRequested = true;
				// Region comparisons in this method use the label shown in regionText, not
				// regionName; for list items of the form 'label|name' the two differ.
				String dest = regionText.getText().toString();
				// Replies of six characters or fewer have no room for a code plus payload and are
				// dropped after the flags are reset.
				if (str.length() <= 6) {
					return;
				}
				String code = str.substring(0, 5);
				// Replies with a code from this group produce a receipt text that is shown and
				// kept in pendingRecords; the second code group below looks it up again when the
				// payment reply arrives.
				if (code.equalsIgnoreCase("41100") || code.equalsIgnoreCase("41402") || code.equalsIgnoreCase("41102")
						|| code.equalsIgnoreCase("41602") || code.equalsIgnoreCase("49111")
						|| code.equalsIgnoreCase("54102") || code.equalsIgnoreCase("41902")
						|| code.equalsIgnoreCase("41302") || code.equalsIgnoreCase("41502")
						|| code.equalsIgnoreCase("54202") || code.equalsIgnoreCase("51102")
						|| code.equalsIgnoreCase("58102") || code.equalsIgnoreCase("55502")
						|| code.equalsIgnoreCase("54502") || code.equalsIgnoreCase("49211")
						|| code.equalsIgnoreCase("45002") || code.equalsIgnoreCase("65502")
						|| code.equalsIgnoreCase("61102") || code.equalsIgnoreCase("51002")
						|| code.equalsIgnoreCase("54302")) {
					// Shorter replies in this group only get the balance-failure check at the end
					// of the branch.
					if (str.length() > 100) {
						// After splitting on ';', field 1 is the fixed-width bill text ('$'
						// removed, '~' read as a space), field 2 is passed on as the balance value
						// and field 3 is a flag where 'CU' selects the Cetak Ulang (reprint)
						// layout.
						String[] csData = str.split("[;]");
						String text = csData[1].replace("$", "").replace("~", " ");
						String nohp = csData[2].replace("$", "");
						String pg = csData[3];
						// Fixed positions in text: 0–11 customer number (0–12 for one region),
						// 13–15 month count, 47–71 name, 72–107 address, 112–121 admin, 121–133
						// total.
						String number = text.substring(0, 11);
						if (dest.equalsIgnoreCase("PDAM PASER")) {
							number = text.substring(0, 12);
						}
						String address = text.substring(72, 107);
						String name = text.substring(47, 71);
						int bln = Integer.parseInt(text.substring(13, 15));

						// The default layout treats the total as admin-included, so bill = total −
						// admin. Example: total 000000052500 and admin 000002500 give bill 50000,
						// formatted with grouping as 50,000; the separator comes from the default
						// locale.
						DecimalFormat decim = new DecimalFormat("#,###,###");
						String bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)));
						String adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
						String ttot = decim.format(Integer.parseInt(text.substring(121, 133)));
						Boolean usedana = false;
						// For this region the admin field is per month, so it is multiplied by
						// bln: admin 2500, bln 3 and total 60000 give admin 7500 and bill 52500,
						// while the total stays 60000.
						if (dest.equalsIgnoreCase("PDAM KAB. GORONTALO.")) {
							bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)) * bln);
							adminFee = decim.format(Integer.parseInt(text.substring(112, 121)) * bln);
							ttot = decim.format(Integer.parseInt(text.substring(121, 133)));
						}
						// For these codes the listed regions send a total without the admin, so
						// the admin is added instead: total 50000 and admin 2500 print bill 50,000
						// and total 52,500.
						if ((code.equalsIgnoreCase("54202")) || (code.equalsIgnoreCase("49111")) || (code.equalsIgnoreCase("55502")) || (code.equalsIgnoreCase("65502")) || (code.equalsIgnoreCase("54302"))) {
							if ((dest.equalsIgnoreCase("PDAM TAKALAR")) || (dest.equalsIgnoreCase("PDAM KAB.GARUT*")) || (dest.equalsIgnoreCase("PDAM KOTA CIREBON")) || (dest.equalsIgnoreCase("PDAM KOTA BANDUNG.")) || (dest.equalsIgnoreCase("PDAM Kota Palembang."))
									|| (dest.equalsIgnoreCase("PDAM Kota Jambi.")) || (dest.equalsIgnoreCase("PDAM Kota Lampung.")) || (dest.equalsIgnoreCase("PDAM Kota Medan.")) || (dest.equalsIgnoreCase("PDAM Kab.Bojonegoro.")) || (dest.equalsIgnoreCase("PDAM SEMARANG")) || (dest.equalsIgnoreCase("PDAM KAB. CIREBON")) || (dest.equalsIgnoreCase("PDAM KAB.KUPANG")) || (dest.equalsIgnoreCase("PDAM KLUNGKUNGx")) || (dest.equalsIgnoreCase("PDAM SUKOHARJO")) || (dest.equalsIgnoreCase("PDAM JKT-AETRA")) || (dest.equalsIgnoreCase("PDAM JKT-PALYJA"))) {
								bill = decim.format(Integer.parseInt(text.substring(121, 133)));
								adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
								ttot = decim.format(Integer.parseInt(text.substring(121, 133)) + Integer.parseInt(text.substring(112, 121)));
							}
							// A reprint takes the customer number from the input box instead of
							// the reply; the listed regions, and any name ending in '*', keep the
							// admin-included layout, while all other regions switch to the
							// admin-added one.
							if (pg.equalsIgnoreCase("CU")) {
								number = ((EditText) findViewById(R.id.messageEditText)).getText().toString();
								String dest2 = dest.substring(dest.length() - 1);
								if ((dest.equalsIgnoreCase("PDAM GROBOGAN*")) || (dest.equalsIgnoreCase("PDAM TAKALAR")) || (dest.equalsIgnoreCase("PDAM KAB.KUPANG")) || (dest.equalsIgnoreCase("PDAM KLUNGKUNG")) || (dest.equalsIgnoreCase("PDAM GIANYAR")) || (dest.equalsIgnoreCase("PDAM KARANGASEM")) || (dest.equalsIgnoreCase("PDAM JEMBRANA")) || (dest.equalsIgnoreCase("PDAM TABANAN")) || (dest.equalsIgnoreCase("PDAM SEMARANG")) || (dest.equalsIgnoreCase("PDAM KAB. CIREBON")) || (dest.equalsIgnoreCase("PDAM SUKOHARJO")) || (dest.equalsIgnoreCase("PDAM KAB.BANDUNG*")) || (dest.equalsIgnoreCase("PGN")) || (dest.equalsIgnoreCase("PDAM KOTA SURABAYA*")) || (dest.equalsIgnoreCase("PDAM KOTA CIREBON")) || (dest.equalsIgnoreCase("PDAM KAB. SUBANG.")) || (dest.equalsIgnoreCase("PDAM JKT-AETRA")) || (dest.equalsIgnoreCase("PDAM JKT-PALYJA")) || (dest.equalsIgnoreCase("PDAM CIAMIS*")) || (dest2.equals("*"))) {
									bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)));
									adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
									ttot = decim.format(Integer.parseInt(text.substring(121, 133)));
									if ((dest.equalsIgnoreCase("PDAM Kab.Garut*"))) {
										bill = decim.format(Integer.parseInt(text.substring(121, 133)));
										adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
										ttot = decim.format(Integer.parseInt(text.substring(121, 133)) + Integer.parseInt(text.substring(112, 121)));
									}
								} else {
									bill = decim.format(Integer.parseInt(text.substring(121, 133)));
									adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
									ttot = decim.format(Integer.parseInt(text.substring(121, 133)) + Integer.parseInt(text.substring(112, 121)));
								}
							}
							// This region uses the admin-added layout for reprints and the
							// admin-included layout otherwise, overriding whatever the checks
							// above chose.
							if (dest.equalsIgnoreCase("PDAM TASIKMALAYA.")) {
								if (pg.equalsIgnoreCase("CU")) {
									bill = decim.format(Integer.parseInt(text.substring(121, 133)));
									adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
									ttot = decim.format(Integer.parseInt(text.substring(121, 133)) + Integer.parseInt(text.substring(112, 121)));
								} else {
									bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)));
									adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
									ttot = decim.format(Integer.parseInt(text.substring(121, 133)));
								}
							}
						}

						// If the admin exceeds 3500 per month, everything above 2500 per month
						// becomes a separate PMI line and the shown admin is capped. Example: bln
						// 2 and admin 9000 (over 7000) give PMI 9000 − 5000 = 4000 and admin 5000.
						// This runs after every region rule above.
						String nilaiAngs = "0";
						String strPMI;
						if (Integer.parseInt(text.substring(112, 121)) > (bln * 3500)) {
							usedana = true;
							strPMI = decim.format(Integer.parseInt(text.substring(112, 121)) - (bln * 2500));
							adminFee = decim.format(Integer.parseInt(text.substring(112, 121)) - (Integer.parseInt(text.substring(112, 121)) - (bln * 2500)));
						} else {
							strPMI = "0";
						}

						String period = "";
						String meter = "";
						String usage = "";
						String firstField = "0";
						// The part after '%' holds one '#'-separated record per month, each split
						// on '|'; reading index bln − 1 needs at least bln records, otherwise the
						// exception ends in the outer catch.
						String data = str.split("[%]")[1];
						String[] xyz = data.split("[#]");
						String[] tabanan = data.split("[#]");
						String[] gityanz = data.split("[#]");
						String bayanz = "0";
						String xyzb = "0";
						String angsuran = "0";

						// Searches the month records for the first whose field 0 has at most five
						// characters; that record supplies the installment number (field 0) and
						// amount (field 3).
						if (dest.equalsIgnoreCase("PDAM SUKOHARJO*")) {
							for (int i3 = 0; i3 < bln; i3++) {
								String[] tabanan2 = xyz[i3].split("[|]");
								firstField = tabanan2[0];
								if (firstField.length() <= 5) {
									bayanz = tabanan2[0];
									angsuran = tabanan2[3];
									break;
								}
							}
							// Each pass overwrites the same values, so the last one wins: meter
							// runs from field 10 of the first record to field 11 of record bln −
							// 1, and usage is their difference, e.g. 120 and 150 give 30.
							for (int i3 = 0; i3 < bln; i3++) {
								period = formatPeriod(xyz[0]) + "-" + formatPeriod(xyz[bln - 1]);
								String[] tabanan2 = xyz[0].split("[|]");
								String[] tabanan3 = xyz[i3].split("[|]");
								meter = tabanan2[10] + "-" + tabanan3[11];
								usage = String.valueOf(Integer.parseInt(tabanan3[11]) - Integer.parseInt(tabanan2[10]));
							}
							adminFee = decim.format(Integer.parseInt(text.substring(112, 121)));
							ttot = decim.format(Integer.parseInt(text.substring(121, 133)));
							// A found installment record is not counted as a month and its amount
							// is taken off the bill. With bln 0 neither loop runs and firstField
							// keeps '0', so this branch is taken with angsuran '0' and bln becomes
							// −1.
							if (firstField.length() <= 5) {
								bln = bln - 1;
								bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)) - Integer.parseInt(angsuran));
								nilaiAngs = angsuran;
							} else {
								bill = decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.parseInt(text.substring(112, 121)));
								bayanz = "0";
							}
							xyzb = decim.format(Integer.parseInt(nilaiAngs));
						} else if (dest.equalsIgnoreCase("PDAM SIDOARJO")) {
							// Usage comes from field 12 of the last month record; no meter reading
							// is shown for this region.
							for (int i3 = 0; i3 < bln; i3++) {
								period = formatPeriod(xyz[0]) + "-" + formatPeriod(xyz[bln - 1]);
								usage = xyz[i3].split("[|]")[12];
								meter = "-";
							}

						} else if (dest.equalsIgnoreCase("PDAM TABANAN")) {
							// Period and meter come from fields 4 and 5 of the last month record;
							// usage stays empty.
							for (int i2 = 0; i2 < bln; i2++) {
								String[] tabanan2 = tabanan[i2].split("[|]");
								period = tabanan2[4];
								meter = tabanan2[5];
							}

						} else if (dest.equalsIgnoreCase("PDAM GIANYAR")) {
							// Period, meter and usage come from fields 1, 2 and 3 of the last
							// month record.
							for (int i2 = 0; i2 < bln; i2++) {
								String[] tabanan2 = gityanz[i2].split("[|]");
								period = tabanan2[1];
								meter = tabanan2[2];
								usage = tabanan2[3];
							}
						} else if (dest.equalsIgnoreCase("PDAM JEMBRANA")) {
							// Period and meter come from fields 7 and 8 of the last month record;
							// usage stays empty.
							for (int i2 = 0; i2 < bln; i2++) {
								String[] tabanan2 = gityanz[i2].split("[|]");
								period = tabanan2[7];
								meter = tabanan2[8];
							}
						} else if (dest.equalsIgnoreCase("PDAM KARANGASEM")) {
							// The per-month admin sits in field 14 of the first record and is
							// multiplied by bln without grouping; period spans field 15 of the
							// first and last records, meter spans fields 2 and 3.
							for (int i2 = 0; i2 < bln; i2++) {
								tabanan = xyz[0].split("[|]");
								String[] tabanan3 = xyz[i2].split("[|]");
								adminFee = String.valueOf((Integer.parseInt(tabanan[14])) * bln);
								period = formatPeriod(tabanan[15]) + "-" + formatPeriod(tabanan3[15]);
								meter = tabanan[2] + "-" + tabanan3[3];
								usage = String.valueOf(Integer.parseInt(tabanan3[3]) - Integer.parseInt(tabanan[2]));
							}
							// lastCode keeps field 15 of the first record; sendRequest puts it in
							// place of the region name in this region's payment request.
							lastCode = tabanan[15];
							// bill was already formatted with separators, so they are removed before
							// the admin is subtracted again.
							bill = decim.format(Double.parseDouble(bill.replace(",", "").replace(".", "")) - Double.parseDouble(adminFee));
							// For a reprint the bill is recomputed as total − admin from the raw
							// text, replacing the adjusted value above.
							if (pg.equalsIgnoreCase("CU")) {
								bill = String.valueOf(decim.format(Integer.parseInt(text.substring(121, 133)) - Integer.valueOf(text.substring(112, 121))));
							}
						} else {
							// Same month-range rule as the installment branch: period, meter and
							// usage span the first and last month records.
							for (int i2 = 0; i2 < bln; i2++) {
								period = formatPeriod(xyz[0]) + "-" + formatPeriod(xyz[bln - 1]);
								String[] tabanan2 = xyz[0].split("[|]");
								String[] tabanan3 = xyz[i2].split("[|]");
								meter = tabanan2[10] + "-" + tabanan3[11];
								usage = String.valueOf(Integer.parseInt(tabanan3[11]) - Integer.parseInt(tabanan2[10]));
							}
						}

						// The PMI line is added only when the admin was split above; the region
						// label goes on top, with one place name in it swapped as in printReceipt.
						String wp2 = "NOSMBG   : " + number + "\nNAMA     : " + name.trim() + "\nALAMAT   : " + address.trim() + "\nPERIODE  : " + period + "\nSTMETER  : " + meter + "\nPEMAKAIAN: " + usage + " m3\nLBR      : " + bln + " BLN\nAngs.Ke  : " + bayanz + "\nRp.Angs  : " + AmountFormatter.pad(xyzb, 12) + "\nRp.TAGIH : " + AmountFormatter.pad(bill, 12) + "\nRp.ADMIN : " + AmountFormatter.pad(adminFee, 12) + "\n";
						if (usedana) {
							wp2 = wp2 + "Dana PMI : " + AmountFormatter.pad(strPMI, 12) + "\n";
						}
						wp2 = wp2 + "-----------------------------+\nRp.TOTAL : " + AmountFormatter.pad(ttot, 12);

						String b = dest;
						b = b.replace("LIMBOTO", "GORONTALO");
						wp2 = b + "\n" + wp2;
						// Reprints get a 'PEMBAYARAN' prefix and the '5UK5E5' trailer; that marker
						// makes updateMessageView treat the text as a finished transaction.
						if (pg.equalsIgnoreCase("CU")) {
							wp2 = "PEMBAYARAN " + wp2 + "\n.:5UK5E5(Cetak Ulang):.";
							lastNumber = number;
						}

						// '~!' separates the receipt from the balance value; showMessage splits on
						// it and updateMessageView reads the balance from the pieces.
						showMessage(wp2 + "~!" + nohp + "~!");
						// The pending receipt is keyed by what the input box holds now, which is
						// the number the payment reply is matched against later.
						String nPel = ((EditText) findViewById(R.id.messageEditText)).getText().toString();
						AmountFormatter pr = new AmountFormatter(nPel, wp2);
						pendingRecords.add(pr);

						// When the save box is ticked the customer is stored after deleting any
						// earlier row with the same number; database errors are only logged.
						if (saveCheckBox.isChecked()) {
							try {
								recordDb.deleteRecordByIdpel(number.trim());
								recordDb.insertRecord(name.trim(), number.trim(), "5");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (str.split("[;]")[1].replace("$", "").equals("9999")) {
						showMessage("PEMBAYARAN GAGAL. SALDO ANDA TIDAK MENCUKUPI.");
					}
				} else if (code.equalsIgnoreCase("42100") || code.equalsIgnoreCase("42402")
						|| code.equalsIgnoreCase("42602") || code.equalsIgnoreCase("42102")
						|| code.equalsIgnoreCase("49112") || code.equalsIgnoreCase("54112")
						|| code.equalsIgnoreCase("42002") || code.equalsIgnoreCase("42902")
						|| code.equalsIgnoreCase("42302") || code.equalsIgnoreCase("42502")
						|| code.equalsIgnoreCase("54212") || code.equalsIgnoreCase("52102")
						|| code.equalsIgnoreCase("45102") || code.equalsIgnoreCase("62002")
						|| code.equalsIgnoreCase("58104") || code.equalsIgnoreCase("54512")
						|| code.equalsIgnoreCase("54312") || code.equalsIgnoreCase("49212")
						|| code.equalsIgnoreCase("62102") || code.equalsIgnoreCase("65512")
						|| code.equalsIgnoreCase("52002")) {
					// Payment replies: the receipt built from the earlier reply is found by the
					// typed number, removed so it is used once, given the '5UK5E5' marker and
					// shown with field 2 as the balance. With no match only the marker line is
					// shown.
					if (str.length() > 100) {
						String nPel = ((EditText) findViewById(R.id.messageEditText)).getText().toString();
						String[] fields = str.split("[;]");
						String balance = fields[2].replace("$", "");
						String nm = "";
						for (AmountFormatter r : pendingRecords) {
							if (r.getKey().equals(nPel)) {
								nm = r.getText();
								// Leaving the loop right after remove means the iterator is never
								// advanced over the changed list.
								pendingRecords.remove(r);
								break;
							}
						}
						nm = nm + "\n.: 5UK5E5 :.";
						showMessage(nm + "~!" + balance + "~!");
						lastNumber = nPel;
					}
				} else if (code.equalsIgnoreCase("55512")) {
					if (str.length() > 10) {
						String nPel = ((EditText) findViewById(R.id.messageEditText)).getText().toString();
						String[] fields = str.split("[;]");
						String balance = fields[2].replace("$", "");
						String nm = "";
						for (AmountFormatter r : pendingRecords) {
							if (r.getKey().equals(nPel)) {
								nm = r.getText();
								pendingRecords.remove(r);
								break;
							}
						}
						nm = nm + "\n.: 5UK5E5 :.";
						showMessage(nm + "~!" + balance + "~!");
						lastNumber = nPel;
					}
				} else if (code.equalsIgnoreCase("41002") || code.equalsIgnoreCase("61002")) {
					// Second fixed-width layout: number 0–12, month count at 13 (one digit),
					// address 15–55, name 79–104, bill 145–157. The admin is 2000 per month, so
					// lbr '3' and bill 45000 give admin 6000 and total 51000.
					if (str.length() > 130) {
						String[] csData = str.split("[;]");
						String text = csData[1].replace("$", "").replace("~", " ");
						String nohp = csData[2].replace("$", "");
						String pg = csData[3];
						String number = text.substring(0, 12);
						String address = text.substring(15, 55);
						String name = text.substring(79, 104);
						String lbr = text.substring(13, 14);
						DecimalFormat decim = new DecimalFormat("#,###,###");
						String bill = decim.format(Integer.parseInt(text.substring(145, 157)));
						int admin = Integer.parseInt(lbr) * 2000;
						String ttot = decim.format(Integer.parseInt(text.substring(145, 157)) + admin);
						String adminFee = decim.format(admin);
						// The part after '%' is ':'-separated; this first reply reads its periods
						// from index 4 on. Example: lbr '3' shows periods[4] to periods[6], and
						// counts above 4 leave the period empty.
						String[] periods = str.split("[%]")[1].split("[:]");
						String j1;
						if (code.equalsIgnoreCase("41002")) {
							switch (lbr) {
								case "1":
									j1 = formatPeriod(periods[4]);
									break;
								case "2":
									j1 = formatPeriod(periods[4]) + "-" + formatPeriod(periods[5]);
									break;
								case "3":
									j1 = formatPeriod(periods[4]) + "-" + formatPeriod(periods[6]);
									break;
								case "4":
									j1 = formatPeriod(periods[4]) + "-" + formatPeriod(periods[7]);
									break;
								default:
									j1 = "";
									break;
							}
							String wp2 = dest + "\nNOSAMB  : " + number + "\nNAMA    : " + name.trim() + "\nALAMAT  : " + address.trim() + "\nPERIODE : " + j1 + "\nLBR     : " + lbr + " BLN\nRp.TAGIH: " + AmountFormatter.pad(bill, 12) + "\nRp.ADMIN: " + AmountFormatter.pad(adminFee, 12) + "\n-----------------------------+\nRp.TOTAL: " + AmountFormatter.pad(ttot, 12);
							showMessage(wp2 + "~!" + nohp + "~!");
							String nPel = ((EditText) findViewById(R.id.messageEditText)).getText().toString();
							AmountFormatter pr = new AmountFormatter(nPel, wp2);
							pendingRecords.add(pr);
						} else {
							j1 = "";
						}

						// Only the 41002 reply saves the customer; the 61002 reply takes the else
						// branch instead.
						if (saveCheckBox.isChecked() && code.equalsIgnoreCase("41002")) {
							try {
								recordDb.deleteRecordByIdpel(number.trim());
								recordDb.insertRecord(name.trim(), number.trim(), "5");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (!code.equalsIgnoreCase("41002")) {
							// This path only runs for the payment reply (61002).
							String nm = "";
							// Here the pending receipt is matched by the number parsed from the
							// reply, not by the input box as in the other payment branches.
							for (AmountFormatter r : pendingRecords) {
								if (r.getKey().equals(number)) {
									nm = r.getText();
									pendingRecords.remove(r);
									break;
								}
							}
							nm = "PEMBAYARAN " + nm + "\n.: 5UK5E5 :.";
							// A reprint rebuilds the receipt from this reply with periods from
							// index 0 instead of using the stored text; unknown counts fall back
							// to j1, which is empty on this path.
							if (pg.equalsIgnoreCase("CU")) {
								String j2;
								switch (lbr) {
									case "1":
										j2 = formatPeriod(periods[0]);
										break;
									case "2":
										j2 = formatPeriod(periods[0]) + "-" + formatPeriod(periods[1]);
										break;
									case "3":
										j2 = formatPeriod(periods[0]) + "-" + formatPeriod(periods[2]);
										break;
									case "4":
										j2 = formatPeriod(periods[0]) + "-" + formatPeriod(periods[3]);
										break;
									default:
										j2 = j1;
										break;
								}
								String wp2 = dest + "\nNOSAMB  : " + number + "\nNAMA    : " + name.trim() + "\nALAMAT  : " + address.trim() + "\nPERIODE : " + j2 + "\nLBR     : " + lbr + " BLN\nRp.TAGIH: " + AmountFormatter.pad(bill, 12) + "\nRp.ADMIN: " + AmountFormatter.pad(adminFee, 12) + "\n-----------------------------+\nRp.TOTAL: " + AmountFormatter.pad(ttot, 12);
								nm = "PEMBAYARAN " + wp2 + "\n.: 5UK5E5 :.CETAK ULANG";
							}
							showMessage(nm + "~!" + nohp + "~!");
							lastNumber = number;
						}
					}
				} else if ((code.equalsIgnoreCase("00000")) || (code.equalsIgnoreCase("TYPEO")) || (code.equalsIgnoreCase("30002"))) {
					// Plain-text replies: field 1 with '%' removed is shown as is, and '9999' is
					// replaced by the insufficient-balance text.
					String[] fields = str.split("[;]");
					String info = fields[1].replace("%", "");
					if (info.equals("9999")) {
						info = "GAGAL. SALDO ANDA TIDAK MENCUKUPI.";
					}
					showMessage(info);
					try {
						// Texts of at least five characters go to the inbox with the current date
						// and time, replacing an entry with the same text; this opens its own
						// RecordDatabase, assigns it to recordDb and closes it afterwards.
						if (info.trim().length() >= 5) {
							recordDb = new RecordDatabase(getApplicationContext(), "RECORDDB.sqlite", null, 1);
							recordDb.deleteInboxByIdpel(info.trim());
							DateFormat dateFormat = DateFormat.getDateTimeInstance();
							Date date = new Date();
							String da = dateFormat.format(date);
							recordDb.insertInbox(da.trim(), info.trim(), "X");
							recordDb.closeDatabase();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				showMessage(str);
			}
		}

		/**
		 * Runs on the UI thread through showMessage; msg[0] is the full text including its '~!'
		 * parts, replyText and xx are its split pieces.
		 */
		private void updateMessageView(String replyText, String[] msg, String[] xx) {
			messages.add(replyText);
			messageAdapter.notifyDataSetChanged();
			EditText ed = (EditText) findViewById(R.id.messageEditText);
			Button button = (Button) findViewById(R.id.sendMessageButton);
			String raw = msg[0];

			// A text with NAMA after its first character switches the button to the codeArray[57]
			// label, so the next press sends the payment request; any other text restores
			// codeArray[58].
			boolean inquiry = raw.indexOf("NAMA") > 0;
			button.setText((inquiry) ? codeArray[57] : codeArray[58]);
			// indexOf gives −1 when absent, so the sum is positive when either the marker or the
			// failure text is found far enough in. Example: marker at 200 and no failure text give
			// 199 > 0; neither gives −2. A finished or failed payment resets the input for the
			// next number.
			if ((raw.indexOf("5UK5E5") + raw.indexOf("GAGAL. SALDO")) > 0) {
				button.setText(codeArray[58]);
				ed.setText("");
				ed.setHint("nomor sambungan");

				// Printing starts on its own only when autoPrint is 'ya' and the text had a
				// balance part; xx[0] is the receipt without it.
				if (PrinterConfig.autoPrint.equals("ya") && msg[0].indexOf("~!") > 0) {
					printReceipt(xx[0]);
				}
				showSaveStrukDialog(replyText);
			}

			// xx[2] is the balance after the split; it is shown and stored under 'sld', which
			// loadPreferences reads when the screen opens. An empty balance leaves the shown
			// value, which is stored again unchanged.
			if (msg[0].indexOf("~!") > 0) {
				String saldo = xx[2];
				if (saldo.trim().length() > 0) {
					((TextView) findViewById(R.id.saldox)).setText("Rp." + saldo);
				}
				SharedPreferences preferences = getSharedPreferences("kodepp", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				TextView saldop = (TextView) findViewById(R.id.saldox);
				editor.remove("sld");
				editor.putString("sld", saldop.getText().toString());
				editor.apply();
			}
		}

		@Override
		public SocketClient doInBackground(String data) {
			// Creates the SocketClient whose reply callback is handleResponse and starts its
			// reader; the task returns null, so the session lives only in the session field that
			// sendRequest uses.
			if (!isCancelled() && !sessionClosed) {
				session = new SocketClient(Pdam2.this, str -> handleResponse(str));
				session.startReader();
			}
			return null;
		}

		@Override
		public void onPostExecute(SocketClient result) {
			super.onPostExecute(result);
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Pdam2.this.isFinishing();
			}
		}

		/**
		 * Called for every reply; clears the wait state and adds a date line to messages before
		 * deciding whether the text is worth showing.
		 */
		public void showMessage(String... msg) {
			try {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				responseReceived = false;
				DateFormat dateFormat = DateFormat.getDateInstance();
				Date date = new Date();
				messages.add(dateFormat.format(date));

				// The character class splits on either character, so "~!" gives an empty piece
				// between them. The limit -1 keeps an empty balance piece too.
				final String[] xx = msg[0].split("[~!]", -1);
				// Example: 'RECEIPT~!15000~!' splits into 'RECEIPT', '', '15000', '', '', so xx[0]
				// is the text and xx[2] the balance.
				final String replyText = xx[0];
				messageList.setVisibility(View.VISIBLE);
				// Texts under 12 characters add only the date line; the list is not refreshed and
				// the button keeps its label.
				if (replyText.length() < 12) {
					return;
				}

				runOnUiThread(() -> updateMessageView(replyText, msg, xx));
			} catch (Exception f) {
				f.printStackTrace();
			}
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/**
	 * Static, so all instances share one handle; onCreate opens it, handleResponse may replace it,
	 * and onBackPressed and onDestroy close it.
	 */
	public static RecordDatabase recordDb;
	public ReceiptAdapter messageAdapter;
	public ListView messageList;
	public BackgroundTask fetchTask;
	public ArrayAdapter<String> regionAdapter;
	public ListView regionList;
	public EditText message;
	public SocketClient session;
	public Button sendButton;
	public CheckBox saveCheckBox;
	public TextView saldo, regionText;
	public LinearLayout regionListLayout;
	public Handler mainHandler;
	/**
	 * Receipts from first-stage replies, keyed by customer number, waiting for the payment reply
	 * that removes them.
	 */
	public final ArrayList<AmountFormatter> pendingRecords = new ArrayList<>();
	public ArrayList<String> messages;
	public ProgressDialog progressDialog = null;
	/**
	 * Progress added per tick: at 2 per half-second tick the dialog reaches 100 after 50 ticks,
	 * about 25 seconds.
	 */
	public int jedaWaktu = 2;
	/**
	 * Set when a wait timed out; together with awaitingConfirm it makes progressHandler press the
	 * send button again.
	 */
	public boolean responseReceived = false;
	/**
	 * True after a payment or 'Adv' request was sent and cleared by any reply, so only those
	 * requests are resent on a timeout.
	 */
	public boolean awaitingConfirm = false;
	public boolean responseProcessed = false;
	/**
	 * Set by every reply to stop runProgressLoop and cleared each time a request is sent.
	 */
	public boolean cancelRequested = false;
	public boolean sessionClosed;
	public int printerType = 0;
	public String lastNumber = "";
	public String nomAdmin = "2000";
	public String PP = "";
	public String regionName = "";
	/**
	 * Per-instance counter, so the guard in onCreate starts one RequestTask per activity instance.
	 */
	public int createCount = 0;
	/**
	 * Filled from one region's reply and used as the region field of that region's payment
	 * request.
	 */
	public String lastCode = "";
	/**
	 * Codes and labels from R.array.pm; entries 57 and 58 double as the send button's two labels,
	 * so the button text decides which request sendRequest builds.
	 */
	public String[] codeArray;

	// Steps the progress dialog; once a confirmation request timed out the send button is pressed again.
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// performClick runs sendRequest at once, which sets awaitingConfirm again for an 'Adv'
			// request; the two resets after it clear that, so one timeout triggers at most one
			// automatic resend. Example: after a payment press the label reads 'Adv1'; on timeout
			// the click sends the 43000 request and moves the label to 'Adv2'.
			progressDialog.incrementProgressBy(jedaWaktu);
			if (responseReceived && awaitingConfirm) {
				progressDialog.setProgress(0);
				progressDialog.dismiss();
				((Button) findViewById(R.id.sendMessageButton)).performClick();
				responseReceived = false;
				awaitingConfirm = false;
			}
		}
	};

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pdam_badung2);

		// permitAll lifts the thread-policy checks, including network access on the main thread,
		// for the thread running onCreate; session.send is later called from click handlers on
		// that thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		sendButton = (Button) findViewById(R.id.sendMessageButton);
		message = (EditText) findViewById(R.id.messageEditText);
		TextView sprint = (TextView) findViewById(R.id.stprint);
		sprint.setText(PrinterConfig.printerName);
		regionListLayout = (LinearLayout) findViewById(R.id.listViewidx);
		// Opened before any reply can arrive, since handleResponse writes saved customers through
		// it.
		recordDb = new RecordDatabase(Pdam2.this, "RECORDDB.sqlite", null, 1);

		saveCheckBox = (CheckBox) findViewById(R.id.check1);
		if (session != null) {
			session.disconnect();
		}
		saveCheckBox = (CheckBox) findViewById(R.id.check1);
		messages = new ArrayList<String>();

		saldo = (TextView) findViewById(R.id.saldox);
		message.setHint("nomor sambungan");

		// codeArray must be loaded before any click, because sendRequest and the input watcher
		// index it.
		final String[] items = getResources().getStringArray(R.array.pdam_arrays);
		codeArray = getResources().getStringArray(R.array.pm);
		// loadPreferences fills message and saldo, so it has to run after both are bound above.
		loadPreferences();
		mainHandler = new Handler();
		messageList = (ListView) findViewById(R.id.msgListView);
		messageAdapter = new ReceiptAdapter(this, messages);
		messageList.setAdapter(messageAdapter);
		regionText = (TextView) findViewById(R.id.txtdapil);
		regionList = (ListView) findViewById(R.id.listViewid);

		regionAdapter = new ArrayAdapter<>(this, R.layout.simple_listitem, R.id.text1, items);
		regionList.setAdapter(regionAdapter);
		regionList.setVisibility(View.GONE);
		regionListLayout.setVisibility(View.GONE);
		// Gives progressDialog a first object for code that touches it before a request;
		// addButtonListener replaces it for each request.
		progressDialog = new ProgressDialog(this.getApplicationContext());
		progressDialog.setProgress(0);
		progressDialog.setMax(100);

		// delegate work to background task
		if (createCount <= 0) {
			createCount++;
			fetchTask = new RequestTask(Pdam2.this);
			fetchTask.execute2();
		}
		regionName = "";

		ImageView imgKontak = (ImageView) findViewById(R.id.imgkontak);
		imgKontak.setOnClickListener(this::openRecordList);

		regionText.setOnClickListener(this::showRegionList);

		// Typing in the region field filters the region list through the adapter's filter.
		regionText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When user changed the Text
				regionAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		regionList.setOnItemClickListener(
				(parent, view, position, id) -> onRegionSelected(parent, view, position, id));

		sendButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// Only changes colors and returns false, so the click listener still gets the tap.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					sendButton.setBackgroundResource(R.drawable.landing_btn_login_border);
					sendButton.setTextColor(Color.rgb(38, 25, 107));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					sendButton.setBackgroundColor(Color.rgb(38, 25, 107));
					sendButton.setTextColor(Color.rgb(255, 255, 255));
				}
				return false;
			}
		});

		sendButton.setOnClickListener(v -> sendRequest(sendButton, v));

		message.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Clearing the number while a payment or 'Adv' label is shown resets the button, so an
			// empty field is never sent as a payment.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Button btnSubmit = (Button) findViewById(R.id.sendMessageButton);
				if ((message.length() < 1) && ((btnSubmit.getText().equals(codeArray[57])) || (btnSubmit.getText().equals("Adv1")) || (btnSubmit.getText().equals("Adv2")) || (btnSubmit.getText().equals("Adv3")))) {
					btnSubmit.setText(codeArray[58]);
				}
			}
		});
	}

	/**
	 * Builds one request string and sends it; the button label chooses between the first request
	 * (inquiryCode), the payment request (codeArray[57]) and two 'Adv' follow-ups, and after a
	 * send the label advances codeArray[57] → 'Adv1' → 'Adv2' → codeArray[58].
	 */
	private void sendRequest(Button button, View v) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		try {
			// The empty name set in onCreate stops here until a region is picked, which also makes
			// the substring below valid.
			if (regionName.length() < 4) { // nama dapil tidak valid..jgn diproses
				showToast("SILAHKAN PILIH WILAYAH PDAM TERLEBIH DULU!");
				return;
			}

			String dest = regionName;
			// The last character of the name selects the generic formats further down for names
			// ending in '.' or '*'.
			String dest2 = dest.substring(dest.length() - 1);
			String voucher = "|V446|";
			String inquiryCode = "";
			String payCode = "";
			String footer = "";

			// customer numbers are padded to the length each biller expects
			switch (regionName) {
				case "PDAM BALIKPAPAN":
					inquiryCode = codeArray[0];
					payCode = codeArray[1];
					voucher = codeArray[2];
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM CIANJUR":
					inquiryCode = codeArray[0];
					payCode = codeArray[1];
					voucher = "|V107|[]" + regionName;
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM KAB. PATI":
					inquiryCode = codeArray[0];
					payCode = codeArray[1];
					voucher = "|V107|[]" + regionName;
					message.setText(("0000000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM MAKASSAR":
					inquiryCode = codeArray[3];
					payCode = codeArray[4];
					voucher = codeArray[5];
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM PONTIANAK":
					inquiryCode = codeArray[6];
					payCode = codeArray[7];
					voucher = codeArray[8];
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM BOYOLALI":
					inquiryCode = codeArray[9];
					payCode = codeArray[10];
					voucher = codeArray[11];
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM JKT-PALYJA":
				case "PDAM JKT-AETRA":
				case "PDAM SEMARANG":
					inquiryCode = codeArray[12];
					payCode = codeArray[13];
					voucher = codeArray[14];
					break;
				case "PDAM KOTA CIREBON":
					inquiryCode = codeArray[12];
					payCode = codeArray[13];
					voucher = "|V104|";
					break;
				case "PDAM SRAGEN":
					inquiryCode = codeArray[15];
					payCode = codeArray[16];
					voucher = codeArray[17];
					break;
				case "PDAM DENPASAR":
					inquiryCode = codeArray[18];
					payCode = codeArray[19];
					voucher = codeArray[20];
					break;
				case "PDAM BADUNG":
					inquiryCode = codeArray[21];
					payCode = codeArray[22];
					voucher = codeArray[23];
					break;
				case "PDAM KLUNGKUNG":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					voucher = codeArray[26];
					break;
				case "PDAM TABANAN":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					footer = "#TABANAN#";
					break;
				case "PDAM KARANGASEM":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					footer = "#KARANGASEM#";
					break;
				case "PDAM JEMBRANA":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					footer = "#JEMBRANA#";
					break;
				case "PDAM GIANYAR":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					footer = "#GIANYAR#";
					break;
				case "PDAM KAB.KUPANG":
					voucher = "|V867|";
					payCode = "54311";
					inquiryCode = "54301";
					break;
				case "PDAM TAKALAR":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					voucher = "|V870|";
					footer = "#TAKALAR#";
					break;
				case "PDAM BULELENG":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					voucher = codeArray[26];
					footer = "#BULELENG#";
					break;
				case "PDAM KAB. CIREBON":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					voucher = "|V870|";
					footer = "#CIREBON#";
					break;
				case "PDAM SUKOHARJO":
					inquiryCode = codeArray[24];
					payCode = codeArray[25];
					voucher = "|V870|";
					footer = "#SUKOHARJO#";
					break;
				case "PDAM LOMBOK TENGAH":
					inquiryCode = codeArray[27];
					payCode = codeArray[28];
					voucher = codeArray[29];
					break;
				case "PDAM BANYUMAS":
					inquiryCode = codeArray[65];
					payCode = codeArray[66];
					voucher = codeArray[67];
					message.setText(("000000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM INDRAMAYU":
					inquiryCode = codeArray[30];
					payCode = codeArray[31];
					voucher = codeArray[32];
					message.setText(("0000000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM KAB BOGOR":
					inquiryCode = codeArray[33];
					payCode = codeArray[34];
					voucher = codeArray[35];
					message.setText(("0000000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM MANADO":
					inquiryCode = codeArray[36];
					payCode = codeArray[37];
					voucher = codeArray[38];
					message.setText(("00000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM CILACAP":
					inquiryCode = codeArray[39];
					payCode = codeArray[40];
					voucher = "|V445|0|";
					message.setText(("0000000000".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM MATARAM":
					inquiryCode = codeArray[42];
					payCode = codeArray[43];
					voucher = codeArray[44];
					// This region pads with spaces instead of zeros.
					message.setText(("            ".substring(message.getText().length()) + message.getText()));
					break;
				case "PDAM BERAU":
					inquiryCode = codeArray[45];
					payCode = codeArray[46];
					voucher = "|V1028|";
					// Padding alone drops the '14' for short numbers, so the second step forces
					// it. Example: '123' pads to '000000000123', which is 12 long and becomes
					// '140000000123'.
					message.setText(("140000000000".substring(message.getText().length()) + message.getText()));
					if (message.getText().length() == 12) {
						String nomorPelnggan = message.getText().toString();
						message.setText("14" + nomorPelnggan.substring(2, 12));
					}
					break;
				case "PDAM PASER":
					inquiryCode = codeArray[48];
					payCode = codeArray[49];
					voucher = "|V123|";
					message.setText(("150000000000".substring(message.getText().length()) + message.getText()));
					if (message.getText().length() == 12) {
						String nomorPelnggan = message.getText().toString();
						message.setText("15" + nomorPelnggan.substring(2, 12));
					}
					break;
				case "PDAM KUBURAYA":
					inquiryCode = codeArray[51];
					payCode = codeArray[52];
					voucher = "|V108|";
					message.setText(("000000000000".substring(message.getText().length()) + message.getText()));
					if (message.getText().length() == 12) {
						String nomorPelnggan = message.getText().toString();
						// After padding, the first four characters are replaced by zeros:
						// '123456789012' becomes '000056789012'.
						message.setText("0000" + nomorPelnggan.substring(4, 12));
					}
					break;
				case "PDAM SIDOARJO":
					voucher = "|V859|";
					inquiryCode = "51001";
					payCode = "52001";
					message.setText(("0000000000".substring(message.getText().length()) + message.getText()));
					break;
				// Pads the number to seven characters and appends the current year and month as
				// yyyyMM unless it already ends with them; numbers under six characters throw in
				// the substring. The case falls through to default, and the '*' rule below builds
				// its request.
				case "PDAM KOTA SURABAYA*": {
					String format = "yyyyMM";
					DateFormat df = new SimpleDateFormat(format);
					Date date = new Date();
					String now = df.format(date);

					String noBayar = message.getText().toString().substring(message.getText().length() - 6);

					if (!noBayar.equalsIgnoreCase(now)) {
						message.setText("0000000".substring(message.getText().length()) + message.getText() + now);
					}
				}
				// falls through
				default:
					// Regions not listed get empty codes; only the rules below for names ending in
					// '.' or '*', PGN, BTN and one renamed region give them a code.
					footer = "";
					inquiryCode = "";
					payCode = "";
					voucher = "";
					break;
			}

			// The overrides below run in order and the last match wins, so the BTN rule beats all
			// others.
			String request = ":  " + inquiryCode + "-00000" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher;
			if (regionName.equalsIgnoreCase("PDAM KLUNGKUNG") || regionName.equalsIgnoreCase("PDAM GIANYAR")
					|| regionName.equalsIgnoreCase("PDAM KARANGASEM")
					|| regionName.equalsIgnoreCase("PDAM JEMBRANA")
					|| regionName.equalsIgnoreCase("PDAM TABANAN")
					|| regionName.equalsIgnoreCase("PDAM SRAGEN")
					|| regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH")
					|| regionName.equalsIgnoreCase("PDAM TAKALAR")
					|| regionName.equalsIgnoreCase("PDAM KAB. CIREBON")
					|| regionName.equalsIgnoreCase("PDAM KAB.KUPANG")
					|| regionName.equalsIgnoreCase("PDAM SUKOHARJO")) {
				// These regions use four zeros after the code and append the footer chosen in the
				// switch.
				request = ":  " + inquiryCode + "-0000" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher + footer;
			}

			if (regionName.equalsIgnoreCase("PDAM BERAU") || regionName.equalsIgnoreCase("PDAM PASER") || regionName.equalsIgnoreCase("PDAM KUBURAYA")) {
				request = ":  " + inquiryCode + "-000000" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher;
			}

			if (regionName.equalsIgnoreCase("PDAM CILACAP")) {
				request = ":  " + inquiryCode + "-0000" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher;
			}

			// Names ending in '.' and PGN take codeArray[54] and a fixed trailing field.
			if (dest2.equals(".") || (regionName.equalsIgnoreCase("PGN"))) {
				request = ":  " + codeArray[54] + "-0000" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher + "|V10|";
			}

			if (regionName.equalsIgnoreCase("PDAM KAB. GORONTALO.")) {
				request = ":  " + codeArray[54] + "-0000" + message.getText().toString() + "|" + regionName.replace("KAB. GORONTALO", "LIMBOTO") + codeArray[56] + PP + voucher + "|V1046|";
			}

			if (dest2.equals("*")) {
				request = ":  " + codeArray[59] + "-0000" + message.getText().toString() + "|" + regionName.replace("PDAM Kab. Bandung*", "PDAM Kab.Bandung*") + codeArray[56] + PP + voucher + "|V10|";
			}

			if (regionName.startsWith("BTN")) {
				request = ":  45001-2100" + message.getText().toString() + "|GRIYABTN|1|1|" + PP + "|V102|" + regionName + "|";
			}

			// Cleared first so a first-stage request never waits for a confirm resend; the three
			// follow-up branches set it again.
			awaitingConfirm = false;
			// The payment request uses payCode and two zeros; the region checks below replace it
			// in order, as for the first request.
			if (button.getText().equals(codeArray[57])) {
				String ok = ":  " + payCode + "-00" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher;
				if (regionName.equalsIgnoreCase("PDAM MANADO")) {
					ok = ":  " + payCode + "-00" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + "$122099";
				}

				//Perbedaan format mesej Tabanan,Karangasem dll dengan ysn lain
				if (regionName.equalsIgnoreCase("PDAM KLUNGKUNG")
						|| regionName.equalsIgnoreCase("PDAM GIANYAR")
						| regionName.equalsIgnoreCase("PDAM JEMBRANA")
						|| regionName.equalsIgnoreCase("PDAM TABANAN")
						|| regionName.equalsIgnoreCase("PDAM SRAGEN")
						|| regionName.equalsIgnoreCase("PDAM LOMBOK TENGAH")
						|| regionName.equalsIgnoreCase("PDAM TAKALAR")
						|| regionName.equalsIgnoreCase("PDAM KAB. CIREBON")
						|| regionName.equalsIgnoreCase("PDAM KAB.KUPANG")
						|| regionName.equalsIgnoreCase("PDAM SUKOHARJO")) {

					ok = ":  " + payCode + "-" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher + footer;

				}
				if (regionName.equalsIgnoreCase("PDAM KARANGASEM")) {

					// This region sends lastCode from the last reply in place of its name and has
					// no voucher field.
					ok = ":  " + payCode + "-" + message.getText().toString() + "|" + lastCode + codeArray[56] + PP + footer;

				}
				if (regionName.equalsIgnoreCase("PDAM INDRAMAYU")) {

					// Drops the first two characters of the padded number, so 13 padded characters
					// are sent as 11.
					ok = ":  " + payCode + "-" + message.getText().toString().substring(2, message.getText().length()) + "|" + regionName + codeArray[56] + PP + voucher;

				}
				if (dest2.equals(".") || (regionName.equalsIgnoreCase("PGN"))) {
					ok = ":  " + codeArray[55] + "-" + message.getText().toString() + "|" + regionName + codeArray[56] + PP;
				}

				if (dest2.equals("*")) {
					ok = ":  " + codeArray[60] + "-" + message.getText().toString() + "|" + regionName.replace("PDAM Kab. Bandung*", "PDAM Kab.Bandung*") + codeArray[56] + PP;
				}
				if (regionName.startsWith("BTN")) {
					ok = ":  45101-" + message.getText().toString() + "|GSP|1|1|" + PP + "|" + regionName + "|";
				}
				request = ok;
				awaitingConfirm = true;
			} else if (button.getText().equals("Adv1")) {
				// Both 'Adv' requests use the fixed 43000 code; 'Adv2' sends only PDAM as the
				// region field.
				String s = ":  43000-00" + message.getText().toString() + "|" + regionName + codeArray[56] + PP + voucher;
				request = s;
				awaitingConfirm = true;
			} else if (button.getText().equals("Adv2")) {
				String s = ":  43000-00" + message.getText().toString() + "|PDAM" + codeArray[56] + PP + voucher;
				request = s;
				awaitingConfirm = true;
			}

			// Without a session nothing is sent, no progress dialog opens and the label does not
			// advance.
			if (session != null) {
				session.send(request);
				// Cleared so the new progress loop runs until a reply sets it again.
				cancelRequested = false;
				if (button.getText().equals(codeArray[57])) {
					button.setText("Adv1");
				} else if (button.getText().equals("Adv1")) {
					button.setText("Adv2");
				} else if (button.getText().equals("Adv2")) {
					button.setText(codeArray[58]);
				}

				// Opens the progress dialog and starts the timeout thread for this request.
				addButtonListener(v);
			}
			messageAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			showToast("NOMOR SAMBUNGAN SALAH!!");
		}
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns a yyyyMM-style string into a month abbreviation followed by the four leading
	 * characters, e.g. month '10' gives OKT plus the year; an unknown month gives '' and strings
	 * under six characters throw.
	 */
	public static String formatPeriod(String pd) {
		String x2 = pd.substring(4, 6);
		String x3 = "";
		switch (x2) {
			case "01": x3 = "JAN" + pd.substring(0, 4); break;
			case "02": x3 = "FEB" + pd.substring(0, 4); break;
			case "03": x3 = "MAR" + pd.substring(0, 4); break;
			case "04": x3 = "APR" + pd.substring(0, 4); break;
			case "05": x3 = "MAY" + pd.substring(0, 4); break;
			case "06": x3 = "JUN" + pd.substring(0, 4); break;
			case "07": x3 = "JUL" + pd.substring(0, 4); break;
			case "08": x3 = "AUG" + pd.substring(0, 4); break;
			case "09": x3 = "SEP" + pd.substring(0, 4); break;
			case "10": x3 = "OKT" + pd.substring(0, 4); break;
			case "11": x3 = "NOV" + pd.substring(0, 4); break;
			case "12": x3 = "DES" + pd.substring(0, 4); break;
			default: break;
		}
		return x3;
	}

	/**
	 * Missing keys fall back to 'kodepp'; PP goes into every request, and the input is prefilled
	 * from the 'kontakn' extra, which onBackPressed removes.
	 */
	public final void loadPreferences() {
		SharedPreferences preferences = getSharedPreferences("kodepp", MODE_PRIVATE);
		PP = preferences.getString("pp", "kodepp");
		String saldos = preferences.getString("sld", "kodepp");
		nomAdmin = preferences.getString("admin", "kodepp");
		printerType = preferences.getInt("printer", 0);

		Intent returnIntent = getIntent();
		message.setText(returnIntent.getStringExtra("kontakn"));
		saldo.setText(saldos);
		saldo.setFocusable(false);
		saldo.setFocusableInTouchMode(false);
	}

	@Override
	public void onBackPressed() {
		// Ends the session: sends '1' before disconnecting, removes queued callbacks and closes
		// the shared database.
		super.onBackPressed();
		isFinishing();
		if (fetchTask != null) {
			fetchTask.cancel();
		}
		sessionClosed = false;
		progressHandler.sendEmptyMessage(0);
		mainHandler.sendEmptyMessage(0);
		getIntent().removeExtra("kontakn");
		if (session != null) {
			session.send("1");
			session.disconnect();
		}
		cancelPendingCallbacks();
		recordDb.close();
	}

	@Override
	public void onDestroy() {
		// Same teardown as onBackPressed, but the session is disconnected without sending '1'
		// first.
		super.onDestroy();
		isFinishing();
		if (fetchTask != null) {
			fetchTask.cancel();
		}
		sessionClosed = false;
		progressHandler.sendEmptyMessage(0);
		mainHandler.sendEmptyMessage(0);
		if (session != null) {
			session.disconnect();
		}
		cancelPendingCallbacks();
		recordDb.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sendMessageButton:
				// Clears the input field if it holds text.
				sendTextMessage(v);
				break;
			default:
				break;
		}
	}

	public void addButtonListener(View v) {
		// A fresh dialog on the view's context for each request; runProgressLoop reads this field,
		// so it is set before the thread starts.
		progressDialog = new ProgressDialog(v.getContext());
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Kirim req ...");
		progressDialog.setTitle("Loading");
		progressDialog.setIcon(R.drawable.ard_homexx);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);

		new Thread(this::runProgressLoop).start();
	}

	/**
	 * Sleeps 500 ms per round and asks progressHandler, on the main thread, to add jedaWaktu each
	 * time; the loop ends when progress reaches max or a reply sets cancelRequested.
	 */
	private void runProgressLoop() {
		try {
			while (progressDialog.getProgress() < progressDialog.getMax()) {
				Thread.sleep(500);
				progressHandler.sendMessage(progressHandler.obtainMessage());
				// A reply stops the loop early and resets progress to 0, so the timeout block
				// below is normally skipped.
				if (cancelRequested) {
					Thread.interrupted();
					Thread.currentThread().isInterrupted();
					progressDialog.setProgress(0);
					break;
				}
			}
			Thread.interrupted();
			Thread.currentThread().isInterrupted();
			progressHandler.sendEmptyMessage(0);
			mainHandler.sendEmptyMessage(0);
			// Reaching 99 means no reply came: the dialog closes, responseReceived is set and the
			// session is disconnected. Unless the screen has been left, a new task connects again,
			// and one more tick after it lets progressHandler see responseReceived and resend a
			// confirm step through the new session.
			if (progressDialog.getProgress() >= 99) {
				progressDialog.dismiss();
				progressDialog.setProgress(0);
				responseReceived = true;
				session.disconnect();
				if (!fetchTask.isCancelled()) {
					fetchTask = new RequestTask(Pdam2.this);
					fetchTask.execute2();
				}
				progressHandler.sendEmptyMessageDelayed(0, 500);
			}
		} catch (InterruptedException e5) {
		}
	}

	/**
	 * Empties the input field; an already empty field is left alone.
	 */
	public void sendTextMessage(View v) {
		if (!message.getEditableText().toString().equalsIgnoreCase("")) {
			message.setText("");
		}
	}

	/**
	 * Errors from the toast are only logged.
	 */
	public final void showToast(final String str) {
		try {
			Toast.makeText(Pdam2.this, str, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With session as the token, only callbacks and messages whose object is session are removed;
	 * when session is null the Handler API removes all of them.
	 */
	public void cancelPendingCallbacks() {
		mainHandler.removeCallbacksAndMessages(session);
	}

	/**
	 * Items may be 'label|name': 'A|b' shows A and sets regionName to B. Items without '|', or
	 * starting with it, use the whole item for both.
	 */
	private void onRegionSelected(AdapterView<?> parent, final View view,
			final int position, long id) {
		if (regionAdapter.getItem(position).indexOf("|") > 0) {
			String[] values = regionAdapter.getItem(position).split("[|]");
			Pdam2.this.regionText.setText(values[0]);
			regionList.setVisibility(View.GONE);
			regionListLayout.setVisibility(View.GONE);
			regionName = values[1].toUpperCase();
		} else {
			Pdam2.this.regionText.setText(regionAdapter.getItem(position));
			regionList.setVisibility(View.GONE);
			regionListLayout.setVisibility(View.GONE);
			regionName = regionAdapter.getItem(position).toUpperCase();
		}

		messageList.setVisibility(View.VISIBLE);
	}

	/**
	 * The region list and message list take turns on screen; onRegionSelected switches back.
	 */
	private void showRegionList(View v) {
		regionList.setVisibility(View.VISIBLE);
		regionListLayout.setVisibility(View.VISIBLE);
		messageList.setVisibility(View.GONE);
	}

	/**
	 * Leaves for RecordListActivity: shuts the session as onBackPressed does, stores 6 under 'pos'
	 * and finishes this screen.
	 */
	private void openRecordList(View v) {
		Intent i = new Intent(getApplicationContext(), RecordListActivity.class);
		startActivity(i);
		if (fetchTask != null) {
			fetchTask.cancel();
		}

		sessionClosed = false;
		progressHandler.sendEmptyMessage(0);
		mainHandler.sendEmptyMessage(0);

		if (session != null) {
			session.send("1");
			session.disconnect();
		}

		cancelPendingCallbacks();
		SharedPreferences preferences = getSharedPreferences("kodepp", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pos");
		editor.putInt("pos", 6);
		editor.apply();
		finish();
	}

	public final void printReceipt(String struk) {
		try {
			// The logo bitmap is encoded and written first; a missing image is only logged and the
			// text still prints.
			Bitmap bmp23 = BitmapFactory.decodeResource(getResources(), R.drawable.ap2);
			if (bmp23 != null) {
				byte[] command3 = BitmapEncoder.encode(bmp23);
				printBytes(command3);
			} else {
				Log.e("Print Photo error", "the file isn't exists");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}

		String wp = "STRUK PEMBAYARAN TAGIHAN \n\n";
		String b = regionName;
		b = b.replace("LIMBOTO", "GORONTALO");
		b = b + " menyatakan struk ini \n sebagai bukti pembayaran yang sah.\n";
		final SharedPreferences preferences = this.getSharedPreferences("kodepp", MODE_PRIVATE);
		String slayanan = preferences.getString("ppname", "kodepp");
		// The footer stamp combines the current time with the 'ppname' preference.
		String stamp = DateFormatter.format(System.currentTimeMillis(), "dd-MM-yy / HH:mm") + " loket:" + slayanan + "\n\n";
		byte[] header = ReceiptFormatter.format("S", (byte) 0, (byte) 49, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] phase1 = ReceiptFormatter.format(wp, (byte) 0, (byte) 49, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] phase2 = ReceiptFormatter.format(struk, (byte) 0, (byte) 48, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] phase3 = ReceiptFormatter.format(b, (byte) 0, (byte) 49, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);
		byte[] phase4 = ReceiptFormatter.format(stamp, (byte) 0, (byte) 48, (byte) 0x1a, (byte) 0, PrinterConfig.printerName);

		// Segments are copied back to back, each offset being the sum of the earlier lengths.
		// Example: lengths 3, 10, 50, 20 and 15 start at 0, 3, 13, 63 and 83 in a 98-byte buffer.
		byte[] total_command = new byte[header.length + phase1.length + phase2.length + phase3.length + phase4.length];

		System.arraycopy(header, 0, total_command, 0, header.length);
		System.arraycopy(phase1, 0, total_command, header.length, phase1.length);
		System.arraycopy(phase2, 0, total_command, phase1.length + header.length, phase2.length);
		System.arraycopy(phase3, 0, total_command, phase1.length + header.length + phase2.length, phase3.length);
		System.arraycopy(phase4, 0, total_command, phase1.length + header.length + phase2.length + phase3.length, phase4.length);

		// The whole text goes out as one packet built by PacketBuilder, and the printer is closed
		// after it.
		byte[] results = PacketBuilder.build((byte) 0X44, total_command, 0, total_command.length);
		printBytes(results);

		closePrinter();
	}

	public final void closePrinter() {
		try {
			PrinterConfig.printer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only PrinterException is caught here; any other exception from write reaches the caller.
	 */
	public final void printBytes(byte[] command) {
		try {
			PrinterConfig.printer.write(command);
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks whether to save the receipt text; runOnUiThread shows it at once on the UI thread and
	 * posts it from any other thread.
	 */
	public final void showSaveStrukDialog(final String s1) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Pdam2.this);
		dialogBuilder.setTitle("Konfirmasi Struk...");
		dialogBuilder.setMessage("Simpan Struk to file..?");
		dialogBuilder.setIcon(R.drawable.konfirm);
		dialogBuilder.setPositiveButton("Simpan", (dialog, whichButton) ->
				onSaveConfirmed(s1, dialog, whichButton) // The dialog will close itself after this handler...
		);

		dialogBuilder.setNegativeButton("Batal", (dialog, whichButton) -> dialog.cancel());

		runOnUiThread(dialogBuilder::show);
	}

	private void onSaveConfirmed(final String s1, DialogInterface dialog, int whichButton) {
		// The saved receipt gets the same heading line that printReceipt prints first.
		messageAdapter.saveReceiptImage(getApplicationContext(), R.drawable.tmpstr, "STRUK PEMBAYARAN TAGIHAN \n\n" + s1);
	}

}

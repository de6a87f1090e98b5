/*
 * Payment host stand-in: Telkom/TV, PDAM and PGN (the Pdam2 screen and the PDAM fragments), pulsa and
 * e-wallet top-ups, multifinance and BPJS.
 * Inquiries read the bill from the seed (seed.txt, BillsHandler section); payments check the
 * outlet's balance, take the amount plus fee, mark the bill paid and keep the reply for advice.
 * Each reply is laid out in the columns and fields the screen that asks reads.
 */
package com.zennodor.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillsHandler implements Handler {

	/** Telkom admin fee a month (the Telkom screen adds it to the bill). */
	static final long TELKOM_ADMIN = 2500, PDAM_ADMIN = 2500, BPJS_ADMIN = 2500, TOPUP_FEE = 1500, KVISION_ADMIN = 2500;
	/** PDAM regions whose total the screen reads without the admin fee (Pdam2 handleResponse). */
	static final Set<String> PDAM_TOTAL_WITHOUT_ADMIN = new HashSet<>(Arrays.asList("PDAM TAKALAR", "PDAM KAB.GARUT*",
			"PDAM KOTA CIREBON", "PDAM KOTA BANDUNG.", "PDAM KOTA PALEMBANG.", "PDAM KOTA JAMBI.", "PDAM KOTA LAMPUNG.",
			"PDAM KOTA MEDAN.", "PDAM KAB.BOJONEGORO.", "PDAM SEMARANG", "PDAM KAB. CIREBON", "PDAM KAB.KUPANG",
			"PDAM SUKOHARJO", "PDAM JKT-AETRA", "PDAM JKT-PALYJA"));

	@Override
	public String handle(String request, ServerState state) {
		if (!request.startsWith(":  ") || request.indexOf('-') < 0) return null;
		String head = request.substring(3, request.indexOf('-'));
		String rest = request.substring(request.indexOf('-') + 1);
		String[] f = rest.split("[|]", -1);
		ServerState.Agent agent = state.agentIn(request.replace('<', '|'));
		String[] te = Protocol.array("te"), ftp = Protocol.array("ftp"), po = Protocol.array("po");
		if (head.equals(te[0]) || head.equals(te[5]) || head.equals(te[12])) return telkomInquiry(head, f[0], agent, state);
		if (head.equals(te[1]) || head.equals(te[6]) || head.equals(te[13])) return telkomPay(head, f[0], agent, state);
		if (head.equals(te[9])) return tvInquiry(head, f[2], f[1], agent, state);
		if (head.equals(te[10])) return tvPay(head, f[2], f[1], agent, state);
		if (head.equals(te[17])) return kvisionInquiry(head, f[1], agent, state);
		if (head.equals(te[18])) return kvisionTopUp(head, f[0], rest.substring(rest.indexOf('<') + 1, rest.indexOf('>')), agent, state);
		if ((head + "-").equals(po[45]) || (head + "-").equals(po[46])) return bpjs(head + "-", rest, agent, state);
		if (head.equals(ftp[3]) || head.equals(ftp[7])) return financeInquiry(head, f, state);
		if (head.equals(ftp[4]) || head.equals(ftp[8])) return financePay(head, f, agent, state);
		if ((head + "-").equals(po[15])) return topUp(f, rest, agent, state);
		if (head.equals("70002")) return priceList(f[0], f[1], state);
		if (pdamHeads(true).contains(head)) return pdamInquiry(head, f, agent, state);
		if (pdamHeads(false).contains(head)) return pdamPay(head, f, agent, state);
		return null;
	}

	// --- Telkom, HALO, pulsa postpaid (Telkom.java: 81002/81102/81202 inquiry, 81003/81103/81203 payment)

	/** bill|TELKOM or HALO or PULSA POSTPAID|number|name|yyyyMM:amount|... */
	static String telkomProduct(String head) {
		String[] te = Protocol.array("te");
		return head.equals(te[5]) || head.equals(te[6]) ? "HALO" : head.equals(te[12]) || head.equals(te[13]) ? "PULSA POSTPAID" : "TELKOM";
	}

	String telkomInquiry(String head, String slot, ServerState.Agent agent, ServerState state) {
		String product = telkomProduct(head);
		ServerState.Bill b = find(state, product, slot.trim());
		if (b == null || b.paid) return notFound(slot);
		int months = b.fields.length - 1;
		List<String> periods = new ArrayList<>();
		long bill = 0;
		for (int i = 1; i <= months; i++) {
			periods.add(b.field(i).split(":")[0]);
			bill += Long.parseLong(b.field(i).split(":")[1]);
		}
		if (product.equals("PULSA POSTPAID")) { // number 0-13, months at 15, name 16-46; balance after the periods
			return code(head) + l(b.customer, 15) + months + l(b.field(0), 30) + l("", 30) + r(bill, 12) + "%"
					+ String.join("#", periods) + ";" + agent.balance;
		}
		String halo = product.equals("HALO") ? l(b.customer, 13) : ""; // the HALO screen skips 13 characters
		return code(head) + l(b.customer, 13) + months + l("", 6) + l(b.field(0), 25) + l("", 40) + r(bill, 12) + "%"
				+ halo + String.join("#", periods);
	}

	String telkomPay(String head, String slot, ServerState.Agent agent, ServerState state) {
		String product = telkomProduct(head);
		ServerState.Bill b = find(state, product, slot.trim());
		if (b == null || b.paid) return notFound(slot);
		int months = b.fields.length - 1;
		StringBuilder periods = new StringBuilder();
		long total = product.equals("HALO") ? 0 : TELKOM_ADMIN * months;
		for (int i = 1; i <= months; i++) {
			String[] p = b.field(i).split(":");
			periods.append(p[0]).append(r(Long.parseLong(p[1]), 12)).append('#');
			total += Long.parseLong(p[1]);
		}
		if (!state.debit(agent, total)) return noBalance();
		b.paid = true;
		String halo = product.equals("HALO") ? l(b.customer, 13) : "";
		return state.remember(agent, code(head) + l(b.customer, 20) + l(b.field(0), 25) + l("", 30) + "%" + halo + periods
				+ ";" + agent.balance + ";REF " + state.nextReference());
	}

	// --- TV subscriptions (MNC VISION, FIRSTMEDIA, NEXTMEDIA, MYREPUBLIC: 93111 / 93211)

	/** bill|TVLANGGANAN or FIRSTMEDIA or ...|number|name|amount|due date */
	String tvInquiry(String head, String product, String number, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = find(state, product, number);
		if (b == null || b.paid) return notFound(number);
		return code(head) + tvFields(b, "") + ";" + agent.balance;
	}

	String tvPay(String head, String product, String number, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = find(state, product, number);
		if (b == null || b.paid) return notFound(number);
		if (!state.debit(agent, b.amount(1))) return noBalance();
		b.paid = true;
		return state.remember(agent, code(head) + tvFields(b, state.nextReference()) + ";" + agent.balance);
	}

	/** number|product|-|name|-|-|amount|due date|-|reference (the screen reads 0, 3, 6, 7 and 9) */
	static String tvFields(ServerState.Bill b, String reference) {
		return String.join("|", b.customer, b.product, "-", l(b.field(0), 40), "-", "-", b.field(1), b.field(2), "-",
				l(reference, 20));
	}

	// --- KVISION top-up (92111 / 92211)

	/** bill|KVISION|number|name */
	String kvisionInquiry(String head, String number, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = find(state, "KVISION", number);
		if (b == null) return notFound(number);
		return code(head) + b.customer + "|" + l(b.field(0), 30) + "|" + agent.balance;
	}

	String kvisionTopUp(String head, String number, String nominal, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = find(state, "KVISION", number);
		if (b == null) return notFound(number);
		if (!state.debit(agent, Long.parseLong(nominal) + KVISION_ADMIN)) return noBalance();
		return state.remember(agent, code(head) + String.join("|", b.customer, b.field(0), nominal,
				String.valueOf(KVISION_ADMIN), "-", state.nextReference(), "") + ";" + agent.balance + ";NU");
	}

	// --- BPJS (Bpjs.java: po[45] inquiry -> po[49], po[46] payment -> po[50])

	/** bill|BPJS|VA number|name|branch code|branch name|premium a person a month|persons|previous balance */
	String bpjs(String head, String rest, ServerState.Agent agent, ServerState state) {
		String[] po = Protocol.array("po");
		String[] f = rest.split("#");
		boolean denda = rest.contains("@DENDA@");
		ServerState.Bill b = find(state, "BPJS", f[0]);
		if (b == null || b.paid) return notFound(f[0]);
		int months = Integer.parseInt(f[1].trim());
		long amount = b.amount(3) * b.amount(4) * months, total = amount + BPJS_ADMIN;
		String amounts = "|00|" + amount + "|" + total + "|" + BPJS_ADMIN + "|";
		if (head.equals(po[45])) {
			if (denda) {
				return po[49] + ";" + b.customer + amounts + "NAMA PESERTA : " + b.field(0) + "|JUMLAH BULAN : " + months
						+ "|TOTAL BAYAR : " + total + "%;" + agent.balance;
			}
			return po[49] + ";" + b.customer + amounts + l(b.field(1), 4) + l(b.field(2), 30) + l("", 20) + l(b.field(0), 30)
					+ r(months, 2) + r(b.amount(5), 12) + r(b.amount(4), 2) + "|;" + agent.balance;
		}
		if (!state.debit(agent, total)) return noBalance();
		b.paid = true;
		String ref = state.nextReference();
		if (denda) {
			return state.remember(agent, po[50] + ";" + b.customer + amounts + l("NO REFF : " + ref, 40) + "|NAMA PESERTA : "
					+ l(b.field(0), 30) + "|TOTAL BAYAR : " + total + "%;" + agent.balance + ";@NU");
		}
		return state.remember(agent, po[50] + ";" + b.customer + amounts + l(ref, 32)
				+ l(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()), 19) + l(b.field(2), 20) + l(b.field(0), 30)
				+ r(b.amount(5), 12) + r(months, 2) + r(b.amount(4), 2) + "|TERIMA KASIH|@NU");
	}

	// --- Multifinance (Finance.java: ftp[3]/ftp[7] inquiry -> 71012/41012, ftp[4]/ftp[8] payment -> 72012/42012)

	/** bill|BAF or FIF2 or WOM or ADIRA|contract|name|instalment|fee|penalty|instalment number|plate|due date */
	String financeInquiry(String head, String[] f, ServerState state) {
		String contract = f[0].substring(4); // after "2100"
		ServerState.Bill b = find(state, f[1], contract);
		if (b == null || b.paid) return notFound(contract);
		boolean fif = head.equals(Protocol.array("ftp")[3]);
		long bill = b.amount(1) + b.amount(3), fee = b.amount(2);
		String[] a = new String[19];
		Arrays.fill(a, "-");
		a[0] = b.customer; a[1] = b.product; a[4] = String.valueOf(bill + fee); a[6] = l(b.field(0), 40);
		a[8] = b.field(1); a[12] = fif ? "0" : String.valueOf(fee); a[13] = b.field(3); a[15] = b.field(4);
		a[16] = b.field(5); a[17] = b.field(6); a[18] = String.valueOf(bill);
		return code(head) + b.customer + "|" + b.product + "|" + fee + "%" + String.join("|", a);
	}

	String financePay(String head, String[] f, ServerState.Agent agent, ServerState state) {
		String contract = f[0].substring(2); // after "00"
		ServerState.Bill b = find(state, f[1], contract);
		if (b == null || b.paid) return notFound(contract);
		long total = b.amount(1) + b.amount(3) + b.amount(2);
		if (!state.debit(agent, total)) return noBalance();
		b.paid = true;
		// contract 0-13, reference 47-67, name 67-97
		return state.remember(agent, code(head) + b.customer + "|" + b.product + "|" + total + "%" + l(b.customer, 13)
				+ l(b.product, 34) + l(state.nextReference(), 20) + l(b.field(0), 30) + ";" + agent.balance + ";NU");
	}

	// --- Pulsa, data and e-wallet top-ups (Pulsa.java, PulsaPostpaidFragment.java)

	/** bill|PULSA|provider/code|name|price|PULSA or DATA: the price list, one product a line */
	String priceList(String provider, String category, ServerState state) {
		StringBuilder items = new StringBuilder();
		for (ServerState.Bill b : state.bills.values()) {
			if (b.product.equals("PULSA") && b.customer.startsWith(provider + "/") && (category.isEmpty() || b.field(2).equals(category))) {
				items.append(b.field(0)).append(';').append(b.customer.substring(provider.length() + 1)).append(';').append(b.field(1)).append('|');
			}
		}
		if (items.length() == 0) return "000002;TIDAK ADA DAFTAR HARGA UNTUK " + provider + "%";
		return "710022;|" + items;
	}

	/** phone|phone|code|code;1|ref|terminal|V108|1|pp@TOPUP[@WALLET[@1]] */
	String topUp(String[] f, String rest, ServerState.Agent agent, ServerState state) {
		String phone = f[0], product = f[2];
		String[] suffix = rest.split("@");
		String wallet = suffix.length > 2 ? suffix[2] : "";
		ServerState.Bill item = null;
		for (ServerState.Bill b : state.bills.values()) {
			if (wallet.isEmpty() && b.product.equals("PULSA") && b.customer.endsWith("/" + product)) { item = b; break; }
		}
		if (item == null && !product.matches("\\d{4,}")) return "000002;PRODUK " + product + " TIDAK TERSEDIA%";
		long price = item != null ? item.amount(1) : Long.parseLong(product) + TOPUP_FEE;
		String name = item != null ? item.field(0) : (wallet.isEmpty() ? "PULSA " : wallet + " ") + product;
		if (!state.debit(agent, price)) return noBalance();
		String ref = state.nextReference();
		if (wallet.equalsIgnoreCase("GooglePlay")) { // voucher: product|price|-|-|reference|voucher code|serial
			return state.remember(agent, "710202;" + String.join("|", name, String.valueOf(price), "-", "-", ref,
					"GP" + ref + phone.substring(Math.max(0, phone.length() - 4)), "SN" + ref));
		}
		return state.remember(agent, Protocol.array("po")[17] + ";TRX" + ref + " " + name + "#" + phone + "#" + price
				+ "#NOMOR " + phone + " SN:" + ref + phone + " SUKSES");
	}

	// --- PDAM, PGN, BTN (Pdam2.java: head+1 is the reply code; inquiry and pay heads from pm)

	/** The pm inquiry heads (x of each region), or the pay heads (y), with the screen's literal ones. */
	static Set<String> pdamHeads(boolean inquiry) {
		String[] pm = Protocol.array("pm");
		Set<String> heads = new HashSet<>(inquiry ? Arrays.asList("54301", "51001", "45001") : Arrays.asList("54311", "52001", "45101"));
		for (int i : new int[] {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 51, 54, 59, 65}) {
			heads.add(pm[inquiry ? i : i + 1]);
		}
		return heads;
	}

	/** The bill of the region named in the request, or of any PDAM region with that number (KARANGASEM pays with a code). */
	static ServerState.Bill pdamBill(String[] f, ServerState state) {
		String slot = f[0].replaceFirst("^2100", "");
		ServerState.Bill b = find(state, f[1].equals("GSP") ? "GRIYABTN" : f[1], slot);
		for (ServerState.Bill any : state.bills.values()) {
			if (b == null && (any.product.startsWith("PDAM") || any.product.equals("PGN")) && slot.endsWith(any.customer)) b = any;
		}
		return b;
	}

	/** bill|region|number|name|address|yyyyMM:start meter:end meter:amount|... */
	String pdamInquiry(String head, String[] f, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = pdamBill(f, state);
		if (b == null || b.paid) return notFound(f[0]);
		String code = code(head);
		boolean withoutAdmin = PDAM_TOTAL_WITHOUT_ADMIN.contains(b.product)
				&& Arrays.asList("54202", "49111", "55502", "65502", "54302").contains(code.substring(0, 5));
		StringBuilder entries = new StringBuilder();
		for (int i = 2; i < b.fields.length; i++) {
			String[] m = b.field(i).split(":"); // period, meters and amount where each region's screen reads them
			entries.append(String.join("|", m[0], m[0], m[1], m[2], m[0], m[1] + "-" + m[2], m[3], m[0], m[1] + "-" + m[2],
					m[3], m[1], m[2], String.valueOf(Long.parseLong(m[2]) - Long.parseLong(m[1])), m[3],
					String.valueOf(PDAM_ADMIN), m[0])).append('#');
		}
		return code + pdamText(b, withoutAdmin) + "%" + entries + ";" + agent.balance + ";NU";
	}

	String pdamPay(String head, String[] f, ServerState.Agent agent, ServerState state) {
		ServerState.Bill b = pdamBill(f, state);
		if (b == null || b.paid) return notFound(f[0]);
		long total = pdamAmount(b) + PDAM_ADMIN * (b.fields.length - 2);
		if (!state.debit(agent, total)) return noBalance();
		b.paid = true;
		return state.remember(agent, code(head) + pdamText(b, false) + l(" REF " + state.nextReference(), 20) + ";"
				+ agent.balance + ";NU");
	}

	static long pdamAmount(ServerState.Bill b) {
		long sum = 0;
		for (int i = 2; i < b.fields.length; i++) sum += Long.parseLong(b.field(i).split(":")[3]);
		return sum;
	}

	/** number 0-11, months 13-15, name 47-71, address 72-107, admin 112-121, total 121-133 */
	static String pdamText(ServerState.Bill b, boolean totalWithoutAdmin) {
		int months = b.fields.length - 2;
		long admin = PDAM_ADMIN * months;
		return l(b.customer, 13) + r(months, 2) + l("", 32) + l(b.field(0), 24) + " " + l(b.field(1), 35) + l("", 5)
				+ r(admin, 9) + r(pdamAmount(b) + (totalWithoutAdmin ? 0 : admin), 12);
	}

	// --- common

	/** The bill of {@code product} whose customer number ends the number slot of the request (screens pad it). */
	static ServerState.Bill find(ServerState state, String product, String slot) {
		synchronized (state) {
			for (ServerState.Bill b : state.bills.values()) {
				if (b.product.equals(product) && slot.trim().endsWith(b.customer)) return b;
			}
		}
		return null;
	}

	/** The reply code of a request head: head + 1, then "2;". */
	static String code(String head) {
		return String.format("%05d", Integer.parseInt(head) + 1) + "2;";
	}

	static String notFound(String number) {
		return "000002;NOMOR " + number.trim() + " TIDAK TERDAFTAR ATAU TAGIHAN SUDAH LUNAS%";
	}

	static String noBalance() {
		return "000002;TRANSAKSI GAGAL, SALDO ANDA TIDAK MENCUKUPI%";
	}

	/** {@code s} left-aligned in {@code n} characters. */
	static String l(String s, int n) {
		return String.format("%-" + n + "." + n + "s", s);
	}

	/** {@code v} right-aligned with zeros in {@code n} digits. */
	static String r(long v, int n) {
		return String.format("%0" + n + "d", v);
	}
}

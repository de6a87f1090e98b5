/* Payment host stand-in: PBB property tax, E-Samsat, Valrenix installation checks and Pertagas gas (PGN and PDAM: BillsHandler). */
package com.zennodor.stub;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bills in seed.txt (section RegionalHandler):
 * PBB|nop|region|name|location|kelurahan|kecamatan|year|tax|fine|admin;
 * ESAMSAT|plate|ktp|owner|make/type|engine no|tax|fine|swdkllj|swdkllj fine|admin;
 * VALRENIX|registration|type|name|address|unit|installer|area|contact|admin, VALRENIX TARIF|power VA|fee;
 * PERTAGAS|meter|idpel|name|tariff|power|address|price per m3|admin.
 */
public class RegionalHandler implements Handler {

	/** Insufficient balance, in the shape every screen of this group shows as such. */
	static final String SHORT = "30002;9999;";

	/** The Pertagas meter each outlet inquired last (the purchase request does not repeat it), per server state. */
	private final Map<ServerState, Map<String, String>> lastMeter = Collections.synchronizedMap(new WeakHashMap<>());

	@Override
	public String handle(String request, ServerState state) {
		if (!request.startsWith(":  ")) return null;
		String line = request.substring(3);
		int dash = line.indexOf('-');
		if (dash < 0) return null;
		String head = line.substring(0, dash), rest = line.substring(dash + 1);
		String[] po = Protocol.array("po");
		boolean known = head.equals(po[57]) || head.equals(po[58]) || (head + "-").equals(po[70])
				|| (head + "-").equals(po[71]) || head.equals(po[53]) || head.equals(po[55]) || (head + "-").equals(po[63]) || (head + "-").equals(po[65]);
		if (!known) return null;
		ServerState.Agent agent = state.agentIn(request);
		if (agent == null) return "00000;LOKET TIDAK DIKENAL%";
		String code = (Integer.parseInt(head) + 1) + "2;";
		synchronized (state) {
			if (head.equals(po[57])) return pbbInquiry(code, rest, agent, state);
			if (head.equals(po[58])) return pbbPay(code, rest, agent, state);
			if ((head + "-").equals(po[70])) return esamsat(code, rest, agent, state, false);
			if ((head + "-").equals(po[71])) return esamsat(code, rest, agent, state, true);
			if (head.equals(po[53])) return valrenixInquiry(code, rest, agent, state);
			if (head.equals(po[55])) return valrenixPay(code, rest, agent, state);
			if ((head + "-").equals(po[63])) return pertagasInquiry(code, rest, agent, state);
			return pertagasPurchase(code, rest, agent, state);
		}
	}

	/** 17001-nop|#region#PBB#[year]|1|1|pp@target: slip nop#region###name#location##year#tax#fine#admin#tax+fine##kel#kec#region */
	private String pbbInquiry(String code, String rest, ServerState.Agent agent, ServerState state) {
		String nop = rest.substring(0, rest.indexOf('|'));
		String[] body = rest.split("#", -1);
		String region = body[1], year = body[3].split("[|]")[0];
		ServerState.Bill b = state.bill("PBB", nop);
		if (b == null || !b.field(0).equalsIgnoreCase(region)) return "00000;NOP " + nop + " TIDAK TERDAFTAR DI " + region + "%";
		if (!year.isEmpty() && !year.equals(b.field(5))) return "00000;TAGIHAN PBB TAHUN " + year + " TIDAK ADA%";
		if (b.paid) return "00000;PBB NOP " + nop + " TAHUN " + b.field(5) + " SUDAH LUNAS%";
		return code + pbbSlip(b, nop, "", b.field(3)) + ";" + agent.balance;
	}

	/** 17011-nop|#region#PBB#total#[year]|1|PAY|pp@target */
	private String pbbPay(String code, String rest, ServerState.Agent agent, ServerState state) {
		String nop = rest.substring(0, rest.indexOf('|'));
		String[] body = rest.split("#", -1);
		ServerState.Bill b = state.bill("PBB", nop);
		if (b == null || !b.field(0).equalsIgnoreCase(body[1])) return "00000;NOP " + nop + " TIDAK TERDAFTAR DI " + body[1] + "%";
		if (b.paid) return "00000;PBB NOP " + nop + " TAHUN " + b.field(5) + " SUDAH LUNAS%";
		String year = body[4].split("[|]")[0];
		if (!year.isEmpty() && !year.equals(b.field(5))) return "00000;TAGIHAN PBB TAHUN " + year + " TIDAK ADA%";
		long total = b.amount(6) + b.amount(7) + b.amount(8);
		if (!digits(body[3]).equals(String.valueOf(total))) return "00000;JUMLAH BAYAR TIDAK SESUAI TAGIHAN%";
		if (!state.debit(agent, total)) return SHORT + agent.balance;
		b.paid = true;
		String ref = state.nextReference();
		return state.remember(agent, code + pbbSlip(b, nop, "PBB" + ref, "PEMBAYARAN PBB DITERIMA[]SIMPAN STRUK INI") + ";" + agent.balance + ";" + ref + ";LUNAS");
	}

	/** [13] is the kelurahan on an inquiry and the note on a receipt. */
	private static String pbbSlip(ServerState.Bill b, String nop, String ref, String thirteenth) {
		return String.join("#", nop, b.field(0), "", "", b.field(1), b.field(2), "", b.field(5), b.field(6), b.field(7), b.field(8),
				String.valueOf(b.amount(6) + b.amount(7)), ref, thirteenth, b.field(4), b.field(0));
	}

	/** 16001-|ktp[][][]plate[]|JABAR|1|1|pp@V1018 (inquiry) or 16011-|...|pp (pay) */
	private String esamsat(String code, String rest, ServerState.Agent agent, ServerState state, boolean pay) {
		String[] page = rest.split("[|]")[1].split("\\[\\]", -1);
		String ktp = page[0].trim(), plate = page[3].trim();
		ServerState.Bill b = state.bill("ESAMSAT", plate);
		if (b == null) return "00000;KENDARAAN " + plate + " TIDAK TERDAFTAR%";
		if (!b.field(0).equals(ktp)) return "00000;NIK TIDAK SESUAI DENGAN PEMILIK KENDARAAN%";
		if (b.paid) return "00000;PKB " + plate + " SUDAH DIBAYAR%";
		long bill = b.amount(4) + b.amount(5) + b.amount(6) + b.amount(7);
		String ref = state.nextReference();
		String[] f = {"JABAR", "SMS" + ref, ktp, plate, plate, "", b.field(1), "", "", "", "", b.field(2), String.valueOf(bill),
				b.field(4), b.field(5), "", "", b.field(6), b.field(7), "", b.field(8), "", "", b.field(3)};
		if (!pay) return code + String.join("|", f) + ";" + agent.balance;
		if (!state.debit(agent, bill + b.amount(8))) return SHORT + agent.balance;
		b.paid = true;
		f[3] = "REF" + ref; // the receipt reads the reference here and the plate from [4]
		return state.remember(agent, code + String.join("|", f) + ";" + agent.balance + ";" + ref + ";OK");
	}

	/** 14001-reg13power|GSP|1|1|pp@V105: "reg|type|name|address||unit|installer||||fee||admin|total|area|contact|%;balance;NU" */
	private String valrenixInquiry(String code, String rest, ServerState.Agent agent, ServerState state) {
		String first = rest.substring(0, rest.indexOf('|'));
		String reg = first.substring(0, Math.min(13, first.length()));
		ServerState.Bill b = state.bill("VALRENIX", reg), fee = state.bill("VALRENIX TARIF", digits(first.substring(reg.length())));
		if (b == null) return "00000;NOMOR REGISTRASI " + reg + " TIDAK DITEMUKAN%";
		if (fee == null) return "00000;DAYA " + first.substring(reg.length()) + " VA TIDAK DILAYANI%";
		if (b.paid) return "00000;REGISTRASI " + reg + " SUDAH DIBAYAR%";
		return code + reg + valrenixFields(b, fee) + ";" + agent.balance + ";NU";
	}

	/** 14011-reg[]power[]name[]address[]installer[]type[]phone[]|GSP|1|1|pp */
	private String valrenixPay(String code, String rest, ServerState.Agent agent, ServerState state) {
		String[] p = rest.substring(0, rest.indexOf('|')).split("\\[\\]", -1);
		ServerState.Bill b = state.bill("VALRENIX", p[0]), fee = state.bill("VALRENIX TARIF", digits(p[1]));
		if (b == null || fee == null) return "00000;NOMOR REGISTRASI " + p[0] + " TIDAK DITEMUKAN%";
		if (b.paid) return "00000;REGISTRASI " + p[0] + " SUDAH DIBAYAR%";
		long total = fee.amount(0) + b.amount(7);
		if (!state.debit(agent, total)) return SHORT + agent.balance;
		b.paid = true;
		b.fields[0] = p[5]; b.fields[1] = p[2]; b.fields[2] = p[3]; b.fields[4] = p[4];
		String ref = String.format("%-32.32s", "VLX" + state.nextReference() + "-" + p[6]);
		String head = p[0] + ref + String.format("%71s", "") + new SimpleDateFormat("ddMMyyyy").format(new Date());
		return state.remember(agent, code + head + valrenixFields(b, fee) + ";" + agent.balance + ";NU");
	}

	private static String valrenixFields(ServerState.Bill b, ServerState.Bill fee) {
		return "|" + String.join("|", b.field(0), b.field(1), b.field(2), "", b.field(3), b.field(4), "", "", "", fee.field(0), "",
				b.field(7), String.valueOf(fee.amount(0) + b.amount(7)), b.field(5), b.field(6), "%");
	}

	/** 15001-2100meter(padded to 13)|0|1|1|pp@V102: meter11 ... name25 tariff4 power9 > ; balance */
	private String pertagasInquiry(String code, String rest, ServerState.Agent agent, ServerState state) {
		String meter = rest.substring(4, rest.indexOf('|')).trim();
		ServerState.Bill b = state.bill("PERTAGAS", meter);
		if (b == null) return "00000;NOMOR METER " + meter + " TIDAK TERDAFTAR%";
		lastMeter.computeIfAbsent(state, s -> new HashMap<>()).put(agent.outlet, meter);
		return code + String.format("%-13s%-25s%-4s%09d", meter, b.field(1), b.field(2), b.amount(3)) + ">0;" + agent.balance;
	}

	/** 15011-price|0|1|1|pp@V102: the meter is the outlet's last inquiry; price = value + admin */
	private String pertagasPurchase(String code, String rest, ServerState.Agent agent, ServerState state) {
		String meter = lastMeter.getOrDefault(state, Collections.emptyMap()).get(agent.outlet);
		ServerState.Bill b = meter == null ? null : state.bill("PERTAGAS", meter);
		if (b == null) return "00000;SILAHKAN CEK NOMOR METER TERLEBIH DULU%";
		long price = Long.parseLong(digits(rest.substring(0, rest.indexOf('|')))), value = price - b.amount(6);
		if (value <= 0) return "00000;NOMINAL TIDAK VALID%";
		if (!state.debit(agent, price)) return SHORT + agent.balance;
		String ref = state.nextReference();
		String token = (ref + meter + ref + meter).substring(0, 20);
		String[] f = {meter, b.field(0), "", "GSP" + ref, "", b.field(1), b.field(2), b.field(3), String.valueOf(b.amount(6) * 100),
				String.valueOf(value), String.valueOf(value), "0", "0", String.valueOf(value),
				String.format(java.util.Locale.ROOT, "%.2f", (double) value / b.amount(5)), token, String.valueOf(price),
				new SimpleDateFormat("yyyyMM").format(new Date()), b.field(4)};
		return state.remember(agent, code + String.join("#", f) + ";" + agent.balance + ";NU");
	}

	/** The digits of an amount as the screens write it ("152,500", "1.300"). */
	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}
}

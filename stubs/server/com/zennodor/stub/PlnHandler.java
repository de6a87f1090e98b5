/*
 * Payment host stand-in: PLN electricity: postpaid bills, prepaid tokens and non-bill payments
 * (PlnPostpaidFragment2, PlnPrepaidFragment2, PlnNontaglisFragment2). The replies are the
 * screens' fixed-column records; a short balance ("<inquiry reply code>0;9999$;balance") is the refusal
 * all three screens show as "SALDO ANDA TIDAK MENCUKUPI", anything else refused is a status line.
 * Seed lines (seed.txt):
 *   bill|PLNPOST|idpel|name|tariff|power|period:meterFrom:meterTo:amount...   (one sheet a period)
 *   bill|PLNPRE|meter|idpel|name|tariff|power
 *   bill|PLNNT|registration|idpel|name|transaction|registration date|fee
 */
package com.zennodor.stub;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class PlnHandler implements Handler {

	static final String FOOTER = "Informasi Hubungi Call Center 123 Atau Kantor Terdekat";
	/** Rupiah per kWh the tokens are sold at. */
	static final double TARIFF_PER_KWH = 1444.70;

	/** The meter each agent inquired last: the purchase line names only the amount. */
	private final Map<ServerState.Agent, ServerState.Bill> lastMeter = Collections.synchronizedMap(new WeakHashMap<>());

	@Override
	public String handle(String request, ServerState state) {
		String[] po = Protocol.array("po");
		if (!request.startsWith(":  ")) return null;
		String line = request.substring(3);
		String head = line.contains("-") ? line.substring(0, line.indexOf('-') + 1) : "";
		String number = line.substring(head.length()).split("[|]")[0];
		ServerState.Agent agent = state.agentIn(request);
		if (head.equals(po[0]) || head.equals(po[1])) {
			return agent == null ? status("LOKET TIDAK DIKENAL") : postpaid(head.equals(po[1]), number, agent, state);
		}
		if (head.equals(po[28]) || head.equals(po[29])) {
			return agent == null ? status("LOKET TIDAK DIKENAL") : nontaglis(head.equals(po[29]), number, agent, state);
		}
		if (head.equals(po[19])) {
			if (agent == null) return status("LOKET TIDAK DIKENAL");
			return request.contains("> CU") ? reprint(number, state) : prepaidInquiry(number, agent, state);
		}
		if (head.equals(po[20])) {
			return agent == null ? status("LOKET TIDAK DIKENAL") : purchase(number, agent, state);
		}
		return null;
	}

	/** Inquiry (reply 110022) or payment (110122) of a postpaid bill: all its unpaid periods. */
	private String postpaid(boolean pay, String idpel, ServerState.Agent agent, ServerState state) {
		ServerState.Bill bill = state.bill("PLNPOST", idpel);
		if (bill == null) return status("IDPEL " + idpel + " TIDAK DITEMUKAN");
		if (bill.paid) return status("TAGIHAN IDPEL " + idpel + " SUDAH LUNAS");
		int sheets = bill.fields.length - 3;
		long amount = 0;
		StringBuilder periods = new StringBuilder();
		for (int i = 3; i < bill.fields.length; i++) {
			String[] p = bill.field(i).split(":");
			amount += Long.parseLong(p[3]);
			periods.append(i > 3 ? "#" : "").append(pad(p[0], 63)).append(p[1]).append(p[2]);
		}
		long total = amount + AccountHandler.ADMIN_FEE * sheets;
		String reference = "";
		if (pay) {
			if (!state.debit(agent, total)) return "110020;9999$;" + agent.balance;
			bill.paid = true;
			reference = state.nextReference();
		}
		String payload = idpel + sheets + String.format("%02d", sheets) + zeros(reference, 32) + pad("", 32)
				+ pad(bill.field(0), 25) + pad("", 20) + pad(bill.field(1), 4) + zeros(bill.field(2), 9) + pad("", 9)
				+ zeros(String.valueOf(pay ? total : amount), 12) + "%" + periods;
		if (!pay) return "110022;" + payload + ";" + agent.balance;
		bill.receipt = "110122;" + payload + "?" + FOOTER + ";" + agent.balance + ";NU";
		return state.remember(agent, bill.receipt);
	}

	/** Inquiry (120022) or payment (120122) of a non-bill charge (new connection, power change). */
	private String nontaglis(boolean pay, String registration, ServerState.Agent agent, ServerState state) {
		ServerState.Bill bill = state.bill("PLNNT", registration);
		if (bill == null) return status("NOMOR REGISTRASI " + registration + " TIDAK DITEMUKAN");
		if (bill.paid) return status("NOMOR REGISTRASI " + registration + " SUDAH DIBAYAR");
		long fee = bill.amount(4);
		long total = fee + AccountHandler.ADMIN_FEE;
		String reference = "";
		if (pay) {
			if (!state.debit(agent, total)) return "120020;9999$;" + agent.balance;
			bill.paid = true;
			reference = state.nextReference();
		}
		String body = registration + pad("", 24) + pad(bill.field(2), 25) + pad(bill.field(3), 10) + pad("", 10)
				+ bill.field(0) + pad(bill.field(1), 25) + pad("", 32) + zeros(reference, 32) + pad("", 55)
				+ zeros(String.valueOf(fee), 12) + zeros(String.valueOf(total), 12) + String.format("%-58s", FOOTER) + "%";
		if (!pay) return "120022;" + body + ";" + agent.balance;
		bill.receipt = "120122;" + body + ";" + agent.balance + ";NU";
		return state.remember(agent, bill.receipt);
	}

	/** Prepaid inquiry (130022) by 11-digit meter number or 12-digit customer id. */
	private String prepaidInquiry(String number, ServerState.Agent agent, ServerState state) {
		ServerState.Bill meter = meter(number, state);
		if (meter == null) return status("NOMOR METER/IDPEL " + number + " TIDAK DITEMUKAN");
		lastMeter.put(agent, meter);
		return "130022;" + meter.customer + meter.field(0) + pad(meter.field(1), 25) + pad(meter.field(2), 4)
				+ zeros(meter.field(3), 9) + ">;" + agent.balance;
	}

	/** Token purchase (130122) for the meter inquired last; {@code price} is nominal plus admin, e.g. "22500.0". */
	private String purchase(String price, ServerState.Agent agent, ServerState state) {
		ServerState.Bill meter = lastMeter.get(agent);
		if (meter == null) return status("SILAHKAN CEK NOMOR METER TERLEBIH DULU");
		long paid = (long) Double.parseDouble(price);
		long nominal = paid - AccountHandler.ADMIN_FEE;
		if (nominal <= 0) return status("NOMINAL TIDAK VALID");
		if (!state.debit(agent, paid)) return "130020;9999$;" + agent.balance;
		String reference = state.nextReference();
		String token = String.format("%020d", (Math.abs((meter.customer + reference).hashCode()) * 104729L) % 100000000000000000L);
		String[] f = {meter.customer, meter.field(0), "", zeros(reference, 32), "", meter.field(1), meter.field(2),
				meter.field(3), String.valueOf(AccountHandler.ADMIN_FEE * 100), "0", "0", "0", "0", String.valueOf(nominal * 100),
				String.valueOf(Math.round(nominal / TARIFF_PER_KWH * 100)), token, String.valueOf(paid), "Terima Kasih", FOOTER};
		lastMeter.remove(agent);
		meter.receipt = "130122;" + String.join("#", f) + ";" + agent.balance + ";NU";
		return state.remember(agent, meter.receipt);
	}

	/** The last token receipt of the meter again, marked as a reprint. */
	private String reprint(String number, ServerState state) {
		ServerState.Bill meter = meter(number, state);
		if (meter == null || meter.receipt == null) return status("TIDAK ADA TOKEN " + number + " UNTUK DICETAK ULANG");
		return meter.receipt.substring(0, meter.receipt.lastIndexOf(';') + 1) + "CU";
	}

	private static ServerState.Bill meter(String number, ServerState state) {
		ServerState.Bill meter = state.bill("PLNPRE", number);
		synchronized (state) {
			for (ServerState.Bill b : state.bills.values()) {
				if (meter == null && b.product.equals("PLNPRE") && b.field(0).equals(number)) meter = b;
			}
		}
		return meter;
	}

	static String status(String text) {
		return "000002;" + text + "%";
	}

	/** {@code s} left-aligned in {@code width} columns. */
	static String pad(String s, int width) {
		return String.format("%-" + width + "s", s);
	}

	/** {@code s} right-aligned in {@code width} columns, zero-filled. */
	static String zeros(String s, int width) {
		return String.format("%" + width + "s", s).replace(' ', '0');
	}
}

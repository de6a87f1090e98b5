/*
 * Payment host stand-in: train schedules, bookings and ticket payments (BookingFragment's search,
 * kic's booking; kij and kip read the replies). Trains run daily; seed lines (seed.txt):
 *   bill|KAI|train number|name|from code|to code|from station|to station|departs|arrives|class|subclass|price|seats free
 */
package com.zennodor.stub;

public class TrainHandler implements Handler {

	/** What a booking adds to the tickets' price (kip shows the total less this). */
	static final long ADMIN = 7500;

	@Override
	public String handle(String request, ServerState state) {
		String[] po = Protocol.array("po");
		if (request.startsWith(":  " + po[33])) return schedule(request.substring(3 + po[33].length()), state);
		if (request.startsWith(":  " + po[35])) return book(request.substring(3 + po[35].length()).split("[|]", -1), state);
		return null;
	}

	/** dest10 + from10 + ddMMyyyy + "|1|1|" + pp + "@KAI": "190022;" + dest10 + from10 + date, then "@" + a train each. */
	private String schedule(String s, ServerState state) {
		String to = s.substring(0, 10).trim(), from = s.substring(10, 20).trim(), date = s.substring(20, 28);
		StringBuilder trains = new StringBuilder();
		synchronized (state) {
			for (ServerState.Bill t : state.bills.values()) {
				if (!t.product.equals("KAI") || !t.field(1).equals(from) || !t.field(2).equals(to)) continue;
				// number|name|arrival station|arrives|departure station|departs|price|date|date|subclass|class|seats free
				trains.append('@').append(String.join("|", t.customer, t.field(0), t.field(4), t.field(6), t.field(3),
						t.field(5), t.field(9), date, date, t.field(8), t.field(7), t.field(10)));
			}
		}
		// kept within 20 characters: BookingFragment shows only short status replies
		if (trains.length() == 0) return "00000;TIDAK ADA KA%";
		return "190022;" + s.substring(0, 28) + trains;
	}

	/** number|subclass|from10 + to10 + ddMMyyyy|passengers|name|1|1|pp@KAI: books and pays the tickets. */
	private String book(String[] f, ServerState state) {
		ServerState.Agent agent = state.agentIn(f[f.length - 1]);
		ServerState.Bill t = state.bill("KAI", f[0]);
		if (agent == null) return "00000;LOKET TIDAK DIKENAL%";
		if (t == null || f.length < 5 || !t.field(8).equals(f[1]) || f[2].length() != 28
				|| !t.field(1).equals(f[2].substring(0, 10).trim()) || !t.field(2).equals(f[2].substring(10, 20).trim())) {
			return "00000;KERETA TIDAK DITEMUKAN%";
		}
		int passengers = f[3].matches("\\d+") ? Integer.parseInt(f[3]) : 0;
		if (passengers < 1 || passengers > 4) return "00000;JUMLAH PENUMPANG 1 SAMPAI 4%";
		if (f[4].trim().isEmpty()) return "00000;NAMA PENUMPANG HARUS DIISI%";
		int free = Integer.parseInt(t.field(10));
		if (free < passengers) return "00000;KURSI TIDAK CUKUP, SISA " + free + "%";
		long total = t.amount(9) * passengers + ADMIN;
		if (!state.debit(agent, total)) return "00000;SALDO ANDA TIDAK MENCUKUPI%";
		StringBuilder seats = new StringBuilder();
		for (int k = 0; k < passengers; k++, free--) {
			seats.append(k > 0 ? "," : "").append((free - 1) / 4 + 1).append("ABCD".charAt((free - 1) % 4));
		}
		t.fields[10] = String.valueOf(free);
		String reference = state.nextReference();
		String date = f[2].substring(20, 22) + "-" + f[2].substring(22, 24) + "-" + f[2].substring(24);
		// kip reads: route|date|number|train|total|reference|booking code|passenger|seats
		return state.remember(agent, "190122;" + agent.balance + "%" + f[2].substring(0, 20) + "|" + date + "|" + t.customer + "|"
				+ t.field(0) + "|" + total + "|" + reference + "|KB" + reference + "|" + f[4].trim().toUpperCase() + "|" + seats);
	}
}

/*
 * Payment host stand-in: what the host knows, in memory: agents (outlets) with their balance and
 * PIN, customers' bills per product, deposit tickets and complaints. Seeded from seed.txt.
 */
package com.zennodor.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerState {

	/** An outlet's account. */
	public static class Agent {
		public String user, password, terminal, outlet, name, email, phone, pin, area = "";
		public long balance;

		public String toString() {
			return outlet + " " + name + " Rp." + balance;
		}
	}

	/** One customer's bill or account at one product: its fields as seed.txt gives them, and whether it is paid. */
	public static class Bill {
		public final String product, customer;
		public final String[] fields;
		public boolean paid;
		/** The reply the payment gave, repeated on advice. */
		public String receipt;

		Bill(String product, String customer, String[] fields) {
			this.product = product;
			this.customer = customer;
			this.fields = fields;
		}

		public String field(int i) {
			return i < fields.length ? fields[i] : "";
		}

		public long amount(int i) {
			return Long.parseLong(field(i));
		}
	}

	public final Map<String, Agent> agentsByUser = new LinkedHashMap<>();
	public final Map<String, Bill> bills = new LinkedHashMap<>();
	public final List<String> tickets = new ArrayList<>();
	public final List<String> complaints = new ArrayList<>();
	/** The last payment or purchase reply of each outlet, repeated on advice. */
	public final Map<String, String> lastReceipt = new LinkedHashMap<>();
	private int reference = 100000;

	public static ServerState seeded() {
		ServerState state = new ServerState();
		try (InputStream in = ServerState.class.getResourceAsStream("/seed.txt")) {
			state.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return state;
	}

	/** Lines "agent|user|password|terminal|outlet|name|balance|pin|email|phone" and "bill|product|customer|field...". */
	void load(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("agent")) {
				Agent a = new Agent();
				a.user = f[1]; a.password = f[2]; a.terminal = f[3]; a.outlet = f[4]; a.name = f[5];
				a.balance = Long.parseLong(f[6]); a.pin = f[7]; a.email = f[8]; a.phone = f[9];
				addAgent(a);
			} else if (f[0].equals("bill")) {
				addBill(new Bill(f[1], f[2], Arrays.copyOfRange(f, 3, f.length)));
			}
		}
	}

	public synchronized void addAgent(Agent a) {
		agentsByUser.put(a.user, a);
	}

	public synchronized Agent agentByUser(String user) {
		return agentsByUser.get(user);
	}

	public synchronized Agent agentByOutlet(String outlet) {
		for (Agent a : agentsByUser.values()) {
			if (a.outlet.equalsIgnoreCase(outlet.trim())) return a;
		}
		return null;
	}

	void addBill(Bill b) {
		bills.put(b.product + "/" + b.customer, b);
	}

	public synchronized Bill bill(String product, String customer) {
		return bills.get(product + "/" + customer.trim());
	}

	/** Takes {@code amount} from the agent's balance; false (and nothing taken) if the balance is short. */
	public synchronized boolean debit(Agent agent, long amount) {
		if (agent == null || amount > agent.balance) return false;
		agent.balance -= amount;
		return true;
	}

	/** The agent whose outlet code stands in {@code request} as a whole token, or null. */
	public synchronized Agent agentIn(String request) {
		for (String token : request.split("[|#@>~^;,\\s]+")) {
			Agent a = agentByOutlet(token);
			if (a != null) return a;
		}
		return null;
	}

	/** Keeps {@code reply} as the outlet's last payment, for advice; returns it. */
	public synchronized String remember(Agent agent, String reply) {
		lastReceipt.put(agent.outlet, reply);
		return reply;
	}

	public synchronized String nextReference() {
		return String.valueOf(++reference);
	}
}

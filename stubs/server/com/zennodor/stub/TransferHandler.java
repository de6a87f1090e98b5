/*
 * Payment host stand-in: balance transfers to another outlet (transfer, PinEntryView) and to bank
 * accounts (transferb, PinEntryViewBank), deposit tickets (Deposit2) and confirmations
 * (DepositActivity), complaints (LayananPengaduanActivity) and the plane and train ticket portals
 * (PesawatFragment, kaiFragment).
 */
package com.zennodor.stub;

public class TransferHandler implements Handler {

	/** The bank's fee for a transfer to an account, taken on top of the amount. */
	static final long BANK_FEE = 6500;
	/** The smallest deposit ticket. */
	static final long MIN_DEPOSIT = 10000;

	@Override
	public String handle(String request, ServerState state) {
		if (request.startsWith(":  RQCKP|")) {
			String[] f = request.substring(3).split("[|]", -1);
			return request.endsWith("@BANK") ? checkAccount(f, state) : checkOutlet(f, state);
		}
		if (request.startsWith(":  RQSLD|")) return transfer(request.substring(3).split("[|]", -1), request.endsWith("@BANK"), state);
		if (request.startsWith(":  RQPST|")) return depositTicket(request.substring(3).split("[|]", -1), state);
		if (request.startsWith("01:")) return confirmDeposit(request, state);
		if (request.startsWith("00:")) return complaint(request, state);
		if (request.startsWith(":  LPSWT-")) return portal("LPSWT", "pesawat", request, state);
		if (request.startsWith(":  LGKAI-")) return portal("LGKAI", "kai", request, state);
		return null;
	}

	/** RQCKP|DEST|pp|SHA1("PIN_SALT_PLACEHOLDER" + dest + ddMMyyyy + pp), upper case|V108| */
	private String checkOutlet(String[] f, ServerState state) {
		ServerState.Agent to = state.agentByOutlet(f[1]);
		String refusal = !AccountHandler.sha1Hex("PIN_SALT_PLACEHOLDER" + f[1] + AccountHandler.today() + f[2]).equals(f[3])
				? "KODE KEAMANAN SALAH" : state.agentByOutlet(f[2]) == null ? "LOKET ANDA TIDAK DIKENAL"
				: to == null ? "LOKET TUJUAN " + f[1] + " TIDAK TERDAFTAR" : to.outlet.equals(f[2]) ? "TIDAK BISA TRANSFER KE LOKET SENDIRI" : null;
		// the screen reads name|-|address after the ';' in either case
		if (refusal != null) return "$000001$;$" + refusal + "|-|-$";
		return "$000000$;$" + to.name + "|" + to.outlet + "|" + (to.area.isEmpty() ? "-" : to.area) + "$";
	}

	/** RQCKP|bank.account.amount.|pp|SHA1("HASH_SALT_PLACEHOLDER" + bank.account.amount. + ddMMyyyy + pp), upper case|V108|@BANK */
	private String checkAccount(String[] f, ServerState state) {
		String[] acc = f[1].split("[.]", -1);
		if (!AccountHandler.sha1Hex("HASH_SALT_PLACEHOLDER" + f[1] + AccountHandler.today() + f[2]).equals(f[3])) {
			return "00000;GAGAL, KODE KEAMANAN SALAH%";
		}
		ServerState.Bill account = state.bill("BANK", acc[0] + "." + acc[1]);
		if (account == null) return "00000;REKENING " + acc[1] + " PADA BANK " + acc[0] + " TIDAK DITEMUKAN%";
		if (!acc[2].matches("\\d+") || Long.parseLong(acc[2]) <= 0) return "00000;NOMINAL TIDAK VALID%";
		long amount = Long.parseLong(acc[2]);
		return "RQCKP;$" + acc[1] + "#" + amount + "#" + (amount + BANK_FEE) + "#" + account.field(0) + "#" + bankName(acc[0])
				+ "$;$" + state.nextReference() + "$";
	}

	/**
	 * RQSLD|amount~DEST~pin|pp|SHA1(key + amount~DEST~pin + ddMMyyyy + pp), lower case|V108|[@BANK]: to an outlet
	 * (key "YOUR_SIGNING_KEY", DEST an outlet code) or a bank account (key "TRANSFER_SALT_PLACEHOLDER", DEST bank.ACCOUNT).
	 */
	private String transfer(String[] f, boolean bank, ServerState state) {
		String[] d = f[1].split("~", -1);
		String key = bank ? "TRANSFER_SALT_PLACEHOLDER" : "YOUR_SIGNING_KEY";
		ServerState.Agent from = state.agentByOutlet(f[2]);
		if (!AccountHandler.sha1Hex(key + f[1] + AccountHandler.today() + f[2]).toLowerCase().equals(f[3])) {
			return "RQSLD;GAGAL, KODE KEAMANAN SALAH";
		}
		if (from == null || d.length < 3 || !from.pin.equals(d[2])) return "RQSLD;GAGAL, PIN TRANSAKSI SALAH";
		if (!d[0].matches("\\d+") || Long.parseLong(d[0]) <= 0) return "RQSLD;GAGAL, NOMINAL TIDAK VALID";
		long amount = Long.parseLong(d[0]);
		if (bank) {
			ServerState.Bill account = state.bill("BANK", d[1]);
			if (account == null) return "RQSLD;GAGAL, REKENING " + d[1] + " TIDAK DITEMUKAN";
			if (!state.debit(from, amount + BANK_FEE)) return "RQSLD;GAGAL, SALDO TIDAK CUKUP. SALDO ANDA Rp." + from.balance;
			String[] acc = d[1].split("[.]");
			return "RQSLD;" + bankName(acc[0]) + " " + acc[1] + " A.N " + account.field(0) + " Berhasil#" + amount + "#"
					+ (amount + BANK_FEE) + "#" + state.nextReference();
		}
		ServerState.Agent to = state.agentByOutlet(d[1]);
		if (to == null || to == from) return "RQSLD;GAGAL, LOKET TUJUAN " + d[1] + " TIDAK VALID";
		synchronized (state) {
			if (!state.debit(from, amount)) return "RQSLD;GAGAL, SALDO TIDAK CUKUP. SALDO ANDA Rp." + from.balance;
			to.balance += amount;
		}
		return "RQSLD;Berhasil transfer saldo Rp." + amount + " ke " + to.outlet + " " + to.name
				+ ", sisa saldo Rp." + from.balance + " Ref " + state.nextReference();
	}

	/** RQPST|amount|pp|SHA1("API_KEY_PLACEHOLDER" + amount + ddMMyyyy + pp), lower case|V108| */
	private String depositTicket(String[] f, ServerState state) {
		ServerState.Agent agent = state.agentByOutlet(f[2]);
		if (agent == null || !AccountHandler.sha1Hex("API_KEY_PLACEHOLDER" + f[1] + AccountHandler.today() + f[2]).toLowerCase().equals(f[3])) {
			return "$000001$;$TIKET DEPOSIT GAGAL, KODE KEAMANAN ATAU LOKET TIDAK SESUAI$";
		}
		if (!f[1].matches("\\d+") || Long.parseLong(f[1]) < MIN_DEPOSIT) {
			return "$000001$;$TIKET DEPOSIT GAGAL, NOMINAL MINIMAL Rp." + MIN_DEPOSIT + "$";
		}
		String ref = state.nextReference();
		synchronized (state) {
			state.tickets.add(ref + "|" + agent.outlet + "|" + f[1]);
		}
		return "$RPPST$;$<<https://deposit.portal.example/tiket/" + ref + "?loket=" + agent.outlet + "&nominal=" + f[1] + ">>$";
	}

	/** 01:pp:  note:#dd/MM/yyyy#HH:mm:ss#bank account#amount#sender */
	private String confirmDeposit(String request, ServerState state) {
		String[] f = request.split("#", -1);
		int end = f[0].indexOf(":  ");
		ServerState.Agent agent = end < 0 ? null : state.agentByOutlet(f[0].substring(3, end));
		if (agent == null || f.length < 6) return "$000002$;$KONFIRMASI DEPOSIT GAGAL, LOKET ATAU DATA TIDAK LENGKAP$";
		if (!f[4].matches("\\d+")) return "$000002$;$KONFIRMASI DEPOSIT GAGAL, NOMINAL " + f[4] + " TIDAK VALID$";
		synchronized (state) {
			state.tickets.add("KONFIRMASI|" + agent.outlet + "|" + f[3] + "|" + f[4] + "|" + f[5]);
		}
		return "$000001$;$Konfirmasi deposit loket " + agent.outlet + " Rp." + f[4] + " ke " + f[3] + " dari " + f[5]
				+ " tanggal " + f[1] + " sudah kami terima dan segera diproses$";
	}

	/** 00:pp:<category  note><><><dd/MM/yyyy> */
	private String complaint(String request, ServerState state) {
		int open = request.indexOf(":<"), close = request.indexOf('>', open + 1);
		ServerState.Agent agent = open < 0 || close < 0 ? null : state.agentByOutlet(request.substring(3, open));
		if (agent == null) return "$000002$;$PENGADUAN GAGAL, LOKET TIDAK DIKENAL$";
		String body = request.substring(open + 2, close);
		int gap = body.indexOf("  ");
		String ref = state.nextReference();
		synchronized (state) {
			state.complaints.add(ref + "|" + agent.outlet + "|" + body);
		}
		return "$000001$;$Pengaduan no." + ref + " (" + (gap < 0 ? body : body.substring(0, gap)) + ") dari loket " + agent.outlet
				+ " sudah kami terima, akan kami tindak lanjuti$";
	}

	/** LPSWT-pp|user|password|terminal|V828| (and LGKAI-...): the agent's page on the ticket portal. */
	private String portal(String head, String page, String request, ServerState state) {
		String[] f = request.substring(request.indexOf('-') + 1).split("[|]", -1);
		ServerState.Agent agent = state.agentByOutlet(f[0]);
		if (agent == null || f.length < 4 || !agent.user.equals(f[1]) || !agent.password.equals(f[2]) || !agent.terminal.equals(f[3])) {
			return "00000;LOGIN PORTAL GAGAL, USER, PASSWORD ATAU TERMINAL LOKET " + f[0] + " TIDAK SESUAI%";
		}
		String session = AccountHandler.sha1Hex(head + agent.outlet + agent.password + AccountHandler.today()).substring(0, 16);
		return "$" + head + "$;$<<https://tiket.portal.example/" + page + "/?loket=" + agent.outlet + "&sesi=" + session + ">>$";
	}

	/** "BANK BCA" for "014", from the app's own list R.array.namabank ("014.BANK BCA"). */
	static String bankName(String code) {
		for (String bank : Protocol.array("namabank")) {
			if (bank.startsWith(code + ".")) return bank.substring(code.length() + 1);
		}
		return code;
	}
}

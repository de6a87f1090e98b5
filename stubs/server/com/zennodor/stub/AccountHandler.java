/*
 * Payment host stand-in: the agent's account: login (La), registration (Ra), password change (Ub)
 * and the transfer PIN (pinbaru).
 */
package com.zennodor.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountHandler implements Handler {

	/** Admin fee per bill sheet or purchase: login field 1, the screens' pref "admin". */
	static final long ADMIN_FEE = 2500;

	@Override
	public String handle(String request, ServerState state) {
		String[] rs = Protocol.array("rs");
		String sep = rs[7];
		if (request.startsWith(rs[5] + sep)) return login(request.split("[|]", -1), state);
		if (request.startsWith(rs[8] + sep)) return register(request.split("[|]", -1), state);
		if (request.startsWith("CHGPWD#")) return changePassword(request.split("#", -1), state);
		if (request.startsWith(":  RQPIN|")) return createPin(request.substring(3).split("[|]", -1), state);
		return null;
	}

	/** LOGIN|user|password|terminal|V108 */
	private String login(String[] f, ServerState state) {
		String[] dbv = Protocol.array("DBv");
		ServerState.Agent a = state.agentByUser(f[1]);
		if (a == null || !a.password.equals(f[2])) return dbv[3] + "|USER ATAU PASSWORD SALAH";
		if (!a.terminal.equals(f[3])) return dbv[3] + "|TERMINAL TIDAK TERDAFTAR";
		return String.join("|", dbv[0], String.valueOf(ADMIN_FEE), "-", "-", "-", a.name, "-", a.outlet, String.valueOf(a.balance),
				"-", "-", "-", "-", "-", "-", "-", "-", a.email, a.phone, a.pin);
	}

	/** REG|code|user|password|address|email|phone|device|V108|area: code = "0" + digits of i + i, i = ddMM * 14 + 5 */
	private String register(String[] f, ServerState state) {
		int i = Integer.parseInt(new SimpleDateFormat("ddMM").format(new Date())) * 14 + 5;
		if (f.length < 10 || !f[1].equals("0" + String.valueOf(i).length() + i)) return "REGFAIL|KODE REGISTRASI SALAH";
		if (state.agentByUser(f[2]) != null) return "REGFAIL|USER " + f[2] + " SUDAH TERDAFTAR";
		ServerState.Agent a = new ServerState.Agent();
		a.user = f[2]; a.password = f[3]; a.email = f[5]; a.phone = f[6]; a.terminal = f[7]; a.area = f[9];
		a.name = f[4].toUpperCase(); a.balance = 0; a.pin = "X";
		synchronized (state) {
			a.outlet = String.format("PP%03d", state.agentsByUser.size() + 1);
			state.addAgent(a);
		}
		return Protocol.array("rs")[9] + "|" + a.outlet + "|USER " + a.user + " AKTIF, SILAHKAN LOGIN";
	}

	/** CHGPWD#user#old#new#confirm# */
	private String changePassword(String[] f, ServerState state) {
		ServerState.Agent a = state.agentByUser(f[1]);
		if (a == null || !a.password.equals(f[2])) return "CHGPWDFAIL#PASSWORD LAMA SALAH";
		if (f[3].isEmpty() || !f[3].equals(f[4])) return "CHGPWDFAIL#PASSWORD BARU TIDAK SAMA DENGAN KONFIRMASI";
		a.password = f[3];
		return "CHGPWDOK#PASSWORD USER " + a.user + " BERHASIL DIRUBAH PADA " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
	}

	/** RQPIN|rek~pin|pp|SHA1("PIN_SALT_PLACEHOLDER" + rek~pin + ddMMyyyy + pp), upper case|V108| */
	private String createPin(String[] f, ServerState state) {
		ServerState.Agent a = state.agentByOutlet(f[2]);
		if (a == null) return "RQPIN;GAGAL, LOKET TIDAK DIKENAL";
		if (!sha1Hex("PIN_SALT_PLACEHOLDER" + f[1] + today() + f[2]).equals(f[3])) return "RQPIN;GAGAL, KODE KEAMANAN SALAH";
		String pin = f[1].substring(f[1].indexOf('~') + 1);
		if (!pin.matches("\\d{6}")) return "RQPIN;GAGAL, PIN HARUS 6 ANGKA";
		a.pin = pin;
		return "RQPIN;Berhasil, PIN transaksi loket " + a.outlet + " sudah dibuat";
	}

	static String today() {
		return new SimpleDateFormat("ddMMyyyy").format(new Date());
	}

	/** SHA-1 of {@code text} as upper-case hex. */
	static String sha1Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

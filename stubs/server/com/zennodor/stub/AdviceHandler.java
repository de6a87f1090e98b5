/*
 * Payment host stand-in: advice (head 43000, or "-43000-00" after a product's pay head): the
 * screens ask again for the result of the outlet's last payment, which is repeated as it was.
 */
package com.zennodor.stub;

public class AdviceHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		if (!request.startsWith(":  43000") && !request.contains("-43000-00")) return null;
		ServerState.Agent agent = state.agentIn(request);
		String last = agent == null ? null : state.lastReceipt.get(agent.outlet);
		return last != null ? last : "000002;TIDAK ADA TRANSAKSI UNTUK DI-ADVICE%";
	}
}

/* Payment host stand-in: Telkom/TV, PDAM, pulsa and e-wallet top-ups, multifinance and BPJS. */
package com.zennodor.stub;

public class BillsHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		return null;
	}
}

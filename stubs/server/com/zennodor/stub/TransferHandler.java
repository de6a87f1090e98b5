/* Payment host stand-in: balance transfers, deposit tickets and confirmations, complaints and the ticket portals. */
package com.zennodor.stub;

public class TransferHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		return null;
	}
}

/* Payment host stand-in: PLN electricity: postpaid bills, prepaid tokens and non-bill payments. */
package com.zennodor.stub;

public class PlnHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		return null;
	}
}

/* Payment host stand-in: train schedules, bookings and ticket payments. */
package com.zennodor.stub;

public class TrainHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		return null;
	}
}

/* Payment host stand-in: one group of requests (an area of the app's screens). */
package com.zennodor.stub;

public interface Handler {

	/** The reply line to {@code request}, or null if the request is not one of this group's. */
	String handle(String request, ServerState state);
}

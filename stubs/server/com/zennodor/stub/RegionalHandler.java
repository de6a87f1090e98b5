/* Payment host stand-in: PBB property tax, E-Samsat, Valrenix installation checks, gas (PGN, Pertagas) and the PDAM fragments. */
package com.zennodor.stub;

public class RegionalHandler implements Handler {

	@Override
	public String handle(String request, ServerState state) {
		return null;
	}
}

/*
 * Holds the outcome of one executed operation: a success flag, the raw response body and the
 * address and interface type codes.
 */
package eu.evlavan.homer;

public class RestOperationResult {
	public final boolean success;
	public final String result;
	public final int addressType;
	public final int interfaceType;
	
	/**
	 * Represents failure with no body; both type codes are -1.
	 */
	public RestOperationResult() {
		this(false, null, -1, -1);
	}
	
	public RestOperationResult(boolean success, String result, int addressType, int interfaceType) {
		this.success = success;
		this.result = result;
		this.addressType = addressType;
		this.interfaceType = interfaceType;
	}
}

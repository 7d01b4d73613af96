// Stand-in for Google AdMob's AdRequest (not served by any registry): an empty request; the
// stand-in never fetches an ad with it.
package com.google.ads;

public class AdRequest {
	/**
	 * AdMob's ErrorCode also has INTERNAL_ERROR, INVALID_REQUEST and NETWORK_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}

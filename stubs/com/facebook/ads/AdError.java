// Stand-in for the ad SDK's AdError (no ad network is reached here); see README.
package com.facebook.ads;

public class AdError {

	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}

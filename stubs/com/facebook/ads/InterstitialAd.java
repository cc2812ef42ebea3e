// Stand-in for the ad SDK's interstitial ad: no ad network is reached and no ad is ever shown;
// see README.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

	private final String placementId;
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
		// Ignores the context, unlike the real SDK.
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/** There is no ad network to ask. */
	public void loadAd() {
	}

	/** As with any ad that has not loaded, nothing is shown and the listener hears nothing. */
	public void show() {
	}
}

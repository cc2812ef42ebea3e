// Stand-in for the ad SDK's interstitial ad: no ad network is reached and no ad is ever shown;
// see README.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

	private final String placementId;
	private InterstitialAdListener listener;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/** Load: there is no ad network to ask. */
	public void a() {
	}

	/** Show: there is no ad to show, so the listener hears at once that it was closed. */
	public void b() {
		if (listener != null)
			listener.e(this);
	}
}

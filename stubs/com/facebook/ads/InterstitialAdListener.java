// Stand-in for the ad SDK's interstitial listener (no ad network is reached here); see README.
package com.facebook.ads;

public interface InterstitialAdListener {

	/** The ad was loaded. */
	void a(Ad ad);

	void onError(Ad ad, AdError error);

	void b(Ad ad);

	void c(Ad ad);

	void d(Ad ad);

	/** The ad was closed. */
	void e(Ad ad);
}

// Stand-in for the AdMob SDK's interstitial: its loads go through a banner stand-in that is never
// shown, so they answer no fill as banners do, and nothing is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private final AdView ad;

	public InterstitialAd(Context context) {
		ad = new AdView(context, null);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		ad.setAdListener(listener);
	}

	public void loadAd(AdRequest request) {
		ad.loadAd(request);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}

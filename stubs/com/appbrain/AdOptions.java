// Stand-in for the AppBrain SDK, which is not served here: no interstitial is shown, so no
// listener is kept.
package com.appbrain;

public class AdOptions {
	public void setListener(InterstitialListener listener) {
	}
}

// Stand-in for the MobileCore SDK, which is not served here.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {
		INTERSTITIAL_SHOW_ERROR, INTERSTITIAL_NOT_READY, INTERSTITIAL_ALREADY_SHOWING, INTERSTITIAL_NO_CONNECTION
	}

	void onConfirmation(TYPE type);
}

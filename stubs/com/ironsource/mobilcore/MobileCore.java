// Stand-in for the MobileCore SDK: with no ad server, no interstitial is ever ready.
package com.ironsource.mobilcore;

import android.app.Activity;

public class MobileCore {
	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
	}
}

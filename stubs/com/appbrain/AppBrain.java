// Stand-in for the AppBrain SDK: with no ad server there is no interstitial to show, so the
// listener is never called.
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppBrain {
	private static final AppBrain ADS = new AppBrain();

	public static void init(Context context) {
		Log.i("AppBrain", "init");
	}

	public static AppBrain getAds() {
		return ADS;
	}

	public void showInterstitial(Activity activity, AdOptions options) {
		Log.i("AppBrain", "showInterstitial: nothing to show");
	}
}

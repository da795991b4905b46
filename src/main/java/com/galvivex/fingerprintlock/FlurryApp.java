/*
 * Initializes FlurryAgent once per process, using the app key stored in string resources.
 */
package com.galvivex.fingerprintlock;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class FlurryApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		FlurryAgent.init(this, getString(R.string.flurry_app_key));
	}
}

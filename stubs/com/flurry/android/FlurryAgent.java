// Stand-in for the Flurry analytics SDK, whose served version lacks init(Context, String): the
// call goes to the Android log under the tag FlurryAgent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void init(Context context, String apiKey) {
		Log.i("FlurryAgent", "init " + apiKey);
	}
}

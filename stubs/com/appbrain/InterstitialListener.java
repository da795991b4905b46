// Stand-in for the AppBrain SDK, which is not served here.
package com.appbrain;

public interface InterstitialListener {
	void onPresented();

	void onDismissed(boolean arg0);

	void onClick();
}

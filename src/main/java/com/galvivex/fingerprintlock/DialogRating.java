package com.galvivex.fingerprintlock;

import android.app.Dialog;
import android.content.Context;

/**
 * Rating prompt: its layout holds button_rating_yes and button_rating_no, whose listeners
 * SplashActivity sets after show().
 */
public class DialogRating extends Dialog {
	public DialogRating(Context context) {
		super(context);
		setTitle("Rate this app?");
		setContentView(R.layout.dialog_rating);
	}
}

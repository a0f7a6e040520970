package com.zentetec.earn.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zentetec.earn.MainFragmentActivity;

/**
 * Carries the user on from the sign-in screen to the main screen once the phone verification
 * asked for at sign-in has succeeded.
 */
public class CallbackTrigger {

	/**
	 * The context must be the sign-in Activity. It is cast and finished after the start, so Back
	 * skips the sign-in screen.
	 */
	public void start(Context context) {
		Intent mainIntent = new Intent(context, MainFragmentActivity.class);
		context.startActivity(mainIntent);
		((Activity) context).finish();
	}
}

package com.zentetec.earn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer that the Play Store broadcasts after installing the app, and keeps
 * it, outside the "MojoData" preferences that sign-in clears, until a sign-in has sent it.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra leaves any referrer stored earlier in place.
		if (referrer != null) {
			// commit writes before returning, so the value is stored before onReceive ends and the
			// process may be stopped.
			context.getSharedPreferences("Referrer", Context.MODE_PRIVATE).edit()
					.putString("referrer", referrer).commit();
		}
	}

	public static String getReferrer(Context context) {
		// This is empty when no referrer was received or the one received was already sent with a
		// sign-in.
		return context.getSharedPreferences("Referrer", Context.MODE_PRIVATE).getString("referrer", "");
	}

	/**
	 * The referrer went with the sign-in that just succeeded, so it is not sent again.
	 */
	public static void onLoginSuccess(Context context) {
		context.getSharedPreferences("Referrer", Context.MODE_PRIVATE).edit().remove("referrer").commit();
	}
}

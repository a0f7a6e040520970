package com.zentetec.earn.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text its typeface by role. The app ships no font files, so these are the platform's
 * typeface families.
 */
public class FontHelper {

	/**
	 * Typeface.create falls back to the default family when a device lacks the named one, so every
	 * role still gets a typeface.
	 */
	public static void applyButtonFont(TextView view, Context context) {
		view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}

	public static void applyTextFont(TextView view, Context context) {
		view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}

	public static void applyBalanceFont(TextView view, Context context) {
		// Balances use the condensed family in bold, while prices use the same family plain.
		view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
	}

	public static void applyPriceFont(TextView view, Context context) {
		view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
	}

	public static void applyCopyrightFont(TextView view, Context context) {
		view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}
}

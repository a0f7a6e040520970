package com.zentetec.earn.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Small view helpers: a short error message, a picked phone number made fit for the number fields, and
 * flipping between a value and its editor.
 */
public class MessageHelper {

    public static void showError(Context context, View view, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps only the digits of a contact's number. With a country code the code is taken off the front of a
     * number written with it ("+1 555-123-4567" and "+1" give "5551234567"); without one the last ten digits
     * are kept, as a domestic number has ten.
     */
    public static String formatNumber(String number, String countryCode) {
        // Neither argument may be null.
        String digits = number.replaceAll("[^0-9]", "");
        String code = countryCode.replaceAll("[^0-9]", "");
        if (code.length() > 0) {
            // The code comes off only when the number was written with a leading plus. "1
            // 555-123-4567" with "+1" keeps all eleven digits.
            if (number.trim().startsWith("+") && digits.startsWith(code))
                digits = digits.substring(code.length());
        } else if (digits.length() > 10) {
            digits = digits.substring(digits.length() - 10);
        }
        return digits;
    }

    /** Hides the first view and shows the second in its place. */
    public static void swapViews(View shown, View hidden) {
        shown.setVisibility(View.GONE);
        hidden.setVisibility(View.VISIBLE);
    }
}

package com.zentetec.earn.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * What the screen does when the drawer opens or closes: the keyboard, left up by the drawer's
 * coupon field or by the screen below, is put away.
 */
public class DrawerHelper {

    public static void onDrawerStateChanged(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no keyboard to hide, and the hide call needs the focused
        // view's window token.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

package com.zentetec.earn.utils;

import android.content.Context;

import com.zentetec.earn.R;
import com.zentetec.earn.WalletPayoutManager;

/**
 * Decides whether a payout may go on or must wait for the verification the server asked for.
 */
public class OfferClaimer {

    /**
     * Returns 0 when the payout may go on. Otherwise starts the verification named by the payout
     * verification type ("1" Google account, "2" phone number) and returns that type as a number; the
     * manager's pending action is resumed once the verification completes.
     */
    public static int checkVerification(Context context, UserPrefs userSession, WalletPayoutManager manager) {
        // Any type other than "1" or "2", including an empty one, lets the payout go on.
        String type = userSession.getPayoutVerificationType();
        if (type.equals("1")) {
            // The returned number tells the caller the payout waits. The manager's pending action
            // resumes only from the verification's own callback.
            manager.accountAuth.signIn(context);
            return 1;
        } else if (type.equals("2")) {
            DialogHelper.showDigitsVerify(context, manager, context.getString(R.string.mobile_verification_payout_msg));
            return 2;
        }
        return 0;
    }
}

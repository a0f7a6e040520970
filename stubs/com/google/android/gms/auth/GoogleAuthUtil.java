/*
 * Stand-in for Google Play services' GoogleAuthUtil, which cannot be had here (no Play services, no Google
 * servers). getToken answers for a Google account that is on the device with a token built from the account
 * and the scope it was given; any other account is refused.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "token:" + accountName + ":" + scope;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }
}

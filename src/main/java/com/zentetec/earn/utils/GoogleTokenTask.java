package com.zentetec.earn.utils;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Task to get a token from Google Play Services.
 */
public class GoogleTokenTask extends BaseTokenTask {

    /**
     * Fetches an OAuth token for the account and scope given to the task.
     */
    public GoogleTokenTask(Context context, GoogleSignIn signIn, String accountName, String scope) {
        super(context, signIn, accountName, scope);
    }

    /**
     * Gets an authentication token from Google Play Services.
     */
    @Override
    protected String fetchToken() {
        // Returns null whenever no token is obtained. Recoverable errors go to signIn so the user
        // can act on them; fatal ones go to onError; anything else is only printed.
        try {
            return GoogleAuthUtil.getToken(context, accountName, scope);// retrieve the token with the task parameters
        } catch (UserRecoverableAuthException userRecoverableException) {
                //UserRecoverableException can be resolved by prompting the user for a response
            signIn.showAuthError(userRecoverableException);
        } catch (GoogleAuthException fatalException) {
                //GoogleAuthException is not recoverable
            onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}

package com.zentetec.earn.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zentetec.earn.MainFragmentActivity;

/**
 * Fetches an account's token off the main thread. On success the account and its token are kept as the
 * user's email verification, and GoogleSignIn's handler is told (message 1) so the action that waited
 * for the verification goes on; otherwise the loading dialog is hidden and the account forgotten.
 */
public abstract class BaseTokenTask extends AsyncTask<Void, Void, String> {

    protected Context context;
    protected GoogleSignIn signIn;
    protected String accountName;
    /**
     * This class never reads scope or accountName itself; they are kept for the subclass's
     * fetchToken, and accountName is kept again on success.
     */
    protected String scope;

    public BaseTokenTask(Context context, GoogleSignIn signIn, String accountName, String scope) {
        this.context = context;
        this.signIn = signIn;
        this.accountName = accountName;
        this.scope = scope;
    }

    /** Returns the token, or null when none could be had (the error is already reported). */
    protected abstract String fetchToken();

    @Override
    protected String doInBackground(Void... params) {
        // This runs on the worker thread, so fetchToken may block but must not touch views.
        return fetchToken();
    }

    @Override
    protected void onPostExecute(String token) {
        // This runs on the main thread, which is why views and the handler are used here.
        if (token != null) {
            UserPrefs prefs = new UserPrefs(context);
            prefs.setEmailVerified(accountName);
            prefs.setEmailVerifyCode(token);
            // The message goes out only after both values are stored, so whatever the handler
            // resumes finds them in place.
            signIn.handler.sendEmptyMessage(1);
        } else {
            // No token: the loading dialog goes, and the refused account is forgotten so the next tap picks one.
            ((MainFragmentActivity) context).hideProgressDialog();
            signIn.accountName = null;
        }
    }

    /**
     * A subclass's fetchToken calls this when it fails and then returns null, so onPostExecute
     * takes the no-token branch.
     */
    protected void onError(String message, Exception e) {
        Logger.logError(message);
        signIn.showMessage(message);
    }
}

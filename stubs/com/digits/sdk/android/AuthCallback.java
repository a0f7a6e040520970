/*
 * Stand-in for Digits' AuthCallback (Twitter Digits phone verification), which cannot be had here: the Digits
 * service is gone and cannot run on this host. DigitsAuthButton calls it back with the verified session.
 */
package com.digits.sdk.android;

/**
 * Digits' AuthCallback also has failure(); this one has only success().
 */
public interface AuthCallback {

    void success(av session, String phoneNumber);
}

/* Stand-in for the Facebook SDK's FacebookException, which cannot be had here: Facebook cannot be reached. */
package com.facebook;

/**
 * The SDK's FacebookException also takes a message and a cause; this one has only the no-argument
 * constructor.
 */
public class FacebookException extends RuntimeException {
}

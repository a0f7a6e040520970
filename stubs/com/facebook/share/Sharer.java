/* Stand-in for the Facebook SDK's Sharer, which cannot be had here: Facebook cannot be reached. */
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}

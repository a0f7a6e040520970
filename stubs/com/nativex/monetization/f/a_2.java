/* Stand-in for the NativeX SDK's ad event kinds (see com.nativex.monetization.b_2). */
package com.nativex.monetization.f;

public enum a_2 {
    FETCHED, NO_AD, ERROR
}

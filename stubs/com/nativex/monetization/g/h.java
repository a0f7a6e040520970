/* Stand-in for the NativeX SDK's session listener (see com.nativex.monetization.b_2). */
package com.nativex.monetization.g;

public interface h {
    void a(boolean success, boolean isPrefetch, String placement);
}

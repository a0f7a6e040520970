/* Stand-in for the NativeX SDK's ad event listener (see com.nativex.monetization.b_2). */
package com.nativex.monetization.g;

import com.nativex.monetization.f.a_2;

public interface j {
    void a(a_2 event, com.nativex.monetization.i.a_2 adInfo, String placement);
}

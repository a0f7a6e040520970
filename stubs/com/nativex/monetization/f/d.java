/* Stand-in for the NativeX SDK's ad placements (see com.nativex.monetization.b_2). */
package com.nativex.monetization.f;

public enum d {
    Main_Menu_Screen
}

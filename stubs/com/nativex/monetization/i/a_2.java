/* Stand-in for the NativeX SDK's ad info, handed with each ad event (see com.nativex.monetization.b_2). */
package com.nativex.monetization.i;

public class a_2 {
}

/*
 * Stand-in for the Facebook SDK, a sign-in service that can't be reached here (see README: stubs/).
 * Initialising it connects to nothing.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {}
}

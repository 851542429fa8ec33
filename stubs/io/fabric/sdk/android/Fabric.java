/*
 * Stand-in for Fabric's kit initialiser, which can't be had here (see README: stubs/).
 * It starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        // Returns a new object on every call, whereas Fabric returns its one shared instance.
        return new Fabric();
    }
}

package com.zalrito;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Host set-up shared by the data area's tests. */
public final class DataTestSupport {

    private DataTestSupport() {
    }

    /** External storage mounted, with free space, as on a device. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 total, free and available blocks, so the code under test finds free
        // space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /**
     * Resources made here load the framework's own drawable classes (ProgressDialog's spinner)
     * through the system class loader, outside Robolectric's sandbox: point them at the sandbox's.
     */
    public static void sandboxDrawables(Context context) {
        for (Resources r : new Resources[]{context.getResources(), context.getApplicationContext().getResources(), Resources.getSystem()}) {
            // Clearing the drawable inflater drops any inflater already made with the old loader.
            ReflectionHelpers.setField(r, "mClassLoader", context.getClassLoader());
            ReflectionHelpers.setField(r, "mDrawableInflater", null);
        }
    }

    /** Runs the main looper until done (work of background threads and tasks) or 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Caps the wait at 400 rounds of 50 ms, about 20 s. A timeout does not throw, so callers
        // must check the condition themselves.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The extra pause and idle let work posted just after the condition turns true finish too.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

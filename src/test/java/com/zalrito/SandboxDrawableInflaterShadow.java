package com.zalrito;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

/**
 * appcompat's TintResources is built without a class loader, so platform drawables named by class
 * (the spinner of a progress dialog or of a ListFragment) would load from the JVM's class path,
 * outside Robolectric's sandbox; a device loads them from its boot class path. Use with
 * {@code @Config(shadows = SandboxDrawableInflaterShadow.class)}.
 */
@Implements(Resources.class)
public class SandboxDrawableInflaterShadow extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected DrawableInflater getDrawableInflater() {
        // Resources here comes from the sandbox class loader, so drawable classes named in XML
        // resolve to the sandboxed framework classes.
        return new DrawableInflater(real, Resources.class.getClassLoader());
    }
}

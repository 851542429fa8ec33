/*
 * Copies a context's display metrics, then adds the screen-size class from the configuration, the
 * physical width, height and diagonal in inches, and an orientation flag.
 */
package com.zalrito.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ExtDisplayMetrics extends DisplayMetrics {
    public int screenSize;
    public float width, height, diagonal;
    public int orientation;

    public ExtDisplayMetrics(Context ctx) {
        setTo(ctx.getResources().getDisplayMetrics());
        screenSize = ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Pixels divided by dots per inch give inches; 1080 px at 432 dpi is 2.5.
        width= widthPixels/xdpi;
        height = heightPixels/ydpi;
        diagonal = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
		// 0 = portrait, 1 = landscape
		if (heightPixels > widthPixels)
			orientation = 0;
		else
			orientation = 1;
    }

    public String toString() {
        return String.format("%s {screen size=%d, width=%.1f', height=%.1f', size=%.1f'}", super.toString(), screenSize, width, height, diagonal);
    }
}

package com.zalrito.map;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow builds no zoom buttons, so osmdroid's MapView, which enables them on
 * every zoom change, would fail; this one keeps their state instead.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    private boolean visible;

    /**
     * Accepts and ignores the call, so MapView can enable the buttons on every zoom change.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    /**
     * Consumes no touch, so it passes on to the map.
     */
    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

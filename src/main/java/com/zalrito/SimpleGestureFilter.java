package com.zalrito;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * Gesture constants
     */
    public final static int UP = 0;
    public final static int DOWN = 1;
    public final static int LEFT = 2;
    public final static int RIGHT = 3;
    /**
     * Threshold ratios for our detection comparison.
     * floats between 0.0f and 1.0f
     * 0 allows for no movement and 1.0f allows for detection
     * across the entire screen.
     */
    private final static float FLING_HEIGHT_RATIO = 0.6f;
    private final static float FLING_WIDTH_RATIO = 0.6f;
    /**
     * Ratio that we allow for the "deviation" of the movement.
     * If we want only true left/right swipes, this should be close to 0
     * and if we want more diagonal swipes, this should be closer to 1.
     */
    private final static float FLING_DIRECTION_TOLERANCE = 0.3f;
    /**
     * Default minimum velocity through the fling before it registers.
     */
    private final static float MIN_FLING_VELOCITY = 1500;
    private Context context;
    private GestureDetector detector;
    private SimpleGestureListener listener;

    /**
     * Creates the Gesture Filter that calls your SimpleGestureListener when gestures are performed
     *
     * @param context  The context of the MotionEvent object that we receive
     * @param listener The callback, where to apply the gestures when they occur
     */
    public SimpleGestureFilter(Context context, SimpleGestureListener listener) {
        this.context = context;
        this.listener = listener;
        // Obtain a MotionEvent detector
        detector = new GestureDetector(context, this);
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityx, float velocityy) {
        boolean result = false;

        float diffx;
        float diffy;

        // Either event can be null. With nothing to compare, the fling is not handled.
        if (start == null || finish == null) {
            return result;
        }

        diffx = Math.abs(start.getX() - finish.getX());
        diffy = Math.abs(start.getY() - finish.getY());
        // The minimum travel is a share of the display, not of the view. On a 1080 px wide screen,
        // a horizontal fling must cover more than 648 px.
        float minDiffx = context.getResources().getDisplayMetrics().widthPixels * FLING_WIDTH_RATIO;
        float minDiffy = context.getResources().getDisplayMetrics().heightPixels * FLING_HEIGHT_RATIO;

		/*
         The criteria of a fling is that its
		 * 1. large enough in absolute number
		 * 2. large enough compared to the size of the entire view
		 * 3. minimal travel in the direction we are not looking for.
		 *
		 * A gesture that is too short in both directions is not handled.
		 */
        if (diffx < minDiffx && diffy < minDiffy) {
            return result;
        }

        float velyabs = Math.abs(velocityy);
        float velxabs = Math.abs(velocityx);

        // A horizontal fling needs enough speed and travel, and only a little vertical drift. With
        // diffx 800, diffy may be at most 240. Horizontal is tested first, so it wins when both
        // would qualify.
        if (velxabs > MIN_FLING_VELOCITY && diffx > minDiffx &&
                diffy <= diffx * FLING_DIRECTION_TOLERANCE) {
            // Screen x grows to the right, so a start to the right of the finish is a leftward
            // swipe.
            if (start.getX() > finish.getX()) {
                // Left
                listener.onFling(LEFT);
            } else {
                // Right
                listener.onFling(RIGHT);
            }
            result = true;
        } else if (velyabs > MIN_FLING_VELOCITY && diffy > minDiffy &&
                diffx <= diffy * FLING_DIRECTION_TOLERANCE) {
            // Screen y grows downward, so a start below the finish is an upward swipe.
            if (start.getY() > finish.getY()) {
                // Up
                listener.onFling(UP);
            } else {
                // Down
                listener.onFling(DOWN);
            }
            result = true;
        } else {
            // Fling events that match no direction go to the default handler, which is given
            // absolute velocities.
            result = super.onFling(start, finish, velxabs, velyabs);
        }
        return result;
    }

    /**
     * The owner must forward its touch events here. Otherwise the detector never sees them and
     * onFling never fires.
     */
    public boolean onTouchEvent(MotionEvent me) {
        return detector.onTouchEvent(me);
    }

    interface SimpleGestureListener {

        /**
         * Callback for when a swipe gesture is detected.
         *
         * @param direction One of UP, DOWN, LEFT or RIGHT.
         */
        void onFling(int direction);

    }
}

package com.zalrito.navgauges;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

/**
 * Displays a graph of the course deviation from a defined VOR.
 */
public class CourseDevIndicatorView extends View {

    /** Proportion of the device covered by the CDI */
    private static final float DEVIATION_RATIO = .9f;
    /** The size of the arrow */
    private static final float ARROW_SIZE_RATIO = .1f;
    /** The aspect ratio of the CDI arrow */
    private static final float ARROW_ASPECT_RATIO = .6f;
    /** Size of the 2 indicator pins */
    private static final float DEV_INDICATOR_LENGTH_RATIO = .5f;
    /** Size of the spacer between the top and the indicator pins */
    private static final float DEV_INDICATOR_TOP_RATIO = .25f;
    /** Draw all graduation texts */
    public static final int DRAW_ALL = 2; // default
    /**
     * Draw only graduation text for extremes
     * @see #setRange(float)
     */
    public static final int DRAW_MAX = 1;
    /**  Don't draw any graduation text */
    public static final int DRAW_NONE = 0;

    /** The angle (in degrees) between the current bearing and magnetic north */
    private float bearing = 0;
    /** The current course */
    private float course = 0;
    /** The deviation from the current VOR */
    private float deviation = 0;
    /**
     * The horizontal range
     * @see #setRange(float)
     */
    private float range = 10;
    /**
     * The distance between two primary graduations
     * @see #setGraduation(float)
     */
    private float graduation = 2;
    /**
     * The distance between two secondary graduations
     * @see #setSubGraduation(float)
     */
    private float subGraduation = 1;
    /**
     * Whether to draw graduation text
     * @see #DRAW_ALL
     * @see #DRAW_MAX
     * @see #DRAW_NONE
     */
    private int drawGraduationText = DRAW_ALL;
    /** Paint used to draw the CDI line */
    private Paint linePnt;
    /** Paint used to draw graduations */
    private Paint graduationPnt;
    /** Paint used to draw graduation text */
    private Paint graduationTxtPnt;
    /** The center of the view */
    private Point center = new Point(0,0);
    /** The starting point of the graph */
    private Point startPt = new Point(0,0);
    /** The path used to draw the CDI arrow */
    private Path arrow = new Path();
    /** The path used to draw the CDI tail */
    private Path tail = new Path();

    /**
     * Instantiates a new deviation indicator.
     *
     * @param context
     */
    public CourseDevIndicatorView(Context context) {
        super(context);
        initDefaultPaint();
    }

    /**
     * Sets the deviation in NM
     * @param deviation the deviation
     */
    public void setDeviation(float deviation) {
        if(this.deviation != deviation) {
            this.deviation = deviation;
            invalidate();
        }
    }

    /**
     * Set the line color of the CDI
     * @param color
     */
    public void setCdiLineColor(int color) {
        linePnt.setColor(color);
        invalidate();
    }

    /**
     * Set the color for the graduation and the graduation texts
     * @param color
     */
    public void setGraduationColor(int color) {
        graduationPnt.setColor(color);
        graduationTxtPnt.setColor(color);
        invalidate();
    }

    public void setGraduationTextSize(float size) {
        graduationTxtPnt.setTextSize(size);
        invalidate();
    }

    /**
     * Set the CDI line width
     * @param width
     */
    public void setLineWidth(float width) {
        linePnt.setStrokeWidth(width);
        // Graduation ticks are kept at half the CDI line width, matching the ratio set in
        // initDefaultPaint, so changing the line width rescales them too.
        graduationPnt.setStrokeWidth(linePnt.getStrokeWidth() / 2);
        invalidate();
    }

    /**
     * Sets the course.
     * @param course the course
     */
    public void setCourse(float course){
        if(this.course != course){
            this.course = course;
            invalidate();
        }
    }

    /**
     * Sets the bearing.
     * @param bearing  the bearing
     */
    public void setBearing(float bearing) {
        if(this.bearing != bearing) {
            this.bearing = bearing;
            invalidate();
        }
    }

    /**
     * The horizontal viewport of the view in NM
     * @param range
     */
    public void setRange(float range) {
        this.range = range;
        invalidate();
    }

    /**
     * The distance between two primary graduations in NM
     * @param graduation
     */
    public void setGraduation(float graduation) {
        this.graduation = graduation;
        invalidate();
    }

    /**
     * The distance between two secondary graduations in NM
     * @param subGraduation
     */
    public void setSubGraduation(float subGraduation) {
        this.subGraduation = subGraduation;
        invalidate();
    }

    /**
     * Defines whether or not to display graduation text
     * @param drawGraduationText one of {@link #DRAW_ALL}, {@link #DRAW_MAX} or {@link #DRAW_NONE}
     */
    public void setDrawGraduationText(int drawGraduationText) {
        if(drawGraduationText >= DRAW_NONE && drawGraduationText <= DRAW_ALL) {
            this.drawGraduationText = drawGraduationText;
            invalidate();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int h = getHeight();
        final int w = getWidth();

        final float hlfArrow;
        final float arrowHeight;
        final float qrtArrow;
        final float tailHeight;
        final float arrowOffset;

        // the line width, rounded up
        final int lineWidth = (int)Math.ceil(linePnt.getStrokeWidth());
        // the size of the diameter of our widget
        final int dia = Math.min(h, w) - lineWidth;

        // now calculate sizes
        arrowHeight = (dia*ARROW_SIZE_RATIO) + lineWidth*2;
        hlfArrow = (arrowHeight*ARROW_ASPECT_RATIO);
        qrtArrow = dia*DEV_INDICATOR_TOP_RATIO;
        // the space left below the deviation pin
        arrowOffset = dia - qrtArrow - dia*DEV_INDICATOR_LENGTH_RATIO;
        // The tail is as long as the arrow, but never longer than the gap below the deviation pin
        // minus one line width, so it cannot overlap the pin.
        tailHeight = Math.min(arrowHeight, arrowOffset - lineWidth);

        center.x = w/2;
        center.y = h/2;

        // Rotating by course minus bearing turns the whole gauge so the course points up relative
        // to the current heading; everything drawn below is in the rotated frame.
        canvas.rotate(course-bearing, center.x, center.y);

        // our base point
        startPt.x = center.x;
        // The arrow tip sits half a line width inside the top of the square, so the stroke is not
        // clipped by the view edge.
        startPt.y = center.y - dia/2 + lineWidth/2;

        // the arrow
        arrow.reset();
        arrow.moveTo(startPt.x, startPt.y);
        arrow.rLineTo(hlfArrow/2, arrowHeight);
        arrow.rLineTo(-hlfArrow, 0);
        arrow.close();
        canvas.drawPath(arrow, linePnt);

        // the vertical indicator arm
        canvas.drawLine(startPt.x,
                        startPt.y + arrowHeight,
                        startPt.x,
                        startPt.y + qrtArrow,
                        linePnt);

        // the horizontal indicator graduations
        float markX;
        // Dot radius is half the line width minus half the tick stroke, so with the default width
        // of 6 and tick stroke of 3 it is 1.5, and stroke plus fill spans the line width.
        float spotDia = (lineWidth*.5f - graduationPnt.getStrokeWidth()/2);
        // The graduation > 0 test keeps a zero or negative graduation from looping forever; with
        // range 10 and graduation 2 the markers are -10, -8, ..., 10.
        for(float marker = -range; marker <= range && graduation > 0; marker += graduation) {
            // A marker at -range maps to the left end and +range to the right end of
            // DEVIATION_RATIO of the diameter; e.g. dia 200, range 10, marker 5 gives center.x +
            // 45.
            markX = center.x + (marker / (2*range)) * dia * DEVIATION_RATIO;
            canvas.drawCircle(markX, center.y, spotDia, graduationPnt);
            // Sub-graduation ticks fill the gap up to the next primary marker and stop before
            // +range; a zero or negative subGraduation draws none.
            for(float subMarker = marker+subGraduation; subMarker < marker+graduation && subMarker < range && subGraduation > 0; subMarker += subGraduation) {
                float subMarkX = center.x + (subMarker / (2*range)) * dia * DEVIATION_RATIO;
                canvas.drawLine(subMarkX,
                                center.y - lineWidth/2,
                                subMarkX,
                                center.y + lineWidth/2,
                                graduationPnt);
            }
            if(drawGraduationText != DRAW_NONE &&
               (drawGraduationText == DRAW_ALL || (drawGraduationText == DRAW_MAX && (marker == -range || marker == range)))){
                String txt;
                // Whole numbers print without decimals and others with one decimal; the sign is
                // dropped, so left and right labels read the same.
                if((int)marker == marker) {
                    txt = String.format("%d", (int)Math.abs(marker));
                } else {
                    txt = String.format("%.1f", Math.abs(marker));
                }
                // The centre marker is labelled with the unit rather than a zero.
                if(marker == 0) {
                    txt = "NM";
                }
                // End labels are aligned inwards and moved outwards by the dot radius and half the
                // tick stroke, so the text stays within the drawn scale.
                if(marker == -range) {
                    graduationTxtPnt.setTextAlign(Align.LEFT);
                    markX = markX - spotDia - graduationPnt.getStrokeWidth()/2;
                } else if(marker == range) {
                    graduationTxtPnt.setTextAlign(Align.RIGHT);
                    markX = markX + spotDia + graduationPnt.getStrokeWidth()/2;
                } else {
                    graduationTxtPnt.setTextAlign(Align.CENTER);
                }
                canvas.drawText(txt, markX, center.y + graduationTxtPnt.getTextSize() + spotDia + graduationPnt.getStrokeWidth(), graduationTxtPnt);
            }
        }

        // the horizontal indicator pin
        markX = center.x + (deviation / range) * (dia*DEVIATION_RATIO/2);
        // A deviation beyond range is clamped to the edge of the view minus half the line width
        // rather than drawn off screen.
        markX = Math.max(markX, center.x - dia/2 + lineWidth/2);
        markX = Math.min(markX, center.x + dia/2 - lineWidth/2);

        canvas.drawLine(markX,
                        startPt.y  + qrtArrow,
                        markX,
                        center.y + dia/2 - arrowOffset,
                        linePnt);

        // the tail
        canvas.drawLine(startPt.x,
                        center.y + dia/2 - arrowOffset,
                        startPt.x,
                        center.y + dia/2 - tailHeight,
                        linePnt);

        // the arrow at the tail
        tail.reset();
        tail.moveTo(startPt.x, center.y + dia/2 - tailHeight);
        tail.rLineTo(hlfArrow/2, hlfArrow/2);
        // Tail sides run from the notch down to half a line width above the bottom of the square,
        // forming a notched feather shape.
        tail.rLineTo(0, tailHeight - hlfArrow/2 - lineWidth/2);
        tail.rLineTo(-hlfArrow/2, -hlfArrow/2);
        tail.rLineTo(-hlfArrow/2, hlfArrow/2);
        tail.rLineTo(0, -(tailHeight - hlfArrow/2 - lineWidth/2));
        tail.close();
        canvas.drawPath(tail, linePnt);
    }

    /**
     * Inits the default paints.
     */
    private void initDefaultPaint() {
        linePnt = new Paint();
        linePnt.setColor(Color.GREEN);
        linePnt.setAntiAlias(true);
        linePnt.setStyle(Style.FILL_AND_STROKE);
        linePnt.setStrokeWidth(6);
        linePnt.setStrokeJoin(Join.ROUND);
        linePnt.setStrokeCap(Cap.BUTT);
        graduationPnt = new Paint();
        graduationPnt.setColor(Color.YELLOW);
        graduationPnt.setAntiAlias(true);
        graduationPnt.setStyle(Style.FILL_AND_STROKE);
        graduationPnt.setStrokeWidth(linePnt.getStrokeWidth() / 2);
        graduationTxtPnt = new Paint();
        // Graduation text is stroked, not filled.
        graduationTxtPnt.setStyle(Style.STROKE);
        graduationTxtPnt.setColor(Color.YELLOW);
        graduationTxtPnt.setTextSize(20);
    }
}

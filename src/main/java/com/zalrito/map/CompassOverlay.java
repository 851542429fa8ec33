/*
 * Draws a compass ring over a map view: a circle with a tick every 5 degrees, thicker every 30,
 * and labels at each 30-degree tick. In track-up mode the ring is wider than the view is tall and
 * centred on the set location, or two thirds down the view when there is none; otherwise it is
 * centred in the view. The constructors build the paints, and setColor and setSize change them
 * between draws.
 */
package com.zalrito.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;

import com.ixvovo.commons.graphics.GraphicUtils;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay drawing a compass rose (or an arc in track-up mode) on the map
 */
public class CompassOverlay extends Overlay {

  private static float DEFAULT_TEXT_SIZE_DP = 30;

  private static float DEFAULT_GRADUATION_HEIGHT_DP = 15;

  private static float DEFAULT_LINE_WIDTH_DP = 4;

  private static float THICK_LINE_RATIO = 1.5f;
  
  private static float ROSE_SIZE_RATIO = 0.9f;
  
  private static float ARC_SIZE_RATIO = 1.1f;
  
  /**
   * -1 means not yet computed: draw converts the dp default on first use, and setSize overwrites
   * it.
   */
  private float graduationHeight = -1;

  private Context context;

  private Paint linePnt;

  private Paint thickLinePnt;

  private Paint textPnt;

  private Location location;

  /**
   * Reused across draws, but replaced by a new Point wherever toPixels is called with a null
   * target.
   */
  private Point center = new Point(0, 0);

  public CompassOverlay(Context ctx) {
    super(ctx);
    context = ctx;
    initDefaultPaint();
  }

  public CompassOverlay(ResourceProxy resourceProxy) {
    super(resourceProxy);
    initDefaultPaint();
  }

  /**
   * @return the location
   */
  public Location getLocation() {
    return location;
  }

  /**
   * @param location the location to set
   */
  public void setLocation(Location location) {
    this.location = location;
  }

  @Override
  protected void draw(Canvas canvas, MapView map, boolean shadow) {
    if (shadow) return;

    int h = map.getHeight();
    int w = map.getWidth();
    int lineWidth = (int) Math.ceil(linePnt.getStrokeWidth());
    int size;
    
    // The view must be a MovingMap, or this cast throws ClassCastException.
    if (((MovingMap) map).isTrackUp()) {
      // With h=800 and lineWidth=4 the diameter is (int)(880-4)=876, so with the centre at y=533
      // only the upper arc of the ring falls inside the view.
      size = (int) (ARC_SIZE_RATIO * h - lineWidth);
      if (location == null) {
        center.x = w / 2;
        center.y = h * 2 / 3;

        // map the screen coordinate to the view coordinate
        IGeoPoint point = map.getProjection().fromPixels(center.x, center.y);
        center = map.getProjection().toPixels(point, null);
      } else {
        GeoPoint locGeoPoint = new GeoPoint(location);
        map.getProjection().toPixels(locGeoPoint, center);
      }
    } else {
      // With a 1080x1920 view and lineWidth=4 the diameter is (int)(972-4)=968.
      size = (int) (ROSE_SIZE_RATIO * Math.min(h, w) - lineWidth);

      // set the center (the same as receiver center)
      center.x = w / 2;
      center.y = h / 2;

      // map the screen coordinate to the view coordinate
      IGeoPoint point = map.getProjection().fromPixels(center.x, center.y);
      center = map.getProjection().toPixels(point, null);
    }
    canvas.drawCircle(center.x, center.y, size / 2, linePnt);

    // Each pass draws one tick at the top of the circle, then rotates the canvas 5 degrees about
    // the centre; 72 passes add up to 360, leaving the canvas as it started.
    int rotation = 5;
    for (int i = 0; i < 360; i += rotation) {
      Paint pnt = ((i % 30) == 0) ? thickLinePnt : linePnt;
      if (graduationHeight == -1) {
        graduationHeight = GraphicUtils.dipToPixels(context, DEFAULT_GRADUATION_HEIGHT_DP);
      }
      // Multiples of 10 get a full tick and the 5-degree marks a half tick.
      float height = (i % 10) == 0 ? graduationHeight : graduationHeight * .5f;
      canvas.drawLine(center.x, center.y - size / 2, center.x, center.y - size / 2 + height, pnt);
      if ((i % 30) == 0) {
        String str;
        if (i == 0) {
          str = "N";
        } else if (i == 90) {
          str = "E";
        } else if (i == 180) {
          str = "S";
        } else if (i == 270) {
          str = "W";
        } else {
          // Other labels are tens of degrees, so 60 shows "6" and 330 shows "33".
          str = Integer.toString(i / 10);
        }
        // The centred baseline sits 0.8 text size below the tick's end, which puts the label
        // inside the ring.
        canvas.drawText(str, center.x, center.y - size / 2 + graduationHeight + textPnt.getTextSize() * 0.8f, textPnt);
      }
      canvas.rotate(rotation, center.x, center.y);
    }
  }

  private void initDefaultPaint() {
    linePnt = new Paint();
    linePnt.setColor(Color.RED);
    linePnt.setAntiAlias(true);
    linePnt.setStyle(Paint.Style.STROKE);
    linePnt.setStrokeWidth(GraphicUtils.dipToPixels(context, DEFAULT_LINE_WIDTH_DP));

    // The copy keeps colour, anti-aliasing and stroke style; only the width changes.
    thickLinePnt = new Paint(linePnt);
    thickLinePnt.setStrokeWidth(linePnt.getStrokeWidth() * THICK_LINE_RATIO);

    textPnt = new Paint();
    textPnt.setColor(Color.RED);
    textPnt.setAntiAlias(true);
    textPnt.setStyle(Paint.Style.FILL);
    textPnt.setTextAlign(Paint.Align.CENTER);
    textPnt.setTextSize(GraphicUtils.dipToPixels(context, DEFAULT_TEXT_SIZE_DP));
    textPnt.setTypeface(Typeface.DEFAULT_BOLD);
  }

  public void setColor(int color) {
    linePnt.setColor(color);
    thickLinePnt.setColor(color);
    textPnt.setColor(color);
  }

  public void setSize(int size) {
    // Only -1, 0 and 1 are mapped; any other value keeps a ratio of 1.
    float ratio = 1;
    switch (size) {
    case -1:
      ratio = 0.75f;
      break;
    case 0:
      ratio = 1;
      break;
    case 1:
      ratio = 1.33f;
      break;
    default:
    }
    // Computed from the dp defaults, not the current widths, so repeated calls don't compound the
    // scaling.
    linePnt.setStrokeWidth(GraphicUtils.dipToPixels(context, DEFAULT_LINE_WIDTH_DP) * ratio);
    thickLinePnt.setStrokeWidth(linePnt.getStrokeWidth() * THICK_LINE_RATIO);
    textPnt.setTextSize(GraphicUtils.dipToPixels(context, DEFAULT_TEXT_SIZE_DP) * ratio);
    graduationHeight = GraphicUtils.dipToPixels(context, DEFAULT_GRADUATION_HEIGHT_DP) * ratio;
  }
}

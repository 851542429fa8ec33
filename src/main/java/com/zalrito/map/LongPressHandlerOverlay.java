package com.zalrito.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.zalrito.R;
import com.zalrito.graphics.SymbolPrimitives;
import com.zalrito.utils.maps.MapTile;
import com.ixvovo.commons.graphics.GraphicUtils;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * This class is used for long press handling on the map. It displays a cross hair
 * at the position of the latest long press and calls the long press listener with
 * a snap zone around that position.
 * 
 * @see LongPressHandlerOverlay.LongPressListener
 */
public class LongPressHandlerOverlay extends Overlay {

	/**
	 * Sizes are in dp and converted to pixels on each use, so the snap zone and cross hair keep
	 * the same physical size on any screen density.
	 */
	private static final int SNAP_ZONE_SIZE_DP = 96;
	private static final int CROSS_HAIR_SIZE_DP = 72;
	private static final int CROSS_HAIR_WIDTH_DP = 2;
	private static final int CROSS_HAIR_COLOR = R.color.red;
	
	private IGeoPoint point = null;
	private Context context = null;
	private LongPressListener longPressListener = null;

	/**
	 * This listener will be called on long press events.
	 * 
	 * @see #onLongPress(MotionEvent, MapView)
	 *
	 */
	public static interface LongPressListener {
		public void onLongPress(final MapView mapView, final MapTile.BoundingBox zone, final int x, final int y);
	}
	
	public LongPressHandlerOverlay(Context ctx) {
		super(ctx);
		
		context = ctx;
	}
	
	/**
	 * Create a new LongPressHandlerOverlay with a given listener.
	 */
	public LongPressHandlerOverlay(final Context ctx, final LongPressListener longPressListener) {
		this(ctx);
		
		this.longPressListener = longPressListener;
	}
	
	@Override
	protected void draw(Canvas canvas, MapView map, boolean shadow) {
		// The cross hair stays visible at the last long-press position until reset() is called.
		if (point != null) {
			Point center = map.getProjection().toPixels(point, null);
			
			Paint paint = new Paint();
			
			paint.setColor(context.getResources().getColor(CROSS_HAIR_COLOR));
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(GraphicUtils.dipToPixels(context, CROSS_HAIR_WIDTH_DP));
			
			Paint fill = new Paint(paint);
			fill.setStyle(Paint.Style.FILL);
			fill.setAlpha(32);
			
			float crossHairSize = GraphicUtils.dipToPixels(context, CROSS_HAIR_SIZE_DP);
			
			SymbolPrimitives.drawCross(canvas, crossHairSize, center, paint);
			
			// The circle's diameter equals the cross size, so the cross arms reach the circle
			// edge.
			SymbolPrimitives.drawCircle(canvas, (float)(crossHairSize / 2), center, 
					paint, fill, true);
		}
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		final int x = (int) e.getX();
		final int y = (int) e.getY();
		
		// The point is stored in geographic coordinates, so the cross hair follows the map when it
		// is panned or zoomed.
		point = mapView.getProjection().fromPixels(x, y);
		mapView.invalidate();
		
		// The integer division 96 / 2 gives a 48 dp half-width, so the zone is a 96 dp square
		// centred on the press.
		float halfSnapSize = GraphicUtils.dipToPixels(context, SNAP_ZONE_SIZE_DP / 2);
		
		// Screen y grows downward, so subtracting gives the northern edge.
		int north = (int)(y - halfSnapSize);
		int south = (int)(y + halfSnapSize);
		int west = (int)(x - halfSnapSize);
		int east = (int)(x + halfSnapSize);
		
		IGeoPoint northWest = mapView.getProjection().fromPixels(west, north);
		IGeoPoint southEast = mapView.getProjection().fromPixels(east, south);
		// The E6 integer coordinates are converted to degrees, for example 48123456 becomes
		// 48.123456. The argument order is north, east, south, west.
		MapTile.BoundingBox snapZone = new MapTile.BoundingBox(northWest.getLatitudeE6() / 1000000.0, 
				southEast.getLongitudeE6() / 1000000.0,
				southEast.getLatitudeE6() / 1000000.0,
				northWest.getLongitudeE6() / 1000000.0);
		
		if (longPressListener != null) {
			longPressListener.onLongPress(mapView, snapZone, x, y);
		}
		
		// Always consumes the event, even when no listener is set.
		return true;
	}
	
	/**
	 * Resets the location where the long press event occured to remove a potential
	 * cross hair symbol.
	 */
	public void reset() {
		point = null;
	}

}

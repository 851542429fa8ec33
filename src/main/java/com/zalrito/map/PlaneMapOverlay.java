/*
 * Draws an aircraft marker at the current FALocation on an osmdroid map, turned to the location's
 * bearing, with an optional speed vector ahead of it. The context constructor reads colors,
 * toggles and sizes from a private preferences file and registers a listener that keeps those
 * fields current. Each draw projects the location to screen pixels, derives and projects the
 * vector's end point from speed and bearing, then has drawPlane render into a full-canvas
 * offscreen bitmap around the canvas center, rotate it, and shift it onto the location point.
 * Nothing is drawn until setLocation supplies a non-null location.
 */
package com.zalrito.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.util.TypedValue;

import com.zalrito.R;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Units;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that displays a plane indicator on the position of the current
 * location. It also draws a speed vector, if it's available.
 */
public class PlaneMapOverlay extends Overlay {

   /**
    * Base dimensions for size ratio 1; reloadSizesFromPrefs multiplies or divides them by the
    * chosen ratio.
    */
   private static final int PLANE_SIZE_SMALL = 50;
   private static final int PLANE_WIDTH_SMALL = 8;
   private static final int SPEED_VECT_WIDTH_SMALL = 5;
   private static final float SMALL_PLANE_PATH_SCALE = 15f;
   
   /**
    * These sizes are static, so a size change read by any instance applies to every instance.
    */
   private static float PLANE_SIZE = PLANE_SIZE_SMALL;
   private static float PLANE_WIDTH = PLANE_WIDTH_SMALL;
   private static float SPEED_VECT_WIDTH = SPEED_VECT_WIDTH_SMALL;
   /**
    * Bullet radius relative to the vector's pixel width, e.g. a 5 px line gives bullets of radius
    * 6.5 px.
    */
   private static float SPEED_VECT_BULLET_RATIO = 1.3f;
   /**
    * Alphas on a 0 to 255 scale: the plane is fully opaque, the vector about three quarters
    * opaque.
    */
   private static int PLANE_ALPHA = 255;
   private static int SPEED_VECT_ALPHA = 192;
   /**
    * Color resource ids, resolved to ARGB values through getColor in the constructor.
    */
   private static int DEFAULT_PLANE_COLOR = R.color.darkblue;
   private static int DEFAULT_SPEED_VECTOR_COLOR = R.color.indigo;
   private static int PLANE_STROKE_COLOR = R.color.navy;
   
   // ***
   // Plane path, as two dimensions array ([x0, y0, x1, y1, ..., xN, yN])
   // ***
   private static final int PLANE_PATH[] = new int[] {
       0,-210,-20, 30,-12,  0,-11, 31, -8, 45, // Front of the plane     
       0, 39,-336, 15,  0, 90,333, 62, 23,189, // Wings
       -120, 20,  0, 63,151, 23,151,-23,  0,-63, // Right motor +  Body
       -120,-20, 23,-189,333,-62,  0,-90,-336,-15, // Left motor + wings
       0, -39, -8,-45,-11,-31,-12,  0,-20,-30 // Plane tail 
   };

   /**
    * Path offsets are divided by this before dp conversion, so a larger plane uses a smaller
    * divisor; with ratio 2 it becomes 7.5 and the offset -210 becomes -28.
    */
   private static float PLANE_PATH_SCALE = SMALL_PLANE_PATH_SCALE;
   private static float DEFAULT_PLANE_STROKE_WIDTH = 1f;
   private static float PLANE_STROKE_WIDTH = DEFAULT_PLANE_STROKE_WIDTH;

   /**
    * Stays null until setLocation is called; draw skips everything while it is null.
    */
   private FALocation location = null;
   private Context context = null;
   /**
    * Also sets the number of bullets drawn along the vector; values of 0 or less disable the
    * vector.
    */
   private int speedVectorLength = -1;
   private boolean speedVectorEnabled = false;
   private int speedVectorColor;
   private int planeColor;
   private int planeStrokeColor;
   private boolean drawPlaneStroke = false;
   
   /**
    * Preferences change listener
    */
   private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
   {
      /*
       * (non-Javadoc)
       * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
       */
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
      {
         if (context != null)
         {
            // Each handled key is compared against its resource string independently; keys that
            // match none are ignored.
            if (key.equals(context.getString(R.string.pref_key_enable_speed_vector)))
            {
               speedVectorEnabled = sharedPreferences.getBoolean(context.getString(R.string.pref_key_enable_speed_vector), false);
            }

            if (key.equals(context.getString(R.string.pref_key_speed_vector_length)))
            {
               // The length is stored as a string, so a missing key reads as "5" and a non-numeric
               // value also falls back to 5.
               String tmp = sharedPreferences.getString(context.getString(R.string.pref_key_speed_vector_length), "5");

               try
               {
                  speedVectorLength = Integer.parseInt(tmp);
               }
               catch (NumberFormatException e)
               {
                  speedVectorLength = 5;
               }
            }
            
            if (key.equals(context.getString(R.string.pref_key_map_speed_vector_color)))
            {
               // The current field is the fallback, so a removed key keeps the previous color.
               speedVectorColor = sharedPreferences.getInt(context.getString(R.string.pref_key_map_speed_vector_color), speedVectorColor);
            }
            
            if (key.equals(context.getString(R.string.pref_key_map_plane_color)))
            {
               planeColor = sharedPreferences.getInt(context.getString(R.string.pref_key_map_plane_color), planeColor);
            }
            
            // reloadSizesFromPrefs reads both size keys, so a change to either one recomputes both
            // sizes.
            if (key.equals(context.getString(R.string.pref_key_plane_size)) ||
                  key.equals(context.getString(R.string.pref_key_speed_vector_width)))
            {
               reloadSizesFromPrefs();
            }
            
            if (key.equals(context.getString(R.string.pref_key_map_plane_stroke)))
            {
               drawPlaneStroke = sharedPreferences.getBoolean(key, false);
            }
         }
      }
   };

   /**
    * Creates a plane indicator on the current location. Called by the activity
    * @param ctx  The context used to read preferences and resources
    */
   public PlaneMapOverlay(Context ctx) 
   {
      super(ctx);
      context = ctx;
      
      // Same file and mode as reloadSizesFromPrefs and the listener's source, so all three see the
      // same values.
      SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
      
      speedVectorEnabled = sharedPreferences.getBoolean(context.getString(R.string.pref_key_enable_speed_vector), true);
      String tmp = sharedPreferences.getString(context.getString(R.string.pref_key_speed_vector_length), "5");
      
      try
      {
         speedVectorLength = Integer.parseInt(tmp);
      }
      catch (NumberFormatException e)
      {
         speedVectorLength = 5;
      }
      
      // Default colors are written only for keys that are absent, leaving user choices untouched;
      // apply updates the in-memory preferences at once, so the reads below already see these
      // defaults.
      SharedPreferences.Editor editor = sharedPreferences.edit();
      
      // Default values.
      if (!sharedPreferences.contains(context.getString(R.string.pref_key_map_speed_vector_color)))
      {
        editor.putInt(context.getString(R.string.pref_key_map_speed_vector_color), context.getResources().getColor(DEFAULT_SPEED_VECTOR_COLOR));
      }
      if (!sharedPreferences.contains(context.getString(R.string.pref_key_map_plane_color)))
      {
         editor.putInt(context.getString(R.string.pref_key_map_plane_color), context.getResources().getColor(DEFAULT_PLANE_COLOR));
      }
      editor.apply();
      
      speedVectorColor = sharedPreferences.getInt(context.getString(R.string.pref_key_map_speed_vector_color), context.getResources().getColor(DEFAULT_SPEED_VECTOR_COLOR));
      planeColor = sharedPreferences.getInt(context.getString(R.string.pref_key_map_plane_color), context.getResources().getColor(DEFAULT_PLANE_COLOR));
      drawPlaneStroke = sharedPreferences.getBoolean(context.getString(R.string.pref_key_map_plane_stroke), false);
      // The stroke color always comes from the resource and is not a preference.
      planeStrokeColor = context.getResources().getColor(PLANE_STROKE_COLOR);
      
      // Registered before the sizes load, so later edits to any handled key reach this instance's
      // fields.
      sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);
      reloadSizesFromPrefs();
   }
   
   /**
    * This constructor leaves context null, so no preferences are read, no listener is registered,
    * colors stay 0 and drawPlane draws nothing.
    */
   public PlaneMapOverlay(ResourceProxy pResourceProxy) {
      super(pResourceProxy);
   }

   public FALocation getLocation() 
   {
      return location;
   }

   /**
    * Only stores the reference; the new position appears on the next draw pass.
    */
   public void setLocation(FALocation location) 
   {
      this.location = location;
   }

   /**
    * Maps the stored size codes to scale factors: a missing or unparsable value counts as -1 and
    * gives ratio 1, "0" gives 1.5, "1" gives 2; any other code logs a warning and keeps the
    * previous sizes. With "1", PLANE_PATH_SCALE becomes 7.5 and the stroke width 2.
    */
   private void reloadSizesFromPrefs()
   {
      float ratio = -1f;
      SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
      String sizeStr = sharedPreferences.getString(context.getString(R.string.pref_key_plane_size), null);
      int size = -1;
      
      if (sizeStr != null)
      {
         try
         {
            size = Integer.parseInt(sizeStr);
         }
         catch (NumberFormatException e)
         {
            size = -1;
         }
      }
      
      switch (size)
      {
         case -1: ratio = 1f; break;
         case  0: ratio = 1.5f; break;
         case  1: ratio = 2f; break;
         default: Log.w(this, "Unable to set plane size to %d (not in range). Ignoring...", size); break;
      }
      
      // -1 here marks an unknown code, and only a known code changes the static sizes.
      if (ratio != -1f)
      {
         PLANE_SIZE = PLANE_SIZE_SMALL * ratio;
         PLANE_WIDTH = PLANE_WIDTH_SMALL * ratio;
         PLANE_PATH_SCALE = SMALL_PLANE_PATH_SCALE / ratio;
         PLANE_STROKE_WIDTH = DEFAULT_PLANE_STROKE_WIDTH * ratio;
      }
      
      sizeStr = sharedPreferences.getString(context.getString(R.string.pref_key_speed_vector_width), null);
      size = -1;
      
      if (sizeStr != null)
      {
         try
         {
            size = Integer.parseInt(sizeStr);
         }
         catch (NumberFormatException e)
         {
            size = -1;
         }
      }
      
      // Same code mapping for the vector width: missing gives 5, "0" gives 7.5, "1" gives 10, and
      // other codes leave it unchanged.
      switch (size)
      {
         case -1: SPEED_VECT_WIDTH = SPEED_VECT_WIDTH_SMALL; break;
         case  0: SPEED_VECT_WIDTH = SPEED_VECT_WIDTH_SMALL * 1.5f; break;
         case  1: SPEED_VECT_WIDTH = SPEED_VECT_WIDTH_SMALL * 2f; break;
         default: Log.w(this, "Unable to speed vector width to %d (not in range). Ignoring...", size); break;
      }
   }
   
   /*
    * (non-Javadoc)
    * @see org.osmdroid.views.overlay.Overlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
    */
   @Override
   protected void draw(Canvas c, MapView mapView, boolean shadow) 
   {
      // The shadow flag is not checked, so the plane is drawn on every call.
      if (location != null)
      {
         Point     locPoint = new Point();
         Point     speedVectorEnd = null;
         GeoPoint   locGeoPoint = new GeoPoint(location);
         Projection pj = mapView.getProjection();

         // Converting current geoposition to screen pixels
         pj.toPixels(locGeoPoint, locPoint);

         // Computing end point of the speed vector, if enabled and available.
         if (speedVectorEnabled && speedVectorLength > 0) {
            // The preference value times the speed in knots, divided by 60; read as minutes, 5 at
            // 120 kt gives 10, the nautical miles flown in that time.
            float dist = ((float)speedVectorLength * location.getSpeed(Units.SpeedUnit.KT)) / 60f;
            // The end point lies that far from the current position along its bearing.
            Location end = FALocation.translate(location, location.getBearing(), dist); 
            GeoPoint endPoint = new GeoPoint(end);

            // Projecting speed vector end point onto screen
            speedVectorEnd = new Point();
            // Only the pixel distance to this point is used later; the vector's direction comes
            // from the bearing rotation.
            pj.toPixels(endPoint, speedVectorEnd);

            Log.v(this, "Speed vector : length = %d, speed = %.1f%s, distance = %.1f%s",
                  speedVectorLength,
                  location.getSpeed(),
                  FALocation.getSpeedUnit(),
                  location.distanceTo(end),
                  FALocation.getDistanceUnit());
         }

         // drawPlane allocates a bitmap as large as the canvas on every call, so an
         // OutOfMemoryError skips this frame instead of propagating.
         try
         {
            drawPlane(c, locPoint, location.getBearing(), speedVectorEnd);
         }
         catch (OutOfMemoryError e)
         {
            System.gc();
            Log.e(this, e, "Got %s %s while drawing plane, will call GC...", e.getClass().getSimpleName(), e.getMessage());
         }
      }
   }

   /**
    * Draws the plane, rotated to the given bearing, and the speed vector on the canvas
    */
   private void drawPlane(Canvas cs, Point loc, float bearing, Point speedVectorEnd) 
   {
      // Context is null only with the ResourceProxy constructor, and then nothing is drawn.
      if (context != null)
      {
         // defines the paint object that is used for drawing
         Paint paint = new Paint();
         paint.setColor(planeColor);
         paint.setAlpha(PLANE_ALPHA);
         paint.setAntiAlias(true);

         // defines a bitmap to perform the transformations on
         Bitmap planeBM = Bitmap.createBitmap(cs.getWidth(), cs.getHeight(), Bitmap.Config.ARGB_8888);
         // Matching the bitmap density to the canvas keeps drawBitmap from rescaling it.
         planeBM.setDensity(cs.getDensity());

         // attaches the bitmap to a canvas
         Canvas c = new Canvas(planeBM);

         // defines the center point of the plane
         Point pCenter = new Point(cs.getWidth() / 2, cs.getHeight() / 2);

         // defines the matrix with the rotation transformation for the plane
         // this is relative to the center so that the plane rotates correctly
         Matrix rotateHeading = new Matrix();
         // Positive angles rotate clockwise, and the plane and vector are drawn pointing up, so a
         // bearing of 90 turns both toward the right of the screen.
         rotateHeading.setRotate(bearing, pCenter.x, pCenter.y);

         // apply the rotation matrix onto the canvas
         c.setMatrix(rotateHeading);

         Resources res = context.getResources();

         ///////////////////////////////////
         /// ***
         /// *** Drawing the speed vector
         /// ***
         ///////////////////////////////////

         if (speedVectorEnd != null) 
         {
            // Computing length of the speed vector
            Paint svPaint = new Paint();
            // Pixel distance from the plane to the projected end point, in any direction.
            double length = Math.sqrt(Math.pow(speedVectorEnd.x - loc.x, 2) + Math.pow(speedVectorEnd.y - loc.y, 2));

            svPaint.setColor(speedVectorColor);
            svPaint.setAlpha(SPEED_VECT_ALPHA);
            svPaint.setAntiAlias(true);
            // The width preference is in dp and is converted to pixels for the current display
            // density.
            int speedVectWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPEED_VECT_WIDTH, res.getDisplayMetrics());
            svPaint.setStrokeWidth(speedVectWidth);
            // The line goes straight up from the center, and the canvas matrix turns it to the
            // bearing.
            c.drawLine(pCenter.x, pCenter.y,
                  pCenter.x, (float)(pCenter.y - length),
                  svPaint);
            
            // One bullet per unit of length, evenly spaced: a 150 px vector of length 5 gets
            // bullets at 30, 60, 90, 120 and 150 px.
            for (int i = 1; i <= speedVectorLength; i++)
            {
               int xBullet = pCenter.x;
               int yBullet = pCenter.y - (int)length * i / speedVectorLength;
               c.drawCircle(xBullet, yBullet, speedVectWidth * SPEED_VECT_BULLET_RATIO, svPaint);
            }
         }

         ///////////////////////////////////
         /// ***
         /// *** Drawing the plane.
         /// ***
         ///////////////////////////////////
         Path path = new Path();
         
         path.moveTo(pCenter.x, pCenter.y);
         // The first pair is a relative move from the center to the nose; it is divided by the
         // scale but not converted from dp.
         path.rMoveTo(PLANE_PATH[0] / PLANE_PATH_SCALE, PLANE_PATH[1] / PLANE_PATH_SCALE);
         
         // The remaining 24 of the 25 pairs are relative segments; with scale 15, pair (-20, 30)
         // becomes about (-1.33, 2) dp before conversion to pixels.
         for (int i = 1; i < PLANE_PATH.length / 2; i++)
         {
            float x = PLANE_PATH[i * 2];
            float y = PLANE_PATH[i * 2 + 1];
            x /= PLANE_PATH_SCALE;
            y /= PLANE_PATH_SCALE;
            x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, res.getDisplayMetrics());
            y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, res.getDisplayMetrics());

            path.rLineTo(x, y);
         }

         // Closing joins the tail back to the nose so the fill covers the whole outline.
         path.close();
         c.drawPath(path, paint);
         
         // The stroke is drawn over the filled shape along the same path, using its own fixed
         // color.
         if (drawPlaneStroke)
         {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(planeStrokeColor);
            float width = GraphicUtils.dipToPixels(context, PLANE_STROKE_WIDTH);
            paint.setStrokeWidth(width);
            c.drawPath(path, paint);
         }
         
         Matrix merge = new Matrix();
         // Shifts the bitmap so its center, where the plane was drawn, lands on the location; with
         // center (540, 960) and location (700, 800) the shift is (160, -160).
         merge.setTranslate(loc.x - pCenter.x, loc.y - pCenter.y);
         cs.drawBitmap(planeBM, merge, paint);
         cs.save();
      }
   }
}

package com.zalrito.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that draws nothing and forwards scroll events to a listener.
 */
public class ScrollHandlerOverlay extends Overlay {

   /**
    * Scroll listener
    */
   public interface ScrollListener
   {
      /**
       * Receives the map view and the two motion events of each scroll gesture; the scroll
       * distances are not passed on.
       */
      public void onScroll(MapView osmv, MotionEvent pEvent1, MotionEvent pEvent2);
   }
   
   /**
    * Context
    */
   private Context context = null;
   
   /**
    * ScrollListener attribute
    */
   private ScrollListener scrollListener = null;
   
   /**
    * Creates a scroll handler overlay
    * @param ctx  The context
    */
   public ScrollHandlerOverlay(Context ctx) 
   {
      // A listener is optional; without one this overlay only passes scrolls to the default
      // handling.
      super(ctx);
      context = ctx;
   }
   
   /**
    * Creates a scroll handler overlay with a scroll listener
    * @param ctx  The context
    * @param scrollListener  The listener notified on scroll events
    */
   public ScrollHandlerOverlay(Context ctx, ScrollListener scrollListener) 
   {
      this(ctx);
      this.scrollListener = scrollListener;
   }

   /*
    * (non-Javadoc)
    * @see org.osmdroid.views.overlay.Overlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
    */
   @Override
   protected void draw(Canvas c, MapView osmv, boolean shadow) 
   {
      // do nothing
   }

   /*
    * (non-Javadoc)
    * @see org.osmdroid.views.overlay.Overlay#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float, org.osmdroid.views.MapView)
    */
   @Override
   public boolean onScroll(MotionEvent pEvent1, MotionEvent pEvent2,
         float pDistanceX, float pDistanceY, MapView pMapView) {
      
      if (scrollListener !=  null)
      {
         scrollListener.onScroll(pMapView, pEvent1, pEvent2);
      }
      
      // The base result is returned unchanged, so notifying the listener never changes whether the
      // scroll is consumed.
      return super.onScroll(pEvent1, pEvent2, pDistanceX, pDistanceY, pMapView);
   }
}

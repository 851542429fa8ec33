/*
 * Resolves osmdroid string, bitmap and drawable requests from the app's own resources before
 * falling back to osmdroid's defaults. Each override looks up the R field whose name equals the
 * enum constant's name, loads it through the stored context, and if any step throws, returns the
 * superclass result.
 */
package com.zalrito;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * Enhance default OSMDroid ressource proxy by looking up in Android ressources
 * first. Will just fall back to default implementation in case of failure.
 * 
 */
public class MapViewRessourceProxy extends DefaultResourceProxyImpl {

	/**
	 * Context used to reach the app's resources; the superclass is built from the same context.
	 */
	private final Context mContext;

	public MapViewRessourceProxy(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	@Override
	public String getString(final ResourceProxy.string pResId) {
		String result = null;
		try {
			// Reflection reads the static int of the R.string field named after the constant; if
			// the app has no such field, NoSuchFieldException sends control to the default.
			final int res = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			result = mContext.getString(res);
		}
		catch (final Exception e) {
			result = super.getString(pResId);
		}
		return result;
	}

	@Override
	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		Bitmap result = null;
		try {
			// Uses the same name lookup as getString, but against R.drawable.
			final int res = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			result = BitmapFactory.decodeResource(mContext.getResources(), res);
		}
		catch (final Exception e) {
			result = super.getBitmap(pResId);
		}
		return result;
	}

	/**
	 * The annotation covers the deprecated Resources.getDrawable(int) used below.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
		Drawable result = null;
		try {
			final int res = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			result = mContext.getResources().getDrawable(res);
		}
		catch (final Exception e) {
			result = super.getDrawable(pResId);
		}
		return result;
	}
}

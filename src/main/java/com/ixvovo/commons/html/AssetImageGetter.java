/*
 * Supplies images for Android's Html text rendering by opening each img src value as a path inside
 * the app's assets and sizing the drawable for the screen density.
 */
package com.ixvovo.commons.html;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetImageGetter implements Html.ImageGetter {

	final private Context context;
 
	public AssetImageGetter(Context context) {
		this.context = context;
	}
 
	@Override
	public Drawable getDrawable(String imgSrc) {
		AssetManager assetManager = context.getAssets();
		Resources resources = context.getResources();
		BitmapDrawable d;

		try {
			InputStream istr = assetManager.open(imgSrc);
			d = new BitmapDrawable(resources, istr);
		} catch (IOException e) {
			Log.e(this,e,"Unable to read image %s (context = %s)... Image will be missing.",imgSrc,context.getClass().getSimpleName());
			// Any read failure, such as a path not present in assets, is logged with the context's
			// class name and returns null.
			return null;
		}
 
		float scale = resources.getDisplayMetrics().density;
		// Bounds are the intrinsic size times the density, e.g. 100×50 at density 2.0 becomes
		// 200×100.
		d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * scale), (int) (d.getIntrinsicHeight() * scale));
 
		return d;
	}
}

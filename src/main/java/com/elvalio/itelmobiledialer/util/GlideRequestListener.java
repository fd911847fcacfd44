/*
 * Glide listener that only logs: failures with the exception message, and successes with the
 * loaded model, tagged with the context's class name. Returning false from both lets Glide go on
 * with its usual handling of the target.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class GlideRequestListener implements RequestListener<String, GlideDrawable> {
	final Context context;

	GlideRequestListener(ImageLoader imageLoader, Context context) {
		this.context = context;
	}

	@Override
	public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
		Log.d("GlideImageLoader", "Failed " + (e != null ? e.getMessage() : null));
		return false;
	}

	@Override
	public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Success " + model);
		return false;
	}

}

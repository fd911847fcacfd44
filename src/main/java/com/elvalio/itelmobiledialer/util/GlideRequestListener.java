package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

/**
 * Both callbacks only log and return false. The model is cast to String, so this listener suits
 * only requests made from a URL string.
 */
class GlideRequestListener implements com.bumptech.glide.request.b_2 {
	final Context context;

	GlideRequestListener(ImageLoader imageLoader, Context context) {
		this.context = context;
	}

	@Override
	public boolean a(Exception e, Object model, com.bumptech.glide.request.f.a target, boolean isFirstResource) {
		String url = (String) model;
		Log.d("GlideImageLoader", "Failed " + (e != null ? e.getMessage() : null));
		return false;
	}

	@Override
	public boolean a(Object resource, Object model, com.bumptech.glide.request.f.a target, boolean isFromMemoryCache, boolean isFirstResource) {
		com.bumptech.glide.load.i.e.b_2 glideBitmapDrawable = (com.bumptech.glide.load.i.e.b_2) resource;
		String url = (String) model;
		Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Success " + url);
		return false;
	}

}

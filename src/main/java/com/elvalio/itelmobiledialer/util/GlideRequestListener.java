package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

/**
 * Both callbacks only log and return false. The model is cast to String, so this listener suits
 * only requests made from a URL string.
 */
class GlideRequestListener implements com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable> {
	final Context context;

	GlideRequestListener(ImageLoader imageLoader, Context context) {
		this.context = context;
	}

	@Override
	public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
		String url = (String) model;
		Log.d("GlideImageLoader", "Failed " + (e != null ? e.getMessage() : null));
		return false;
	}

	@Override
	public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		com.bumptech.glide.load.resource.drawable.GlideDrawable glideBitmapDrawable = (com.bumptech.glide.load.resource.drawable.GlideDrawable) resource;
		String url = (String) model;
		Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Success " + url);
		return false;
	}

}

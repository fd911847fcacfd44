/*
 * Loads the background, splash and app icon through Glide, choosing between a downloaded image and
 * a bundled drawable by the customization flag. Downloaded images come from a URL that
 * buildImageUrl forms from the stun info's download base, the op_code in shared preferences and a
 * file name. Every request uses the stun info's imageChecksum as its cache signature, so cached
 * results are reused only while the checksum stays the same. loadIcon stores its result in the
 * icon field, which getDefaultIcon returns in place of the bundled icon once set.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.hellopak_46013.R;

public class ImageLoader {
	private static ImageLoader instance = null;
	Context context;
	private Drawable icon;
	private SharedPreferences preferences;

	private ImageLoader(Context context) {
		// Keeps the application context, so the caller's Activity is not held by the singleton.
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader(context);
				}
			}
		}
		return instance;
	}

	public void loadBackground(Context context, ImageView imageView, String fileName) {
		String url = buildImageUrl(fileName);
		// Read on each call, so a change in the stun info takes effect on the next load.
		boolean customizationEnabled = SIPProvider.getStunInfo().enableCustomization;
		if (imageView != null) {
			if (customizationEnabled) {
				Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading background from URL: " + url + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
				DrawableRequestBuilder requestBuilder = Glide.with(context).load(url);
				requestBuilder.listener(new GlideRequestListener(this, context));
				// RESULT caches the decoded and transformed image on disk rather than the source
				// data.
				requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
				// Using the checksum as signature means the same URL with a new checksum misses
				// the cache and downloads again.
				requestBuilder.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
				// The bundled background shows until the download finishes.
				requestBuilder.placeholder(R.drawable.background);
				requestBuilder.into(imageView);
			}
			else {
				Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default background Checksum: " + SIPProvider.getStunInfo().imageChecksum);
				// The bundled drawable is loaded by its resource id, with the same checksum
				// signature as the downloaded case.
				DrawableRequestBuilder requestBuilder = Glide.with(context).load(Integer.valueOf(R.drawable.background));
				requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
				requestBuilder.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
				requestBuilder.placeholder(R.drawable.background);
				requestBuilder.into(imageView);
			}
		}
	}

	/**
	 * Unlike the other loaders, takes the URL and the customization flag from the caller and sets
	 * no placeholder.
	 */
	public static void loadSplash(final Context context, final ImageView imageView, final String imageUrl, boolean customizationEnabled) {
		if (customizationEnabled) {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading splash from URL: " + imageUrl + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);
			DrawableRequestBuilder requestBuilder = Glide.with(context).load(imageUrl);
			requestBuilder.listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Failed " + (e != null ? e.getMessage() : null));
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Success " + model);
					return false;
				}
			});
			requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
			requestBuilder.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
			requestBuilder.into(imageView);
		}
		else {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default splash Checksum: " + SIPProvider.getStunInfo().imageChecksum);
			DrawableRequestBuilder requestBuilder = Glide.with(context).load(Integer.valueOf(R.drawable.splash_bg));
			requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
			requestBuilder.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
			requestBuilder.into(imageView);
		}
	}

	public void loadIcon(Context context, boolean customizationEnabled) {
		final String url = buildImageUrl(context.getString(R.string.icon_file_name));
		if (customizationEnabled) {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.getStunInfo().imageChecksum);

			// The result is not bound to a view; the SimpleTarget below stores it through setIcon
			// once it is ready.
			DrawableTypeRequest<String> glideRequest = Glide.with(context).load(url);
			glideRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
			glideRequest.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
			glideRequest.placeholder(R.drawable.icon);
			glideRequest.into(new SimpleTarget<GlideDrawable>() {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
					setIcon(resource);
				}
			});
		}
		else {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default icon for everyone. Checksum: " + SIPProvider.getStunInfo().imageChecksum);
			DrawableTypeRequest<Integer> glideRequest = Glide.with(context).load(Integer.valueOf(R.drawable.icon));
			glideRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
			glideRequest.signature(new StringSignature(String.valueOf(SIPProvider.getStunInfo().imageChecksum)));
			glideRequest.into(new SimpleTarget<GlideDrawable>() {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
					setIcon(resource);
				}
			});
		}
	}

	private String buildImageUrl(String fileName) {
		String opCode = preferences.getString("op_code", "");
		// Without a download base there is no URL, and null is returned.
		if (SIPProvider.getStunInfo().imageDownloadURL != null) {
			String url = SIPProvider.getStunInfo().imageDownloadURL + opCode;
			url = url.startsWith("http") ? url : "https://" + url;
			return url + Strings.getString(R.string.under_score) + fileName;
		}
		else return null;
	}

	/**
	 * Returns the icon stored by loadIcon once that has finished, otherwise loads the bundled icon
	 * once and caches it.
	 */
	public Drawable getDefaultIcon() {
		if (icon == null) {
			icon = ContextCompat.getDrawable(context, R.drawable.icon);
		}
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}

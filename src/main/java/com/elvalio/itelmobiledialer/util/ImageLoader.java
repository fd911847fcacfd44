package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.hellopak_46013.R;

/**
 * Singleton over the application context; the load methods still build each request from the
 * context passed to them.
 */
public class ImageLoader {
	private static ImageLoader instance = null;
	Context context;
	private Drawable icon;
	private SharedPreferences preferences;

	private ImageLoader(Context context) {
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences("MobileDialer", 0);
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

	/**
	 * Nothing is loaded when imageView is null. With customization on, the URL comes from
	 * buildImageUrl and is null when no download URL is set; otherwise the bundled background is
	 * loaded. The image checksum goes into both requests.
	 */
	public void loadBackground(Context context, ImageView imageView, String fileName) {
		String url = buildImageUrl(fileName);
		boolean customizationEnabled = SIPProvider.M().enableCustomization;
		if (imageView != null) {
			if (customizationEnabled) {
				Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading background from URL: " + url + " Checksum: " + SIPProvider.M().imageChecksum);
				com.bumptech.glide.c_2 requestBuilder = com.bumptech.glide.g.b(context).a(url);
				requestBuilder.a_6(new GlideRequestListener(this, context));
				requestBuilder.a_7(DiskCacheStrategy.RESULT);
				requestBuilder.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
				requestBuilder.a_5(R.drawable.background);
				requestBuilder.a(imageView);
			}
			else {
				Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default background Checksum: " + SIPProvider.M().imageChecksum);
				com.bumptech.glide.c_2 requestBuilder = com.bumptech.glide.g.b(context).a(Integer.valueOf(R.drawable.background));
				requestBuilder.a_7(DiskCacheStrategy.RESULT);
				requestBuilder.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
				requestBuilder.a_5(R.drawable.background);
				requestBuilder.a(imageView);
			}
		}
	}

	/**
	 * Static: the caller supplies the URL and no stored op_code is used. With customization off,
	 * the bundled splash_bg is loaded.
	 */
	public static void loadSplash(final Context context, final ImageView imageView, final String imageUrl, boolean customizationEnabled) {
		if (customizationEnabled) {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading splash from URL: " + imageUrl + " Checksum: " + SIPProvider.M().imageChecksum);
			com.bumptech.glide.c_2 requestBuilder = com.bumptech.glide.g.b(context).a(imageUrl);
			requestBuilder.a_6(new com.bumptech.glide.request.b_2() {
				@Override
				public boolean a(Exception e, Object model, com.bumptech.glide.request.f.a target, boolean isFirstResource) {
					String url = (String) model;
					Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Failed " + (e != null ? e.getMessage() : null));
					return false;
				}

				@Override
				public boolean a(Object resource, Object model, com.bumptech.glide.request.f.a target, boolean isFromMemoryCache, boolean isFirstResource) {
					com.bumptech.glide.load.i.e.b_2 glideBitmapDrawable = (com.bumptech.glide.load.i.e.b_2) resource;
					String url = (String) model;
					Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Success " + url);
					return false;
				}
			});
			requestBuilder.a_7(DiskCacheStrategy.RESULT);
			requestBuilder.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
			requestBuilder.a(imageView);
		}
		else {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default splash Checksum: " + SIPProvider.M().imageChecksum);
			com.bumptech.glide.c_2 requestBuilder = com.bumptech.glide.g.b(context).a(Integer.valueOf(R.drawable.splash_bg));
			requestBuilder.a_7(DiskCacheStrategy.RESULT);
			requestBuilder.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
			requestBuilder.a(imageView);
		}
	}

	/**
	 * The fetched drawable is passed to setIcon, after which getDefaultIcon returns it instead of
	 * the bundled icon.
	 */
	public void loadIcon(Context context, boolean customizationEnabled) {
		final String url = buildImageUrl(context.getString(R.string.icon_file_name));
		if (customizationEnabled) {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading icon for everyone from url: " + url + " Checksum: " + SIPProvider.M().imageChecksum);

			com.bumptech.glide.d_2<String> glideRequest = com.bumptech.glide.g.b(context).a(url);
			glideRequest.a_7(DiskCacheStrategy.RESULT);
			glideRequest.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
			glideRequest.a_5(R.drawable.icon);
			glideRequest.a(new com.bumptech.glide.request.f.g<com.bumptech.glide.load.i.e.b_2>() {
				@Override
				public void a(Object resource, com.bumptech.glide.request.e.c_2 glideAnimation) {
					com.bumptech.glide.load.i.e.b_2 fetchedImage = (com.bumptech.glide.load.i.e.b_2) resource;
					setIcon(fetchedImage);
				}
			});
		}
		else {
			Log.d("GlideImageLoader-" + context.getClass().getSimpleName(), "Loading default icon for everyone. Checksum: " + SIPProvider.M().imageChecksum);
			com.bumptech.glide.d_2<Integer> glideRequest = com.bumptech.glide.g.b(context).a(Integer.valueOf(R.drawable.icon));
			glideRequest.a_7(DiskCacheStrategy.RESULT);
			glideRequest.a_8(new com.bumptech.glide.q.c_2(String.valueOf(SIPProvider.M().imageChecksum)));
			glideRequest.a(new com.bumptech.glide.request.f.g<com.bumptech.glide.load.i.e.b_2>() {
				@Override
				public void a(Object resource, com.bumptech.glide.request.e.c_2 glideAnimation) {
					com.bumptech.glide.load.i.e.b_2 fetchedImage = (com.bumptech.glide.load.i.e.b_2) resource;
					setIcon(fetchedImage);
				}
			});
		}
	}

	private String buildImageUrl(String fileName) {
		String opCode = preferences.getString("op_code", "");
		if (SIPProvider.M().imageDownloadURL != null) {
			String url = SIPProvider.M().imageDownloadURL + opCode;
			url = url.startsWith("http") ? url : "https://" + url;
			return url + Strings.getString(R.string.under_score) + fileName;
		}
		else return null;
	}

	/**
	 * Loads the bundled icon lazily, only while no icon has been set.
	 */
	public Drawable getDefaultIcon() {
		if (icon == null) {
			icon = androidx.core.content.a.c(context, R.drawable.icon);
		}
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}

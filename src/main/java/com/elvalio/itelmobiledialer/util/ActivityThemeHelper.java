package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvalio.mobiledialer.hellopak_46013.R;

import java.util.Locale;
import java.util.Random;

/**
 * Screen set-up shared by the activities (theme and the language chosen in settings), network
 * state checks and a few small helpers.
 */
public class ActivityThemeHelper {
	private static final Random random = new Random();

	/**
	 * Applies the activity's theme (its own from the manifest, else AppTheme) and the language
	 * chosen in settings: "language_iso_position" is a position in language_list, whose code is
	 * at the same position of language_iso_list. Without a stored choice the device language
	 * stays. Call it before setContentView.
	 */
	public static void applyTheme(Activity activity) {
		Strings.init(activity);
		int theme = 0;
		try {
			theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// not declared: the app theme below
		}
		activity.setTheme(theme != 0 ? theme : R.style.AppTheme);

		SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		if (!prefs.contains("language_iso_position")) {
			return;
		}
		String[] codes = activity.getResources().getStringArray(R.array.language_iso_list);
		int position = prefs.getInt("language_iso_position", 0);
		if (position < 0 || position >= codes.length) {
			return;
		}
		Locale locale = new Locale(codes[position]);
		Locale.setDefault(locale);
		setLocale(activity.getResources(), locale);
		setLocale(activity.getApplicationContext().getResources(), locale);
	}

	@SuppressWarnings("deprecation")
	private static void setLocale(Resources resources, Locale locale) {
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileDataConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * The device IMEI, or an empty string when the phone has none or does not give it out.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
			return imei != null ? imei : "";
		} catch (RuntimeException e) {
			// SecurityException without READ_PHONE_STATE, or on Android 10+ for ordinary apps
			return "";
		}
	}

	/**
	 * A typed number as the switch takes it: spaces, dashes, dots and brackets go and a leading +
	 * becomes the international prefix 00, e.g. "+1 (555) 010-0199" gives "0015550100199". The
	 * sender (selfUsername) goes in the request's From, not in the address.
	 */
	public static String formatAddress(String address, String selfUsername) {
		String number = address.trim().replaceAll("[\\s\\-().]", "");
		if (number.startsWith("+")) {
			number = "00" + number.substring(1);
		}
		return number;
	}

	/**
	 * A random number from 0 to 99, used to sample installs.
	 */
	public static int generateNumber() {
		return random.nextInt(100);
	}

	/**
	 * The update check opens the app's page in the store; it is enabled when a store app can open
	 * it.
	 */
	public static boolean isUpdateCheckEnabled() {
		Context context = Strings.getContext();
		return context != null && storeIntent(context).resolveActivity(context.getPackageManager()) != null;
	}

	private static Intent storeIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	/**
	 * mode 1: asked by the user, the store page opens (a toast says so when no store app can
	 * open it). mode 0: the automatic check at start, which opens the store page only once for
	 * each installed version.
	 */
	public static void checkForUpdate(Activity activity, int mode) {
		SharedPreferences prefs = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		int versionCode = 0;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// own package is always there
		}
		if (mode == 0 && prefs.getInt("update_checked_version", 0) == versionCode) {
			return;
		}
		try {
			activity.startActivity(storeIntent(activity));
			prefs.edit().putInt("update_checked_version", versionCode).apply();
		} catch (ActivityNotFoundException e) {
			if (mode == 1) {
				Toast.makeText(activity, R.string.update_store_missing, Toast.LENGTH_LONG).show();
			}
		}
	}
}

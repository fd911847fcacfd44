package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * String resources for code that holds no context. The application context is set when a
 * screen (BaseActivity, ActivityThemeHelper.applyTheme) or DialerService is created.
 */
public class Strings {
	private static Context context;

	public static void init(Context context) {
		Strings.context = context.getApplicationContext();
	}

	static Context getContext() {
		return context;
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}
}

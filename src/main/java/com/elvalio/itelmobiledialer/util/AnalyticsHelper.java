/*
 * Wraps one FirebaseAnalytics instance. User properties for network type, app version, stun
 * version and release type are set when the instance is first created. Each event sent through
 * logEventWithParams gets the network type, app version, stun version and an opcode from the
 * shared preferences added to its parameters. The network label comes from
 * DialerService.statusCode and the opcode prefix from DialerService.dialer, both read at call
 * time.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class AnalyticsHelper {
	private static AnalyticsHelper instance = null;
	private FirebaseAnalytics firebaseAnalytics;
	private SharedPreferences preferences;
	private Context context = null;


	private AnalyticsHelper(Context applicationContext) {
		// Keeps the application context, so the Activity or Service passed in is not held here.
		context = applicationContext.getApplicationContext();
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	public static AnalyticsHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (AnalyticsHelper.class) {
				if (instance == null) {
					instance = new AnalyticsHelper(context);
					// These user properties are set only here, on first creation; logNetworkType
					// refreshes the network type later.
					instance.firebaseAnalytics.setUserProperty("network_type", getNetworkType());
					instance.firebaseAnalytics.setUserProperty("app_version", "4.1.5");
					instance.firebaseAnalytics.setUserProperty("stun_version", SIPProvider.getVersion());
					instance.firebaseAnalytics.setUserProperty("release_type", "RELEASE");
				}

			}
		}

		return instance;
	}

	public void logOpcode(String opcode) {
		firebaseAnalytics.setUserProperty("opcode", opcode);
	}

	private static String getNetworkType() {
		String connectionType = "Other Network";
		// Codes 100 to 107 each map to a fixed label; any other code keeps Other Network.
		switch (DialerService.statusCode) {
			case 100:
				connectionType = "Etisalat WiFi";
				break;
			case 101:
				connectionType = "Etisalat Mobile Data";
				break;
			case 102:
				connectionType = "Etisalat Social Pack";
				break;
			case 103:
				connectionType = "Etisalat Free Data";
				break;
			case 104:
				connectionType = "DU Mobile Data";
				break;
			case 105:
				connectionType = "DU Social Pack";
				break;
			case 106:
				connectionType = "DU Free Data";
				break;
			case 107:
				connectionType = "DU Wifi";
				break;
		}
		return connectionType;
	}

	public void logNetworkType() {
		firebaseAnalytics.setUserProperty("network_type", getNetworkType());
	}

	public void logEvent(String eventName) {
		firebaseAnalytics.setUserId(eventName);
	}

	public void logEventWithParams(String eventName, EventParam... eventParams) {
		Bundle bundle = new Bundle();
		for (EventParam eventParam : eventParams) {
			bundle.putString(eventParam.key, eventParam.value);
		}

		// Added after the caller's parameters, so a caller key of network_type, app_version,
		// stun_version or opcode is overwritten.
		bundle.putString("network_type", getNetworkType());
		bundle.putString("app_version", "4.1.5");
		bundle.putString("stun_version", SIPProvider.getVersion());

		// A Silver dialer prefixes S and Plus prefixes P; with op_code 123 a Silver build sends
		// S123, and a missing op_code sends just S.
		if (DialerService.dialer == DialerService.Dialer.SILVER) {
			bundle.putString("opcode", "S" + preferences.getString("op_code", ""));
		}
		else if (DialerService.dialer == DialerService.Dialer.PLUS) {
			bundle.putString("opcode", "P" + preferences.getString("op_code", ""));
		}
		else {
			bundle.putString("opcode", preferences.getString("op_code", ""));
		}

		firebaseAnalytics.logEvent(eventName, bundle);
	}
}

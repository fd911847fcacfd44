package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the SIM cards in the device, as far as the SIMs carry them.
 */
public class TelephonyInfo {
	private final Context context;

	private TelephonyInfo(Context context) {
		this.context = context.getApplicationContext();
	}

	public static TelephonyInfo getInstance(Context context) {
		return new TelephonyInfo(context);
	}

	/**
	 * One entry per SIM with a known number, without duplicates; empty when none is known or the
	 * phone state may not be read.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	public ArrayList<String> getPhoneNumbers() {
		ArrayList<String> numbers = new ArrayList<String>();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				List<SubscriptionInfo> subscriptions = sm == null ? null : sm.getActiveSubscriptionInfoList();
				if (subscriptions != null) {
					for (SubscriptionInfo info : subscriptions) {
						add(numbers, info.getNumber());
					}
				}
			}
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				add(numbers, tm.getLine1Number());
			}
		} catch (RuntimeException e) {
			// SecurityException without the phone-state / phone-number permission
		}
		return numbers;
	}

	private static void add(List<String> numbers, String number) {
		if (number != null && number.length() > 0 && !numbers.contains(number)) {
			numbers.add(number);
		}
	}
}

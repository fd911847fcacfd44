package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Turns plain text into the Spannable shown in notifications and messages: web links and phone
 * numbers become links. A null text gives an empty one.
 */
public class TextFormatter {

	public static Spannable format(Context context, String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
		return spannable;
	}
}

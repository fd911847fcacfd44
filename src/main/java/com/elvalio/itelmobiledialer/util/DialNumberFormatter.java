package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Builds the call-through dial string: the operator's access number, then (with credentials) the
 * PIN and the password, then the number, each part after a ',' pause so the access number's voice
 * menu can answer first. Empty parts are left out; without a stored access number the operator's
 * default one is used. The number keeps only digits, '+' and '*' ('#' would end a tel: URI).
 */
public class DialNumberFormatter {
    public static String format(String number, SharedPreferences preferences, boolean withCredentials) {
        StringBuilder dial = new StringBuilder();
        String access = preferences.getString("access", "");
        append(dial, access.length() > 0 ? access : SIPProvider.getStunInfo().defaultAccessNumber);
        if (withCredentials) {
            append(dial, preferences.getString("PIN", ""));
            append(dial, preferences.getString("pass", ""));
        }
        append(dial, number.replaceAll("[^0-9+*]", ""));
        return dial.toString();
    }

    private static void append(StringBuilder dial, String part) {
        if (part.length() > 0) {
            if (dial.length() > 0) {
                dial.append(',');
            }
            dial.append(part);
        }
    }
}

package com.elvalio.itelmobiledialer.recharge;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds an application/x-www-form-urlencoded request body from form fields.
 */
public class FormBodyBuilder {

	/**
	 * Fields joined as key=value pairs with '&', each key and value URL-encoded as UTF-8, e.g.
	 * {user=a b} gives "user=a+b". The field names (not the values,
	 * which hold credentials) are logged under the given tag.
	 */
	public static String post(Map<String, String> fields, String logTag) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
		}
		Log.d(logTag, "Form fields: " + fields.keySet());
		return body.toString();
	}
}

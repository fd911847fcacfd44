package com.elvalio.itelmobiledialer.util;

/**
 * Countries offered by the signup screen: ISO code, dialing code and flag, at the same position
 * in each array.
 */
public class CountryCodes {
	public static final String[] isoCodes = {
			"AE", "AF", "AU", "BD", "BH", "CA", "CN", "DE", "EG", "ES", "FR", "GB", "IN", "IT", "JO",
			"KW", "LB", "LK", "MA", "MY", "NG", "NP", "OM", "PH", "PK", "QA", "SA", "SY", "TR", "US"};
	public static final String[] dialingCodes = {
			"971", "93", "61", "880", "973", "1", "86", "49", "20", "34", "33", "44", "91", "39", "962",
			"965", "961", "94", "212", "60", "234", "977", "968", "63", "92", "974", "966", "963", "90", "1"};
	/** No per-country flag images are bundled: every country shows the same map icon. The extra
	 * last entry stands for a country not in the list (a search that runs past the end). */
	public static final int[] flagResources = new int[isoCodes.length + 1];

	static {
		for (int i = 0; i < flagResources.length; i++) {
			flagResources[i] = android.R.drawable.ic_dialog_map;
		}
	}
}

package com.elvalio.itelmobiledialer.util;

/**
 * One key and value added to an analytics event by AnalyticsHelper.logEventWithParams.
 */
public class EventParam {
	public final String key;
	public final String value;

	public EventParam(String key, String value) {
		this.key = key;
		this.value = value;
	}
}

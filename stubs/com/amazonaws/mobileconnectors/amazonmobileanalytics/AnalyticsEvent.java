/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** An event type with its attributes; shown as "type name=value ...". */
public class AnalyticsEvent {
	private final String eventType;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	AnalyticsEvent(String eventType) {
		this.eventType = eventType;
	}

	public AnalyticsEvent withAttribute(String name, String value) {
		attributes.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(eventType);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			text.append(' ').append(attribute.getKey()).append('=').append(attribute.getValue());
		}
		return text.toString();
	}
}

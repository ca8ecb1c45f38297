/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Queues recorded events; submitEvents delivers each, one log line an event, and empties the queue. */
public class EventClient {
	static final String TAG = "AmazonMobileAnalytics";

	private final List<AnalyticsEvent> queue = new ArrayList<AnalyticsEvent>();

	public AnalyticsEvent createEvent(String eventType) {
		return new AnalyticsEvent(eventType);
	}

	public synchronized void recordEvent(AnalyticsEvent event) {
		queue.add(event);
	}

	public synchronized void submitEvents() {
		for (AnalyticsEvent event : queue) {
			Log.i(TAG, "Submitted event: " + event);
		}
		queue.clear();
	}
}

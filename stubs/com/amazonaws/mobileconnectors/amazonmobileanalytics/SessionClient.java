/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.util.Log;

public class SessionClient {
	private final String appId;

	SessionClient(String appId) {
		this.appId = appId;
	}

	public void resumeSession() {
		Log.i(EventClient.TAG, "Session resumed: " + appId);
	}

	public void pauseSession() {
		Log.i(EventClient.TAG, "Session paused: " + appId);
	}
}

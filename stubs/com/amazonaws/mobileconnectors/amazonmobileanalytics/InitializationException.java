/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
	public InitializationException(String message) {
		super(message);
	}
}

/*
 * End-to-end tests that start the SDK through EventTracker as a game would, then check the log
 * lines each service writes. They show that a call reaches all three plugins, that an unknown
 * plugin name is skipped, and how the regular-user date rule works. Each test starts from the
 * empty plugin list that HostTestCase sets up.
 */
package com.minelor.platformsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventTrackerTest extends HostTestCase {
	/**
	 * Amazon gets a full Kinesis setup in us-east-1; Facebook and Firebase get empty keys.
	 */
	private static final String ALL_KEYS = "{AnalyticsAmazon: {AppID: 'app1', CognitoID: 'us-east-1:pool',"
			+ " KinesisPoolId: 'us-east-1:kpool', KinesisRegion: 'us-east-1', KinesisResource: 'game'},"
			+ " AnalyticsFacebook: {}, AnalyticsFireBase: {}}";

	/** The start: what a game does, and each of the three services receives the event. */
	@Test
	public void gameStartsAllPluginsAndEachServiceReceivesTheEvent() throws Exception {
		// Installed before start, because the Firebase plugin checks for Google Play services when
		// it starts.
		installGooglePlayServices();
		start(ALL_KEYS);
		EventTracker.setDebugMode(true);
		EventTracker.onResume();
		EventTracker.trackEvent("tgts_track_achieved_level", params("event_value", "3"));
		EventTracker.onPause();

		// Amazon logs on the calling thread, so plain logs is enough here; Facebook and Firebase
		// are read with awaitLogs.
		assertEquals(1, logs("AmazonMobileAnalytics", "Session resumed: app1").size());
		assertEquals(1, logs("AmazonMobileAnalytics", "tgts_track_achieved_level event_value=3").size());
		assertEquals(1, logs("AmazonMobileAnalytics", "Session paused: app1").size());
		// event_value "3" of tgts_track_achieved_level reaches Facebook as fb_level.
		assertEquals(1, awaitLogs("FacebookSDK.AppEvents", "\"fb_level\":\"3\"").size());
		assertEquals(1, awaitLogs("FA", "Logging event (FE): tgts_track_achieved_level").size());
	}

	@Test
	public void unknownPluginNameIsSkippedAndTheOthersStart() throws Exception {
		start("{NoSuchPlugin: {}, AnalyticsAmazon: {AppID: 'app2', CognitoID: 'pool'}}");
		EventTracker.trackEvent("level_up");

		// Logged once by EventTracker's catch. AnalyticsAmazon, listed after the bad name, still
		// starts and submits.
		assertEquals(1, logs("TGTS", "Unknown analytics plugin NoSuchPlugin").size());
		assertEquals(1, logs("AmazonMobileAnalytics", "Submitted event: level_up").size());
	}

	@Test
	public void regularUserIsOneRegisteredBeforeTheAppsFirstOpen() throws Exception {
		start("{}");
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// start runs AnalyticsUtils.init, which stores today's date on the first run.
		assertEquals(today, AnalyticsUtils.getAppFirstOpenDate());

		// 2020-03-01 is before 2020-03-02, so the user is regular; the same day or a later day is
		// not.
		assertTrue(AnalyticsUtils.isRegularUser("2020-03-01", "2020-03-02"));
		assertFalse(AnalyticsUtils.isRegularUser("2020-03-02", "2020-03-02"));
		assertFalse(AnalyticsUtils.isRegularUser("2020-03-03", "2020-03-02"));
		// "March 1st" throws ParseException and "" throws as well, so both give false.
		assertFalse(AnalyticsUtils.isRegularUser("March 1st", "2020-03-02"));
		assertFalse(AnalyticsUtils.isRegularUser("", "2020-03-02"));
	}
}

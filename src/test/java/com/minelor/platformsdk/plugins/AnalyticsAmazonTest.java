/*
 * Tests of the Amazon plugin, driven only through EventTracker. Results are read from the lines
 * logged by the Amazon event client, Kinesis and TGTS, and from the Kinesis directory on disk.
 * Events are queued and submitted on pause, on the first event and every fifth after it, and at
 * once for a purchase. Kinesis starts only with a known region.
 */
package com.minelor.platformsdk.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelor.platformsdk.EventTracker;
import com.minelor.platformsdk.HostTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

public class AnalyticsAmazonTest extends HostTestCase {
	private static final String AMAZON = "AmazonMobileAnalytics";

	/**
	 * Only the app id and the Kinesis region vary. MobileAnalyticsManager keeps one static manager
	 * and queue per app id, so each test uses its own id (a1 to a6) to avoid events queued by
	 * another test.
	 */
	private void startAmazon(String appId, String region) throws Exception {
		start("{AnalyticsAmazon: {AppID: '" + appId + "', CognitoID: 'us-east-1:pool',"
				+ " KinesisPoolId: 'us-east-1:kpool', KinesisRegion: '" + region + "', KinesisResource: 'game'}}");
	}

	/** The recorder's directory: made when Kinesis starts. */
	private File kinesisDirectory() {
		// This directory exists only once Kinesis has started.
		return new File(activity.getApplicationInfo().dataDir, "app_AmazonKinesis");
	}

	@Test
	public void startNeedsAppIdAndStartsKinesisOnlyWithAKnownRegion() throws Exception {
		// Neither an empty region nor the unknown "mars-1" starts Kinesis, but analytics still
		// starts, as the resumed session shows.
		startAmazon("a1", "");
		assertFalse(kinesisDirectory().exists());
		startAmazon("a1", "mars-1");
		assertFalse(kinesisDirectory().exists());
		EventTracker.onResume();
		assertEquals(1, logs(AMAZON, "Session resumed: a1").size());
		startAmazon("a1", "eu-west-1");
		assertTrue(kinesisDirectory().exists());

		// getOrCreateInstance throws InitializationException for an empty app id. This is logged,
		// and trackEvent then fails and logs as well.
		startAmazon("", "eu-west-1");
		EventTracker.trackEvent("level_up");
		assertEquals(1, logs("TGTS", "Failed to initialize AWS").size());
		assertEquals(1, logs("TGTS", "trackEvent failed").size());
	}

	@Test
	public void pauseSubmitsWhatIsQueued() throws Exception {
		startAmazon("a2", "");
		EventTracker.onResume();
		EventTracker.trackEvent("first");
		EventTracker.trackEvent("second");
		// The first event is submitted at once, so only "second" is still queued until pause.
		assertTrue(logs(AMAZON, "Submitted event: second").isEmpty());
		EventTracker.onPause();
		assertEquals(1, logs(AMAZON, "Session paused: a2").size());
		assertEquals(1, logs(AMAZON, "Submitted event: second").size());
	}

	@Test
	public void everyFifthEventFromTheFirstSubmitsTheQueue() throws Exception {
		startAmazon("a3", "");
		for (int call = 1; call <= 6; call++) {
			EventTracker.trackEvent("e" + call, params("level", call));
			// Call 1 submits e1, giving one line; calls 2 to 5 only queue; call 6 submits e2 to
			// e6, giving six lines in all.
			assertEquals("after call " + call, call < 6 ? 1 : 6, logs(AMAZON, "Submitted event: ").size());
		}
		assertEquals(1, logs(AMAZON, "Submitted event: e1 level=1").size());
	}

	@Test
	public void purchaseIsAMonetizationEventSubmittedAtOnce() throws Exception {
		// Set before start, so the purchase's store attribute carries the installer package.
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "store.app");
		startAmazon("a4", "");
		EventTracker.setCurrency("EUR");
		EventTracker.trackPurchase("gem_pack", "Gems", 4.99, 2, "t1");
		// The quantity 2 goes out as 2.0, and the currency comes from setCurrency.
		assertEquals(1, logs(AMAZON, "Submitted event: monetization_purchase store=store.app"
				+ " product_id=gem_pack item_price=4.99 quantity=2.0 currency=EUR").size());
	}

	@Test
	public void kinesisEventGoesToItsStreamAndOtherNamesAreOnlyLogged() throws Exception {
		// Runs the background tasks on this thread, so that what they throw fails the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// us-east-1 is a known region, so Kinesis starts.
		startAmazon("a5", "us-east-1");
		EventTracker.trackCustomEvent("user_add_equipment", params("item", "sword"));
		// A name without the kinesis_ prefix is logged as a prefix error and goes to no stream.
		assertEquals(1, logs("TGTS", "prefix error").size());
		EventTracker.trackCustomEvent("kinesis_user_add_equipment", params("item", "sword"));
		// The prefix is dropped and KinesisResource "game" is put in front, giving stream
		// game_user_add_equipment; the param's value is the record.
		assertEquals(1, logs("AmazonKinesis", "stream game_user_add_equipment: sword").size());
		EventTracker.trackCustomEvent("kinesis_user_level_up", params("level", 3));
		assertEquals(1, logs("AmazonKinesis", "stream game_user_level_up: 3").size());
		// No record is left in the Kinesis directory after the two sends.
		assertEquals(0, kinesisDirectory().list().length);

		// With no region Kinesis never starts, so a kinesis_ event is refused with a log line.
		startAmazon("a5", "");
		EventTracker.trackCustomEvent("kinesis_user_add_equipment", params("item", "sword"));
		assertEquals(1, logs("TGTS", "Kinesis is not initialized").size());
	}

	@Test
	public void setUserIdIsKept() throws Exception {
		startAmazon("a6", "");
		EventTracker.setUserID("u1");
		// plugin finds the started instance in EventTracker's private list by reflection.
		assertEquals("u1", plugin(AnalyticsAmazon.class).getUserID());
	}
}

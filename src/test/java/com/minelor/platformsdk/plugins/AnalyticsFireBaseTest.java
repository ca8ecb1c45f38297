/*
 * Tests of the Firebase plugin through EventTracker, read from the lines Firebase Analytics logs
 * under FA (made loggable in HostTestCase) and from the TGTS lines. They cover the Google Play
 * services check, the user id and user properties, which events and params pass, and how a
 * purchase is sent once whole and then split into smaller events. Firebase logs from a worker
 * thread, so each test first waits with awaitLogs for a late line and then reads the rest.
 */
package com.minelor.platformsdk.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minelor.platformsdk.AnalyticsUtils;
import com.minelor.platformsdk.EventTracker;
import com.minelor.platformsdk.HostTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsFireBaseTest extends HostTestCase {
	/**
	 * Each logged event line starts with this, followed by the name and a comma.
	 */
	private static final String EVENT = "Logging event (FE): ";
	private static final String PROPERTY = "Setting user property (FE): ";

	private void startFirebase() throws Exception {
		installGooglePlayServices();
		start("{AnalyticsFireBase: {}}");
	}

	/** The values of a bundle field in the events that Firebase logged with part. */
	private static List<String> fields(String part, String field) {
		List<String> found = new ArrayList<String>();
		for (String msg : logs("FA", part)) {
			// Matches field=value after "{" or a space, up to a comma or brace. An absent field
			// adds null, so the list keeps one entry per logged event.
			Matcher value = Pattern.compile("[{ ]" + field + "=([^,}]*)").matcher(msg);
			found.add(value.find() ? value.group(1) : null);
		}
		return found;
	}

	@Test
	public void startsOnlyWithGooglePlayServices() throws Exception {
		// Without the gms package, the check fails at start and no event is logged.
		start("{AnalyticsFireBase: {}}");
		EventTracker.trackEvent("tgts_track_enter_game");
		assertEquals(1, logs("TGTS", "CheckGoogleApiAvailable: false").size());
		assertTrue(logs("TGTS", "logEvent( trackEvent").isEmpty());
		// Installs the package and starts again, replacing the plugin list.
		startFirebase();
		EventTracker.trackEvent("tgts_track_enter_game");
		assertEquals(1, awaitLogs("FA", EVENT + "tgts_track_enter_game,").size());
	}

	@Test
	public void userIdAndPropertiesGoOutAndAnEmptyIdIsRefused() throws Exception {
		startFirebase();
		// An empty id is refused with a log line and never reaches Firebase.
		EventTracker.setUserID("");
		assertEquals(1, logs("TGTS", "setUserID  The parameter is invalid").size());
		EventTracker.setUserID("u1");
		EventTracker.setUserProperty("level", "5");
		EventTracker.setCustomerUID("firebase", "c9");
		// The customer uid set for "firebase" goes as customer_openudid, and the user id shows as
		// _id. This wait comes first; the other two were set before it.
		assertEquals(1, awaitLogs("FA", PROPERTY + "customer_openudid, c9").size());
		assertEquals(1, logs("FA", PROPERTY + "_id, u1").size());
		assertEquals(1, logs("FA", PROPERTY + "level, 5").size());
	}

	@Test
	public void eventsFollowTheStandardEventRules() throws Exception {
		startFirebase();
		EventTracker.trackEvent("tgts_track_achieved_level");
		EventTracker.trackEvent("tgts_track_achieved_level", params("event_attribute", "boss", "x", 1));
		EventTracker.trackEvent("tgts_track_tutorial_completion", params("x", 1));
		EventTracker.trackEvent("", params("x", 1));
		EventTracker.trackEvent("boss_defeated", null);
		EventTracker.trackEvent("boss_defeated", params("x", 1, "y", null));
		// Of the six calls, four are logged: two achieved_level, one tutorial_completion and one
		// boss_defeated. So the two refused are the empty name and boss_defeated with a null map.
		assertEquals(2, logs("TGTS", "trackEvent  The parameter is invalid").size());
		assertEquals(1, awaitLogs("FA", EVENT + "boss_defeated,").size());
		// The custom event keeps its params. The null y goes as an empty value, which prints as
		// "[]".
		assertEquals("[1]", fields(EVENT + "boss_defeated,", "x").toString());
		assertEquals("[]", fields(EVENT + "boss_defeated,", "y").toString());
		// event_attribute of achieved_level goes as achievement_id; other params of a standard
		// event, here x, are dropped.
		assertEquals("[null, boss]", fields(EVENT + "tgts_track_achieved_level,", "achievement_id").toString());
		assertEquals("[null, null]", fields(EVENT + "tgts_track_achieved_level,", "x").toString());
		assertEquals("[null]", fields(EVENT + "tgts_track_tutorial_completion,", "x").toString());
	}

	@Test
	public void purchaseGoesOutWholeThenSplitIntoTens() throws Exception {
		startFirebase();
		EventTracker.setCurrency("EUR");
		// The whole purchase value is unitPrice × quantity: 15, 17.5 × 2 = 35, and 250.
		EventTracker.trackPurchase("gem", "d15", 15, 1, "t1");
		EventTracker.trackPurchase("gem", "d35", 17.5, 2, "");
		EventTracker.trackPurchase("gem", "d250", 250, 1, "t3");
		// 160.0 is the last split event of the last purchase, so once it appears the earlier lines
		// are there too.
		awaitLogs("FA", "value=160.0");
		assertEquals("[15.0, 35.0, 250.0]", fields(EVENT + "ecommerce_purchase,", "value").toString());
		assertEquals("[EUR, EUR, EUR]", fields(EVENT + "ecommerce_purchase,", "currency").toString());
		List<String> ids = fields(EVENT + "ecommerce_purchase,", "transaction_id");
		assertEquals("t1", ids.get(0));
		// An empty transaction id is replaced by a generated one.
		assertTrue(ids.get(1).length() > 0);
		// Index 0 is the whole ecommerce_purchase, which also carries the destination, so the
		// split events start at 1.
		assertEquals("[15.0]", fields("destination=d15", "value").subList(1, 2).toString());
		// The split events add up to the whole: 10 + 10 + 15 = 35, and nine tens plus 160 = 250,
		// with the last event taking the rest.
		assertEquals("[10.0, 10.0, 15.0]", fields("destination=d35", "value").subList(1, 4).toString());
		assertEquals("[10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 10.0, 160.0]",
				fields("destination=d250", "value").subList(1, 11).toString());
		List<String> splitIds = fields(EVENT + "Purchase,", "transaction_id");
		// 1 + 3 + 10 = 14 split events, each with its own transaction id.
		assertEquals(14, new HashSet<String>(splitIds).size());
	}

	@Test
	public void regularUsersSendNothing() throws Exception {
		startFirebase();
		// A user registered on 2000-01-01 sends no event and no split purchase events.
		trackAsRegularUser();
		assertTrue(logs("TGTS", "logEvent( trackEvent").isEmpty());
		assertTrue(logs("TGTS", "firebase: report count").isEmpty());

		// A register date on the first-open day is not before it, so the event goes out.
		EventTracker.setUserRegisterDate(AnalyticsUtils.getAppFirstOpenDate());
		EventTracker.trackEvent("a");
		assertEquals(1, awaitLogs("FA", EVENT + "a,").size());
	}
}

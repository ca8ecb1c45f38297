/*
 * Tests of the Facebook plugin through EventTracker, read back from the app events that the
 * Facebook SDK logs under FacebookSDK.AppEvents in debug mode. They cover SDK start and app
 * activation, and how setDebugMode maps onto SDK logging. They also cover how tgts_track_ names
 * become Facebook events and their params become Facebook keys, purchase values, and that a
 * regular user sends nothing. Most tests use startFacebook: setDebugMode reaches only a plugin
 * that is already started, and the event lines appear only in debug mode.
 */
package com.minelor.platformsdk.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.UserDataStore;
import com.minelor.platformsdk.AnalyticsUtils;
import com.minelor.platformsdk.EventTracker;
import com.minelor.platformsdk.HostTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsFacebookTest extends HostTestCase {

	private void startFacebook() throws Exception {
		start("{AnalyticsFacebook: {}}");
		// Must come after start; before start the call reaches no plugin.
		EventTracker.setDebugMode(true);
	}

	/** The events that the SDK created, as it logs them in debug mode. */
	private static List<JSONObject> events(String name) throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (String msg : logs("FacebookSDK.AppEvents", "Created app event '")) {
			// The event's JSON lies between the first and the last single quote. It carries the
			// params plus _eventName and, where given, _valueToSum.
			JSONObject event = new JSONObject(msg.substring(msg.indexOf('\'') + 1, msg.lastIndexOf('\'')));
			if (event.getString("_eventName").equals(name)) {
				events.add(event);
			}
		}
		return events;
	}

	@Test
	public void startInitializesTheSdkAndResumeActivatesTheApp() throws Exception {
		start("{AnalyticsFacebook: {}}");
		// Checked right after start, before any resume.
		assertTrue(FacebookSdk.isInitialized());
		// activateApp loads the user data store; read before that, it warns. Events of earlier
		// tests may have loaded it: unload it.
		Field loaded = UserDataStore.class.getDeclaredField("initialized");
		loaded.setAccessible(true);
		((AtomicBoolean) loaded.get(null)).set(false);
		// Resume activates the app, which loads the user data store, so the read below gives no
		// warning.
		EventTracker.onResume();
		AppEventsLogger.getUserData();
		assertTrue(logs("UserDataStore", "initStore should have been called").isEmpty());
	}

	@Test
	public void debugModeSetsTheSdkLoggingOnceThePluginIsStarted() throws Exception {
		// The SDK's debug flag is static and outlives earlier tests, so it is reset first.
		FacebookSdk.setIsDebugEnabled(false);
		// The plugin list is still empty here, so this call is lost and debug stays off after
		// start.
		EventTracker.setDebugMode(true);
		start("{AnalyticsFacebook: {}}");
		assertFalse(FacebookSdk.isDebugEnabled());
		// Now the call reaches the started plugin: debug turns on and the three logging behaviors
		// are added.
		EventTracker.setDebugMode(true);
		assertTrue(FacebookSdk.isDebugEnabled());
		assertTrue(FacebookSdk.getLoggingBehaviors().containsAll(Arrays.asList(LoggingBehavior.APP_EVENTS,
				LoggingBehavior.REQUESTS, LoggingBehavior.DEVELOPER_ERRORS)));
		// Off turns debug off and clears every logging behavior.
		EventTracker.setDebugMode(false);
		assertFalse(FacebookSdk.isDebugEnabled());
		assertTrue(FacebookSdk.getLoggingBehaviors().isEmpty());
	}

	@Test
	public void mappedNamesGoOutAsFacebookNames() throws Exception {
		startFacebook();
		EventTracker.trackEvent("tgts_track_tutorial_completion");
		EventTracker.trackEvent("boss_defeated");
		// A mapped tgts_track_ name goes out as its Facebook event; boss_defeated has no mapping
		// and keeps its name.
		assertEquals(1, events("fb_mobile_tutorial_completion").size());
		assertEquals(1, events("boss_defeated").size());
	}

	@Test
	public void listedNamesSendOnlyTheirParamsUnderFacebookKeys() throws Exception {
		startFacebook();
		// event_value 3 becomes fb_level "3" and event_attribute becomes fb_description; "extra"
		// is not a listed param and is dropped.
		EventTracker.trackEvent("tgts_track_achieved_level",
				params("event_value", 3, "event_attribute", "boss", "extra", "x"));
		EventTracker.trackEvent("boss_defeated", params("boss", "dragon", "weapon", null));
		JSONObject level = events("fb_mobile_level_achieved").get(0);
		assertEquals("3", level.getString("fb_level"));
		assertEquals("boss", level.getString("fb_description"));
		assertFalse(level.has("extra"));
		assertEquals("dragon", events("boss_defeated").get(0).getString("boss"));
		// An unmapped event keeps all its params, and a null value goes out as "".
		assertEquals("", events("boss_defeated").get(0).getString("weapon"));
	}

	@Test
	public void addToCartCarriesItsValue() throws Exception {
		startFacebook();
		// event_value "4.99" becomes _valueToSum 4.99, and the three attributes become currency,
		// content id and content type.
		EventTracker.trackEvent("tgts_track_added_to_cart", params("event_value", "4.99",
				"event_attribute", "USD", "event_attribute1", "sku1", "event_attribute2", "gem"));
		EventTracker.trackEvent("tgts_track_added_to_cart", params("event_value", "many"));
		List<JSONObject> carts = events("fb_mobile_add_to_cart");
		assertEquals(4.99, carts.get(0).getDouble("_valueToSum"), 0);
		assertEquals("USD", carts.get(0).getString("fb_currency"));
		assertEquals("sku1", carts.get(0).getString("fb_content_id"));
		assertEquals("gem", carts.get(0).getString("fb_content_type"));
		// "many" does not parse as a number, so _valueToSum is 0.
		assertEquals(0, carts.get(1).getDouble("_valueToSum"), 0);
	}

	@Test
	public void valueToSumKeepsTheNameAndEveryParam() throws Exception {
		startFacebook();
		// With a valueToSum the name is not mapped and event_value stays under its own key.
		EventTracker.trackEvent("tgts_track_achieved_level", params("event_value", 3), 2.5);
		JSONObject event = events("tgts_track_achieved_level").get(0);
		assertEquals("3", event.getString("event_value"));
		assertEquals(2.5, event.getDouble("_valueToSum"), 0);
	}

	@Test
	public void purchaseCarriesTotalCurrencyAndCustomerAndBadCurrencyIsDropped() throws Exception {
		startFacebook();
		EventTracker.setCurrency("EUR");
		EventTracker.setCustomerUID("facebook", "c9");
		EventTracker.trackPurchase("gem_pack", "Gems", 4.99, 2, "t1");
		JSONObject purchase = events("fb_mobile_purchase").get(0);
		// 4.99 × 2 = 9.98; the tolerance covers floating-point error in the product.
		assertEquals(9.98, purchase.getDouble("_valueToSum"), 1e-9);
		assertEquals("EUR", purchase.getString("fb_currency"));
		assertEquals("gem_pack", purchase.getString("fb_content_id"));
		assertEquals("Gems", purchase.getString("fb_content_type"));
		// The quantity goes as a string and the transaction id as fb_description. The customer uid
		// set for "facebook" goes as fb_search_string.
		assertEquals("2", purchase.getString("fb_num_items"));
		assertEquals("t1", purchase.getString("fb_description"));
		assertEquals("c9", purchase.getString("fb_search_string"));

		// "coins" is not a currency code, so logPurchase fails, is logged, and no second purchase
		// event is created.
		EventTracker.setCurrency("coins");
		EventTracker.trackPurchase("gem_pack", "Gems", 4.99, 2, "t2");
		assertEquals(1, logs("TGTS", "logPurchase failed").size());
		assertEquals(1, events("fb_mobile_purchase").size());
	}

	@Test
	public void regularUsersSendNothing() throws Exception {
		startFacebook();
		// 2000-01-01 is before today's first open, so all four track calls send nothing.
		trackAsRegularUser();
		assertTrue(logs("FacebookSDK.AppEvents", "Created app event").isEmpty());

		// The same day as the first open is not before it, so the user is not regular and the
		// event goes out.
		EventTracker.setUserRegisterDate(AnalyticsUtils.getAppFirstOpenDate());
		EventTracker.trackEvent("a");
		assertEquals(1, events("a").size());
	}
}

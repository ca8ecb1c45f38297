/*
 * Loads analytics plugins by class name from the keys of a JSON object, then passes each
 * lifecycle, identity and tracking call to every loaded plugin in load order. onCreate must run
 * first: until then the plugin list is empty and every call does nothing. A later onCreate
 * replaces the whole list, so plugins from an earlier call stop receiving calls. The register date
 * is only stored and returned here.
 */
package com.minelor.platformsdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * What a game calls: onCreate starts the plugins named in its keys, and every later call is
 * handed to each of them.
 */
public class EventTracker {
	/**
	 * Prefixed to each key name, so the key "AnalyticsAmazon" loads
	 * com.minelor.platformsdk.plugins.AnalyticsAmazon; a plugin class must be in that package and
	 * have a no-argument constructor that can be called from here.
	 */
	private static final String PLUGIN_PACKAGE = "com.minelor.platformsdk.plugins.";

	/**
	 * Static and shared by all calls. onCreate replaces it as a whole rather than adding to it.
	 */
	private static List<Analytics> plugins = new ArrayList<Analytics>();
	/**
	 * Static, so it survives onCreate and changes only through setUserRegisterDate.
	 */
	private static String userRegisterDate = "";

	/**
	 * Creates com.minelor.platformsdk.plugins.NAME for each NAME in keys, hands it keys[NAME] and
	 * starts it. An unknown name is logged and skipped.
	 */
	public static void onCreate(Activity activity, JSONObject keys) {
		// Runs before any plugin is created, so the first-open date and the context behind
		// getMarketType are ready when a plugin starts.
		AnalyticsUtils.init(activity);
		// Built apart and assigned at the end, so calls made during the loop still reach the old
		// plugins. Keys "{}" leave an empty list, which drops every earlier plugin.
		List<Analytics> created = new ArrayList<Analytics>();
		// The JSONObject's key order fixes the order in which plugins start and later receive each
		// call.
		for (Iterator<String> names = keys.keys(); names.hasNext();) {
			String name = names.next();
			try {
				// A missing class, a missing or inaccessible constructor, or a class that does not
				// extend Analytics lands in the catch below. A RuntimeException from setInfo or
				// onCreate is not caught: it leaves this method and the old list stays.
				Analytics plugin = (Analytics) Class.forName(PLUGIN_PACKAGE + name)
						.getDeclaredConstructor().newInstance();
				// optJSONObject gives null when the value is missing or not an object, and setInfo
				// turns null into an empty JSONObject.
				plugin.setInfo(keys.optJSONObject(name));
				// Comes after setInfo so the plugin's keys are in place when it starts.
				plugin.onCreate(activity);
				created.add(plugin);
			} catch (ReflectiveOperationException | ClassCastException e) {
				// The plugin is left out and the loop goes on with the next key.
				Log.w("TGTS", "Unknown analytics plugin " + name, e);
			}
		}
		plugins = created;
	}

	/**
	 * Calls each plugin in list order; an exception from one plugin stops the loop, so the later
	 * plugins miss that call.
	 */
	private static void each(Consumer<Analytics> call) {
		for (Analytics plugin : plugins) {
			call.accept(plugin);
		}
	}

	public static void onResume() {
		each(p -> p.onResume());
	}

	public static void onPause() {
		each(p -> p.onPause());
	}

	public static void setDebugMode(boolean isDebugMode) {
		each(p -> p.setDebugMode(isDebugMode));
	}

	public static void setUserID(String userID) {
		each(p -> p.setUserID(userID));
	}

	public static void setUserProperty(String name, String value) {
		each(p -> p.setUserProperty(name, value));
	}

	public static void setCustomerUID(String receiveSDK, String uid) {
		each(p -> p.setCustomerUID(receiveSDK, uid));
	}

	public static void setCurrency(String currency) {
		each(p -> p.setCurrency(currency));
	}

	public static void trackEvent(String eventName) {
		each(p -> p.trackEvent(eventName));
	}

	public static void trackEvent(String eventName, HashMap<String, Object> params) {
		each(p -> p.trackEvent(eventName, params));
	}

	public static void trackEvent(String eventName, HashMap<String, Object> params,
			double valueToSum) {
		// A plugin that does not override the three-argument form drops valueToSum, because
		// Analytics passes the call on as the two-argument form.
		each(p -> p.trackEvent(eventName, params, valueToSum));
	}

	public static void trackPurchase(String productID, String productName,
			double unitPrice, int quantity, String transactionID) {
		each(p -> p.trackPurchase(productID, productName, unitPrice, quantity, transactionID));
	}

	public static void trackCustomEvent(String name, HashMap<String, Object> params) {
		each(p -> p.trackCustomEvent(name, params));
	}

	/** The account's register date, yyyy-MM-dd; "" until set. */
	public static void setUserRegisterDate(String date) {
		// Not checked: isRegularUser returns false for a date that does not parse as yyyy-MM-dd.
		userRegisterDate = date;
	}

	public static String getUserRegisterDate() {
		return userRegisterDate;
	}
}

/*
 * Forwards analytics calls from the shared Analytics base to Facebook App Events. Internal event
 * names are renamed to Facebook standard names through a static table, and for several events
 * selected attributes are renamed to Facebook parameter keys. Every tracking method first checks
 * the user's register date against the app's first-open date, and sends nothing when isRegularUser
 * returns true for a non-empty register date. onCreate initializes the SDK and onResume activates
 * the app. Purchases send the total price together with the customer ID set through
 * setCustomerUID.
 */
package com.minelor.platformsdk.plugins;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.minelor.platformsdk.Analytics;
import com.minelor.platformsdk.AnalyticsUtils;
import com.minelor.platformsdk.EventTracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AnalyticsFacebook extends Analytics {
	/**
	 * Sent as fb_search_string with every purchase; it stays empty until setCustomerUID is called.
	 */
	private String customerId = "";

	/**
	 * Maps internal event names to Facebook standard events; any name not listed is sent
	 * unchanged. Two keys map to fb_mobile_add_to_cart, but only tgts_track_added_to_cart has its
	 * own parameter remapping.
	 */
	private static HashMap<String, String> MAPPING = new HashMap<String, String>();
	static {
		MAPPING.put("tgts_track_achieved_level", "fb_mobile_level_achieved");
		MAPPING.put("tgts_track_tutorial_completion",
				"fb_mobile_tutorial_completion");
		MAPPING.put("tgts_track_unlocked_achievement",
				"fb_mobile_achievement_unlocked");
		MAPPING.put("EVENT_NAME_ADDED_TO_CART", "fb_mobile_add_to_cart");
		MAPPING.put("tgts_track_added_to_cart", "fb_mobile_add_to_cart");
		MAPPING.put("tgts_track_added_paymentinfo",
				"fb_mobile_add_payment_info");
		MAPPING.put("fb_name_searched", "fb_mobile_search");
		MAPPING.put("fb_name_viewed_content",
				"fb_mobile_content_view");
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);

		ILog("Facebook onCreate() keys " + getInfo());
		// Facebook init
		if (!FacebookSdk.isInitialized()) {
			ILog("Facebook init");
			// The isInitialized check means the SDK is initialized only once per process, however
			// many times onCreate runs.
			FacebookSdk.sdkInitialize(activity.getApplication());
		}
	}

	@Override
	public void onResume() {
		// Runs on every resume so that each return to the app is reported as an activation.
		AppEventsLogger.activateApp(getActivity().getApplication());
	}

	@Override
	public void setDebugMode(boolean isDebugMode) {
		_debugMode = isDebugMode;
		// Before the base class marks the plugin initialized, the flag is only stored and the SDK
		// settings are left unchanged.
		if (_initialized) {
			FacebookSdk.setIsDebugEnabled(isDebugMode);
			if (isDebugMode) {
				FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			} else {
				FacebookSdk.clearLoggingBehaviors();
			}
		}
	}

	private void convertHashMapToBundle(HashMap<String, Object> params,
			Bundle bundle) {
		// A null map leaves the bundle as it is. Every value is stored as its toString(), null as "".
		if (params != null) {
			Iterator<Map.Entry<String, Object>> iter = params.entrySet()
					.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				Object value = entry.getValue();
				String key = entry.getKey();
				bundle.putString(key, value != null ? value.toString() : "");
			}
		}
	}

	private String getHMStrValue(HashMap<String, Object> hm, String key) {
		Object value = hm.get(key);
		return value != null ? value.toString() : "";
	}

	/**
	 * A missing or empty event_value gives 0.0. A value that Double cannot parse is logged and
	 * also gives 0.0, as does a null map, because the lookup runs inside the try.
	 */
	private double getDoubleValue(HashMap<String, Object> hm) {
		double result = 0.0;
		try {
			String val = getHMStrValue(hm, "event_value");
			if (val.length() != 0) {
				result = Double.valueOf(val);
			}
		} catch (Exception e) {
			ELog("tgts_track_added_to_cart event_value can not convert to double");
		}

		return result;
	}

	// eventNameIn:tGTS event name
	// paramsIn:tGTS event keys
	// return:bundle or empty
	private Bundle MapToFBEventBundle(String eventNameIn,
			HashMap<String, Object> paramsIn) {
		// For the six names below, only the listed attributes are copied under Facebook keys and
		// all other entries are dropped; missing attributes become "". These branches call get on
		// the map, so they need a non-null map, while the fallback accepts null.
		Bundle bundle = new Bundle();

		if (eventNameIn
				.equals("tgts_track_achieved_level")) {
			// event_value>>fb_level,event_attribute>>fb_description
			bundle.putString("fb_level",
					getHMStrValue(paramsIn, "event_value"));
			bundle.putString("fb_description",
					getHMStrValue(paramsIn, "event_attribute"));

		} else if (eventNameIn
				.equals("tgts_track_added_to_cart")) {
			// event_attribute>>fb_currency,event_attribute1>>fb_content_id,event_attribute2>>fb_content_type
			bundle.putString("fb_currency",
					getHMStrValue(paramsIn, "event_attribute"));
			bundle.putString("fb_content_id",
					getHMStrValue(paramsIn, "event_attribute1"));
			bundle.putString("fb_content_type",
					getHMStrValue(paramsIn, "event_attribute2"));

		} else if (eventNameIn
				.equals("tgts_track_unlocked_achievement")) {
			// event_attribute>>fb_description
			bundle.putString("fb_description",
					getHMStrValue(paramsIn, "event_attribute"));

		} else if (eventNameIn
				.equals("tgts_track_added_paymentinfo")) {
			// event_value>>fb_payment_info_available
			bundle.putString(
					"fb_payment_info_available",
					getHMStrValue(paramsIn, "event_value"));

		} else if (eventNameIn
				.equals("fb_name_searched")) {
			// event_attribute>>fb_content_type,event_attribute1>>fb_search_string,event_attribute2>>fb_success
			bundle.putString("fb_content_type",
					getHMStrValue(paramsIn, "event_attribute"));
			bundle.putString("fb_search_string",
					getHMStrValue(paramsIn, "event_attribute1"));
			bundle.putString("fb_success",
					getHMStrValue(paramsIn, "event_attribute2"));

		} else if (eventNameIn
				.equals("fb_name_viewed_content")) {
			// event_attribute>>fb_content_type,event_attribute1>>fb_content_id,event_attribute2>>fb_currency
			bundle.putString("fb_content_type",
					getHMStrValue(paramsIn, "event_attribute"));
			bundle.putString("fb_content_id",
					getHMStrValue(paramsIn, "event_attribute1"));
			bundle.putString("fb_currency",
					getHMStrValue(paramsIn, "event_attribute2"));

		} else {
			// Names without a branch, including tgts_track_tutorial_completion and
			// EVENT_NAME_ADDED_TO_CART, keep all their keys.
			convertHashMapToBundle(paramsIn, bundle);
		}

		return bundle;
	}

	private String MapToFBEventName(String tgtsEvent) {
		String fbEventName = MAPPING.get(tgtsEvent);
		return fbEventName != null ? fbEventName : tgtsEvent;
	}

	@Override
	public void trackEvent(String eventName) {
		ILog("logEvent(" + eventName + ")");

		// The empty branch drops the event. Logging happens only when there is no register date,
		// or when isRegularUser is false for that date and the app's first-open date.
		if (!EventTracker.getUserRegisterDate().equals("")
				&& AnalyticsUtils.isRegularUser(
						EventTracker.getUserRegisterDate(),
						AnalyticsUtils.getAppFirstOpenDate())) {
		} else {
			String fbEventName = MapToFBEventName(eventName);
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
			logger.logEvent(fbEventName);

		}
	}

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> params) {
		ILog("logEvent(" + eventName + "," + params + ")");

		if (!EventTracker.getUserRegisterDate().equals("")
				&& AnalyticsUtils.isRegularUser(
						EventTracker.getUserRegisterDate(),
						AnalyticsUtils.getAppFirstOpenDate())) {
		} else {
			// Worked example: tgts_track_added_to_cart with event_value "4.99" and event_attribute
			// "USD" is logged as fb_mobile_add_to_cart with valueToSum 4.99 and fb_currency "USD".
			String fbEventName = MapToFBEventName(eventName);
			Bundle bundle = MapToFBEventBundle(eventName, params);
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
			// add-to-cart is logged with a value to sum
			if (fbEventName.equals("fb_mobile_add_to_cart")) {
				double doubleValue = getDoubleValue(params);
				logger.logEvent(fbEventName, doubleValue, bundle);
			} else {
				logger.logEvent(fbEventName, bundle);
			}

		}
	}

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> params,
			double valueToSum) {
		ILog("logEvent(" + eventName + "," + params + "," + valueToSum + ")");

		if (!EventTracker.getUserRegisterDate().equals("")
				&& AnalyticsUtils.isRegularUser(
						EventTracker.getUserRegisterDate(),
						AnalyticsUtils.getAppFirstOpenDate())) {
		} else {
			// This overload neither renames the event nor remaps its keys: all entries are copied,
			// and valueToSum is passed through as given.
			Bundle bundle = new Bundle();
			convertHashMapToBundle(params, bundle);
			AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
			logger.logEvent(eventName, valueToSum, bundle);

		}

	}

	@Override
	public void trackPurchase(String productID, String productName,
			double unitPrice, int quantity, String transactionID) {
		ILog("logPurchase(" + productID + "," + productName + "," + unitPrice
				+ "," + quantity + "," + transactionID + ")");

		if (!EventTracker.getUserRegisterDate().equals("")
				&& AnalyticsUtils.isRegularUser(
						EventTracker.getUserRegisterDate(),
						AnalyticsUtils.getAppFirstOpenDate())) {
		} else {
			try {
				AppEventsLogger logger = AppEventsLogger
						.newLogger(getActivity());
				Bundle params = new Bundle();
				params.putString("fb_currency", getCurrency());
				params.putString("fb_content_id", productID);
				params.putString("fb_content_type", productName);
				params.putString("fb_num_items", Integer.toString(quantity));
				params.putString("fb_description", transactionID);
				params.putString("fb_search_string", customerId);

				// The amount is the total price, so 2 items at 4.5 give 9.0. An invalid currency
				// code makes Currency.getInstance throw; the catch logs it, and no purchase is
				// sent.
				logger.logPurchase(BigDecimal.valueOf(quantity * unitPrice),
						Currency.getInstance(getCurrency()), params);

			} catch (Exception e) {
				ELog("logPurchase failed", e);
			}

		}
	}

	@Override
	public String getVersion() {
		return "Facebook5.3.0";
	}

	@Override
	public void setCustomerUID(String receiveSDK, String uid) {
		// receiveSDK is ignored; the uid is read only by later trackPurchase calls.
		this.customerId = uid;
	}
}

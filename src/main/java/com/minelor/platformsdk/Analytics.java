package com.minelor.platformsdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Random;

/**
 * Base of the analytics plugins. EventTracker creates each plugin, hands it its keys and passes
 * every call on to it; a call that a plugin does not override does nothing.
 */
public abstract class Analytics {
	private static final String TAG = "TGTS";

	protected String _userID;
	protected boolean _debugMode = false;
	protected boolean _initialized = false;
	private Activity activity;
	private JSONObject info = new JSONObject();
	private String currency = "USD";

	public void onCreate(Activity activity) {
		this.activity = activity;
		_initialized = true;
	}

	public Activity getActivity() {
		return activity;
	}

	/** The plugin's keys, from the JSON that the game hands to EventTracker.onCreate. */
	public JSONObject getInfo() {
		return info;
	}

	public void setInfo(JSONObject info) {
		this.info = info != null ? info : new JSONObject();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void setDebugMode(boolean isDebugMode) {
		_debugMode = isDebugMode;
	}

	public void setUserID(String userID) {
		_userID = userID;
	}

	public String getUserID() {
		return _userID;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public void setUserProperty(String name, String value) {
	}

	public void setCustomerUID(String receiveSDK, String uid) {
	}

	public void trackEvent(String eventName) {
		trackEvent(eventName, null);
	}

	public void trackEvent(String eventName, HashMap<String, Object> params) {
	}

	public void trackEvent(String eventName, HashMap<String, Object> params,
			double valueToSum) {
		trackEvent(eventName, params);
	}

	public void trackPurchase(String productID, String productName,
			double unitPrice, int quantity, String transactionID) {
	}

	public void trackCustomEvent(String name, HashMap<String, Object> params) {
	}

	/** The version of the service's SDK that a plugin wraps; "" where it names none. */
	public String getVersion() {
		return "";
	}

	/** The user id followed by the time and six random digits: a new id on each call. */
	protected String generateRandomTransactionID(String userID) {
		return (userID != null ? userID : "") + System.currentTimeMillis()
				+ String.format("%06d", new Random().nextInt(1000000));
	}

	protected void ILog(String msg) {
		Log.i(TAG, msg);
	}

	protected void WLog(String msg) {
		Log.w(TAG, msg);
	}

	protected void ELog(String msg) {
		Log.e(TAG, msg);
	}

	protected void ELog(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}
}

/*
 * Forwards analytics calls from the shared Analytics base to Firebase Analytics, but only when
 * onCreate found Google APIs available; otherwise every method does nothing. User ID and user
 * properties are rejected when null or empty. Events pass through a converter that keeps the name
 * and selects parameters. A purchase is logged once as ecommerce_purchase with the full value,
 * then split into Purchase events of 10 each plus a remainder. Tracking is skipped for users whose
 * non-empty register date makes isRegularUser true.
 */
package com.minelor.platformsdk.plugins;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.minelor.platformsdk.Analytics;
import com.minelor.platformsdk.AnalyticsUtils;
import com.minelor.platformsdk.EventTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AnalyticsFireBase extends Analytics {
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Set only in onCreate. When it is false, mFirebaseAnalytics is never assigned, and each
	 * method checks this flag before touching it.
	 */
	private boolean mIsSupportGoogleApi = false;

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);

		mIsSupportGoogleApi = AnalyticsUtils.CheckGoogleApiAvailable(activity);
		if (mIsSupportGoogleApi){
			// Obtain the FirebaseAnalytics instance.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());

			
		}
		else{
			ILog("logEvent( CheckGoogleApiAvailable: " + mIsSupportGoogleApi + ")");
		}
	}

	@Override
	public void setUserID(String userID) {
		if (mIsSupportGoogleApi){
			if (!checkParam( userID )) {
				WLog("logEvent( setUserID  The parameter is invalid )");
				return;
			}
			
			ILog("logEvent( setUserID " + userID + ")");
			mFirebaseAnalytics.setUserId( userID );
		}
	}

	@Override
	public void setUserProperty( String name , String value) {
		if (mIsSupportGoogleApi){
			if (!checkParam( name , value )) {
				WLog("logEvent( setUserProperty  The parameter is invalid )");
				return;
			}
			
			ILog("logEvent( setUserProperty " + name  + "   " + value +" )");
			mFirebaseAnalytics.setUserProperty(name, value);
		}
	}
	@Override
    public void setCustomerUID(String receiveSDK,String uid){
        // receiveSDK is ignored; the uid goes through setUserProperty, which rejects a null or
        // empty value.
        this.setUserProperty("customer_openudid", uid);
    }

	/**
	 * Returns false for any null argument or empty string; other objects, such as an empty map,
	 * are only null-checked.
	 */
	private boolean checkParam(Object... params){
		for (Object p: params
			 ) {
			if(p == null) return false;
			if(p instanceof String && ((String)p).isEmpty()) return false;

		}
		return true;
	}

	@Override
	public void trackEvent(String eventName) {
		if (mIsSupportGoogleApi){
			if (!checkParam(eventName)) {
				ILog("logEvent( trackEvent  The parameter is invalid )");
				return;
			}
			// Logs only when there is no register date, or when isRegularUser is false for it and
			// the app's first-open date.
			if (EventTracker.getUserRegisterDate().equals("")
					|| !AnalyticsUtils.isRegularUser(
							EventTracker.getUserRegisterDate(),
							AnalyticsUtils.getAppFirstOpenDate())) {
				ILog("logEvent( trackEvent " + eventName + " )");
				
				convertStandardEvent(eventName, new HashMap<String, Object>(), new Bundle());
				// The event is logged with a null bundle, so Firebase receives only its name.
				mFirebaseAnalytics.logEvent(eventName, null);
			}
		}
	}

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> params) {
		if (mIsSupportGoogleApi){
			if (!checkParam(eventName,params)) {
				ILog("logEvent( trackEvent  The parameter is invalid )");
				return;
			}
			if (EventTracker.getUserRegisterDate().equals("")
					|| !AnalyticsUtils.isRegularUser(
							EventTracker.getUserRegisterDate(),
							AnalyticsUtils.getAppFirstOpenDate())) {
				ILog("logEvent( trackEvent " + eventName + " " + params + " )");

				Bundle bundle = new Bundle();
				// The returned name equals the input; the bundle holds whatever parameters
				// convertStandardEvent selected.
				String standardevent = convertStandardEvent(eventName, params, bundle);
				mFirebaseAnalytics.logEvent(standardevent, bundle);
				
			}
		}
	}

	@Override
	public void trackPurchase(String productID, String productName,
			double unitPrice, int quantity, String transactionID) {
		if (mIsSupportGoogleApi){
			//1. send true Purchase event:  ecommerce_purchase  (transaction_id, destination,value,currency)
			//2. send 10$  * N Purchase event:   Purchase (transaction_id, destination,value,currency)
			//3. send last Purchase event:   Purchase (transaction_id, destination,value,currency)
			ILog("trackPurchase(" + productID + "," + productName + "," + unitPrice
					+ "," + quantity + "," + transactionID + ")");
			if (EventTracker.getUserRegisterDate().equals("")
					|| !AnalyticsUtils.isRegularUser(
							EventTracker.getUserRegisterDate(),
							AnalyticsUtils.getAppFirstOpenDate())) {
				
				// A missing ID is generated so that the ecommerce_purchase event always carries
				// one.
				if (transactionID == null || transactionID.isEmpty()) {
	                    transactionID = generateRandomTransactionID(getUserID());
	            }
				
				Bundle bundle = new Bundle();
				bundle.putString("transaction_id", transactionID);
				bundle.putString("destination", productName);
				bundle.putDouble("value", quantity * unitPrice);
				bundle.putString("currency", getCurrency());
				
				mFirebaseAnalytics.logEvent( "ecommerce_purchase", bundle );
				
				//the number of each firebase report is 10$.
				final double kSingleFirebaseReport = 10.0;
				double totalPrice = unitPrice * quantity;
				int count = 0;
				double lastNumber = totalPrice;
				// Totals up to 20 produce a single Purchase event for the whole value. Larger
				// totals produce count events of 10 plus one last event, and together these add up
				// to the total.
				if (totalPrice <= kSingleFirebaseReport* 2) {
					count = 0;
				} else {
					count = (int) (totalPrice / kSingleFirebaseReport);
					lastNumber = totalPrice % kSingleFirebaseReport;
					
					// Worked example: 250 gives count 25 and remainder 0, which becomes 160 with
					// count 9 (ten events). 35 gives count 3 and remainder 5, which becomes count
					// 2 and last 15. 105 gives count 9 and last 15.
					if (count > 10) {
						lastNumber += (count - 9) * kSingleFirebaseReport;
						count = 9;
					} else {
						count--;
						lastNumber += kSingleFirebaseReport;
					}
				}
				
				ILog("firebase: report count = " + count + " lastNumber = " + lastNumber);
				
				for (int i = 0; i < count; ++i) {
					// Each split event gets its own generated transaction ID.
					transactionID = generateRandomTransactionID(getUserID());
					final Bundle bundle_tmp = new Bundle();
					bundle_tmp.putString("transaction_id", transactionID);
					bundle_tmp.putString("destination", productName);
					bundle_tmp.putDouble("value", kSingleFirebaseReport);
					bundle_tmp.putString("currency", getCurrency());
					mFirebaseAnalytics.logEvent( "Purchase", bundle_tmp );
				}
				
				transactionID = generateRandomTransactionID(getUserID());
				final Bundle bundle_last = new Bundle();
				bundle_last.putString("transaction_id", transactionID);
				bundle_last.putString("destination", productName);
				bundle_last.putDouble("value", lastNumber );
				bundle_last.putString("currency", getCurrency());
				mFirebaseAnalytics.logEvent( "Purchase", bundle_last );
				
			}
		}
	}
	
	private String getHMStrValue(HashMap<String, Object> hm, String key) {
		Object value = hm.get(key);
		return value != null ? value.toString() : "";
	}

	// eventNameIn:tGTS event name
	// paramsIn:tGTS event keys
	private String convertStandardEvent(String eventName,
			HashMap<String, Object> inParam, Bundle outParams) {

		// Level events send only achievement_id, taken from event_attribute; enter_game and
		// tutorial_completion send no parameters.
		if (eventName.equals("tgts_track_achieved_level")) {
			// event_attribute>>achievement_id
			outParams.putString("achievement_id", getHMStrValue(inParam,
					"event_attribute"));
		} else if (eventName.equals("tgts_track_enter_game")
				|| eventName.equals("tgts_track_tutorial_completion")) {

		} else {
			// Every other name copies all of its entries as strings, with null values stored as
			// "".
			if (inParam != null) {

				Iterator<Map.Entry<String, Object>> iter = inParam.entrySet()
						.iterator();

				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					Object value = entry.getValue();
					String key = entry.getKey();
					outParams.putString(key, value != null ? value.toString() : "");
				}
			}

		}

		// The name is returned unchanged, so Firebase receives the internal event name.
		return eventName;

	}
}

/*
 * Forwards analytics calls from the shared Analytics base to Amazon Mobile Analytics, and sends
 * custom events whose names start with "kinesis_" to Amazon Kinesis streams. onCreate must run
 * first, because it builds the analytics manager and, when a pool ID and region are configured,
 * the Kinesis recorder that the other methods read. onResume and onPause resume and pause the
 * session, and onPause also flushes queued events. trackEvent records attribute events and submits
 * them in batches, while trackPurchase submits each monetization event at once. Kinesis records
 * are saved and submitted on a background task so that disk and network work stay off the caller's
 * thread.
 */
package com.minelor.platformsdk.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization.CustomMonetizationEventBuilder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.minelor.platformsdk.Analytics;
import com.minelor.platformsdk.AnalyticsUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class AnalyticsAmazon extends Analytics {

	/**
	 * Created in onCreate and null if that creation throws; the lifecycle methods then skip it,
	 * and the track methods end in their catch blocks.
	 */
	private MobileAnalyticsManager analytics = null;
	/**
	 * Counts trackEvent calls and is read before it is incremented, so events are submitted on
	 * calls 1, 6, 11 and so on.
	 */
	private long submitFrequency = 0;
	private String kinesisPartitionKey;
	/**
	 * Prefix of every Kinesis stream name; it is set only after the recorder has been created.
	 */
	private String kinesisResource;
	/**
	 * Stays null unless both KinesisPoolId and KinesisRegion are non-empty; trackCustomEvent drops
	 * every event while it is null.
	 */
	private KinesisRecorder kinesisRecorder = null;

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		try {
			ILog("onCreate() keys " + getInfo());
			String appID = getInfo().optString("AppID");
			String cognitoID = getInfo().optString("CognitoID");
			// The manager is created before any Kinesis setup, so a failure in the Kinesis part
			// still leaves normal event tracking working.
			analytics = MobileAnalyticsManager.getOrCreateInstance(
					activity.getApplicationContext(), appID, cognitoID);

			// Initialize Amazon Kinesis
			Log.d("TGTS", "onCreate: Initialize Amazon Kinesis.");
			String kinesisDirectory = "AmazonKinesis";
			String poolId = getInfo().optString("KinesisPoolId");
			String region = getInfo().optString("KinesisRegion");
			if (poolId != null && !poolId.isEmpty() && region != null
					&& !region.isEmpty()) {
				// An unknown region name throws IllegalArgumentException here; the catch below
				// prints it, and the recorder stays null.
				Regions eRegion = Regions.fromName(region);
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
						getActivity().getApplicationContext(), poolId, eRegion);
				// Records are kept in this app-private directory until they are submitted.
				kinesisRecorder = new KinesisRecorder(getActivity().getDir(
						kinesisDirectory, Context.MODE_PRIVATE), // Directory for storing locally
												// recorded records
						eRegion,
						credentialsProvider);
				kinesisResource = getInfo().optString("KinesisResource");
			}
			
		} catch (InitializationException e) {
			ELog("Failed to initialize AWS", e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		if (analytics != null) {
			analytics.getSessionClient().resumeSession();
		}
	}

	@Override
	public void onPause() {
		if (analytics != null) {
			// Pausing the session and then submitting flushes any events that trackEvent recorded
			// since its last batch submission.
			analytics.getSessionClient().pauseSession();
			analytics.getEventClient().submitEvents();
		}
	}

	@Override
	public void setUserID(String userID) {
		super.setUserID(userID);
		_userID = userID;
	}

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> params) {
		ILog("trackEvent(" + eventName + "," + params + ")");
		try {
			// If onCreate failed, analytics is null and the exception is caught below, so the
			// event is dropped with an error log.
			AnalyticsEvent anEvent = analytics.getEventClient().createEvent(
					eventName);
			if (params != null && !params.isEmpty()) {
				HashMap<String, String> convertedParams = AnalyticsUtils
						.convertToStringMap(params);
				Iterator<Map.Entry<String, String>> iter = convertedParams
						.entrySet().iterator();

				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String value = entry.getValue();
					anEvent.withAttribute(key, value);
				}
			}
			analytics.getEventClient().recordEvent(anEvent);
			// Worked example: on the first call the counter reads 0, so 0 % 5 == 0 and events are
			// submitted; calls 2 to 5 read 1 to 4 and only record; call 6 reads 5 and submits
			// again.
			if (submitFrequency++ % 5 == 0) {
				analytics.getEventClient().submitEvents();
			}
		} catch (Exception e) {
			ELog("trackEvent failed", e);
		}
	}

	@Override
	public void trackPurchase(String productID, String productName,
			double unitPrice, int quantity, String transactionID) {
		ILog("trackPurchase(" + productID + "," + productName + ","
				+ unitPrice + "," + quantity + "," + transactionID + ")");
		try {
			// Unlike trackEvent, this records and submits at once; productName and transactionID
			// appear only in the log line.
			EventClient eventClient = analytics.getEventClient();
			CustomMonetizationEventBuilder eventBuilder = CustomMonetizationEventBuilder
					.create(eventClient);
			eventBuilder.withStore(AnalyticsUtils.getMarketType());
			eventBuilder.withProductId(productID);
			eventBuilder.withItemPrice(unitPrice);
			eventBuilder.withQuantity((double) quantity);
			eventBuilder.withCurrency(getCurrency());
			AnalyticsEvent purchaseEvent = eventBuilder.build();
			eventClient.recordEvent(purchaseEvent);
			eventClient.submitEvents();
		} catch (Exception e) {
			ELog("trackPurchase failed", e);
		}
	}

	@Override
	public void trackCustomEvent(String name, final HashMap<String, Object> params) {
		Log.i("TGTS", "trackCustomEvent: Track Kinesis event '" + name
				+ "'");

		// Check the custom event name should start with "kinesis_", or we think
		// it is not a Kinesis event
		// For example: kinesis_user_add_equipment
		final String prefix = "kinesis_";
		// Names without the prefix are only logged and never recorded, and so are all names while
		// Kinesis is not set up.
		if (!name.startsWith(prefix)) {
			Log.w("TGTS", "prefix error");
		} else if (kinesisRecorder == null) {
			Log.w("TGTS", "Kinesis is not initialized");
		} else {
			// The event name is "user_add_equipment"
			final String eventName = name.substring(prefix.length());
			
			// Record and submit on a background thread
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				// The map is captured by reference and read only when the task runs, so later
				// changes to it by the caller can show up in the record.
				protected Void doInBackground(Void... params1) {
					try {
						// Stream name: <resource>_<eventName>
						String streamName = kinesisResource + "_" + eventName;
						// Values only, in the map's iteration order; for {a=1, b=2} this can
						// produce "1|2".
						String data = list2StringWithSeparator(params, "|");
						kinesisRecorder.saveRecord(data, streamName);
						kinesisRecorder.submitAllRecords();

					} catch (AmazonClientException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();

		}
	}

	/**
	 * Appends each value followed by the separator, then removes one trailing character; that
	 * drops the whole separator only when it is one character long, as "|" is. An empty map yields
	 * "", and null values appear as "null".
	 */
	private String list2StringWithSeparator(HashMap<String, Object> params,
			String separator) {
		StringBuilder builder = new StringBuilder("");
		for (String key : params.keySet()) {
			builder.append(params.get(key)).append(separator);
		}
		String result = builder.toString();
		if (result.isEmpty()) {
			return result;
		}
		return result.substring(0, result.length() - 1);
	}

	private String createRandomNumber() {
		String sources = "0123456789";
		Random rand = new Random();
		StringBuffer flag = new StringBuffer();
		for (int j = 0; j < 10; j++) {
			flag.append("" + sources.charAt(rand.nextInt(9)));
		}
		return flag.toString();
	}

	@Override
	public String getVersion() {
		return "AmazonMobileAnalytics3.10.1";
	}
}

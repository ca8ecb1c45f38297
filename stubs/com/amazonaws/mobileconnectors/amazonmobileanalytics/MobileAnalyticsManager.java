/*
 * Stand-in for Amazon Mobile Analytics (aws-android-sdk-mobileanalytics, served in no version):
 * only what AnalyticsAmazon calls. It delivers to the log; there is no AWS server here.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** One manager per app id, with its session and its event queue. */
public class MobileAnalyticsManager {
	private static final Map<String, MobileAnalyticsManager> INSTANCES =
			new HashMap<String, MobileAnalyticsManager>();

	private final SessionClient sessionClient;
	private final EventClient eventClient = new EventClient();

	private MobileAnalyticsManager(String appId) {
		sessionClient = new SessionClient(appId);
	}

	public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context,
			String appId, String identityPoolId) throws InitializationException {
		if (appId == null || appId.isEmpty() || identityPoolId == null || identityPoolId.isEmpty()) {
			throw new InitializationException("An app id and an identity pool id are needed");
		}
		MobileAnalyticsManager manager = INSTANCES.get(appId);
		if (manager == null) {
			manager = new MobileAnalyticsManager(appId);
			INSTANCES.put(appId, manager);
		}
		return manager;
	}

	public SessionClient getSessionClient() {
		return sessionClient;
	}

	public EventClient getEventClient() {
		return eventClient;
	}
}

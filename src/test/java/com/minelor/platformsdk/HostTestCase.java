package com.minelor.platformsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The host game: an activity that starts the SDK as a game does, and what the services log. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
	protected Activity activity;

	@Before
	public void setUpHost() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
		ShadowLog.setLoggable("FA", Log.VERBOSE);
		EventTracker.setUserRegisterDate("");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Drops the plugins that an earlier test started.
		EventTracker.onCreate(activity, new JSONObject());
	}

	/** Installs an enabled com.google.android.gms, as on a device with Google Play services. */
	protected void installGooglePlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		shadowOf(activity.getPackageManager()).installPackage(gms);
	}

	protected void start(String keys) throws Exception {
		EventTracker.onCreate(activity, new JSONObject(keys));
	}

	protected static HashMap<String, Object> params(Object... keysAndValues) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	/** Makes each track call as a user registered before the app's first open. */
	protected static void trackAsRegularUser() {
		EventTracker.setUserRegisterDate("2000-01-01");
		EventTracker.trackEvent("a");
		EventTracker.trackEvent("b", params("k", "v"));
		EventTracker.trackEvent("c", params("k", "v"), 1);
		EventTracker.trackPurchase("gem", "Gems", 4.99, 1, "t1");
	}

	/** The started plugin of that type. */
	@SuppressWarnings("unchecked")
	protected static <T> T plugin(Class<T> type) throws Exception {
		Field plugins = EventTracker.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		for (Object plugin : (List<Object>) plugins.get(null)) {
			if (type.isInstance(plugin)) {
				return type.cast(plugin);
			}
		}
		return null;
	}

	/** The messages logged under tag that contain part. */
	protected static List<String> logs(String tag, String part) {
		List<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(part)) {
				found.add(item.msg);
			}
		}
		return found;
	}

	/** Waits up to ten seconds for a service's worker thread to log a message with part. */
	protected static List<String> awaitLogs(String tag, String part) throws InterruptedException {
		for (int i = 0; i < 100 && logs(tag, part).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return logs(tag, part);
	}
}

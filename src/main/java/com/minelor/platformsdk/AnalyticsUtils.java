package com.minelor.platformsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Helpers that the plugins share: the app's first-open date, the regular-user rule, the store. */
public class AnalyticsUtils {
	private static final String PREFS = "platformsdk_analytics";
	private static final String FIRST_OPEN_DATE = "app_first_open_date";

	private static Context context;
	private static String appFirstOpenDate = "";

	/** Stores the first-open date (yyyy-MM-dd) the first time the app runs. */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		appFirstOpenDate = prefs.getString(FIRST_OPEN_DATE, null);
		if (appFirstOpenDate == null) {
			appFirstOpenDate = dateFormat().format(new Date());
			prefs.edit().putString(FIRST_OPEN_DATE, appFirstOpenDate).apply();
		}
	}

	public static String getAppFirstOpenDate() {
		return appFirstOpenDate;
	}

	/**
	 * True when the account was registered on a day before the app was first opened here; false
	 * on the same day, later, or when either date does not parse.
	 */
	public static boolean isRegularUser(String registerDate, String firstOpenDate) {
		try {
			SimpleDateFormat format = dateFormat();
			return format.parse(registerDate).before(format.parse(firstOpenDate));
		} catch (ParseException | NullPointerException e) {
			return false;
		}
	}

	/** The package that installed this app, "" when none is known. */
	public static String getMarketType() {
		String installer = context.getPackageManager().getInstallerPackageName(
				context.getPackageName());
		return installer != null ? installer : "";
	}

	/** True when the package com.google.android.gms is installed and enabled. */
	public static boolean CheckGoogleApiAvailable(Context ctx) {
		try {
			return ctx.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static HashMap<String, String> convertToStringMap(HashMap<String, Object> params) {
		HashMap<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			result.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return result;
	}

	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		return format;
	}
}

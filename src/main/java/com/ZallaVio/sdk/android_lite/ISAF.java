package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Starts AppsFlyer tracking, tracks in-game events and keeps the conversion data AppsFlyer reports.
 */
public class ISAF {

	/*<member variable>*/
	private static final String TAG = ISAF.class.getSimpleName();
	private static final String AF_DEV_KEY = "YOUR_AF_DEV_KEY";
	private static ISAF instance = null;

	private Activity curActivity;
	private String mConversionData = "";
	/*</member variable>*/

	/*<static methods>*/
	private ISAF(Activity activity) {
		curActivity = activity;
	}

	public static ISAF getInstance(Activity activity) {
		if (instance == null) {
			instance = new ISAF(activity);
		}
		return instance;
	}
	/*</static methods>*/

	public void initialAF() {
		AppsFlyerLib.getInstance().registerConversionListener(curActivity, new AppsFlyerConversionListener() {
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				mConversionData = new JSONObject(conversionData).toString();
			}
		});
		AppsFlyerLib.getInstance().startTracking(curActivity.getApplication(), AF_DEV_KEY);
	}

	/**
	 * eventValues is JSON object text of value names to values; empty or unparsable text tracks
	 * the event with no values.
	 */
	public void trackEvent(String eventName, String eventValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (eventValues != null && !eventValues.isEmpty()) {
			try {
				JSONObject json = new JSONObject(eventValues);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					values.put(key, json.get(key));
				}
			} catch (JSONException e) {
				Log.e(TAG, "trackEvent " + eventName + ": " + e.getMessage());
			}
		}
		AppsFlyerLib.getInstance().trackEvent(curActivity, eventName, values);
	}

	public String getConversionData() {
		return mConversionData;
	}
}

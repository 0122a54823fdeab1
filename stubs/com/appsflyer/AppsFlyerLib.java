// Stand-in for the AppsFlyer SDK's AppsFlyerLib (the ad attribution service is not rebuilt here):
// only the members ISAF calls. It sends nothing anywhere; it logs what it is given, and as no ad
// click exists on this machine it reports an organic install when tracking starts.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + application.getPackageName() + " devKey " + devKey);
        if (conversionListener != null) {
            Map<String, String> conversionData = new HashMap<String, String>();
            conversionData.put("af_status", "Organic");
            conversionListener.onInstallConversionDataLoaded(conversionData);
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}

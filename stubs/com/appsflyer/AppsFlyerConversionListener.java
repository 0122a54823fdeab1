// Stand-in for the AppsFlyer SDK's conversion listener (the ad attribution service is not rebuilt
// here): only the callback the AppsFlyerLib stand-in makes.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);
}

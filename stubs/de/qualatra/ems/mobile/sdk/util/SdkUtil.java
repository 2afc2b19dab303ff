// Stand-in for the ad SDK's SdkUtil: records the context and the non-personalised ads status it is given.
package de.qualatra.ems.mobile.sdk.util;

import android.content.Context;

public class SdkUtil {
    public static Context context;
    public static boolean nonPersonalizedAds;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void setNonPersonalizedAdsStatus(boolean nonPersonalized) {
        nonPersonalizedAds = nonPersonalized;
    }
}

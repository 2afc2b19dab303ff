/*
 * Holds the three base URLs, each ending in a slash, and setAll points all three at one given host
 * over plain http.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;

class ScBaseUrlProvider {
    static String dco = "https://dco.adsdk.example/";
    static String cdn = "https://cdn.adsdk.example/";
    static String adSxp = "https://ad.adsdk.example/";

    static void setAll(@NonNull String baseUrl) {
        dco = "http://" + baseUrl + "/";
        cdn = "http://" + baseUrl + "/";
        adSxp = "http://" + baseUrl + "/";
    }
}

package de.zenvotor.mobileSDK;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;

/**
 * Connects JavaScript with Android SystemInformation
 */
class ScJavaScriptProxy {
    @NonNull
    private final ArrayList<ScJavaScriptProxyListener> listeners = new ArrayList<>();
    @NonNull
    private Context context;

    ScJavaScriptProxy(@NonNull Context context) {
        this.context = context;
    }

    void addListener(@NonNull ScJavaScriptProxyListener listener) {
        listeners.add(listener);
    }

    void removeListener(@NonNull ScJavaScriptProxyListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return true if Wifi is on or false otherwise
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean isWifiOn() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * @return the app package name.
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Called by the player JavaScript on player start
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onStartCallback() {
        for (ScJavaScriptProxyListener listener : listeners) listener.onStartCallback();
    }

    /**
     * Called by the player JavaScript on player end
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onEndCallback() {
        for (ScJavaScriptProxyListener listener : listeners) listener.onEndCallback();
    }

    /**
     * Called by the player JavaScript when the ad is capped
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onCappedCallback() {
        for (ScJavaScriptProxyListener listener : listeners) listener.onCappedCallback();
    }

    /**
     * Called by the player JavaScript when prefetching of the ad is complete
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onPrefetchCompleteCallback() {
        for (ScJavaScriptProxyListener listener : listeners) listener.onPrefetchCompleteCallback();
    }
}

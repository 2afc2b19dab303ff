package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;

public interface ScListener {
    /**
     * Called when prefetching of the ad is complete.
     */
    void onPrefetchComplete(@NonNull ScAdView adView);

    /**
     * Called when the ad starts playing.
     */
    void onStartCallback(@NonNull ScAdView adView);

    /**
     * Set to define a custom behavior on url click.
     *
     * @param url clickThru url
     *
     * @return true if clickThru url should be suppressed false otherwise to let the SDK send the user
     * to click thru url.
     */
    boolean onClickThru(@NonNull ScAdView adView, @NonNull String url);

    /**
     * Called when the ad has ended.
     */
    void onEndCallback(@NonNull ScAdView adView);

    /**
     * Called when the ad is capped.
     */
    void onCappedCallback(@NonNull ScAdView adView);
}

package de.zenvotor.mobileSDK;

/**
 * ScJavaScriptProxy calls the registered listener on player callbacks. A valid listener can be added
 * with {@link ScJavaScriptProxy#addListener(ScJavaScriptProxyListener)}.
 */
interface ScJavaScriptProxyListener {
    /**
     * Called when prefetching of the ad is complete.
     */
    void onPrefetchCompleteCallback();

    /**
     * Called when the ad starts playing.
     */
    void onStartCallback();

    /**
     * Called when the ad has stopped playing.
     */
    void onEndCallback();

    /**
     * Called when the ad is capped.
     */
    void onCappedCallback();
}

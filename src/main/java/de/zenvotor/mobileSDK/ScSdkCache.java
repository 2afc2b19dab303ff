/*
 * Supplies the remote SDK script through a listener, backed by a copy kept in private
 * SharedPreferences together with the time it was stored. A cached copy younger than 24 hours is
 * handed back at once on the caller's thread. Otherwise the script is downloaded on a single
 * background thread, stored with a fresh timestamp, and posted to the main thread. If the download
 * throws an IOException, the stale copy or null is posted instead, leaving the caller to choose a
 * fallback.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ScSdkCache {
    private static final String TAG = ScSdkCache.class.getSimpleName();

    static final String SDK_KEY = "SDK";
    static final String TIMESTAMP_KEY = "TIMESTAMP";
    private static final String PREF_NAME = "SC_MOBILE_SDK_CACHE";

    /**
     * synchronized only covers the cache check and the submit. The download runs after this
     * returns, so two calls made while the cache is stale each queue a fetch, and these run one
     * after the other.
     */
    static synchronized void getSDK(@NonNull final Context context, @NonNull final SdkCacheListener listener) {
        final String cached = readSdkCacheFromPrefs(context);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. A copy stored at T is used for a call at T + 23h
        // but refetched at T + 25h; a missing timestamp reads as 0 and always fails the check.
        if (cached != null && new Date().getTime() < readLastTimestampFromPrefs(context) + (24 * 60 * 60 * 1000)) { // get from cache (return cache content if cache is newer than 24h)
            if (ScAdView.DEBUG) {
                Log.d(TAG, "getting Sdk from cache");
            }
            listener.onSdkAvailable(cached);
        } else { // get from remote

            executor.submit(new Runnable() {
                public void run() {
                    try {
                        // The request carries type=scm and the app's package name as aid on the
                        // dco base URL.
                        final String dataUrl = ScBaseUrlProvider.dco + "?type=scm&aid=" + context.getPackageName();
                        if (ScAdView.DEBUG) {
                            Log.d(TAG, "request Sdk from remote... (" + dataUrl + ")");
                        }
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(dataUrl).openConnection();
                        urlConnection.connect();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder buffer = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine strips line endings, so each line gets '\n' back and the
                            // text ends with a newline whenever any line was read.
                            buffer.append(line).append('\n');
                        }
                        reader.close();
                        urlConnection.disconnect();

                        final String sdkCache = buffer.toString();
                        // Script and timestamp are stored by two separate apply calls.
                        writeSdkCacheToPrefs(context, sdkCache);
                        writeLastTimestampToPrefs(context, new Date().getTime());

                        new Handler(Looper.getMainLooper()).post(new Runnable() { // ensure onSdkAvailable is called on main thread
                            public void run() {
                                if (ScAdView.DEBUG) {
                                    Log.d(TAG, "Sdk requested from remote successfully");
                                }
                                listener.onSdkAvailable(sdkCache);
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed fetch hands on the stale cache, or null for the bundled script.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                listener.onSdkAvailable(cached);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Initialised at class load, before getSDK can run despite being declared after it. Its single
     * worker thread serialises all downloads.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns null when nothing was stored, which getSDK treats as a cache miss.
     */
    private static String readSdkCacheFromPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(SDK_KEY, null);
    }

    private static void writeSdkCacheToPrefs(@NonNull Context context, @Nullable String sdkCache) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(SDK_KEY, sdkCache).apply();
    }

    /**
     * Defaults to 0 when absent, making any cached copy look expired.
     */
    private static long readLastTimestampFromPrefs(@NonNull Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(TIMESTAMP_KEY, 0);
    }

    private static void writeLastTimestampToPrefs(@NonNull Context context, long time) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(TIMESTAMP_KEY, time).apply();
    }

    /**
     * Receives the script text, or null when no cached copy existed and the fetch failed.
     */
    interface SdkCacheListener {
        void onSdkAvailable(@Nullable String sdk);
    }
}

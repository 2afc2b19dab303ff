/*
 * Sends the web view's position within its root view, together with the screen size, to the page's
 * observeIntersectionCallback script. observe(false) checks on the UI thread whether any part of
 * the web view is on screen. If so, it starts a report repeating every INTERVAL ms on the
 * executor; if not, it stops that repeat and sends at most one report per INTERVAL. observe(true)
 * and pause() cancel the repeat. The future field is the only record of whether a repeat is
 * running.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically reports the web view position and the screen size to the player script through
 * the IntersectionObserver callback while the ad is not paused.
 */
class ScIntersectionObserver {
    private static final String TAG = ScIntersectionObserver.class.getSimpleName();
    @NonNull
    private final Context context;
    @NonNull
    private final WebView webView;
    @NonNull
    private final ScheduledExecutorService executor;
    @Nullable
    private ScheduledFuture future = null;
    /**
     * Milliseconds; used both as the repeat period and as the minimum gap between reports while
     * the view is off screen.
     */
    private static long INTERVAL = 500;
    private long lastInvisibleCheckTime = 0;

    ScIntersectionObserver(@NonNull Context context, @NonNull WebView webView, @NonNull ScheduledExecutorService executor) {
        this.context = context;
        this.webView = webView;
        this.executor = executor;
    }

    /**
     * Schedules only when no task is held, so calling observe(false) on every draw does not stack
     * repeats; the first report runs with no delay.
     */
    private void resume() {
        if (future == null)
            future = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    checkVisibility();
                }
            }, 0, INTERVAL, TimeUnit.MILLISECONDS);
    }

    void pause() {
        if (future != null) {
            // Clearing the field after cancelling lets a later resume schedule a fresh task.
            future.cancel(true);
            future = null;
        }
    }

    void observe(boolean adPaused) {
        if (adPaused) {
            pause();
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    boolean webViewPartiallyVisible = webView.getGlobalVisibleRect(rect);
                    if (webViewPartiallyVisible) {
                        // Resetting to zero makes the first report after the view leaves the
                        // screen go out at once.
                        lastInvisibleCheckTime = 0;
                        resume();
                    } else {
                        pause();
                        long now = new Date().getTime();
                        // With INTERVAL 500 and a last report at 1000, a check at 1300 is skipped
                        // and one at 1500 sends.
                        if (now >= lastInvisibleCheckTime + INTERVAL) {
                            lastInvisibleCheckTime = now;
                            checkVisibility();
                        }
                    }
                }
            });
        }
    }

    private void checkVisibility() {
        Point webViewLocation = new Point(webView.getLeft(), webView.getTop());
        // get element position in RootView coordinates
        Point locationOnRoot = convertPoint(webViewLocation, webView, webView.getRootView());
        observeIntersectionCallback(locationOnRoot.x, locationOnRoot.y, ScreenSizeUtil.getScreenWidth(context), ScreenSizeUtil.getScreenHeight(context));
    }

    private Point convertPoint(@NonNull Point currentLocation, @NonNull View from, @NonNull View to) {
        int[] fromLocationOnScreen = new int[2];
        int[] toLocationOnScreen = new int[2];
        from.getLocationOnScreen(fromLocationOnScreen);
        to.getLocationOnScreen(toLocationOnScreen);
        return new Point(
                fromLocationOnScreen[0] - toLocationOnScreen[0] + currentLocation.x,
                fromLocationOnScreen[1] - toLocationOnScreen[1] + currentLocation.y);
    }

    private void observeIntersectionCallback(final int x, final int y, final int width, final int height) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (ScAdView.DEBUG) Log.v(TAG,
                        "x=" + x +
                        ", y=" + y +
                        ", width=" + width +
                        ", height=" + height +
                        " webView#=" + webView.hashCode()
                );
                // Top takes y and left takes x; width and height are the screen size, not the view
                // size.
                webView.loadUrl(String.format(Locale.ENGLISH,
                        "javascript:" +
                                "window.observeIntersectionCallback([{" +
                                "boundingClientRect: {top: %d, left: %d, width: %d, height: %d}" +
                                "}])",
                        y, x, width, height));
            }
        });
    }
}

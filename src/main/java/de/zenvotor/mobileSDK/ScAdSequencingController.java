/*
 * Drives a ScAdView from a table that maps positions to ad URLs. After start(), a single scheduler
 * thread ticks once per second and reads the position from the positionSupplier if there is one,
 * or else from an internal second counter. Each position with a non-empty URL is posted to the
 * view's UI thread, wrapped in ScAdVariants when the variants supplier returns some. stop() ends
 * the thread, and a later start() creates a new one.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScAdSequencingController {

    @NonNull
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    @NonNull
    private final ScAdView mobileSDKView;
    @NonNull
    private final Map<Long, String> sequenceMap;
    @Nullable
    private final ScAdVariantsSupplier variantsSupplier;
    @Nullable
    private final ScSequencePositionSupplier positionSupplier;
    @Nullable
    private ScheduledFuture future = null;
    /**
     * Used only without a positionSupplier; stop() does not reset it, so a restarted controller
     * carries on counting from where it stopped.
     */
    private long seconds = 0L;

    public ScAdSequencingController(@NonNull ScAdView mobileSDKView, @NonNull Map<Long, String> sequenceMap, @Nullable ScAdVariantsSupplier variantsSupplier, @Nullable ScSequencePositionSupplier positionSupplier) {
        this.mobileSDKView = mobileSDKView;
        this.sequenceMap = sequenceMap;
        this.variantsSupplier = variantsSupplier;
        this.positionSupplier = positionSupplier;
    }

    public ScAdSequencingController start() {
        // A stopped controller gets a new timer thread.
        if (executor.isShutdown()) executor = Executors.newSingleThreadScheduledExecutor();
        // No initial delay and a one-second fixed rate, so the first lookup happens at once, on
        // the scheduler thread.
        future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (positionSupplier != null) {
                    timeUpdate(positionSupplier.supplyPosition());
                } else {
                    // Post-increment means the ticks look up positions 0, 1, 2, and so on.
                    timeUpdate(seconds++);
                }
            }
        }, 0L, 1L, TimeUnit.SECONDS);

        return this;
    }

    /**
     * Cancels the schedule and shuts the executor down, so its thread ends.
     */
    public void stop() {
        if (future != null) {
            future.cancel(true);
        }
        executor.shutdownNow();
    }

    /**
     * Example: with the map {5: "u"}, position 5 posts "u" and position 6 does nothing; a missing
     * or empty entry never touches the view.
     */
    public void timeUpdate(final long position) {
        final String adUrl = sequenceMap.get(position);
        if (adUrl != null && !adUrl.isEmpty()) {
            // View.post runs the update on the UI thread, because the lookup itself runs on the
            // scheduler thread.
            mobileSDKView.post(new Runnable() {
                @Override
                public void run() {
                    // Variants are looked up for the same position; a missing supplier or a null
                    // result falls back to the plain URL.
                    if (variantsSupplier != null) {
                        ScAdVariants adVariants = variantsSupplier.getVariantForSecond(position);
                        if (adVariants != null) {
                            mobileSDKView.setAdURL(adVariants.createRequestForUrl(adUrl));
                            return;
                        }
                    }
                    mobileSDKView.setAdURL(adUrl);
                }
            });

        }
    }
}

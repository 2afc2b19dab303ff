package de.zenvotor.mobileSDK;

import android.support.annotation.Nullable;

/**
 * Lets the caller choose per second whether an ad is wrapped with opener, closer or bumper parts.
 */
public interface ScAdVariantsSupplier {

    /**
     * Provide the {@link ScAdVariants} for the given second.
     *
     * @param second Second for which the {@link ScAdVariants} are requested.
     * @return {@link ScAdVariants} for the requested second, may be null.
     */
    @Nullable
    ScAdVariants getVariantForSecond(long second);
}

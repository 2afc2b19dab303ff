/*
 * Holds optional opener, closer and bumper URLs and wraps a main ad URL with them into one
 * object-literal-style request string. Null or empty parts are left out.
 */
package de.zenvotor.mobileSDK;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ScAdVariants {

    @Nullable
    private final String opener;
    @Nullable
    private final String closer;
    @Nullable
    private final String bumper;

    public ScAdVariants(@Nullable String opener, @Nullable String closer, @Nullable String bumper) {

        this.opener = opener;
        this.closer = closer;
        this.bumper = bumper;
    }

    /**
     * Example: opener "a" with no closer or bumper gives {opener: { progressive: 'a' },tag: '…'},
     * where the tag is the main URL after ScAdView.appendRandomParameterToUrl. Values are inserted
     * exactly as given.
     */
    public String createRequestForUrl(@NonNull String mainAdUrl) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");

        if (opener != null && !opener.isEmpty()) {
            builder.append("opener: { progressive: '");
            builder.append(opener);
            builder.append("' },");
        }

        if (closer != null && !closer.isEmpty()) {
            builder.append("closer: { progressive: '");
            builder.append(closer);
            builder.append("' },");
        }

        if (bumper != null && !bumper.isEmpty()) {
            builder.append("bumper: { progressive: '");
            builder.append(bumper);
            builder.append("' },");
        }

        // The tag always comes last, so the trailing comma after each included variant is always
        // followed by an entry.
        builder.append("tag: '");
        builder.append(ScAdView.appendRandomParameterToUrl(mainAdUrl));
        builder.append("'}");

        return builder.toString();
    }
}

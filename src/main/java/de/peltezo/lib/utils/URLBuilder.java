/*
 * Builds the service endpoints from a configurable base that is read on every call. The invitation
 * URL carries the stored appIdentifier and one participantIdentifier parameter per collected id.
 * It also carries a backURL when some activity on the device can open the app's own back scheme.
 */
package de.peltezo.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class URLBuilder {

    private static final String CONTEXT = "/agof-qds/v3";
    // The system property survey.url points the library at another server (e.g. the stand-in in stubs/).
    private static String baseUri() { return System.getProperty("survey.url", "https://survey.example") + CONTEXT; }
    private static final String MEMBER_INVITATION_CONTEXT = "/participant?appIdentifier=<appidentifier>&libraryVersion=Android_1.4.0";
    private static final String MEASURE_CONTEXT = "/measure";

    public static String buildMemberInvitationUrl(Context context, RequestData data) throws UnsupportedEncodingException {

        String appIdentifier = DataStorage.getStringValue(context, "appIdentifier");
        String path = MEMBER_INVITATION_CONTEXT.replace("<appidentifier>", URLEncoder.encode(appIdentifier, "UTF-8"));

        String url = baseUri() + path;
        // The ids come from a HashMap, so their order in the URL is not fixed; the values are
        // appended without further encoding.
        for (String id : data.clientUUIDs.values()) {
            url += "&participantIdentifier=" + id;
        }

        String appUrl = DataStorage.getStringValue(context, "appIdentifier").toLowerCase() + "://back";
        if (backLinkIntentAvailable(appUrl, context)) {

            try {
                appUrl = URLEncoder.encode(appUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url += "&backURL=" + appUrl;

        }
        IRLogger.logDebugMessage(URLBuilder.class.getCanonicalName(), url);
        return url;
    }

    public static String buildMeasurePointUrl() {
        return baseUri() + MEASURE_CONTEXT;
    }

    // Helper method
    private static boolean backLinkIntentAvailable(String appUrl, Context context){
        PackageManager manager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
        // Any activity answering a VIEW intent for the scheme counts; with none, the backURL is
        // left out.
        List<ResolveInfo> list = manager.queryIntentActivities(testIntent, 0);
        if(list.size() > 0){
            return true;
        } else {
            return false;
        }
    }


}

package de.peltezo.lib.model;

import android.net.Uri;

/**
 * A request stored in the database after a failed send, kept as its form-encoded post parameters.
 */
public class LocalRequest {

    public enum RequestKind {
        MEASUREPOINT,
        OPTOUT,
        OPTIN
    }

    private long id;
    private RequestKind kind;
    private long timestamp;
    private String postParams;

    public LocalRequest() {
    }

    /**
     * The measure point's ids and type become the post parameters; its time becomes the timestamp.
     * MeasurePoint.createByLocalRequest reads them back.
     */
    public static LocalRequest createFromMeasurePoint(MeasurePoint measurePoint) {
        LocalRequest request = new LocalRequest();
        request.setKind(RequestKind.MEASUREPOINT);
        request.setTimestamp(measurePoint.getTimestamp());
        request.setPostParams(new Uri.Builder()
                .appendQueryParameter("measureEventType", measurePoint.getMeasurePointType().toString())
                .appendQueryParameter("surveyInvitationId", measurePoint.getSurveyInvitationId())
                .appendQueryParameter("sampleIdentifier", measurePoint.getSampleIdentifier())
                .appendQueryParameter("appIdentifier", measurePoint.getAppIdentifier())
                .build().getEncodedQuery());
        return request;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RequestKind getKind() {
        return kind;
    }

    public void setKind(RequestKind kind) {
        this.kind = kind;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPostParams() {
        return postParams;
    }

    public void setPostParams(String postParams) {
        this.postParams = postParams;
    }
}

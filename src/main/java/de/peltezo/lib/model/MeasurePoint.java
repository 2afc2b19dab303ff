package de.peltezo.lib.model;

import android.content.Context;
import android.net.Uri;

import de.peltezo.lib.MeasurePointType;
import de.peltezo.lib.utils.DataStorage;

/**
 * One event to report: its type, the survey invitation, sample and app it belongs to, and when it
 * happened (milliseconds since epoch).
 */
public class MeasurePoint {

    private final MeasurePointType measurePointType;
    private final String surveyInvitationId;
    private final String sampleIdentifier;
    private final String appIdentifier;
    private final long timestamp;

    private MeasurePoint(MeasurePointType measurePointType, String surveyInvitationId, String sampleIdentifier, String appIdentifier, long timestamp) {
        this.measurePointType = measurePointType;
        this.surveyInvitationId = surveyInvitationId;
        this.sampleIdentifier = sampleIdentifier;
        this.appIdentifier = appIdentifier;
        this.timestamp = timestamp;
    }

    /**
     * A measure point of the given type for now, with the ids the last invitation stored.
     */
    public static MeasurePoint createByType(MeasurePointType type, Context context) {
        return new MeasurePoint(type,
                DataStorage.getStringValue(context, "surveyInvitationId"),
                DataStorage.getStringValue(context, "sampleIdentifier"),
                DataStorage.getStringValue(context, "appIdentifier"),
                System.currentTimeMillis());
    }

    /**
     * Reads back a measure point from the post parameters LocalRequest.createFromMeasurePoint
     * wrote. An unknown type throws IllegalArgumentException.
     */
    public static MeasurePoint createByLocalRequest(Context context, LocalRequest request) {
        Uri params = Uri.parse("?" + request.getPostParams());
        return new MeasurePoint(MeasurePointType.valueOf(params.getQueryParameter("measureEventType")),
                params.getQueryParameter("surveyInvitationId"),
                params.getQueryParameter("sampleIdentifier"),
                params.getQueryParameter("appIdentifier"),
                request.getTimestamp());
    }

    public MeasurePointType getMeasurePointType() {
        return measurePointType;
    }

    public String getSurveyInvitationId() {
        return surveyInvitationId;
    }

    public String getSampleIdentifier() {
        return sampleIdentifier;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

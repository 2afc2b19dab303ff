/*
 * Carries what the invitation dialog shows: its title, its text, the labels of its three buttons
 * and a logo address, together with the survey link and a blocking time. Because the constructor
 * is private, instances start empty from create() and are filled one value at a time through the
 * setters. Any string that no setter has filled stays null, and blockingTime stays 0, so readers
 * must expect nulls.
 */
package de.peltezo.lib.model;

/**
 * Texts, survey link and logo of the invitation dialog, as the server sends them.
 */
public class SampleConfiguration {

    private String surveyUrl;
    private String invitationText;
    private String invitationTitle;
    private String participateButtonText;
    private String doNotParticipateButtonText;
    private String optOutButtonText;
    /**
     * Stored exactly as given. No unit or range is checked here, so a zero or negative value is
     * kept as it is.
     */
    private long blockingTime;
    /**
     * Kept as a plain string; nothing here parses it or checks its form.
     */
    private String logoURL;

    private SampleConfiguration() {
    }

    public static SampleConfiguration create() {
        return new SampleConfiguration();
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    public String getInvitationText() {
        return invitationText;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    public String getInvitationTitle() {
        return invitationTitle;
    }

    public void setInvitationTitle(String invitationTitle) {
        this.invitationTitle = invitationTitle;
    }

    public String getParticipateButtonText() {
        return participateButtonText;
    }

    public void setParticipateButtonText(String participateButtonText) {
        this.participateButtonText = participateButtonText;
    }

    public String getDoNotParticipateButtonText() {
        return doNotParticipateButtonText;
    }

    public void setDoNotParticipateButtonText(String doNotParticipateButtonText) {
        this.doNotParticipateButtonText = doNotParticipateButtonText;
    }

    public String getOptOutButtonText() {
        return optOutButtonText;
    }

    public void setOptOutButtonText(String optOutButtonText) {
        this.optOutButtonText = optOutButtonText;
    }

    public void setBlockingTime(long blockingTime) {
        this.blockingTime = blockingTime;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }
}

/*
 * Turns the member-invitation JSON reply into a Participant and writes its key values into
 * DataStorage for later checks such as blocking. A reply with a participant must also carry a
 * sample with a full configuration, and every reply must carry doNotAskUntil. Values are written
 * as parsing goes, so anything stored before an exception stays stored.
 */
package de.peltezo.lib.utils;

import android.content.Context;

import de.peltezo.lib.model.Participant;
import de.peltezo.lib.model.Sample;
import de.peltezo.lib.model.SampleConfiguration;

import org.json.JSONObject;

public class JSONParser {

    private static final String PARTICIPANT_TAG = "participant";
    private static final String SAMPLE_TAG = "sample";
    private static final String LOGO_TAG = "appLogo";
    private static final String SAMPLE_CONFIGURATION = "sampleConfiguration";

    JSONParser() {
    }

    /**
     * Throws on malformed JSON or on a missing required key. When the reply has no participant
     * entry, the Participant is returned without a sample.
     */
    public static Participant memberInvitationParser(Context context, String json) throws Exception {
        JSONObject memberInvitation = new JSONObject(json);
        Participant participant = Participant.create();

        // Member invitation exists
        if (memberInvitation.has(PARTICIPANT_TAG)) {

            IRLogger.logDebugMessage("IRLSession", "User found in the sample.");

            //Get the participant object
            JSONObject jsonParticipant = memberInvitation.getJSONObject(PARTICIPANT_TAG);
            // is_blocked is cleared here and set in the else branch, so it always reflects the
            // latest reply.
            DataStorage.setValue(context, "is_blocked", false);

            participant.setParticipantIdentifier(jsonParticipant.getString("participantIdentifier"));
            DataStorage.setValue(context, "participantIdentifier", jsonParticipant.getString("participantIdentifier"));

            // testerUntil falls back to 0 when absent, so an older stored value is overwritten
            // rather than kept; tester likewise falls back to false.
            long testerUntil = 0;
            if (jsonParticipant.has("testerUntil")) {
                participant.setTesterUntil(jsonParticipant.getLong("testerUntil"));
                testerUntil = jsonParticipant.getLong("testerUntil");
            }
            DataStorage.setValue(context, "tester", jsonParticipant.has("tester") ? jsonParticipant.getBoolean("tester") : false);
            DataStorage.setValue(context, "testerUntil", testerUntil);

            if (!memberInvitation.has(SAMPLE_TAG)) {
                // no sample saved
                throw new Exception("sample not found in response");
            }

            JSONObject participantSample = memberInvitation.getJSONObject(SAMPLE_TAG);
            if (!participantSample.has(SAMPLE_CONFIGURATION)) {
                throw new Exception("No sample configuration found in the sample");
            }

            //Get the sample
            Sample sample = Sample.create();
            // sampleIdentifier is stored before the configuration is checked, so it remains even
            // if the configuration later proves incomplete.
            sample.setSampleIdentifier(participantSample.getString("sampleIdentifier"));
            DataStorage.setValue(context, "sampleIdentifier", sample.getSampleIdentifier());

            sample.setIsActive(participantSample.getBoolean("isActive"));

            JSONObject jsonSampleConfiguration = participantSample.getJSONObject(SAMPLE_CONFIGURATION);
            SampleConfiguration sampleConfiguration = parseSampleConfiguration(context, jsonSampleConfiguration);

            // A null here means some configuration key was missing or had the wrong type; the
            // helper logs the cause, and this turns it into an exception.
            if (sampleConfiguration == null) {
                throw new Exception("Missing Sample Configuration Data.");
            }

            // Logo URL (optional)
            if (memberInvitation.has(LOGO_TAG)) {
                JSONObject logo = memberInvitation.getJSONObject(LOGO_TAG);
                String logoURL = logo.getString("logoUrl");
                sampleConfiguration.setLogoURL(logoURL);
            }
            sample.setSampleConfiguration(sampleConfiguration);

            //Set the sample and member invitation to the Model object
            participant.setSample(sample);
        } else {
            // member invitation is not available
            DataStorage.setValue(context, "is_blocked", true);
        }
        // This check comes after the participant branch, so a reply lacking doNotAskUntil still
        // leaves the participant, tester and sample values written above.
        if (!memberInvitation.has("doNotAskUntil")) {
            // no "do not ask until"
            throw new Exception("Missing DO NOT ASK UNTIL Field");
        }
        long doNotAskUntil = memberInvitation.getLong("doNotAskUntil");

        if (memberInvitation.has("surveyInvitationId")) {
            // surveyInvitationId is overwritten only when present; otherwise the previous value
            // stays.
            DataStorage.setValue(context, "surveyInvitationId", memberInvitation.getString("surveyInvitationId"));
        }
        DataStorage.setValue(context, "doNotAskUntil", doNotAskUntil);

        return participant;
    }


    // Helper methods
    private static SampleConfiguration parseSampleConfiguration(Context context, JSONObject jsonSampleConfiguration){
        try {
            SampleConfiguration sampleConfiguration = SampleConfiguration.create();
            sampleConfiguration.setSurveyUrl(jsonSampleConfiguration.getString("surveyURL"));
            sampleConfiguration.setInvitationText(jsonSampleConfiguration.getString("invitationText"));
            sampleConfiguration.setInvitationTitle(jsonSampleConfiguration.getString("invitationTitle"));
            sampleConfiguration.setParticipateButtonText(jsonSampleConfiguration.getString("participateButtonText"));
            sampleConfiguration.setDoNotParticipateButtonText(jsonSampleConfiguration.getString("doNotParticipateButtonText"));
            sampleConfiguration.setBlockingTime(jsonSampleConfiguration.getLong("blockingTime"));

            sampleConfiguration.setOptOutButtonText(jsonSampleConfiguration.getString("optOutButtonText"));
            DataStorage.setValue(context, "optOutBlockingTime", jsonSampleConfiguration.getLong("optOutBlockingTime"));


            return sampleConfiguration;
        } catch (Exception e){
            IRLogger.logErrorMessage("JSON Parser Error", e.getMessage());
            return null;
        }

    }

}

package de.peltezo.lib.model;

/**
 * The invited user as the member invitation names them, with the sample they were drawn for.
 */
public class Participant {

    private String participantIdentifier;
    private long testerUntil;
    private Sample sample;

    private Participant() {
    }

    public static Participant create() {
        return new Participant();
    }

    public void setParticipantIdentifier(String participantIdentifier) {
        this.participantIdentifier = participantIdentifier;
    }

    public void setTesterUntil(long testerUntil) {
        this.testerUntil = testerUntil;
    }

    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }
}

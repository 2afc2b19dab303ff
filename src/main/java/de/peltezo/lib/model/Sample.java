/*
 * Holds a sample's identifier, its active flag and the configuration of its invitation dialog. The
 * private constructor leaves create() as the only way to get an instance, and create() returns an
 * empty one that the setters fill.
 */
package de.peltezo.lib.model;

/**
 * The sample a participant was drawn for, with the configuration of its invitation dialog.
 */
public class Sample {

    private String sampleIdentifier;
    private boolean isActive;
    /**
     * Null until setSampleConfiguration runs, so getSampleConfiguration can return null on a fresh
     * instance.
     */
    private SampleConfiguration sampleConfiguration;

    private Sample() {
    }

    public static Sample create() {
        return new Sample();
    }

    public String getSampleIdentifier() {
        return sampleIdentifier;
    }

    public void setSampleIdentifier(String sampleIdentifier) {
        this.sampleIdentifier = sampleIdentifier;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public SampleConfiguration getSampleConfiguration() {
        return sampleConfiguration;
    }

    public void setSampleConfiguration(SampleConfiguration sampleConfiguration) {
        this.sampleConfiguration = sampleConfiguration;
    }
}

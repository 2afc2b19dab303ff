package de.zenvotor.mobileSDK;

public interface ScSequencePositionSupplier {
    /**
     * Returns the position in the sequence at which the ad is to be placed.
     */
    long supplyPosition();
}

package de.peltezo.lib;

/**
 * The events reported to the server: the invitation was shown, or one of its three buttons was
 * pressed. The name is sent as measureEventType.
 */
public enum MeasurePointType {
    SHOW,
    PARTICIPATE,
    DOES_NOT_PARTICIPATE,
    OPT_OUT
}

package de.peltezo.lib;

/**
 * Whether IRLogger writes its messages to the log.
 */
public enum DebugMode {
    ON,
    OFF
}

// Stand-in for INFOnline's IOLEventType: the event types logged.
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared
}

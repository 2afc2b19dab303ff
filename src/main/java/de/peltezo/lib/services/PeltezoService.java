/*
 * Declares the two service calls: a member-invitation check that returns text, and sending one
 * measure point.
 */
package de.peltezo.lib.services;

import de.peltezo.lib.model.MeasurePoint;

public interface PeltezoService {

    public abstract String checkMemberInvitation() throws Exception;

    public abstract void sendMeasurePoint(MeasurePoint measurePoint);

}

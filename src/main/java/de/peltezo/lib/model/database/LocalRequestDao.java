/*
 * Declares listing, inserting and deleting by row id for queued local requests.
 */
package de.peltezo.lib.model.database;

import de.peltezo.lib.model.LocalRequest;

import java.util.List;

public interface LocalRequestDao {
    List<LocalRequest> getAllLocalRequest();
    
    long createLocalRequest(LocalRequest request);
    
    void deleteLocalRequest(long id);
}

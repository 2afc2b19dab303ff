/*
 * Replays requests that were queued in the local database after a failed send. It reads every
 * stored row, deletes each one, and resends only those of the measure point kind through the
 * service; rows of other kinds are deleted without being sent. It runs off the main thread and
 * takes a context as its first parameter.
 */
package de.peltezo.lib.model.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.peltezo.lib.model.LocalRequest;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.database.DatabaseHelper;
import de.peltezo.lib.model.database.LocalRequestDao;
import de.peltezo.lib.model.database.LocalRequestDaoImpl;
import de.peltezo.lib.services.PeltezoService;
import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.IRLogger;

import java.util.List;

public class LocalSavedRequestTask extends AsyncTask<Context, Void, Void> {
    
    private static final String TAG = LocalSavedRequestTask.class.getCanonicalName();
    
    @Override
    protected Void doInBackground(Context... parameters) {
        
        Context context = parameters[0];
        
        // Without a context no database or service can be built, so the task ends at once.
        if (context == null) {
            IRLogger.logErrorMessage(TAG, "No (valid) context provided.");
            return null;
        }
        
        PeltezoService peltezoService = new PeltezoServiceImpl(context);
        DatabaseHelper databaseHelper = DatabaseHelper.newInstance(context);
        LocalRequestDao localRequestDao = new LocalRequestDaoImpl(databaseHelper);
        
        try {
            // fetch all locally saved requests into a list
            List<LocalRequest> allLocalRequest = localRequestDao.getAllLocalRequest();
            
            IRLogger.logDebugMessage(TAG, "Amount of local requests: " + allLocalRequest.size());
            
            for (LocalRequest request : allLocalRequest) {
                
                LocalRequest.RequestKind requestKind = request.getKind();
                // Delete local saved request before sending it again.
                localRequestDao.deleteLocalRequest(request.getId());
                
                // retry sending again
                if (requestKind == LocalRequest.RequestKind.MEASUREPOINT) {
                    IRLogger.logDebugMessage(TAG, "retry to send measure point.");
                    MeasurePoint measurePoint = MeasurePoint.createByLocalRequest(context, request);
                    peltezoService.sendMeasurePoint(measurePoint);
                }
            }
            
        } catch (Exception e) {
            // An exception stops the loop, so rows not yet reached stay stored and are picked up
            // again on the next run.
            IRLogger.logErrorMessage(TAG, e.getMessage());
        }
        return null;
    }
}

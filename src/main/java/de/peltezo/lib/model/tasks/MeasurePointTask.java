/*
 * Sends one measure point to the server as a form-encoded POST over HTTPS and queues it in the
 * local database when sending fails. doInBackground builds the body from the measure point and the
 * stored participant identifier, writes it, and reads the response code only to log it. Any
 * exception stores the point through storeRequestLocally, so LocalSavedRequestTask can resend it
 * later. The context is held weakly, and if it is gone the point is neither sent nor stored.
 */
package de.peltezo.lib.model.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import de.peltezo.lib.model.LocalRequest;
import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.database.DatabaseHelper;
import de.peltezo.lib.model.database.LocalRequestDao;
import de.peltezo.lib.model.database.LocalRequestDaoImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.URLBuilder;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Peltezo Survey Library - MeasurePointTask
 * - Sends the measure point to the server.
 */
public class MeasurePointTask extends AsyncTask<MeasurePoint, Void, Void> {
    private static final String TAG = MeasurePointTask.class.getCanonicalName();
    
    private final WeakReference<Context> context;
    
    public MeasurePointTask(Context context) {
        this.context = new WeakReference<>(context);
    }
    
    @Override
    protected Void doInBackground(MeasurePoint... measurePoints) {
        MeasurePoint measurePoint = measurePoints[0];
        Context context = this.context.get();
        
        // A null measure point or a collected context makes the task do nothing.
        if (measurePoint != null && context != null) {
            
            IRLogger.logDebugMessage(TAG, "Send Measure point: " + measurePoint.getMeasurePointType().toString());
            
            // Uri.Builder is used only to percent-encode the form fields; no scheme or path is
            // set, so just the query part is used.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("measureEventType", measurePoint.getMeasurePointType().toString())
                    .appendQueryParameter("participantIdentifier", DataStorage.getStringValue(context, "participantIdentifier"))
                    .appendQueryParameter("surveyInvitationId", measurePoint.getSurveyInvitationId())
                    .appendQueryParameter("sampleIdentifier", measurePoint.getSampleIdentifier())
                    .appendQueryParameter("appIdentifier", measurePoint.getAppIdentifier())
                    .appendQueryParameter("dateCreated", "" + measurePoint.getTimestamp())
                    .appendQueryParameter("libraryVersion", "Android_1.4.0");
            
            // The encoded query has the form name=value&name=value without a leading question
            // mark, which is the body format application/x-www-form-urlencoded expects.
            String queryString = uriBuilder.build().getEncodedQuery();
            String urlString = URLBuilder.buildMeasurePointUrl();
            
            HttpsURLConnection urlConnection = null;
            
            try {
                // This may throw an UnsupportedEncodingException
                byte[] postData = queryString.getBytes("UTF-8");
                
                int postDataLength = postData.length;
                
                // This may throw a MalformedURLException
                URL url = new URL(urlString);
                
                // This might throw an IOException
                urlConnection = (HttpsURLConnection) url.openConnection();
                
                // Set urlConnection properties & params
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                // Content-Length is the UTF-8 byte count, not the character count, so a non-ASCII
                // identifier still gives the right length.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                
                outputStream.write(postData);
                outputStream.flush();
                outputStream.close();
                
                IRLogger.logInfoMessage(TAG, "Calling: " + urlConnection.getURL().toString());
                // Calling getResponseCode completes the request; any HTTP status, including an
                // error code, counts as sent and nothing is queued.
                IRLogger.logInfoMessage(TAG, "Response: " + urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage());
                
            } catch (UnknownHostException e) {
                IRLogger.logDebugMessage(TAG, "Resolving host failed. You don't seem to be online.");
                // A failed host lookup is taken to mean the device is offline, so the point is
                // queued for a later retry.
                this.storeRequestLocally(measurePoint);
            } catch (Exception e) {
                IRLogger.logErrorMessage(TAG, e.getMessage());
                // Any other failure, such as a bad URL or an I/O error while writing, also queues
                // the point.
                this.storeRequestLocally(measurePoint);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Converts the point to a local request and inserts it through a fresh helper; if the context
     * has been collected, the point is dropped without being stored.
     */
    private void storeRequestLocally(MeasurePoint measurePoint) {
        Context context = this.context.get();
        
        if (context != null) {
            LocalRequest localRequest = LocalRequest.createFromMeasurePoint(measurePoint);
            
            DatabaseHelper helper = DatabaseHelper.newInstance(context);
            
            LocalRequestDao localRequestDao = new LocalRequestDaoImpl(helper);
            localRequestDao.createLocalRequest(localRequest);
        }
        
    }
}

/*
 * Implements the service on Android. The invitation check gathers request data, builds the
 * invitation URL and fetches it with a blocking HTTPS GET, returning the response body. Measure
 * points are handed to a background task instead. The stored context is the only shared state and
 * is passed to every helper.
 */
package de.peltezo.lib.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import de.peltezo.lib.model.MeasurePoint;
import de.peltezo.lib.model.tasks.MeasurePointTask;
import de.peltezo.lib.utils.IRLogger;
import de.peltezo.lib.utils.RequestData;
import de.peltezo.lib.utils.URLBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PeltezoServiceImpl implements PeltezoService {

    private Context mContext;

    private final static String TAG = PeltezoServiceImpl.class.getCanonicalName();

    public PeltezoServiceImpl(Context context) {
        mContext = context;
    }

    @Override
    public String checkMemberInvitation() throws Exception {

        //Get Requast data
        RequestData data = new RequestData(mContext);

        IRLogger.logDebugMessage(TAG, "Check Member Invitation");
        //Build the url
        String url = URLBuilder.buildMemberInvitationUrl(mContext, data);
        if (url == null) {
            return null;
        }

        // Runs the request on the calling thread, so Android rejects it on the main thread; any
        // network or I/O exception reaches the caller.
        return executeGet(new URL(url));
    }

    @Override
    public void sendMeasurePoint(MeasurePoint measurePoint) {
        // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
        // executor lets several sends overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MeasurePointTask task = new MeasurePointTask(mContext);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, measurePoint);
        } else {
            MeasurePointTask task = new MeasurePointTask(mContext);
            task.execute(measurePoint);
        }
    }

    //Helper methods
    private String executeGet(URL url) throws Exception {
        HttpsURLConnection connection = null;
        BufferedReader reader = null;
        try {
            // Because of the cast, only https URLs work here; a plain http URL fails with a
            // ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(30000);
            connection.connect();

            // getInputStream throws for error status codes, so the response log below is reached
            // only after a successful reply.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            IRLogger.logInfoMessage(TAG, "Response: " + connection.getResponseCode() + " : " + connection.getResponseMessage());

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings and each line gets a newline back, so a one-line
                // body "ok" is returned as "ok\n".
                sb.append(line + "\n");
            }
            return sb.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


}

/*
 * Downloads an image on a background thread and shows it in an ImageView once done. doInBackground
 * fetches the first URL over HTTP and decodes the body into a bitmap, returning null on any
 * failure. onPostExecute then sets the bitmap on the view, or clears the view when there is none.
 */
package de.peltezo.lib.model.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.peltezo.lib.utils.IRLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = ImageDownloadTask.class.getCanonicalName();
    /**
     * Held weakly so a pending download does not keep a closed screen's view in memory; if the
     * view has been collected, the result is dropped.
     */
    private final WeakReference<ImageView> imageViewReference;
    
    /**
     * The async task to load the footer image.
     *
     * @param imageView - The imageView that was detected by the view.
     * @param context   - The context of the application.
     */
    public ImageDownloadTask(ImageView imageView, Context context) {
        imageViewReference = new WeakReference<>(imageView);
    }
    
    @Override
    protected Bitmap doInBackground(String... imageUrls) {
        Bitmap bitmap = null;
        String urlString = imageUrls[0];
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only a 200 response is decoded; any other status leaves the bitmap null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a bad URL or a network error, is only logged and results in
            // null.
            IRLogger.logDebugMessage(TAG, e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    IRLogger.logDebugMessage(TAG, e.getMessage());
                }
            }
        }
        return bitmap;
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task clears the view instead of showing a late image.
        if (isCancelled()) {
            bitmap = null;
        }
        
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(null);
                }
            }
        }
    }
}

/*
 * Performs a JSON HTTP call and folds the outcome into an ApiResponse instead of throwing. Parsed
 * content is set only for a successful JSON reply. A separate helper reports whether the device
 * has a connected active network.
 */
package de.qualatra.essenundtrinken.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import de.qualatra.essenundtrinken.structures.ApiResponse
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONTokener

fun URL.callJsonApi(setup: (connection: HttpURLConnection) -> Unit = {})  : ApiResponse {
    val response = ApiResponse()
    with(openConnection() as HttpURLConnection) {
        try {
            Log.d("callJsonApi", "request url: ${this@callJsonApi.toString()}")
            // setup runs before responseCode is read, since reading it sends the request, so the
            // method, headers or a body must be set there.
            setup(this)
            response.code = responseCode
            response.message = responseMessage
            // Any 2xx or 3xx counts as success: 302 passes, while 404 fails without reading the
            // body.
            response.success = response.code >= 200 && response.code < 400
            response.connection = this
            Log.d("callJsonApi", "response code: ${response.code}")
            Log.d("callJsonApi", "response message: ${response.message}")
            if (response.success) {
                val contentType = getHeaderField("Content-Type")
                Log.d("callJsonApi", "content type: $contentType")
                if (contentType.startsWith("application/json")) {
                    val text = inputStream.safeReadText()
                    // nextValue yields a JSONObject, a JSONArray or a plain value, depending on
                    // the text's first token.
                    response.content = JSONTokener(text).nextValue()
                } else {
                    response.message = "expected Content-Type application/json but was $contentType"
                    response.success = false
                }
            }
        } catch (e: Exception) {
            Log.e("callJsonApi", "Exception", e)
            // Errors end up in message and success rather than being thrown, so callers must check
            // success.
            response.message = "Exception: ${e.message}"
            response.success = false
        } finally {
            disconnect()
        }
    }
    return response
}

fun hasInternetConnection(context: Context): Boolean {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network gives null and thus false.
    return connectivity.activeNetworkInfo?.isConnected == true
}

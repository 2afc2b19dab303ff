/*
 * Mutable result holder that starts as a success with HTTP 200 and no content.
 */
package de.qualatra.essenundtrinken.structures

import java.net.HttpURLConnection

class ApiResponse {
    var success: Boolean = true
    var code: Int = HttpURLConnection.HTTP_OK
    var message: String = ""
    var connection: HttpURLConnection? = null
    var content: Any? = null
}

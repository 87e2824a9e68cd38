/*
 * Does one blocking JSON POST and returns its status code, message and body. An IOException
 * becomes code 0, so callers test the code rather than catch.
 */
package network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A backend reply: the HTTP status code and message, and the body. */
class ApiErrorInfo(val code: Int, val message: String?, val body: String?) {

    companion object {
        /** Posts the JSON body; a failed connection comes back with code 0 and its error as the message. */
        fun post(url: String, json: String): ApiErrorInfo = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
            val code = connection.responseCode
            // A code of 400 or more carries its body on the error stream, which may be null and
            // then gives a null body; a 401 refusal still has code 401, not 0.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            ApiErrorInfo(code, connection.responseMessage, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: IOException) {
            ApiErrorInfo(0, e.toString(), null)
        }
    }
}

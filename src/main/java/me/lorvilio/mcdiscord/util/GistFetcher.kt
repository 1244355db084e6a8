/*
 * Fetches a text resource with HTTP GET and returns its trimmed UTF-8 body. It returns null for a
 * malformed URL, a non-2xx status, a blank body, a timeout or any other exception, so callers only
 * need a null check.
 */
package me.lorvilio.mcdiscord.util

import java.net.HttpURLConnection
import java.net.URI

object GistFetcher {

    fun fetch(rawUrl: String, timeoutMs: Int = 5000): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URI.create(rawUrl).toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // timeoutMs bounds connecting and reading separately, not the whole call.
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Accept", "text/plain")

            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
            conn.disconnect()

            body.ifBlank { null }
        } catch (e: Exception) {
            conn?.disconnect()
            null
        }
    }
}

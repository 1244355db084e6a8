/*
 * Posts one player's chat line to the configured webhook as JSON, with the player's name as the
 * username and a head image as the avatar. The payload is built and encoded on the calling thread.
 * A Bukkit async task then opens the connection, writes the bytes and reads the status, logging a
 * warning instead of throwing on a non-2xx code or any exception.
 */
package me.lorvilio.mcdiscord.discord

import java.net.HttpURLConnection
import java.net.URL

import me.lorvilio.mcdiscord.MC_DISCORD

import org.bukkit.scheduler.BukkitRunnable
import org.json.JSONObject

class WebhookClient(private val plugin: MC_DISCORD) {

    fun sendChat(playerName: String, message: String) {
        val webhookUrl = plugin.pluginConfig.webhookUrl
        // A blank configured URL means nothing is built or scheduled.
        if (webhookUrl.isBlank()) return

        val payload = JSONObject().apply {
            put("username", playerName)
            put("content", message)
            put("avatar_url", "https://mc-heads.net/avatar/$playerName/64")
        }
        // Encoding before scheduling means the async task only captures the finished bytes and the
        // URL string.
        val body = payload.toString().toByteArray(Charsets.UTF_8)

        // Post off the main thread so the HTTP call never blocks the server tick
        object : BukkitRunnable() {
            override fun run() {
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(webhookUrl).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.outputStream.use { it.write(body) }
                    // Reading responseCode completes the request; for example 204 passes the
                    // 200..299 check silently, while 404 logs a warning.
                    val code = conn.responseCode
                    conn.disconnect()
                    if (code !in 200..299) {
                        plugin.logger.warning("[BDI] Webhook returned HTTP $code")
                    }
                } catch (e: Exception) {
                    // conn is still null if parsing or opening the URL failed, hence the safe
                    // call.
                    conn?.disconnect()
                    plugin.logger.warning("[BDI] Webhook post failed: ${e.message}")
                }
            }
        }.runTaskAsynchronously(plugin)
    }
}

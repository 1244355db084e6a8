/*
 * Keeps the plugin's settings in memory as mutable properties with built-in defaults and persists
 * them as a JSON object in config.json inside the data folder. load fills the properties from the
 * file, falling back per key to the same defaults the properties declare, and writes a fresh file
 * through save when none exists. save always rewrites every key from the current property values,
 * trimming the three string settings. isWebhookReady requires both the enabled flag and a webhook
 * URL that matches the expected Discord pattern.
 */
package me.lorvilio.mcdiscord.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileReader
import java.io.FileWriter

class PluginConfig(private val dataFolder: File) {

    private val gson       = Gson()
    private val configFile = File(dataFolder, "config.json")

    var webhookUrl:               String  = ""
    var webhookEnabled:           Boolean = false
    var channelId:                String  = ""
    var joinLeaveEnabled:         Boolean = true
    var serverStatusEnabled:      Boolean = true
    var botInviteUrl:             String  = ""
    var broadcastMentionsEnabled: Boolean = true

    fun load() {
        if (!dataFolder.exists()) dataFolder.mkdirs()
        // On first run the file is created from the declared defaults, and the properties keep
        // those values.
        if (!configFile.exists()) { save(); return }

        FileReader(configFile).use { reader ->
            val json = gson.fromJson(reader, JsonObject::class.java) ?: JsonObject()
            // Each key is read on its own, so a missing key only resets that one setting to its
            // default, and string values are trimmed as they are read.
            webhookUrl               = json.get("webhookUrl")?.asString?.trim() ?: ""
            webhookEnabled           = json.get("webhookEnabled")?.asBoolean ?: false
            channelId                = json.get("channelId")?.asString?.trim() ?: ""
            joinLeaveEnabled         = json.get("joinLeaveEnabled")?.asBoolean ?: true
            serverStatusEnabled      = json.get("serverStatusEnabled")?.asBoolean ?: true
            botInviteUrl             = json.get("botInviteUrl")?.asString?.trim() ?: ""
            broadcastMentionsEnabled = json.get("broadcastMentionsEnabled")?.asBoolean ?: true
        }
    }

    fun save() {
        if (!dataFolder.exists()) dataFolder.mkdirs()
        val json = JsonObject().apply {
            addProperty("webhookUrl",               webhookUrl.trim())
            addProperty("webhookEnabled",           webhookEnabled)
            addProperty("channelId",                channelId.trim())
            addProperty("joinLeaveEnabled",         joinLeaveEnabled)
            addProperty("serverStatusEnabled",      serverStatusEnabled)
            addProperty("botInviteUrl",             botInviteUrl.trim())
            addProperty("broadcastMentionsEnabled", broadcastMentionsEnabled)
        }
        // FileWriter truncates the file, so the saved JSON fully replaces any previous contents,
        // including keys this class does not know.
        FileWriter(configFile).use { writer -> gson.toJson(json, writer) }
    }

    fun isWebhookValid(): Boolean {
        val regex = Regex("^https://(canary\\.|ptb\\.)?discord\\.com/api/webhooks/\\d+/[\\w-]+$")
        return regex.matches(webhookUrl.trim())
    }

    fun isWebhookReady(): Boolean = webhookEnabled && isWebhookValid()
}

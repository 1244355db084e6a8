/*
 * Relays each non-cancelled chat message as trimmed plain text with mentions passed through
 * plugin.filterMentions. It goes through the webhook client when the config reports it ready,
 * otherwise as an "mc_chat" event on the socket manager, and nothing is sent if that manager is
 * null.
 */
package me.lorvilio.mcdiscord.minecraft

import io.papermc.paper.event.player.AsyncChatEvent

import me.lorvilio.mcdiscord.MC_DISCORD

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.json.JSONObject

class ChatListener(private val plugin: MC_DISCORD) : Listener {

    /**
     * MONITOR with ignoreCancelled runs after other handlers and skips messages they cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(event: AsyncChatEvent) {
        val playerName = event.player.name
        var message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim()
        // Messages that are empty after trimming, such as formatting-only text, are dropped.
        if (message.isBlank()) return

        message = plugin.filterMentions(message)

        if (plugin.pluginConfig.isWebhookReady()) {
            plugin.webhookClient.sendChat(playerName, message)
        } else {
            val payload = JSONObject().apply {
                put("username", playerName)
                put("content", message)
            }
            plugin.socketManager?.emit("mc_chat", payload)
        }
    }
}

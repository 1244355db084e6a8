/*
 * Reports joins and quits to the socket manager. Name-carrying "player_join" and "player_left"
 * events are sent only when joinLeaveEnabled is set, while an "update_status" event with the
 * online player count follows every join and quit. All emits are skipped while socketManager is
 * null.
 */
package me.lorvilio.mcdiscord.minecraft

import me.lorvilio.mcdiscord.MC_DISCORD

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.json.JSONObject

class PlayerConnectionListener(private val plugin: MC_DISCORD) : Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        val onlineCount = plugin.server.onlinePlayers.size

        if (plugin.pluginConfig.joinLeaveEnabled) {
            plugin.socketManager?.emit("player_join", JSONObject().apply {
                put("username", player.name)
            })
        }

        // Sent regardless of joinLeaveEnabled so the reported count stays current.
        plugin.socketManager?.emit("update_status", JSONObject().apply {
            put("nbr", onlineCount)
        })
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        val player = event.player

        if (plugin.pluginConfig.joinLeaveEnabled) {
            plugin.socketManager?.emit("player_left", JSONObject().apply {
                put("username", player.name)
            })
        }

        // Delay so the leaving player is no longer counted as online
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            plugin.socketManager?.emit("update_status", JSONObject().apply {
                put("nbr", plugin.server.onlinePlayers.size)
            })
        }, 2L)
    }
}

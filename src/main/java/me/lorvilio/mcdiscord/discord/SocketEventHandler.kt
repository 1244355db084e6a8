/*
 * Attaches the plugin's socket.io listeners to a socket that the caller then connects. On connect
 * it announces the server and resets the bot name suffix. On a protocol mismatch it warns online
 * operators and tears down the connection. Incoming Discord chat and error payloads are shown in
 * game. The listener callbacks do not run on the Bukkit server thread, so every step that
 * broadcasts or messages players is scheduled with runTask. SocketManager calls register before
 * connecting, so the connect listener is already in place for the first connection.
 */
package me.lorvilio.mcdiscord.discord

import io.socket.client.Socket
import me.lorvilio.mcdiscord.MC_DISCORD
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Bukkit
import org.json.JSONObject

class SocketEventHandler(private val socket: Socket, private val plugin: MC_DISCORD) {

    fun register() {
        onConnect()
        onDisconnect()
        onVersionMismatch()
        onDiscordMessage()
        onError()
    }

    private fun onConnect() {
        // This fires on every connect, including automatic reconnects. The empty suffix clears the
        // " OFF" name that SocketManager.emitShutdown sets.
        socket.on(Socket.EVENT_CONNECT) {
            plugin.logger.info("[BDI] Socket connected (id=${socket.id()})")
            if (plugin.pluginConfig.serverStatusEnabled)
                socket.emit("server_connected", JSONObject().put("content", "Server Connected!"))
            socket.emit("rename_bot", JSONObject().put("suffix", ""))
        }
    }

    private fun onDisconnect() {
        socket.on(Socket.EVENT_DISCONNECT) {
            plugin.logger.info("[BDI] Socket disconnected")
        }
    }

    private fun onVersionMismatch() {
        socket.on("version_mismatch") { args ->
            val data = (args.getOrNull(0) as? JSONObject) ?: JSONObject()
            val pluginVersion  = data.optInt("pluginVersion",  MC_DISCORD.PROTOCOL_VERSION)
            val backendVersion = data.optInt("backendVersion", -1)

            plugin.logger.severe("[BDI] Protocol version mismatch! Plugin=v$pluginVersion, Backend requires=v$backendVersion. Disconnecting.")

            // Reading the online players and sending messages uses the Bukkit API, so this work
            // runs on the server thread.
            Bukkit.getScheduler().runTask(plugin, Runnable {
                Bukkit.getOnlinePlayers().filter { op -> op.isOp }.forEach { op ->
                    op.sendMessage(
                        Component.text("[BDI] ", NamedTextColor.DARK_PURPLE)
                            .append(Component.text("Your plugin is outdated! Please update it: ", NamedTextColor.RED))
                            .append(
                                Component.text("[Download]", NamedTextColor.GREEN)
                                    .decorate(TextDecoration.UNDERLINED)
                                    .clickEvent(ClickEvent.openUrl(MODRINTH_URL))
                                    .hoverEvent(HoverEvent.showText(
                                        Component.text(MODRINTH_URL, NamedTextColor.GREEN)
                                    ))
                            )
                    )
                }
                // The disconnect runs only after operators have been told, and it does nothing if
                // no manager is set.
                plugin.socketManager?.disconnect()
            })
        }
    }

    private fun onDiscordMessage() {
        socket.on("message") { args ->
            val data    = (args.getOrNull(0) as? JSONObject) ?: return@on
            val content = data.optString("content", "")
            val author  = data.optString("author", "Discord")
            // Blank or missing content is dropped, so empty lines are never broadcast. A missing
            // author still shows as "Discord".
            if (content.isBlank()) return@on
            Bukkit.getScheduler().runTask(plugin, Runnable {
                Bukkit.broadcast(
                    Component.text("[",           NamedTextColor.DARK_GRAY)
                        .append(Component.text("Discord",   NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text("] ",        NamedTextColor.DARK_GRAY))
                        .append(Component.text(author,      NamedTextColor.LIGHT_PURPLE))
                        .append(Component.text(" >> ",      NamedTextColor.DARK_GRAY))
                        .append(Component.text(content,     NamedTextColor.WHITE))
                )
            })
        }
    }

    private fun onError() {
        socket.on("error") { args ->
            val data = (args.getOrNull(0) as? JSONObject) ?: return@on
            // The first non-blank field wins in this order: content, message, error. For example,
            // {"message":"x","error":"y"} shows "x", and {"code":5} falls through to its raw JSON
            // text.
            val msg  = data.optString("content").takeIf { it.isNotBlank() }
                ?: data.optString("message").takeIf { it.isNotBlank() }
                ?: data.optString("error").takeIf { it.isNotBlank() }
                ?: data.toString()
            Bukkit.getScheduler().runTask(plugin, Runnable {
                Bukkit.broadcast(
                    Component.text("[DISCORD ERROR] ", NamedTextColor.RED)
                        .append(Component.text(msg,    NamedTextColor.GRAY))
                )
            })
        }
    }

    companion object {
        private const val MODRINTH_URL = "https://modrinth.com/plugin/better-discord-integration"
    }
}

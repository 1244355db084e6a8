/*
 * Owns a single socket.io client connection to the backend's /ws namespace, authenticated with the
 * configured channel id and protocol version. Construction registers the event handlers and then
 * starts connecting. Afterwards, callers use emit and emitShutdown, which send only while
 * connected. disconnect tears the connection down.
 */
package me.lorvilio.mcdiscord.discord

import io.socket.client.IO
import io.socket.client.Socket
import me.lorvilio.mcdiscord.MC_DISCORD
import me.lorvilio.mcdiscord.data.PluginConfig
import org.json.JSONObject
import java.net.URI

class SocketManager(
    backendUrl : String,
    config     : PluginConfig,
    plugin     : MC_DISCORD
) {

    private val socket: Socket = IO.socket(
        URI.create("$backendUrl/ws"),
        IO.Options().also { opts ->
            opts.path      = "/socket.io"
            // The protocol version is sent as a string, and the backend can answer a mismatch with
            // the version_mismatch event.
            opts.auth      = mapOf("channelId" to config.channelId, "protocolVersion" to MC_DISCORD.PROTOCOL_VERSION.toString())
            opts.reconnection = true
        }
    )

    init {
        SocketEventHandler(socket, plugin).register()
        socket.connect()
    }

    /**
     * Events emitted while the socket is disconnected are dropped, not queued.
     */
    fun emit(event: String, payload: JSONObject) {
        if (socket.connected()) socket.emit(event, payload)
    }

    fun emitShutdown(serverStatusEnabled: Boolean) {
        if (!socket.connected()) return
        if (serverStatusEnabled)
            socket.emit("server_disconnected", JSONObject().put("content", "Server Disconnected!"))
        socket.emit("rename_bot", JSONObject().put("suffix", " OFF"))
    }

    fun disconnect() {
        // Removing the listeners first means no handler runs during teardown. runCatching swallows
        // any failure during shutdown.
        runCatching {
            socket.off()
            socket.disconnect()
            socket.close()
        }
    }
}

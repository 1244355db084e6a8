/*
 * Plugin entry point that wires the Discord bridge together. On enable it loads the config, builds
 * the webhook client, registers the chat and connection listeners and binds the /discord executor
 * and tab completer. It then fetches the backend address and bot invite link on an async task, and
 * hands the results back to the main thread. There the invite link is stored, and a socket is
 * opened only if a channel ID is set. connectSocket replaces any existing SocketManager and is
 * reused by the command's reconnect path. On disable a shutdown notice is emitted, the socket is
 * closed and the config is saved.
 */
package me.lorvilio.mcdiscord

import me.lorvilio.mcdiscord.command.DiscordCommand
import me.lorvilio.mcdiscord.data.PluginConfig
import me.lorvilio.mcdiscord.discord.SocketManager
import me.lorvilio.mcdiscord.discord.WebhookClient
import me.lorvilio.mcdiscord.minecraft.ChatListener
import me.lorvilio.mcdiscord.minecraft.PlayerConnectionListener
import me.lorvilio.mcdiscord.util.GistFetcher

import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class MC_DISCORD : JavaPlugin() {

    lateinit var pluginConfig: PluginConfig
        private set
    lateinit var webhookClient: WebhookClient
        private set
    /**
     * Stays null until a connection is started, and is reset to null on disable, so every use goes
     * through a safe call.
     */
    var socketManager: SocketManager? = null
        private set

    companion object {
        lateinit var instance: MC_DISCORD
            private set

        const val PROTOCOL_VERSION = 1

        /**
         * The backend address is always read from this source, on enable and on every reconnect
         * made without an explicit URL, never from the config.
         */
        private const val BACKEND_URL_GIST =
            "https://gist.example/raw/backend-url"

        private const val BOT_INVITE_GIST =
            "https://gist.example/raw/bot-invite-url"
    }

    override fun onEnable() {
        // Assigned first, so the static instance is set before any object built below exists.
        instance      = this
        // The config is loaded before the listeners and command handler are created, so none of
        // them can read the lateinit field before it is set.
        pluginConfig  = PluginConfig(dataFolder).also { it.load() }
        webhookClient = WebhookClient(this)

        server.pluginManager.registerEvents(ChatListener(this), this)
        server.pluginManager.registerEvents(PlayerConnectionListener(this), this)

        val cmdHandler = DiscordCommand(this)
        // A null command skips binding silently instead of throwing.
        getCommand("discord")?.also {
            it.setExecutor(cmdHandler)
            it.tabCompleter = cmdHandler
        }

        // The network fetches run off the main thread, so a slow or failing fetch does not stall
        // the server tick.
        object : BukkitRunnable() {
            override fun run() {
                val url = GistFetcher.fetch(BACKEND_URL_GIST)
                // Without a backend URL no connection is attempted at all, and the invite link is
                // not fetched either.
                if (url == null) {
                    logger.severe("[BDI] Could not fetch backend URL from gist. Discord integration will not connect.")
                    return
                }
                val botInvite = GistFetcher.fetch(BOT_INVITE_GIST)
                if (botInvite == null) {
                    logger.warning("[BDI] Could not fetch bot invite URL from gist.")
                }
                // runTask moves back onto the main server thread, which is where the config and
                // socketManager are changed.
                object : BukkitRunnable() {
                    override fun run() {
                        // Store bot invite URL if fetched
                        if (!botInvite.isNullOrBlank()) {
                            pluginConfig.botInviteUrl = botInvite
                        }
                        // A blank channel ID only logs a warning; setting one later through the
                        // command triggers a reconnect.
                        if (pluginConfig.channelId.isNotBlank()) {
                            connectSocket(url)
                        } else {
                            logger.warning("[BDI] Channel ID not set. Use /discord channel <id> to configure.")
                        }
                    }
                }.runTask(this@MC_DISCORD)
            }
        }.runTaskAsynchronously(this)
    }

    override fun onDisable() {
        // serverStatusEnabled is passed through so the manager can decide whether to announce the
        // shutdown.
        socketManager?.emitShutdown(pluginConfig.serverStatusEnabled)
        // Brief wait so the shutdown packet is sent before disconnect
        Thread.sleep(500)
        socketManager?.disconnect()
        socketManager = null
        // Saved last and regardless of whether a socket existed, so toggles made during the
        // session persist.
        pluginConfig.save()
    }

    // ── Socket connect ────────────────────────────────────────────────────────

    /**
     * Called by onEnable() (with the already-fetched URL) and by /discord reconnect
     * (fetching the URL first, asynchronously).
     * Returns false if the channel ID is not configured.
     */
    fun connectSocket(backendUrl: String? = null): Boolean {
        // Returns before touching the current connection, so a missing channel leaves any existing
        // socket as it is.
        if (pluginConfig.channelId.isBlank()) return false
        // With a URL supplied, the manager is replaced synchronously on the caller's thread.
        if (backendUrl != null) {
            socketManager?.disconnect()
            socketManager = SocketManager(backendUrl, pluginConfig, this)
            return true
        }
        // Async path: fetch URL then connect on the main thread
        object : BukkitRunnable() {
            override fun run() {
                val url = GistFetcher.fetch(BACKEND_URL_GIST)
                if (url == null) {
                    logger.severe("[BDI] Could not fetch backend URL from gist. Reconnect aborted.")
                    return
                }
                object : BukkitRunnable() {
                    override fun run() {
                        socketManager?.disconnect()
                        socketManager = SocketManager(url, pluginConfig, this@MC_DISCORD)
                    }
                }.runTask(this@MC_DISCORD)
            }
        }.runTaskAsynchronously(this)
        // true here only means the fetch was scheduled; a later fetch failure is logged and never
        // reaches the caller.
        return true
    }

    // ── Mention filter ────────────────────────────────────────────────────────

    fun filterMentions(content: String): String {
        // When broadcasts are allowed, the text is returned unchanged.
        if (pluginConfig.broadcastMentionsEnabled) return content
        return content
            .replace("@everyone", "@\u200beveryone")
            .replace("@here",     "@\u200bhere")
    }
}

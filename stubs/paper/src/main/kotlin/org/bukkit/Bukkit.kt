// Stand-in for Paper's API (this file and the others under org.bukkit and io.papermc): only the
// types and members the plug-in calls. The server behind them is paperstub.StubServer.
package org.bukkit

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

interface Server {
    val pluginManager: PluginManager
    val onlinePlayers: Collection<Player>
    val scheduler:     BukkitScheduler

    fun broadcast(message: Component): Int
}

/**
 * Static access to the one running server.
 */
object Bukkit {
    lateinit var server: Server

    fun getScheduler()                 = server.scheduler
    fun getOnlinePlayers()             = server.onlinePlayers
    fun broadcast(message: Component) = server.broadcast(message)
}

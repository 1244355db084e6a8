// Stand-in for Paper's API: only the types and members the plug-in calls.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

/**
 * Delays are in ticks, 20 a second. runTask and runTaskLater run on the server's main thread.
 */
interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Runnable)
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long)
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable)
}

abstract class BukkitRunnable : Runnable {
    fun runTask(plugin: Plugin)               = Bukkit.getScheduler().runTask(plugin, this)
    fun runTaskAsynchronously(plugin: Plugin) = Bukkit.getScheduler().runTaskAsynchronously(plugin, this)
}

// Stand-in for Paper's API: only the types and members the plug-in calls.
package org.bukkit.plugin

import org.bukkit.event.Listener

interface Plugin

interface PluginManager {
    fun registerEvents(listener: Listener, plugin: Plugin)
}

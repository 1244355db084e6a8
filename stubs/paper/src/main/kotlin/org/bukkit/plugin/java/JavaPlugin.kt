// Stand-in for Paper's API: only the members the plug-in calls. The server fills them in before
// onEnable.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    lateinit var server:     Server; internal set
    lateinit var dataFolder: File;   internal set
    lateinit var logger:     Logger; internal set
    internal var commands = mapOf<String, PluginCommand>()

    fun getCommand(name: String): PluginCommand? = commands[name]

    open fun onEnable() {}
    open fun onDisable() {}
}

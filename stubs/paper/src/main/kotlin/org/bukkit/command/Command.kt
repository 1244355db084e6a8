// Stand-in for Paper's API: only the types and members the plug-in calls.
package org.bukkit.command

import net.kyori.adventure.text.Component

open class Command

/**
 * A command declared in plugin.yml. The server runs it through execute and tabComplete.
 */
class PluginCommand : Command() {
    private var executor: CommandExecutor? = null
    var tabCompleter:     TabCompleter?    = null

    fun setExecutor(executor: CommandExecutor?) { this.executor = executor }

    fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean =
        executor?.onCommand(sender, this, label, args) ?: false

    fun tabComplete(sender: CommandSender, alias: String, args: Array<String>): List<String> =
        tabCompleter?.onTabComplete(sender, this, alias, args) ?: emptyList()
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>?
}

interface CommandSender {
    val isOp: Boolean

    fun sendMessage(message: String)
    fun sendMessage(message: Component)
}

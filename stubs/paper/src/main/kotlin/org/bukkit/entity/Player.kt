// Stand-in for Paper's API: only the members the plug-in calls.
package org.bukkit.entity

import org.bukkit.command.CommandSender

interface Player : CommandSender {
    val name: String
}

// Stand-in for Paper's API: only the types and members the plug-in calls.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

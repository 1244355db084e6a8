// Stand-in for Paper's API: only the members the plug-in calls.
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

class AsyncChatEvent(player: Player, private val message: Component) : PlayerEvent(player), Cancellable {
    override var isCancelled = false

    fun message() = message
}

// Stand-in for Paper's API: only the types and members the plug-in calls.
package org.bukkit.event

abstract class Event

interface Listener

interface Cancellable {
    var isCancelled: Boolean
}

/**
 * Handlers run from LOWEST to MONITOR.
 */
enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(
    val priority:        EventPriority = EventPriority.NORMAL,
    val ignoreCancelled: Boolean       = false
)

// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.event

abstract class Event

interface Listener

/** Handlers run in this order. */
enum class EventPriority { NORMAL, HIGHEST }

annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)

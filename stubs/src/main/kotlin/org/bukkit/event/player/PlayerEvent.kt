// Stand-in for the Bukkit API, not the real one: only the events that the plugin handles.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event

open class PlayerEvent(val player: Player) : Event() {
    var isCancelled = false
}

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class AsyncPlayerChatEvent(player: Player, val message: String) : PlayerEvent(player)

class PlayerCommandPreprocessEvent(player: Player, val message: String) : PlayerEvent(player)

class PlayerMoveEvent(player: Player) : PlayerEvent(player)

class PlayerInteractEvent(player: Player) : PlayerEvent(player)

class PlayerDropItemEvent(player: Player) : PlayerEvent(player)

class PlayerVelocityEvent(player: Player) : PlayerEvent(player)

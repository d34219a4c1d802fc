/*
 * Freezes players who have not logged in by cancelling their interactions, item drops, velocity
 * changes, movement and commands while they are absent from loggedInPlayers. Each handler only
 * reads the shared set, so adding a player there, as the chat login does, lifts every restriction
 * at once.
 */
package me.geri.welcomeMat.Events

import me.geri.welcomeMat.WelcomeMat

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerVelocityEvent

class InteractionBlock(val main: WelcomeMat) : Listener {
  @EventHandler(priority = EventPriority.NORMAL)
  fun onPlayerInteract(e: PlayerInteractEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      e.isCancelled = true
    }
  }

  @EventHandler(priority = EventPriority.NORMAL)
  fun onPlayerDropItem(e: PlayerDropItemEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      e.isCancelled = true
    }
  }

  @EventHandler(priority = EventPriority.NORMAL)
  fun onPlayerVelocity(e: PlayerVelocityEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      e.isCancelled = true
    }
  }

  @EventHandler(priority = EventPriority.NORMAL)
  fun onPlayerMove(e: PlayerMoveEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      e.isCancelled = true
    }
  }

  /**
   * Commands run at HIGHEST priority and are cancelled too, so before login a player cannot even
   * use /change_password; login happens only through chat.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  fun onPlayerCommandPreprocess(e: PlayerCommandPreprocessEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      e.isCancelled = true
    }
  }
}

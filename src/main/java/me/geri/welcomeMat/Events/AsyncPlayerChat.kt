/*
 * Uses chat as the login prompt. While a player is not in loggedInPlayers, each chat message is
 * treated as a password: it is checked against an existing account or used to register a new one.
 * The message is then cancelled so others never see it. On success the player is added to
 * loggedInPlayers, the set the other listeners check.
 */
package me.geri.welcomeMat.Events

import me.geri.welcomeMat.WelcomeMat

import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.potion.PotionEffectType

class AsyncPlayerChat(val main: WelcomeMat) : Listener {
  @EventHandler(priority = EventPriority.HIGHEST)
  fun onAsyncPlayerChat(e: AsyncPlayerChatEvent) {
    if (!main.loggedInPlayers.contains(e.player)) {
      if (main.userManager.userExists(e.player.name)) {
        if (main.userManager.validateUser(e.player, e.message)) {
          main.loggedInPlayers.add(e.player)

          // This event can fire off the main thread, so removing blindness and clearing the title
          // are scheduled onto the server thread with runTask.
          Bukkit.getScheduler().runTask(main, Runnable {
            e.player.removePotionEffect(PotionEffectType.BLINDNESS)
            e.player.resetTitle()
          })
        } else {
          // A wrong password only logs a line; the player stays out of loggedInPlayers and can
          // simply type again.
          main.logger.info("${e.player.name}: failed login attempt")
        }
      } else {
        main.userManager.registerUser(e.player, e.message)
        main.loggedInPlayers.add(e.player)

        Bukkit.getScheduler().runTask(main, Runnable {
          e.player.removePotionEffect(PotionEffectType.BLINDNESS)
          e.player.resetTitle()
        })
      }

      e.isCancelled = true
    }
  }
}

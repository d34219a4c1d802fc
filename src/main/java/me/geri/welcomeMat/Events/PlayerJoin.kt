/*
 * On join, blinds the player and starts a background loop that keeps showing a login or register
 * title until the player logs in through chat or disconnects. The titles are rebuilt from
 * config.yml on every pass. If they cannot be built, the loop logs the problem and then either
 * kicks the player or disables the plugin, depending on a config flag.
 */
package me.geri.welcomeMat.Events

import me.geri.welcomeMat.WelcomeMat

import net.md_5.bungee.api.ChatColor

import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

class PlayerJoin(val main: WelcomeMat) : Listener {
  @EventHandler(priority = EventPriority.HIGHEST)
  fun onPlayerJoin(e: PlayerJoinEvent) {
    // The maximum duration and amplifier keep the blindness on indefinitely until the chat
    // listener removes it. The two booleans make the effect ambient and hide its particles.
    e.player.addPotionEffect(
      PotionEffect(
        PotionEffectType.BLINDNESS,
        Int.MAX_VALUE,
        Int.MAX_VALUE,
        true,
        false
      )
    )

    // Keep re-sending the login/register title until the player has logged in or left
    Bukkit.getScheduler().runTaskAsynchronously(main, Runnable {
      while (e.player.isOnline && !main.loggedInPlayers.contains(e.player)) {
        val title: String?
        val subTitle: String?

        try {
          // The login texts are used when an account exists and the register texts otherwise; only
          // the register title color has a fallback, 0F7173.
          if (main.userManager.userExists(e.player.name)) {
            title =
              "${ChatColor.of("#" + main.config.getString("messages.login.title.color"))}${main.config.getString("messages.login.title.text")}"
            subTitle =
              "${ChatColor.of("#" + main.config.getString("messages.login.subtitle.color"))}${main.config.getString("messages.login.subtitle.text")}"
          } else {
            title =
              "${ChatColor.of("#" + main.config.getString("messages.register.title.color", "0F7173"))}${main.config.getString("messages.register.title.text")}"
            subTitle =
              "${ChatColor.of("#" + main.config.getString("messages.register.subtitle.color"))}${main.config.getString("messages.register.subtitle.text")}"
          }

        } catch (ex: Exception) {
          main.logger.severe("Could not send title to ${e.player.name}")
          main.logger.severe("Please check your config.yml's \"messages\" section.")
          main.logger.severe("If you are still having this problem, please report it on GitHub")

          // The kick flag defaults to true when absent, and the kick itself is scheduled onto the
          // main thread.
          if (main.config.getBoolean("functionality.kick_player_if_config_is_incorrect", true)) {
            Bukkit.getScheduler().runTask(main, Runnable {
              e.player.kickPlayer("${ChatColor.of("#FF0000")}WelcomeMat is working incorrectly. ☹\nPlease contact a server administrator.")
            })
          } else {
            main.server.pluginManager.disablePlugin(main)
          }

          return@Runnable
        }

        // Fade-in 0, stay 10 ticks (half a second at 20 ticks per second), fade-out 0. With the
        // 400 ms pause below, each title is refreshed before it expires.
        e.player.sendTitle(
          title,
          subTitle,
          0, 10, 0
        )

        Thread.sleep(400)
      }
    })
  }
}

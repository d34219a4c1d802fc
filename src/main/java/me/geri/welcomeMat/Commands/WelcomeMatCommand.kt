/*
 * Implements the admin /welcomemat command and its tab completion. The first argument together
 * with the exact argument count chooses the subcommand, and each subcommand sits behind its own
 * permission node. delete and change_password go through the user manager and can then kick the
 * affected player, using message text and color from config.yml. Tab completion offers the
 * subcommand names and, in the user-name position, the names held in the user manager's userCache.
 */
package me.geri.welcomeMat.Commands

import me.geri.welcomeMat.WelcomeMat

import net.md_5.bungee.api.ChatColor

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

class WelcomeMatCommand(private val main: WelcomeMat) : CommandExecutor, TabCompleter {
  init {
    main.getCommand("welcomemat")?.setExecutor(this)
  }

  override fun onCommand(
    sender: CommandSender,
    cmd: Command,
    label: String,
    args: Array<out String>
  ): Boolean {
    // With no arguments the command replies with the plugin version and the authors from the
    // plugin description, joined with commas.
    if (args.isEmpty()) {
      if (sender.hasPermission("welcomemat.welcomemat.use")) {
        sender.sendMessage(
          "${ChatColor.of("#A8C256")}WelcomeMat version ${ChatColor.of("#C33149")}${main.description.version}${
            ChatColor.of(
              "#A8C256"
            )
          } by ${ChatColor.of("#0F7173")}${main.description.authors.joinToString(", ")}${
            ChatColor.of(
              "#A8C256"
            )
          }!"
        )
      } else {
        sender.sendMessage("${ChatColor.of("#FF0000")}You do not have permission to execute this command!")
      }

      return true
    }

    // reload matches only with exactly one argument. It reloads config.yml, so later config reads,
    // such as the kick flags below, see the new values.
    if (args[0] == "reload" && args.size == 1) {
      if (sender.hasPermission("welcomemat.welcomemat.reload")) {
        main.reloadConfig()
        sender.sendMessage("${ChatColor.of("#A8C256")}Config.yml has been reloaded!")
      } else {
        sender.sendMessage("${ChatColor.of("#FF0000")}You do not have permission to execute this command!")
      }
    }

    // This branch needs exactly two arguments, e.g. /welcomemat delete Steve. Any other count
    // falls through to the final return without a reply.
    if (args[0] == "delete" && args.size == 2) {
      if (!sender.hasPermission("welcomemat.welcomemat.delete.others")) {
        sender.sendMessage("${ChatColor.of("#FF0000")}You do not have permission to delete other players!")
        return true
      }

      val userName: String = args[1]

      if (main.userManager.userExists(userName)) {
        main.userManager.deleteUser(userName)

        sender.sendMessage("${ChatColor.of("#A8C256")}User ${ChatColor.of("#0F7173")}$userName${ChatColor.of("#A8C256")} has been deleted!")

        // The kick flag is read from config on every call. If the player is offline, getPlayer
        // returns null and the ?. call skips both the kick and the building of its message.
        if (main.config.getBoolean("functionality.kick_player_on_account_deletion")) {
          val player: Player? = main.server.getPlayer(userName)
          // The catch covers building the kick message: a color value that ChatColor.of rejects
          // makes it throw, e.g. a missing key yields the string "#null". The account stays
          // deleted either way.
          try {
            player?.kickPlayer(
              "${ChatColor.of("#" + main.config.getString("messages.account_deleted.color"))}${
                main.config.getString(
                  "messages.account_deleted.text"
                )
              }"
            )
          } catch (ex: Exception) {
            sender.sendMessage("${ChatColor.of("#FF0000")}User has been deleted but could not be kicked!\nPlease check your config.yml's \"messages\" section.")
          }
        }
      } else {
        sender.sendMessage("${ChatColor.of("#FF0000")}User ${ChatColor.of("#0F7173")}$userName${ChatColor.of("#FF0000")} does not exist!")
      }

      return true
    }

    // This branch needs exactly three arguments: subcommand, user name and new password. It
    // follows the same pattern as delete, including the optional kick controlled by its own config
    // flag.
    if (args[0] == "change_password" && args.size == 3) {
      if (!sender.hasPermission("welcomemat.welcomemat.change_password.others")) {
        sender.sendMessage("${ChatColor.of("#FF0000")}You do not have permission to change other players' passwords!")
        return true
      }

      val userName: String = args[1]
      val newPassword = args[2]

      if (main.userManager.userExists(userName)) {
        main.userManager.changePassword(userName, newPassword)

        sender.sendMessage("${ChatColor.of("#A8C256")}Password for user ${ChatColor.of("#0F7173")}$userName${ChatColor.of("#A8C256")} has been changed!")

        if (main.config.getBoolean("functionality.kick_player_on_password_change")) {
          val player: Player? = main.server.getPlayer(userName)
          try {
            player?.kickPlayer(
              "${ChatColor.of("#" + main.config.getString("messages.password_changed.color"))}${
                main.config.getString(
                  "messages.password_changed.text"
                )
              }"
            )
          }
          catch (ex: Exception) {
            sender.sendMessage("${ChatColor.of("#FF0000")}Password has been changed but player could not be kicked!\nPlease check your config.yml's \"messages\" section.")
          }
        }
      } else {
        sender.sendMessage("${ChatColor.of("#FF0000")}User ${ChatColor.of("#0F7173")}$userName${ChatColor.of("#FF0000")} does not exist!")
      }

      return true
    }

    return true
  }

  override fun onTabComplete(
    sender: CommandSender,
    command: Command,
    label: String,
    args: Array<out String>
  ): MutableList<String>? {
    // Suggestions depend only on the argument count and the first argument. The list is not
    // narrowed by the text typed so far.
    val list = mutableListOf<String>()

    if (args.size == 1) {
      list.add("delete")
      list.add("change_password")
      list.add("reload")
    }

    if (args[0] == "delete" && args.size == 2) {
      // Name suggestions come from the user manager's userCache, not from the server's player
      // list.
      for (userName in main.userManager.userCache) {
        list.add(userName)
      }
    }

    if (args[0] == "change_password" && args.size == 2) {
      for (userName in main.userManager.userCache) {
        list.add(userName)
      }
    }

    if (args[0] == "change_password" && args.size == 3) {
      // The password position gets only a placeholder hint.
      list.add("<new_password>")
    }

    return list
  }
}

/*
 * Handles /change_password for the sender's own account. After a permission check and an argument
 * check, it passes the first argument to the user manager as the new password. The constructor
 * registers the instance as the command's executor, so creating it once wires the command.
 */
package me.geri.welcomeMat.Commands

import me.geri.welcomeMat.WelcomeMat

import net.md_5.bungee.api.ChatColor

import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

class ChangePasswordCommand(private val main: WelcomeMat) : CommandExecutor {
  init {
    main.getCommand("change_password")?.setExecutor(this)
  }

  override fun onCommand(
    sender: CommandSender,
    cmd: Command,
    label: String,
    args: Array<out String>
  ): Boolean {
    if (!sender.hasPermission("welcomemat.welcomemat.change_password.self")) {
      sender.sendMessage("${ChatColor.of("#FF0000")}You do not have permission to execute this command!")

      return true
    }

    if (args.isEmpty()) {
      sender.sendMessage(
        "${ChatColor.of("#A8C256")}Correct usage: ${
          ChatColor.of(
            "#0F7173"
          )
        }/change_password <new_password>"
      )

      return true
    }

    // Only the first argument is used and anything after it is ignored, so a password given here
    // cannot contain spaces.
    val newPassword = args[0]

    // When no account exists under the sender's name, nothing is changed and no reply is sent.
    if (main.userManager.userExists(sender.name))
    {
      main.userManager.changePassword(sender.name, newPassword)
      sender.sendMessage("${ChatColor.of("#A8C256")}Your password has been changed!")
    }

    return true
  }
}

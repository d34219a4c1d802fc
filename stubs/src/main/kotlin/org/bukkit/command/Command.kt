// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.command

import org.bukkit.plugin.java.JavaPlugin

interface CommandSender {
    val name: String

    fun sendMessage(message: String)

    fun hasPermission(name: String): Boolean
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, cmd: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): MutableList<String>?
}

open class Command(val name: String)

/** A command declared in plugin.yml. */
class PluginCommand(name: String, val plugin: JavaPlugin) : Command(name) {
    internal var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor) {
        this.executor = executor
    }
}

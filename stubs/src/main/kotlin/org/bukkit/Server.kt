// Stand-in for a Bukkit server, not a real one: loads the plugin jars in ./plugins and drives them from console lines.
package org.bukkit

import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import net.md_5.bungee.api.ChatColor

import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerVelocityEvent
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

class Server(private val root: File, private val out: PrintStream) {
    val scheduler = BukkitScheduler()
    val pluginManager = PluginManager()
    val plugins = mutableListOf<JavaPlugin>()
    internal val players = ConcurrentHashMap<String, Player>()

    private val console = object : CommandSender {
        override val name = "CONSOLE"

        override fun sendMessage(message: String) = print(message)

        override fun hasPermission(name: String) = true
    }

    init {
        Bukkit.server = this
    }

    fun getPlayer(name: String): Player? = players[name]

    /** Prints a line with its colour codes removed. */
    fun print(line: String) = out.println(ChatColor.stripColor(line))

    /** The permissions that plugin.yml gives by default to everyone ("true") or to ops ("op"). */
    fun permissions(default: String) =
        plugins.flatMap { plugin -> plugin.description.permissions.filterValues { it["default"].toString() == default }.keys }

    /** Loads a plugin jar (or classes folder) in a class loader of its own and enables it. */
    fun load(source: File) {
        val loader = URLClassLoader(arrayOf(source.toURI().toURL()), javaClass.classLoader)
        val description = PluginDescriptionFile(loader.findResource("plugin.yml").openStream().use { Yaml().load(it) })
        val plugin = loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, description, File(root, "plugins/" + description.name))
        plugins += plugin
        scheduler.call { pluginManager.enablePlugin(plugin) }
    }

    fun stop() = scheduler.call { plugins.forEach(pluginManager::disablePlugin) }

    /** Runs one console line: a player's action, or a console command. */
    fun console(line: String) {
        val words = line.split(" ")
        val name = words.getOrElse(1) { "" }
        val rest = words.drop(2).joinToString(" ")
        try {
            if (words[0] == "join") return scheduler.call { pluginManager.callEvent(PlayerJoinEvent(Player(name, this).also { players[name] = it })) }
            val player = players[name]
            if (words[0] !in ACTIONS) return scheduler.call { dispatch(console, line, false) }
            if (player == null) return print("$name is not online")
            when (words[0]) {
                "quit" -> players.remove(name)
                "op" -> player.permissions += permissions("op")
                "chat" -> thread {
                    if (!pluginManager.callEvent(AsyncPlayerChatEvent(player, rest)).isCancelled) print("<$name> $rest")
                }.join()
                "cmd" -> scheduler.call {
                    if (!pluginManager.callEvent(PlayerCommandPreprocessEvent(player, "/$rest")).isCancelled) dispatch(player, rest, false)
                }
                "tab" -> scheduler.call { dispatch(player, rest, true) }
                else -> scheduler.call {
                    val cancelled = pluginManager.callEvent(EVENTS.getValue(words[0])(player)).isCancelled
                    print("${words[0]} by $name " + if (cancelled) "cancelled" else "allowed")
                }
            }
        } catch (ex: Exception) {
            (ex.cause ?: ex).printStackTrace()
        }
    }

    /** Runs a command from plugin.yml, or prints what tab completion offers for it. */
    private fun dispatch(sender: CommandSender, line: String, complete: Boolean) {
        val words = line.split(" ")
        val command = plugins.firstNotNullOfOrNull { it.getCommand(words[0]) }
        val executor = command?.executor
        if (executor == null || !command.plugin.isEnabled) return sender.sendMessage("Unknown command.")
        val args = words.drop(1).toTypedArray()
        // The return value of onCommand is dropped and no permission named for the command in
        // plugin.yml is checked, while Bukkit checks that permission first and sends the usage
        // text on false; for tab, an executor that is not a TabCompleter gives null here, where
        // Bukkit offers online player names.
        if (!complete) executor.onCommand(sender, command, words[0], args)
        else print("tab: " + (executor as? TabCompleter)?.onTabComplete(sender, command, words[0], args))
    }

    companion object {
        private val EVENTS = mapOf<String, (Player) -> PlayerEvent>(
            "move" to ::PlayerMoveEvent, "interact" to ::PlayerInteractEvent, "drop" to ::PlayerDropItemEvent, "velocity" to ::PlayerVelocityEvent,
        )
        private val ACTIONS = listOf("quit", "op", "chat", "cmd", "tab") + EVENTS.keys
    }
}

/** Loads the jars in ./plugins, then reads console lines until "stop" or the end of input. */
fun main() {
    val server = Server(File("").absoluteFile, System.out)
    for (jar in File("plugins").listFiles { file -> file.name.endsWith(".jar") }.orEmpty()) {
        runCatching { server.load(jar) }.onFailure { (it.cause ?: it).printStackTrace() }
    }
    while (true) {
        val line = readLine() ?: break
        if (line == "stop") break
        server.console(line)
    }
    server.stop()
    exitProcess(0)
}

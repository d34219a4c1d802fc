// Stand-in for the Bukkit API, not the real one: a plugin's files live in its data folder, its defaults in its jar.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.PluginDescriptionFile

abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var description: PluginDescriptionFile
        private set
    lateinit var dataFolder: File
        private set
    val logger: Logger = Logger.getAnonymousLogger().apply { useParentHandlers = false }
    var isEnabled = false
        internal set
    private var commands = mapOf<String, PluginCommand>()
    private var newConfig: FileConfiguration? = null

    val config: FileConfiguration
        get() = newConfig ?: reloadConfig().let { newConfig!! }

    /** Called by the server before onEnable. */
    fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
        commands = description.commands.keys.associateWith { PluginCommand(it, this) }
        logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) = server.print("[${record.level}] [${description.name}] ${record.message}")
            override fun flush() {}
            override fun close() {}
        })
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String) = commands[name]

    /** Throws when config.yml is not valid YAML, keeping the config it had. */
    fun reloadConfig() {
        newConfig = FileConfiguration(javaClass.classLoader.getResourceAsStream("config.yml")).apply { load(File(dataFolder, "config.yml")) }
    }

    fun saveConfig() = config.save(File(dataFolder, "config.yml"))

    fun saveDefaultConfig() = saveResource("config.yml", false)

    /** Copies a resource of the jar into the data folder; an existing file is left alone unless replace. */
    fun saveResource(name: String, replace: Boolean) {
        val file = File(dataFolder, name)
        if (file.exists() && !replace) return
        dataFolder.mkdirs()
        javaClass.classLoader.getResourceAsStream(name)!!.use { Files.copy(it, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
    }
}

/*
 * Plugin entry point. On enable it copies the bundled SQLite file and the default config into the
 * data folder and makes sure sqlite_jdbc is set. It then builds the UserManager. Only if the
 * plugin is still enabled after that does it register listeners, commands and the optional config
 * watcher.
 */
package me.geri.welcomeMat

import java.io.File

import me.geri.welcomeMat.Commands.ChangePasswordCommand
import me.geri.welcomeMat.Commands.WelcomeMatCommand
import me.geri.welcomeMat.Events.AsyncPlayerChat
import me.geri.welcomeMat.Events.InteractionBlock
import me.geri.welcomeMat.Events.PlayerJoin

import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

class WelcomeMat : JavaPlugin() {
    var loggedInPlayers: MutableList<Player> = ArrayList()
    lateinit var userManager: UserManager

    override fun onEnable() {
        logger.info("WelcomeMat starting...")

        logger.info("\n" + ASCII_ART)

        // With replace set to false, an existing database file is left untouched.
        saveResource("WelcomeMat.sqlite", false)

        // Load config.yml
        config.options().copyDefaults(true)
        saveDefaultConfig()
        // With ignoreDefault true, a bundled default does not count; only a value in the saved
        // file skips this step. For example, data folder /srv/plugins/WelcomeMat gives
        // jdbc:sqlite:/srv/plugins/WelcomeMat/WelcomeMat.sqlite.
        if (!this.config.contains("sqlite_jdbc", true)) {
            this.config["sqlite_jdbc"] =
                "jdbc:sqlite:" + dataFolder.absolutePath + File.separator + "WelcomeMat.sqlite"
        }
        this.saveConfig()

        // load user manager
        userManager = UserManager(this)
        // UserManager disables the plugin when MySQL cannot be reached, and returning here avoids
        // registering handlers for a disabled plugin.
        if (!isEnabled) return

        // Events
        server.pluginManager.registerEvents(PlayerJoin(this), this)
        server.pluginManager.registerEvents(AsyncPlayerChat(this), this)
        server.pluginManager.registerEvents(InteractionBlock(this), this)

        // Commands
        WelcomeMatCommand(this)
        ChangePasswordCommand(this)

        // Run Config File Watcher
        if (this.config.getBoolean("auto_reload_config", false)) {
            val configWatcher = ConfigFileWatcher(this)
            configWatcher.start()
        }
    }

    override fun onDisable() {
        // Stops every scheduler task this plugin registered.
        this.server.scheduler.cancelTasks(this)
        logger.info("WelcomeMat stopping...")
    }

    companion object {
        /**
         * ASCII art for the plugin
         */
        const val ASCII_ART = " __        __   _                            __  __       _   \n" +
                " \\ \\      / /__| | ___ ___  _ __ ___   ___  |  \\/  | __ _| |_ \n" +
                "  \\ \\ /\\ / / _ \\ |/ __/ _ \\| '_ ` _ \\ / _ \\ | |\\/| |/ _` | __|\n" +
                "   \\ V  V /  __/ | (_| (_) | | | | | |  __/ | |  | | (_| | |_ \n" +
                "    \\_/\\_/ \\___|_|\\___\\___/|_| |_| |_|\\___| |_|  |_|\\__,_|\\__|\n"
    }
}

/*
 * Blocks on a watch service for the plugin's data folder and reloads the plugin config each time a
 * modification to config.yml is reported, all on its own thread.
 */
package me.geri.welcomeMat

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds

class ConfigFileWatcher(val main: WelcomeMat) : Thread() {
    override fun run() {
        val watchService = FileSystems.getDefault().newWatchService()
        val path = Path.of(main.dataFolder.absolutePath)
        path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY)

        while (true) {
            val key = watchService.take()
            for (event in key.pollEvents()) {
                val kind = event.kind()
                val eventPath = event.context() as Path
                if (eventPath.fileName.toString() == "config.yml" &&
                    kind == StandardWatchEventKinds.ENTRY_MODIFY
                ) {
                    // Failures are logged so that a bad edit does not end the watch loop.
                    try {
                        main.reloadConfig()
                    } catch (ex: Exception) {
                        main.logger.severe("Could not reload config.yml")
                        main.logger.severe("Please check your config.yml")
                        main.logger.severe("If you are still having this problem, please report it to support@plugin.example")
                    }
                }
            }
            // A false reset means the key is no longer valid, which ends the thread.
            if (!key.reset()) break
        }
    }
}

// Stand-in for the Bukkit API, not the real one: one main thread, and a thread for each async task.
package org.bukkit.scheduler

import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.bukkit.plugin.java.JavaPlugin

class BukkitScheduler {
    private class Task(val plugin: JavaPlugin, task: Runnable) : Runnable by task

    private val main = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "Server thread").apply { isDaemon = true }
    }

    fun runTask(plugin: JavaPlugin, task: Runnable) = main.execute(Task(plugin, task))

    fun runTaskAsynchronously(plugin: JavaPlugin, task: Runnable) {
        thread(isDaemon = true) { task.run() }
    }

    /** Drops the plugin's queued tasks. */
    fun cancelTasks(plugin: JavaPlugin) {
        main.queue.removeIf { it is Task && it.plugin === plugin }
    }

    /** Runs the server's own work on the main thread and waits for it. */
    fun <T> call(work: () -> T): T = main.submit(Callable(work)).get()
}

// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit

object Bukkit {
    lateinit var server: Server

    fun getScheduler() = server.scheduler
}

// Stand-in for the Bukkit API, not the real one: only what the plugin and the stand-in server call.
package org.bukkit.plugin

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList

import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

/** plugin.yml, read from the plugin's jar. */
class PluginDescriptionFile(yml: Map<String, Any?>) {
    val name = yml["name"] as String
    val main = yml["main"] as String
    val version = yml["version"].toString()
    val authors = yml["authors"] as List<String>
    val commands = yml["commands"] as Map<String, Any?>
    val permissions = yml["permissions"] as Map<String, Map<String, Any?>>
}

class PluginManager {
    private class Handler(val plugin: JavaPlugin, val listener: Listener, val method: java.lang.reflect.Method, val priority: Int)

    private val handlers = CopyOnWriteArrayList<Handler>()

    /** Finds the listener's @EventHandler methods; a disabled plugin may not register. */
    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        check(plugin.isEnabled) { "Plugin attempted to register $listener while not enabled" }
        for (method in listener.javaClass.methods) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            handlers += Handler(plugin, listener, method, annotation.priority.ordinal)
        }
    }

    /** Calls the handlers of enabled plugins in priority order. */
    fun <T : Event> callEvent(event: T): T {
        for (handler in handlers.sortedBy { it.priority }) {
            if (!handler.plugin.isEnabled || !handler.method.parameterTypes[0].isInstance(event)) continue
            try {
                handler.method.invoke(handler.listener, event)
            } catch (ex: InvocationTargetException) {
                ex.cause?.printStackTrace()
            }
        }
        return event
    }

    fun enablePlugin(plugin: JavaPlugin) {
        plugin.isEnabled = true
        plugin.onEnable()
    }

    fun disablePlugin(plugin: JavaPlugin) {
        if (!plugin.isEnabled) return
        plugin.isEnabled = false
        plugin.onDisable()
    }
}

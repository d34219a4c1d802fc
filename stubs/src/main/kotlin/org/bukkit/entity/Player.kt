// Stand-in for the Bukkit API, not the real one: the server prints what a player receives.
package org.bukkit.entity

import java.util.UUID

import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

class Player(override val name: String, private val server: Server) : CommandSender {
    val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    val permissions = server.permissions("true").toMutableSet()
    private var title: String? = null
    val isOnline: Boolean
        get() = server.getPlayer(name) === this

    override fun hasPermission(name: String) = name in permissions

    override fun sendMessage(message: String) = receive(message)

    fun addPotionEffect(effect: PotionEffect) = receive("effect added ${effect.type}")

    fun removePotionEffect(type: PotionEffectType) = receive("effect removed $type")

    fun sendTitle(title: String?, subtitle: String?, fadeIn: Int, stay: Int, fadeOut: Int) {
        val shown = "title: $title | subtitle: $subtitle"
        // A title equal to the last one prints nothing here; Bukkit sends every title call to the
        // client.
        if (shown != this.title) receive(shown)
        this.title = shown
    }

    fun resetTitle() {
        title = null
        receive("title cleared")
    }

    fun kickPlayer(message: String?) {
        if (server.players.remove(name, this)) server.print("$name was kicked: $message")
    }

    /** A player who left or was kicked gets nothing more. */
    private fun receive(text: String) {
        if (isOnline) server.print("[$name] $text")
    }
}

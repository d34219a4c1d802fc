// Stand-in for the Bukkit API, not the real one: only what the plugin calls.
package org.bukkit.potion

enum class PotionEffectType { BLINDNESS }

class PotionEffect(val type: PotionEffectType, val duration: Int, val amplifier: Int, val ambient: Boolean, val particles: Boolean)

// Stand-in for the Bukkit API, not the real one: YAML through snakeyaml, dotted paths, defaults from the jar's config.yml.
package org.bukkit.configuration.file

import java.io.File
import java.io.InputStream

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class FileConfiguration(defaults: InputStream?) {
    class Options {
        var copyDefaults = false

        fun copyDefaults(value: Boolean) = apply { copyDefaults = value }
    }

    private val defaults: Map<String, Any?> = defaults?.use { yaml().load(it) } ?: mapOf()
    private var values: MutableMap<String, Any?> = LinkedHashMap()
    private val options = Options()

    fun options() = options

    fun load(file: File) {
        // A missing file leaves the values unchanged here, while Bukkit's load(File) throws
        // FileNotFoundException.
        if (file.exists()) values = yaml().load(file.readText()) ?: LinkedHashMap()
    }

    /** Writes the values, with the defaults under them when copyDefaults is on. */
    fun save(file: File) = file.writeText(yaml().dump(if (options.copyDefaults) merge(defaults, values) else values))

    fun contains(path: String, ignoreDefault: Boolean) = get(path, ignoreDefault) != null

    fun getString(path: String) = get(path)?.toString()

    /** An explicit default stands in for what config.yml lacks. */
    fun getString(path: String, def: String?) = find(values, path)?.toString() ?: def

    fun getBoolean(path: String) = get(path) as? Boolean ?: false

    fun getBoolean(path: String, def: Boolean) = find(values, path) as? Boolean ?: def

    operator fun set(path: String, value: Any?) {
        val keys = path.split('.')
        val section = keys.dropLast(1).fold(values) { map, key -> map.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?> }
        section[keys.last()] = value
    }

    private fun get(path: String, ignoreDefault: Boolean = false) = find(values, path) ?: if (ignoreDefault) null else find(defaults, path)

    private fun find(map: Map<*, *>, path: String) = path.split('.').fold(map as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    private fun merge(under: Map<*, *>, over: Map<*, *>): Map<*, *> = (under.keys + over.keys).associateWith {
        val value = over[it]
        val default = under[it]
        if (value is Map<*, *> && default is Map<*, *>) merge(default, value) else value ?: default
    }

    private fun yaml() = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })
}

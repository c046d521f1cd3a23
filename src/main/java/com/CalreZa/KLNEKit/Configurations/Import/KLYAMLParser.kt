package com.CalreZa.KLNEKit.Configurations.Import

import org.yaml.snakeyaml.Yaml

/**
 * YAML parser for profile files.
 *
 * The loader is created lazily with the [KLYAMLLimits.Import] limits.
 */
object KLYAMLParser {

    /**
     * Built on first use and then shared, so both parse calls use the same loader and the same
     * limits.
     */
    private val yaml: Yaml by lazy { klYamlLoader() }

    /**
     * Parses a YAML document string into a map.
     *
     * Returns `null` if parsing fails or the top-level result is not a map.
     */
    fun parse(content: String): Map<String, Any?>? {
        // Any Exception from the loader becomes null, as do a null load result and a top-level
        // value that is not a map.
        return try {
            @Suppress("UNCHECKED_CAST")
            yaml.load<Any?>(content)?.let { it as? Map<String, Any?> }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses a YAML list document string into a list.
     *
     * Returns `null` if parsing fails or the result is not a list.
     */
    fun parseList(content: String): List<Any?>? {
        // Same failure rules as parse; a top-level map gives null here.
        return try {
            @Suppress("UNCHECKED_CAST")
            yaml.load<Any?>(content)?.let { it as? List<Any?> }
        } catch (_: Exception) {
            null
        }
    }
}

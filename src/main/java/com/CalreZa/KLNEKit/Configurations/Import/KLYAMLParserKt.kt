@file:JvmName("KLYAMLParserKt")

package com.CalreZa.KLNEKit.Configurations.Import

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml

/**
 * Creates a [Yaml] loader with the alias and code-point limits from [limits].
 */
fun klYamlLoader(limits: KLYAMLLimits = KLYAMLLimits.Import): Yaml {
    // LoaderOptions' defaults (global tags refused), then the limits of the given profile
    val yaml = LoaderOptions()
    yaml.maxAliasesForCollections = limits.maxAliasesForCollections
    yaml.codePointLimit = limits.codePointLimit
    return Yaml(yaml)
}
